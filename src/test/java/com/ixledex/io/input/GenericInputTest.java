/*
 * Checks that GenericInput holds key and mouse events as they arrive and only shows them once
 * readInput is called. Each call gives a per-frame view of pressed, clicked and released states
 * and of pointer moves and drags.
 */
package com.ixledex.io.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.math.Point;

public class GenericInputTest
{
	private static final int KEY_A = 65;

	private static MouseEvent mouse(int id, int x, int y, int button)
	{
		// Only the event id, position and button vary; the other fields are fixed.
		return new MouseEvent(null, id, 0L, 0, x, y, 1, button);
	}

	@Test
	public void eachReadTakesASnapshotOfTheEventsSinceTheLast()
	{
		GenericInput input = new GenericInput();

		input.keyPressed(new KeyEvent(null, 401, 0L, 0, KEY_A, 'a'));
		input.mouseMoved(mouse(503, 10, 10, 0));
		input.mousePressed(mouse(501, 10, 10, 1));
		// Nothing shows before the frame reads the input
		assertEquals(0f, input.isKeyPressed(KEY_A), 0f);
		input.readInput();
		assertEquals(1f, input.isKeyPressed(KEY_A), 0f);
		assertEquals(1f, input.isButtonPressed(0), 0f);

		// A drag without a button goes to the button held; moves and drags add up per frame
		input.mouseDragged(mouse(506, 13, 8, 0));
		input.mouseDragged(mouse(506, 15, 9, 0));
		input.mouseReleased(mouse(502, 15, 9, 1));
		input.readInput();
		// Drags from (10, 10) to (13, 8) and on to (15, 9) add up to (3, -2) + (2, 1) = (5, -1).
		assertEquals(new Point(5, -1), input.getPointerDrag(0));
		assertEquals(new Point(15, 9), input.getPointer());
		// A release after a press counts one click and shows as released for this frame.
		assertEquals(1, input.isButtonClicked(0));
		assertTrue(input.isButtonReleased(0));
		assertEquals(0f, input.isButtonPressed(0), 0f);
		// A held key stays pressed across frames
		assertEquals(1f, input.isKeyPressed(KEY_A), 0f);

		input.mouseMoved(mouse(503, 12, 9, 0));
		input.keyReleased(new KeyEvent(null, 402, 0L, 0, KEY_A, 'a'));
		input.readInput();
		// The move from (15, 9) to (12, 9) is (-3, 0); there is no drag this frame, so button 0's
		// drag is back to zero.
		assertEquals(new Point(-3, 0), input.getPointerMove());
		assertEquals(new Point(0, 0), input.getPointerDrag(0));
		// The click and release of the previous frame are gone now.
		assertEquals(0, input.isButtonClicked(0));
		assertFalse(input.isButtonReleased(0));
		// Releasing key A counts one key click this frame.
		assertEquals(1, input.isKeyClicked(KEY_A));
		assertEquals(0f, input.isKeyPressed(KEY_A), 0f);
	}

	@Test
	public void aMouseMoveReleasesOnlyTheModifierKeysThatWereHeld()
	{
		GenericInput input = new GenericInput();

		input.mouseMoved(mouse(503, 10, 10, 0));
		input.readInput();
		// No key has been held, so a move releases nothing.
		assertFalse(input.isKeyReleased(17));

		// Ctrl let go outside the window shows as released on the next move
		input.keyPressed(new KeyEvent(null, 401, 0L, 0, 17, '\0'));
		input.mouseMoved(mouse(503, 11, 10, 0));
		input.readInput();
		assertTrue(input.isKeyReleased(17));
		// Key 16 was never held, so it is not reported released.
		assertFalse(input.isKeyReleased(16));
	}
}
