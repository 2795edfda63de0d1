package com.ixledex.io.event;

/**
 * Listens to mouse moves and drags; the handlers return true when they consumed the event.
 */
public interface MouseMotionListener
{
	public boolean mouseDragged(MouseEvent event);

	public boolean mouseMoved(MouseEvent event);
}
