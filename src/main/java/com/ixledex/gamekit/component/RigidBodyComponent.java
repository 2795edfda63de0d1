/*
 * Holds plain settings data and does no work beyond init, which stores the game object that
 * getGameObject returns; the other lifecycle calls do nothing. Each field is marked with
 * SerializableField, so it can be edited and saved. Positive on mass, friction and rolling
 * friction leaves strict at false, so 0 is allowed for each.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.Positive;
import com.ixledex.gamekit.annotation.SerializableField;

/**
 * The settings of the rigid body the collision component of the same game object creates.
 */
public final class RigidBodyComponent implements IComponent {
	@Positive
	@SerializableField(desc = "Mass of the body, 0 for a static or kinematic body", value = "Mass")
	public float mass = 1;
	@SerializableField(desc = "Moved by the game, not by the physic", value = "Kinematic")
	public boolean kinematic;
	@Positive
	@SerializableField(desc = "Friction of the body", value = "Friction")
	public float friction = 0.5f;
	@Positive
	@SerializableField(desc = "Friction against rolling", value = "Rolling friction")
	public float rollingFriction;
	/**
	 * Index 0 is x, 1 is y and 2 is z. The array is final, so edits change its elements rather
	 * than replace it.
	 */
	@SerializableField(desc = "Axes (x, y, z) the body may move along", value = "Translation mask")
	public final boolean[] translationMask = {true, true, true};
	@SerializableField(desc = "Axes (x, y, z) the body may rotate about", value = "Rotation mask")
	public final boolean[] rotationMask = {true, true, true};
	private GameObject gameObject;

	@Override public final GameObject getGameObject() {
		return this.gameObject;
	}

	@Override public final void init(GameObject go) {
		this.gameObject = go;
	}

	@Override public void onActivate() {
		// Ignore
	}

	@Override public void onDeactivate() {
		// Ignore
	}

	@Override public void onDestroy() {
		// Ignore
	}

	@Override public void start() {
		// Ignore
	}
}
