package com.ixledex.io.event;

/**
 * Listens to mouse wheel events; returns true when it consumed the event.
 */
public interface MouseWheelListener
{
	public boolean mouseWheelMoved(MouseWheelEvent event);
}
