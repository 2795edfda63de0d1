package com.ixledex.io.event;

/**
 * A focus event: id 1004 focus gained, 1005 focus lost.
 */
public class FocusEvent extends InputEvent
{
	public FocusEvent(Object source, int id)
	{
		super(source, id, 0L, 0);
	}

	public final boolean isFocusGained()
	{
		return getID() == 1004;
	}
}
