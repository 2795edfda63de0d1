package com.ixledex.gamekit.component;

/**
 * A component that joins its game object's body to another by a physic constraint.
 */
public interface IConstraintComponent extends IComponent {
}
