package com.ixledex.physics;

import com.ixledex.math.Transform;
import com.ixledex.util.Array;

/**
 * Collision object that only reports the objects penetrating its shape, e.g. as a sensor.
 * 
 * @see PhysicWorld#createGhostObject(CollisionShape)
 */
public class GhostObject extends CollisionObject {
    private final PhysicWorld world;

    /**
     * Internal constructor.
     * 
     * @see PhysicWorld
     */
    protected GhostObject(final PhysicWorld world, final CollisionShape collisionShape) {
        super(collisionShape, nAlloc(collisionShape.getCollisionShapeId(), collisionShape.getTransform(new Transform())));
        this.world = world;
    }

    private static native long nAlloc(final long shapeId, final Transform shapeTransform);

    private static native long[] nGetPenetratingObjects(final long dynamicsWorld, final long ghostId);

    /**
     * Fills <code>out</code> with the objects of the simulation whose shapes penetrate this one.
     */
    public final Array<CollisionObject> getPenetratingObjects(final Array<CollisionObject> out) {
        PhysicWorld.assertNotNull(getCollisionObjectId());

        out.clear();
        for (final long ptr : nGetPenetratingObjects(world.getDynamicsWorldId(), getCollisionObjectId())) {
            out.add(getCollisionObject(ptr));
        }
        return out;
    }
}
