package com.ixledex.physics;

import com.ixledex.math.Vec3;

/**
 * Hit of a ray or sweep test; the fields are written by the native test.
 * 
 * @see PhysicWorld
 */
public final class TestResult {
    private CollisionObject hitCollisionObject;
    /**
     * Position of the hit between the start (0) and the end (1) of the test.
     */
    private float hitFraction;
    private final Vec3 hitPoint;
    private final Vec3 hitNormal;

    public TestResult() {
        hitFraction = 1f;
        hitPoint = new Vec3();
        hitNormal = new Vec3();
    }

    public final CollisionObject getHitCollisionObject() {
        return hitCollisionObject;
    }

    public final float getHitFraction() {
        return hitFraction;
    }

    /**
     * Returns the hit point in world space.
     */
    public final Vec3 getHitPoint() {
        return hitPoint;
    }

    /**
     * Returns the surface normal at the hit point in world space.
     */
    public final Vec3 getHitNormal() {
        return hitNormal;
    }
}
