package com.ixledex.io.event;

/**
 * Tells that the state of its source changed.
 */
public class ChangeEvent extends InputEvent
{
	public ChangeEvent(Object source)
	{
		super(source, 0, 0L, 0);
	}
}
