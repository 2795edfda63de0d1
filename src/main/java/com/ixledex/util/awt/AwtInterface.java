package com.ixledex.util.awt;

import java.awt.Robot;

/**
 * Calls into AWT, kept here so that the classes using them load where AWT is absent (Android).
 */
public final class AwtInterface
{
	private static Robot robot;
	private static boolean robotFailed;

	private AwtInterface()
	{
	}

	/**
	 * Moves the OS mouse cursor to a point of the screen.
	 * 
	 * @return false when the cursor cannot be moved here (no AWT, headless, not permitted)
	 */
	public static synchronized boolean mouseMove(int x, int y)
	{
		if (robot == null)
		{
			if (robotFailed)
				return false;
			try
			{
				robot = new Robot();
			}
			catch (Throwable t)
			{
				robotFailed = true;
				return false;
			}
		}
		robot.mouseMove(x, y);
		return true;
	}
}
