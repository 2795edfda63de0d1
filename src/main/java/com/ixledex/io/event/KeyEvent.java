package com.ixledex.io.event;

/**
 * A key event, with the ids of java.awt.event.KeyEvent: 400 typed, 401 pressed, 402 released. Key
 * codes are the AWT virtual key codes.
 */
public class KeyEvent extends InputEvent
{
	private final int keyCode;
	private final char keyChar;

	public KeyEvent(Object source, int id, long when, int modifiers, int keyCode, char keyChar)
	{
		super(source, id, when, modifiers);
		this.keyCode = keyCode;
		this.keyChar = keyChar;
	}

	public final int getKeyCode()
	{
		return keyCode;
	}

	public final char getKeyChar()
	{
		return keyChar;
	}

	/**
	 * @return a copy of this event with another id
	 */
	public final KeyEvent withID(int id)
	{
		return new KeyEvent(getSource(), id, getWhen(), getModifiersEx(), keyCode, keyChar);
	}
}
