/*
 * Adapts a boundable object to IMovable, passing volume queries to the boundable and transform
 * calls to an optional transformable. When no transformable is given, the transform lives in a
 * local field instead. The look-at accessors convert between that transform and a look-at matrix,
 * refreshing from the transformable or writing back to it when one exists. Speed is only stored
 * and copied, never applied here.
 */
package com.ixledex.gamekit.util;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;

/**
 * Movable viewer backed by a boundable and an optional transformable
 *
 */
public class Viewer
implements IMovable {

    /**
     * Holds the transform when there is no transformable; otherwise it serves as scratch space for
     * the look-at conversion.
     */
    private final Transform transform = new Transform();
    private final Vec3 speed = new Vec3();
    private final IBoundable boundable;
    private final ITransformable transformable;

    /**
     * @param boundable must be also ITransformable to allow to transform
     */
    public Viewer(final IBoundable boundable) {
        // The boundable also acts as the transformable only if it implements ITransformable;
        // otherwise transforms stay local.
        this(boundable,
             (boundable instanceof ITransformable) ? (ITransformable) boundable : null);
    }

    public Viewer(final IBoundable boundable, final ITransformable transformable) {
        this.boundable = boundable;
        this.transformable = transformable;
    }

    @Override
    public final Vec3 getSpeed(final Vec3 out) {
        return out.set(this.speed);
    }

    @Override
    public final void setSpeed(final Vec3 speed) {
        this.speed.set(speed);
    }

    @Override
    public final Mat4x4 getLookAt(final Mat4x4 out) {
        if(this.transformable != null) {
            // The local copy is refreshed first so the matrix reflects the transformable's current
            // state.
            this.getTransform(this.transform);
        }

        return this.transform.getLookAtMatrix(out);
    }

    @Override
    public final void setLookAt(final Mat4x4 lookat) {
        // The matrix is converted into the local transform, then copied to the transformable if
        // there is one.
        this.transform.setLookAtMatrix(lookat);

        if(this.transformable != null) {
            this.transformable.setTransform(this.transform);
        }
    }

    @Override
    public IVolume<?> getVolume(final int index) {
        return this.boundable.getVolume(index);
    }

    @Override
    public final Transform getTransform(final Transform out) {
        return (this.transformable != null) ? this.transformable.getTransform(out) :
               out.set(this.transform);
    }

    @Override
    public final void setTransform(final Transform transform) {
        if(this.transformable != null) {
            this.transformable.setTransform(transform);
        } else {
            this.transform.set(transform);
        }
    }

    @Override
    public final void transform(final Transform transform) {
        if(this.transformable != null) {
            this.transformable.transform(transform);
        } else {
        	this.transform.transform(transform);
        }
    }

}
