/*
 * Receives ActionEvents through actionPerformed, one call per performed action.
 */
package com.ixledex.io.event;

public interface ActionListener
{
	public void actionPerformed(ActionEvent event);
}
