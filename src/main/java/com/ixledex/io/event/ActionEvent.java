package com.ixledex.io.event;

/**
 * An action event (id 1001) carrying a command string.
 */
public class ActionEvent extends InputEvent
{
	private final String command;

	public ActionEvent(Object source, int id, long when, String command, int modifiers)
	{
		super(source, id, when, modifiers);
		this.command = command;
	}

	public final String getCommand()
	{
		return command;
	}
}
