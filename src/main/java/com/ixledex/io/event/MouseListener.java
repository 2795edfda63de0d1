package com.ixledex.io.event;

/**
 * Listens to mouse button events; the boolean handlers return true when they consumed the event.
 */
public interface MouseListener
{
	public boolean mouseClicked(MouseEvent event);

	public boolean mousePressed(MouseEvent event);

	public boolean mouseReleased(MouseEvent event);

	public void mouseEntered(MouseEvent event);

	public void mouseExited(MouseEvent event);
}
