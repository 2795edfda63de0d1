/*
 * Receives ChangeEvents through stateChanged when a source's state changes.
 */
package com.ixledex.io.event;

public interface ChangeListener
{
	public void stateChanged(ChangeEvent event);
}
