package com.ixledex.physics;

import com.ixledex.math.Transform;

/**
 * Object of the collision world: rigid body, ghost object or soft body.
 * 
 * To create a collision object use the <code>create</code> methods of {@link PhysicWorld}.
 * 
 * @see CollisionShape
 * @see PhysicWorld
 */
public abstract class CollisionObject implements INative {
    /**
     * Activation state; the ordinals are the native states, 0 standing for none.
     */
    public static enum ActivationState {
        unknown,

        /** Simulated. */
        activeTag,

        /** Asleep with its island of touching objects. */
        islandSleeping,

        /** At rest long enough to fall asleep. */
        wantsDeactivation,

        /** Never falls asleep. */
        disableDeactivation,

        /** Not simulated. */
        disableSimulation
    }

    private static final ActivationState[] ACTIVATION_STATES = ActivationState.values();

    /**
     * Native collision flags.
     */
    static final int CF_STATIC_OBJECT = 1;
    static final int CF_KINEMATIC_OBJECT = 2;
    static final int CF_NO_CONTACT_RESPONSE = 4;

    /**
     * Held so the shape is not finalized while the native object uses it; null for soft bodies.
     */
    private final CollisionShape collisionShape;
    /**
     * Native object handle; 0 once destroy() has run.
     */
    private long collisionObjectId;
    private Object userObject;

    /**
     * Internal constructor.
     * 
     * @see PhysicWorld
     */
    protected CollisionObject(final CollisionShape collisionShape, final long collisionObjectId) {
        this.collisionShape = collisionShape;
        this.collisionObjectId = collisionObjectId;

        PhysicWorld.assertNotNull(collisionObjectId);
        // The back-reference lets the natives hand out this wrapper for a native object.
        nSetUserPointer(collisionObjectId, this);
    }

    /**
     * Internal method.
     */
    protected static CollisionObject getCollisionObject(final long ptr) {
        return (ptr == 0) ? null : nGetUserPointer(ptr);
    }

    private static native void nActivate(final long objectId);

    private static native void nDelete(final long objectId);

    private static native int nGetActivationState(final long objectId);

    private static native int nGetCollisionFlags(final long objectId);

    private static native void nGetTransform(final long objectId, final Transform transform);

    private static native CollisionObject nGetUserPointer(final long objectId);

    private static native void nSetCollisionFlags(final long objectId, final int flags);

    private static native void nSetTransform(final long objectId, final Transform transform);

    private static native void nSetUserPointer(final long objectId, final CollisionObject object);

    /**
     * Wakes the object up.
     */
    public final void activate() {
        PhysicWorld.assertNotNull(collisionObjectId);

        nActivate(collisionObjectId);
    }

    @Override
    public final void destroy() {
        if (collisionObjectId != 0) {
            nSetUserPointer(collisionObjectId, null);
            nDelete(collisionObjectId);
            collisionObjectId = 0;
        }
    }

    public final ActivationState getActivationState() {
        PhysicWorld.assertNotNull(collisionObjectId);

        return ACTIVATION_STATES[nGetActivationState(collisionObjectId)];
    }

    /**
     * Internal method.
     * 
     * Returns the native collision object id.
     */
    protected final long getCollisionObjectId() {
        return collisionObjectId;
    }

    public final CollisionShape getCollisionShape() {
        return collisionShape;
    }

    /**
     * Returns the transformation of the object, the one of its graphics for a rigid body.
     */
    public final Transform getTransform(final Transform out) {
        PhysicWorld.assertNotNull(collisionObjectId);

        nGetTransform(collisionObjectId, out);
        return out;
    }

    public final Object getUserObject() {
        return userObject;
    }

    /**
     * Returns <code>true</code> if other objects bounce off this object.
     */
    public final boolean hasContactResponse() {
        return (getCollisionFlags() & CF_NO_CONTACT_RESPONSE) == 0;
    }

    public final boolean isKinematicObject() {
        return (getCollisionFlags() & CF_KINEMATIC_OBJECT) != 0;
    }

    public final boolean isStaticObject() {
        return (getCollisionFlags() & CF_STATIC_OBJECT) != 0;
    }

    public final void setContactResponse(final boolean contactResponse) {
        final int flags = getCollisionFlags();
        setCollisionFlags(contactResponse ? flags & ~CF_NO_CONTACT_RESPONSE : flags | CF_NO_CONTACT_RESPONSE);
    }

    /**
     * Places the object; for a rigid body this is the transformation of its graphics.
     */
    public final void setTransform(final Transform transform) {
        PhysicWorld.assertNotNull(collisionObjectId);
        PhysicWorld.assertNotNull(transform);

        nSetTransform(collisionObjectId, transform);
    }

    /**
     * Attaches any object, e.g. the game object this collision object belongs to.
     */
    public final void setUserObject(final Object userObject) {
        this.userObject = userObject;
    }

    final int getCollisionFlags() {
        PhysicWorld.assertNotNull(collisionObjectId);

        return nGetCollisionFlags(collisionObjectId);
    }

    final void setCollisionFlags(final int flags) {
        PhysicWorld.assertNotNull(collisionObjectId);

        nSetCollisionFlags(collisionObjectId, flags);
    }
}
