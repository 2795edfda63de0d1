package com.ixledex.io.event;

/**
 * Listens to key events; the handlers return true when they consumed the event.
 */
public interface KeyListener
{
	public boolean keyPressed(KeyEvent event);

	public boolean keyReleased(KeyEvent event);

	public boolean keyTyped(KeyEvent event);
}
