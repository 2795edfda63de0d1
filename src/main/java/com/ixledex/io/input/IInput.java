package com.ixledex.io.input;

import com.ixledex.math.Point;

/**
 * The input state of one frame: readInput() takes the snapshot the other methods read. Buttons
 * and keys are numbered as in the events (buttons from 1, AWT key codes).
 */
public interface IInput
{
	public Point getPointer();

	public Point getPointerDrag(int button);

	public Point getPointerMove();

	/** @return the number of clicks since the last snapshot */
	public byte isButtonClicked(int button);

	/** @return how much the button is pressed, 0 when it is not */
	public float isButtonPressed(int button);

	public boolean isButtonReleased(int button);

	public byte isKeyClicked(int key);

	public float isKeyPressed(int key);

	public boolean isKeyReleased(int key);

	public boolean isPointerLocked();

	/** Locks the pointer to a point of the component; null unlocks it. */
	public void lockPointer(Point pointer);

	public void readInput();
}
