package com.ixledex.renderer.deferred;

import com.ixledex.camera.View;
import com.ixledex.light.ILight;
import com.ixledex.light.ILightPropertyReceiver;
import com.ixledex.light.LightProperty;
import com.ixledex.light.LightType;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Rectangle;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

/** Base for deferred point and spot light sources. */
public abstract class DeferredLight implements ILight {

    /** The position of this light */
    public final Vec3 position = new Vec3();

    /** Modelview-position of this light */
    private final Vec3 viewPosition = new Vec3();

    /** The spot cutoff, in degree, 180 being a point light */
    public float spotCutoff = 180f;

    /** Normalized spot direction normal. */
    public final Vec3 spotDirection = new Vec3();

    /** Normalized modelview spot direction normal. */
    private final Vec3 viewSpotDirection = new Vec3();

    /** The shininess (specular exponent) of this light. */
    public float shininess;

    /** The ambient, diffuse and specular colors of this light */
    public final Vec3 color = new Vec3();

    /** The screen projection of this light */
    public final Rectangle screenProj = new Rectangle();

    /** The range or radius of this light */
    public float radius;

    /** Whether this light is off-screen */
    public boolean clipped;

    /** Whether this light is culled */
    public boolean culled;

    /**
     * Projects the extents of the given center and radius into normalized device space of the given view's
     * perspective projection to calculate the projection bounds. Returns true if the sphere is off-screen. */
    public static final boolean projectSphereToScreenSpace(Rectangle out, View view, Vec3 arbitraryCenter, float radius) {
        // The sphere counts as off-screen when the projection fails, or when its rectangle lies
        // wholly outside [-1, 1] on either axis. For example, x = 1.2 is entirely right of the
        // screen.
        boolean invisible = !view.projection.getPerspective().projectSphereInNDC(out, arbitraryCenter, radius);
        return invisible | (out.x > 1 || out.getX2() < -1 || out.y > 1 || out.getY2() < -1);
    }

    @Override
    public final LightType getLightType() {
        // Exactly 180 degrees means a point light, and any other cutoff makes this a spot light.
        return spotCutoff != 180f ? LightType.Spot : LightType.Positional;
    }

    @Override
    public boolean isCulled() {
        // Both isCulled and setCulled work on the clipped flag, not the culled field.
        return clipped;
    }

    @Override
    public boolean isLightActive() {
        // Active requires a positive radius and neither flag being set.
        return isVisible() && !culled && !clipped;
    }

    @Override
    public boolean isVisible() {
        return radius > 0;
    }

    @Override
    public void setCulled(boolean clipped) {
        this.clipped = clipped;
    }

    @Override
    public final void updateToView(View view) {
        Mat4x4 matrix = view.modelview.getMatrix();
        // This must run before any Mv property or screenProj is read, since those read the values
        // cached here. It also overwrites clipped from the new projection.
        matrix.multiply(viewPosition, position);
        matrix.transform(viewSpotDirection, spotDirection);

        clipped = projectSphereToScreenSpace(screenProj, view, viewPosition, radius);
    }

    @Override
    public IVolume getVolume(int forceType) {
        // A zero radius has no bounding volume.
        if (radius == 0) return null;

        // Sphere is the default volume, and box wins when both types are requested.
        forceType = VolumeOptions.withDefaultType(forceType, VolumeType.SPHERE);
        boolean b = VolumeOptions.isOfType(forceType, VolumeType.BOX),
                s = VolumeOptions.isOfType(forceType, VolumeType.SPHERE);

        if (b) {
            // The box edge is the diameter. For example, radius 5 gives a 10 by 10 by 10 box
            // centered on the position.
            float v = radius * 2;
            return Box.empty().setCenterAndSize(position, new Vec3(v, v, v));
        } else if (s) return new Sphere(position, radius);
        return null;
    }

    @Override
    public boolean getProperty(ILightPropertyReceiver receiver, LightProperty type) {
        boolean changed;
        switch (type) {
        case specular:
        case diffuse:
        case ambient:
        case color:
            // Ambient, diffuse and specular all report the single color.
            changed = receiver.setLightProperty(type, color.x, color.y, color.z, 0f);
            break;

        case positionOrDirection:
            // A w of 1 marks a position, while directions below pass w of 0.
            changed = receiver.setLightProperty(type, position.x, position.y, position.z, 1f);
            break;

        case positionOrDirectionMv:
            changed = receiver.setLightProperty(type, viewPosition.x, viewPosition.y, viewPosition.z, 1f);
            break;

        case linearAttenuation: // 1 / r
            // Radius 4 gives 0.25. A zero radius yields float infinity and does not throw.
            changed = receiver.setLightProperty(type, 1f / radius, 0f, 0f, 0f);
            break;

        case exponentialAttenuation:
            // Radius 5 gives a second component of 2.
            changed = receiver.setLightProperty(type, 1f, 10f / radius, 0f, 0f);
            break;

        case shininess:
            changed = receiver.setLightProperty(type, shininess, 0f, 0f, 0f);
            break;

        case spotCutoff:
            changed = receiver.setLightProperty(type, spotCutoff, 0f, 0f, 0f);
            break;

        case spotExponent:
            changed = receiver.setLightProperty(type, 0f, 0f, 0f, 0f);
            break;

        case spotDirection:
            changed = receiver.setLightProperty(type, spotDirection.x, spotDirection.y, spotDirection.z, 0f);
            break;

        case spotDirectionMv:
            changed = receiver.setLightProperty(type, viewSpotDirection.x, viewSpotDirection.y, viewSpotDirection.z,
                    0f);
            break;

        case screenProj:
            // The rectangle is passed as x, y, width, height in NDC units.
            changed = receiver.setLightProperty(type, screenProj.x, screenProj.y, screenProj.width, screenProj.height);
            break;

        default:
            // Properties not listed here are rejected.
            throw new IllegalStateException();
        }
        return changed;
    }
}
