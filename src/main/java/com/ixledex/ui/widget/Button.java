package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.ui.UI;

/**
 * A standard button.<br>
 * By default, the {@link Button} action is raised by the fast mouse click (press and release).<br>
 * To change this behavior to raise the action on mouse down (pressing only), call {@link #setActionOnPress(boolean)}
 * with the value <b><code>true</code></b>.
 */
public class Button extends Widget {
	
	/** Auto repeat initial delay (in ms.) */
	private static final int REPEAT_DELAY = 500;
	/** Auto repeat tick delay (in ms.) */
	private static final int REPEAT_TICK = 100;
	
	/** Time in ms. since last pressed event */
	private long pressTime;
	/** Last pressed event */
	private MouseEvent pressEvent;
	/** <code>true</code> if this {@link Button} performs action on press instead of on fast click */
	private boolean actionOnPress;
	/** <code>true</code> while the initial repeat delay is pending */
	private boolean repeatDelayPending;

	/** <code>true</code> to enable the action by key */
	protected boolean keyActionEnabled;
	/** <code>true</code> to enable the action by mouse or touch */
	protected boolean mouseActionEnabled;
	
	/**
	 * Creates a new {@link Button}
	 */
	public Button() {
		setStyle("button-default");
		setIsBackground(false);
		keyActionEnabled = true;
		mouseActionEnabled = true;
	}
	
	/**
	 * Adds the specified action listener to receive action events from this {@link Button}.<br>
	 * See {@link #fireAction(UI, com.ixledex.io.event.Event, String)} for firing events on this button
	 * 
	 * @param l the action listener
	 * @return <code>true</code> if the specified action listener is successfully added, <code>false</code> otherwise (duplicate entries)
	 */
	@Override
	public final boolean addActionListener(final ActionListener l) {
		return super.addActionListener(l);
	}
	
	/**
	 * @return <code>true</code> if the button action is performed on mouse down
	 */
	public boolean isActionOnPress() {
		return actionOnPress;
	}
	
	@Override
	protected boolean onKeyPressed(final UI ui, final KeyEvent e) {
		boolean consume = super.onKeyPressed(ui, e);
		// button action enabled
		if (keyActionEnabled) {
			// Any key other than code 10 clears the down state.
			final boolean down = (e.getKeyCode() == 10);
			setDown(down);
			// fire action on key enter
			if (down) {
				fireAction(ui, e, "KEY_ENTER");
				return true;
			}
		}
		return consume;
	}
	
	@Override
	protected boolean onKeyReleased(final UI ui, final KeyEvent e) {
		final boolean consume = super.onKeyReleased(ui, e);
		setDown(false);
		return consume;
	}
	
	@Override
	protected boolean onMouseClicked(final UI ui, final MouseEvent e) {
		// Clicks share the drag-up path, so a click fires the action only when actionOnPress is
		// false.
		return onMouseDownDragUp(ui, e);
	}
	
	@Override
	protected boolean onMouseDownDragUp(final UI ui, final MouseEvent e) {
		// button action enabled and main button (left)
		if (mouseActionEnabled && !actionOnPress && (e.getButton() == 1)) {
			// fire action on click
			fireAction(ui, e, "MOUSE_CLICK");
			return true;
		}
		return false;
	}
	
	@Override
	protected void onMouseExited(final UI ui, final MouseEvent e) {
		// Leaving the button clears pressEvent, which stops auto repeat in update.
		pressEvent = null;
		super.onMouseExited(ui, e);
	}
	
	@Override
	protected boolean onMousePressed(final UI ui, final MouseEvent e) {
		// Each press restarts the repeat timer and waits for the initial delay again.
		pressEvent = e;
		pressTime = 0;
		repeatDelayPending = true;
		final boolean consume = super.onMousePressed(ui, e);
		// button action enabled and main button (left)
		if (mouseActionEnabled && actionOnPress && (e.getButton() == 1)) {
			fireAction(ui, e, "MOUSE_CLICK");
			return true;
		} else {
			return consume;
		}
	}

	/**
	 * Executed when the button is held pressed (auto repeat)
	 * 
	 * @param ui the current UI
	 * @param e the triggering event
	 */
	protected void onMousePressedRepeat(final UI ui, final MouseEvent e) {
		// button action enabled
		if (mouseActionEnabled && actionOnPress && (e.getButton() == 1)) {
			// fire action on click
			fireAction(ui, e, "MOUSE_CLICK");
		}
	}

	@Override
	protected boolean onMouseReleased(final UI ui, final MouseEvent e) {
		// Release clears pressEvent and ends auto repeat.
		pressEvent = null;
		return super.onMouseReleased(ui, e);
	}

	/**
	 * Removes the specified action listener from this {@link Button}
	 * 
	 * @param l the action listener
	 * @return <code>true</code> if the specified action listener is successfully removed, <code>false</code> if the action listener was not found
	 */
	@Override
	public final boolean removeActionListener(final ActionListener l) {
		return super.removeActionListener(l);
	}
	
	/**
	 * Sets the button action performed on mouse down
	 * 
	 * @param actionOnPress <code>true</code> to perform the button action on mouse down
	 */
	public void setActionOnPress(final boolean actionOnPress) {
		this.actionOnPress = actionOnPress;
	}
	
	@Override
	public void update(final UI ui, final long elapsedMS) {
		// While hidden, pressTime does not advance and no repeat fires.
		if (isVisibleHerited()) {
			// The field is read once, so a repeat handler that clears pressEvent does not affect
			// this pass.
			final MouseEvent event = pressEvent;
			if (event != null) {
				pressTime += elapsedMS;
				// With strict comparisons, a press held 650 ms in one frame fires one repeat at
				// the delay, leaving 150. One tick then leaves 50 for the next update. A long
				// frame can fire several repeats at once.
				if (repeatDelayPending && (pressTime > REPEAT_DELAY)) {
					repeatDelayPending = false;
					pressTime -= REPEAT_DELAY;
					onMousePressedRepeat(ui, event);
				}
				if (!repeatDelayPending) {
					while (pressTime > REPEAT_TICK) {
						pressTime -= REPEAT_TICK;
						onMousePressedRepeat(ui, event);
					}
				}
			}
			super.update(ui, elapsedMS);
		}
		
	}
	
}
