package com.ixledex.io.event;

/**
 * A mouse wheel event (id 507); the rotation is in notches, negative away from the user.
 */
public class MouseWheelEvent extends MouseEvent
{
	private final int wheelRotation;

	public MouseWheelEvent(Object source, int id, long when, int modifiers, int x, int y, int clickCount, int button, int wheelRotation)
	{
		super(source, id, when, modifiers, x, y, clickCount, button);
		this.wheelRotation = wheelRotation;
	}

	public final int getWheelRotation()
	{
		return wheelRotation;
	}
}
