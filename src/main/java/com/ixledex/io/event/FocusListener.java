/*
 * Receives FocusEvents through separate handlers for gaining and losing focus.
 */
package com.ixledex.io.event;

public interface FocusListener
{
	public void focusGained(FocusEvent event);

	public void focusLost(FocusEvent event);
}
