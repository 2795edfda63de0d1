/*
 * Turns a view's Android focus, key and touch callbacks into the engine's focus, key and mouse
 * events and fans each one out to a listener list kept per kind. The constructor registers the
 * instance as the view's listener for all three callbacks. Touches are replayed as single-button
 * mouse input: a press, drags and a release, plus a click made up on release when the finger
 * stayed near where it went down. Several Point fields carry state from one touch callback to the
 * next so that moves, drags and double clicks can be detected.
 */
package com.ixledex.scene.target.android;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.InputEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.math.Point;
import com.ixledex.scene.IComponent;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;

public class AndroidEvents implements View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener
{
	/**
	 * Button number put on every emulated press, drag, release and click; because it is public and
	 * static, it applies to all instances.
	 */
	public static int MOUSE_BUTTON_EMULATED = 1;
	
	/**
	 * Deadline for a second release to count as a double click; 0 means no first click is pending.
	 */
	private long lastClickTime;

	private final IComponent component;
	private final Array<MouseWheelListener> mouseWheelListeners;
	private final Array<MouseMotionListener> mouseMotionListeners;
	private final Array<MouseListener> mouseListeners;
	private final Array<KeyListener> keyListeners;
	private final Array<FocusListener> focusListeners;
	
	/**
	 * Position from the previous touch callback of any action; it starts at (-1, -1), so a first
	 * touch normally reports a move.
	 */
	private final Point lastTouchPoint;
	/**
	 * Last position reported by a drag, compared on each move so that an unchanged position
	 * produces no event.
	 */
	private final Point dragPoint;
	/**
	 * Where the current touch went down; the release is measured against it to decide whether a
	 * click happened.
	 */
	private final Point pressPoint;
	/**
	 * Position of the previous release, used to pair a second click with the first.
	 */
	private final Point lastClickPoint;
	
	/**
	 * Uses the squared distance so no square root is needed; it is compared with CLICK_TOLERANCE,
	 * which is also stored squared.
	 */
	private static final int squaredDistance (final Point p, final int x, final int y)
	{
		final int dx = p.getX() - x, dy = p.getY() - y;
		return dx * dx + dy * dy;
	}

	public AndroidEvents(final IComponent component, final View view)
	{
		this.component = component;
		
		mouseWheelListeners = new Array<MouseWheelListener>();
		mouseMotionListeners = new Array<MouseMotionListener>();
		mouseListeners = new Array<MouseListener>();
		keyListeners = new Array<KeyListener>();
		focusListeners = new Array<FocusListener>();
		lastTouchPoint = new Point(-1, -1);
		dragPoint = new Point(-1, -1);
		pressPoint = new Point(-1, -1);
		lastClickPoint = new Point(-1, -1);
		
		view.setFocusable(true);
		view.setOnKeyListener(this);
		view.setOnTouchListener(this);
		view.setOnFocusChangeListener(this);
		
		// The tolerance scales with UI.SCALE and is stored squared in a static field shared by all
		// instances: with a scale of 2 the radius is 16 pixels and the stored value is 256.
		final float tolerance = 8.0f * UI.SCALE;
		MouseEvent.CLICK_TOLERANCE = (int)(tolerance * tolerance);
	}
	
	public void addFocusListener(final FocusListener listener)
	{
		// Adding a listener that is already present is ignored, and the other add methods do the
		// same, so each listener gets a given event at most once.
		if (!focusListeners.contains(listener))
			focusListeners.add(listener);
	}

	public void addKeyListener(final KeyListener listener)
	{
		if (!keyListeners.contains(listener))
			keyListeners.add(listener);
	}

	public void addMouseListener(final MouseListener listener)
	{
		if (!mouseListeners.contains(listener))
			mouseListeners.add(listener);
	}

	public void addMouseMotionListener(final MouseMotionListener listener)
	{
		if (!mouseMotionListeners.contains(listener))
			mouseMotionListeners.add(listener);
	}

	public void addMouseWheelListener(final MouseWheelListener listener)
	{
		if (!mouseWheelListeners.contains(listener))
			mouseWheelListeners.add(listener);
	}

	public Iterable<FocusListener> getFocusListeners()
	{
		// The getters return the listener arrays themselves typed as Iterable, so iterating them
		// sees later adds and removes.
		return focusListeners;
	}
	
	public Iterable<KeyListener> getKeyListeners()
	{
		return keyListeners;
	}

	public Iterable<MouseListener> getMouseListeners()
	{
		return mouseListeners;
	}

	public Iterable<MouseMotionListener> getMouseMotionListeners()
	{
		return mouseMotionListeners;
	}

	public Iterable<MouseWheelListener> getMouseWheelListeners()
	{
		return mouseWheelListeners;
	}
	
	@Override
	public void onFocusChange(final View view, final boolean hasFocus) 
	{
		// One event object, whose id is chosen by hasFocus, is shared by every focus listener.
		final FocusEvent focusEvent = new FocusEvent(component, hasFocus ? 1004 : 1005);
		for (FocusListener listener : focusListeners)
		{
			if (hasFocus)
				listener.focusGained(focusEvent);
			else
				listener.focusLost(focusEvent);
		}
	}
	
	@Override
	public boolean onKey(final View view, final int keyCode, final android.view.KeyEvent event) 
	{
		// maps Android key codes to the engine's key codes
		final int mapped; 
		// Keys missing from the table return false so the view can handle them itself. 59 and 60
		// map to one engine code, as do 57 and 58, and 23 and 66 both map to 10.
		switch (event.getKeyCode())
		{
			case 4: mapped = 27; break;
			case 70: mapped = 61; break;
			case 69: mapped = 45; break;
			case 29: mapped = 65; break;
			case 30: mapped = 66; break;
			case 31: mapped = 67; break;
			case 32: mapped = 68; break;
			case 33: mapped = 69; break;
			case 34: mapped = 70; break;
			case 35: mapped = 71; break;
			case 36: mapped = 72; break;
			case 37: mapped = 73; break;
			case 38: mapped = 74; break;
			case 39: mapped = 75; break;
			case 40: mapped = 76; break;
			case 41: mapped = 77; break;
			case 42: mapped = 78; break;
			case 43: mapped = 79; break;
			case 44: mapped = 80; break;
			case 45: mapped = 81; break;
			case 46: mapped = 82; break;
			case 47: mapped = 83; break;
			case 48: mapped = 84; break;
			case 49: mapped = 85; break;
			case 50: mapped = 86; break;
			case 51: mapped = 87; break;
			case 52: mapped = 88; break;
			case 53: mapped = 89; break;
			case 54: mapped = 90; break;
			case 7: mapped = 48; break;
			case 8: mapped = 49; break;
			case 9: mapped = 50; break;
			case 10: mapped = 51; break;
			case 11: mapped = 52; break;
			case 12: mapped = 53; break;
			case 13: mapped = 54; break;
			case 14: mapped = 55; break;
			case 15: mapped = 56; break;
			case 16: mapped = 57; break;
			case 112: mapped = 127; break;
			case 19: mapped = 38; break;
			case 20: mapped = 40; break;
			case 21: mapped = 37; break;
			case 22: mapped = 39; break;
			case 23: mapped = 10; break;
			case 3: mapped = 36; break;
			case 28: mapped = 12; break;
			case 67: mapped = 8; break;
			case 59: // fall-through
			case 60: mapped = 16; break;
			case 57: // fall-through
			case 58: mapped = 18; break;
			case 71: mapped = 161; break;
			case 72: mapped = 162; break;
			case 77: mapped = 512; break;
			case 73: mapped = 92; break;
			case 74: mapped = 59; break;
			case 76: mapped = 47; break;
			case 62: mapped = 32; break;
			case 61: mapped = 9; break;
			case 66: mapped = 10; break;
			case 55: mapped = 44; break;
			case 56: mapped = 46; break;
			default: return false; 
		}
		final long when = event.getEventTime();
		
		// Shift and Alt come from the event's helper methods, Ctrl and Meta from bits of the meta
		// state; each one sets one engine mask bit.
		int modifiers = 0;
		final int metaState = event.getMetaState();
		if (event.isShiftPressed()) modifiers |= InputEvent.SHIFT_DOWN_MASK; 
		if (event.isAltPressed()) modifiers |= InputEvent.ALT_DOWN_MASK; 
		if ((metaState & KeyEvent.META_CTRL_ON) != 0) modifiers |= InputEvent.CTRL_DOWN_MASK; 
		if ((metaState & KeyEvent.META_META_ON) != 0) modifiers |= InputEvent.META_DOWN_MASK;

		char keyChar = (char)event.getUnicodeChar();
		if (keyChar == 0) keyChar = '\uffff';
			
		switch (event.getAction())
		{
			case android.view.KeyEvent.ACTION_DOWN: 
			{
				final com.ixledex.io.event.KeyEvent keyEvent = new com.ixledex.io.event.KeyEvent(component, 401, when, modifiers, mapped, keyChar);
				for (KeyListener listener : keyListeners)
					listener.keyPressed(keyEvent);
			}
			break;
			
			case android.view.KeyEvent.ACTION_UP: 
			{
				// A key going up produces a release and then a typed event, each sent to all key
				// listeners in a separate pass, so every listener sees the release before any
				// listener sees the typed event.
				final com.ixledex.io.event.KeyEvent keyEventReleased = new com.ixledex.io.event.KeyEvent(component, 402, when, modifiers, mapped, keyChar);
				final com.ixledex.io.event.KeyEvent keyEventTyped = new com.ixledex.io.event.KeyEvent(component, 400, when, modifiers, mapped, keyChar); 
				for (KeyListener listener : keyListeners)
					listener.keyReleased(keyEventReleased);
				for (KeyListener listener : keyListeners)
					listener.keyTyped(keyEventTyped);
			}
			break;
			
			// Batched repeat actions are reported as unhandled, while any other unknown action
			// still returns true.
			case android.view.KeyEvent.ACTION_MULTIPLE: return false;
			default: break;
		}
		return true;
	}
	
	@Override
	public boolean onTouch(final View view, final MotionEvent event) 
	{
		final int x = (int)event.getX(), y = (int)event.getY();
		final long when = event.getEventTime();

		boolean handled = true;
		
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				// A move is sent only when a coordinate differs from the last touch.
				if (x != lastTouchPoint.getX() || y != lastTouchPoint.getY())
				{
					MouseEvent mouseEvent = new MouseEvent(component, 503, when, 0, x, y, 0, 0);
					for (MouseMotionListener listener : mouseMotionListeners)
						listener.mouseMoved(mouseEvent);
				}
				
				// The press follows the optional move, and pressPoint and dragPoint are both set
				// to the touch point, so a drag is reported only once the finger leaves it.
				MouseEvent mouseEvent = new MouseEvent(component, 501, when, 0, x, y, 0, MOUSE_BUTTON_EMULATED);
				for (MouseListener listener : mouseListeners)
					listener.mousePressed(mouseEvent);
				pressPoint.set(x, y);
				dragPoint.set(x, y);
			}
			break;
			
			case MotionEvent.ACTION_MOVE:
			{
				// Same rule; dragPoint only advances when a drag is sent.
				if (x != dragPoint.getX() || y != dragPoint.getY())
				{
					dragPoint.set(x, y);
					MouseEvent mouseEvent = new MouseEvent(component, 506, when, 0, x, y, 1, MOUSE_BUTTON_EMULATED);
					for (MouseMotionListener listener : mouseMotionListeners)
						listener.mouseDragged(mouseEvent);
				}
			}
			break;
			
			case MotionEvent.ACTION_UP:
			{
				// The release is sent every time; the click test after it is measured against the
				// press position, not the last drag.
				MouseEvent mouseEvent = new MouseEvent(component, 502, when, 0, x, y, 1, MOUSE_BUTTON_EMULATED);
				for (MouseListener listener : mouseListeners)
					listener.mouseReleased(mouseEvent);

				if (squaredDistance(pressPoint, x, y) <= MouseEvent.CLICK_TOLERANCE)
				{
					int clickCount = 1;
					int clickX = x;
					int clickY = y;

					// If a first qualifying release comes at t=1000, lastClickTime becomes 1000
					// plus DOUBLE_CLICK_DELAY. A second one before that and within tolerance of
					// the first release gives clickCount 2 at the first release's position and
					// resets lastClickTime to 0, so a third release starts again at count 1.
					long lastClick = event.getEventTime();
					if (lastClickTime != 0 && lastClick < lastClickTime && squaredDistance(lastClickPoint, x, y) <= MouseEvent.CLICK_TOLERANCE)
					{
						clickCount++;
						clickX = lastClickPoint.getX();
						clickY = lastClickPoint.getY();
						lastClickTime = 0;
					}
					else
						lastClickTime = lastClick + MouseEvent.DOUBLE_CLICK_DELAY;
					
					mouseEvent = new MouseEvent(component, 500, when, 0, clickX, clickY, clickCount, MOUSE_BUTTON_EMULATED);
					for (MouseListener listener : mouseListeners)
						listener.mouseClicked(mouseEvent);
				}
				// Recorded on every release, clicked or not, so the next double-click test
				// compares with the latest release.
				lastClickPoint.set(x, y);
			}
			break;
			
			case MotionEvent.ACTION_CANCEL: // fall-through
			case MotionEvent.ACTION_OUTSIDE: // fall-through
			// Cancel, outside and any other action send nothing and return false, though
			// lastTouchPoint is still updated below.
			default: handled = false;
		}
		
		// Stored after every action, so the next down sends a move only if the finger lands
		// somewhere new.
		lastTouchPoint.set(x, y);
		
		return handled;
	}
	
	public void removeFocusListener(final FocusListener listener)
	{
		// Removal is left to Array.remove, with no contains check like the one in the add methods.
		focusListeners.remove(listener);
	}
	
	public void removeKeyListener(final KeyListener listener)
	{
		keyListeners.remove(listener);
	}

	public void removeMouseListener(final MouseListener listener)
	{
		mouseListeners.remove(listener);
	}

	public void removeMouseMotionListener(final MouseMotionListener listener)
	{
		mouseMotionListeners.remove(listener);
	}

	public void removeMouseWheelListener(final MouseWheelListener listener)
	{
		mouseWheelListeners.remove(listener);
	}	
	
}
