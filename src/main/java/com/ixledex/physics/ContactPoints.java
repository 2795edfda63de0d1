package com.ixledex.physics;

import com.ixledex.math.Vec3;

/**
 * Container for contact points between two collision objects.
 * 
 * @see PhysicWorld
 */
public final class ContactPoints {
    /**
     * At most four contacts are stored per object pair; the vectors are allocated once and reused.
     */
    private static final int MAX_COLLISION_CONTACTS = 4;

    private CollisionObject collisionObject0;
    private CollisionObject collisionObject1;

    private final Vec3[] contactPoints;
    private final Vec3[] contactImpulses;

    private int numContacts;

    public ContactPoints() {
        contactPoints = new Vec3[MAX_COLLISION_CONTACTS];
        contactImpulses = new Vec3[MAX_COLLISION_CONTACTS];

        for (int i = 0; i < MAX_COLLISION_CONTACTS; i++) {
            contactPoints[i] = new Vec3();
            contactImpulses[i] = new Vec3();
        }
        numContacts = 0;
    }

    /**
     * Internal method! Returns the index of the new contact, or -1 if all contact slots are used.
     */
    protected final int addContact() {
        // Contacts past the fourth are dropped and reported as -1.
        if (numContacts == MAX_COLLISION_CONTACTS) return -1;
        return numContacts++;
    }

    /**
     * Returns the collision object 0.
     */
    public final CollisionObject getCollisionObject0() {
        return collisionObject0;
    }

    /**
     * Returns the collision object 1.
     */
    public final CollisionObject getCollisionObject1() {
        return collisionObject1;
    }

    /**
     * Returns the contact impulse of given index.
     */
    public final Vec3 getContactImpulse(final int index) {
        // Only indexes below getNumContacts() hold current data; higher slots may keep values from
        // an earlier pair.
        return contactImpulses[index];
    }

    /**
     * Returns the point of contact of given index.
     */
    public final Vec3 getContactPoint(final int index) {
        return contactPoints[index];
    }

    /**
     * Returns the number of contacts current exists.
     */
    public final int getNumContacts() {
        return numContacts;
    }

    /**
     * Internal method!
     */
    protected final void init(final CollisionObject collisionObject0, final CollisionObject collisionObject1) {
        this.collisionObject0 = collisionObject0;
        this.collisionObject1 = collisionObject1;
        // Resets the count but keeps the vectors, so one instance can be refilled for each pair.
        numContacts = 0;
    }
}
