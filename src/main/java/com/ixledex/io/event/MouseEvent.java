package com.ixledex.io.event;

import com.ixledex.math.Point;
import com.ixledex.scene.IComponent;

/**
 * A mouse (or emulated touch) event, with the ids of java.awt.event.MouseEvent: 500 clicked, 501
 * pressed, 502 released, 503 moved, 504 entered, 505 exited, 506 dragged, 507 wheel. Buttons count
 * from 1; 0 means no button.
 */
public class MouseEvent extends InputEvent
{
	/**
	 * The squared distance in pixels a release may lie from its press to still make a click; set by
	 * the scene target from the display scale.
	 */
	public static int CLICK_TOLERANCE = 8 * 8;

	/** Milliseconds in which a second click makes a double click. */
	public static int DOUBLE_CLICK_DELAY = 300;

	private int x;
	private int y;
	private final int clickCount;
	private final int button;

	public MouseEvent(Object source, int id, long when, int modifiers, int x, int y, int clickCount, int button)
	{
		super(source, id, when, modifiers);
		this.x = x;
		this.y = y;
		this.clickCount = clickCount;
		this.button = button;
	}

	public final int getX()
	{
		return x;
	}

	public final int getY()
	{
		return y;
	}

	public final void setX(int x)
	{
		this.x = x;
	}

	public final void setY(int y)
	{
		this.y = y;
	}

	public final Point getPoint()
	{
		return new Point(x, y);
	}

	public final int getButton()
	{
		return button;
	}

	public final int getClickCount()
	{
		return clickCount;
	}

	/**
	 * @return the source when it is a component, else null
	 */
	public final IComponent getComponent()
	{
		Object source = getSource();
		return source instanceof IComponent ? (IComponent)source : null;
	}

	/**
	 * @return a copy of this event with another id
	 */
	public MouseEvent withID(int id)
	{
		return new MouseEvent(getSource(), id, getWhen(), getModifiersEx(), x, y, clickCount, button);
	}

	/**
	 * @return a copy of this event with another click count
	 */
	public MouseEvent withClickCount(int clickCount)
	{
		return new MouseEvent(getSource(), getID(), getWhen(), getModifiersEx(), x, y, clickCount, button);
	}
}
