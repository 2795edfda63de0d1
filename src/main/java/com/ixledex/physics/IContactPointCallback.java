package com.ixledex.physics;

/**
 * Receives the contact points of the contact tests of {@link PhysicWorld}, one call per pair of
 * collision objects.
 */
public interface IContactPointCallback {
    void contact(ContactPoints points);
}
