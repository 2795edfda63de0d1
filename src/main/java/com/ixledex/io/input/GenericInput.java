package com.ixledex.io.input;

import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.math.Point;
import com.ixledex.util.awt.AwtInterface;

/**
 * Event threads write the current arrays and the *Input points. readInput() copies these into the
 * buffered arrays and *State points that the accessors read, so a frame sees a stable snapshot.
 * Accumulated moves, drags, release flags and click counts restart from zero after each read.
 */
public class GenericInput implements FocusListener, KeyListener, MouseListener, MouseMotionListener, IInput {
	/** A flag indicating whether a pointer position has been received. */
	private boolean hasPointer;

	/** The position the pointer is locked to, or null if it is not locked. */

	private Point lockedPointer;

	/**
	 * The current number of slots, that is, unique buttons and keys to capture
	 * plus the number of pointers.
	 */
	private final int slotCount;

	/** The current state of the slots, set by the events. */
	private final byte[] currentStates;

	/** The buffered state of the slots, read by the actuators. */
	private final byte[] previousStates;

	/** The current release flags, as set by the events. */
	private final boolean[] releaseFlags;

	/** The buffered releases, as set by the actuators. */
	private final boolean[] releasedStates;

	/** The current release count, as set by the events. */
	private final byte[] releaseCounts;

	/** The buffered release count, as set by the actuators. */
	private final byte[] clickCounts;

	/** The current pointer position, as set by the events. */
	protected final Point pointerInput;

	/**
	 * The buffered pointer position, that is, the pointer position as it was
	 * upon calling {@link #readInput()}.
	 */
	private final Point pointerState;

	/** The current pointer move input, as set by the events. */
	protected final Point pointerMoveInput;

	/** The current pointer drag inputs (one for each pointer), as set by the events. */
	protected final Point[] pointerDragInput;

	/** The buffered pointer move state, as set by the actuators. */
	private final Point pointerMoveState;

	/**
	 * The buffered pointer drag state, as set by the actuators (one for each
	 * pointer).
	 */
	private final Point[] pointerDragState;

	/** The minimum handled code. */
	private final int minCode;

	/** The maximum handled code. */
	private final int maxCode;

	/** The number of handled pointers. */
	private final int pointerCount;

	/**
	 * A flag indicating whether the input slots should be reset on the next
	 * pass-through event.
	 */
	private boolean needsReset;

	public GenericInput() {
		// Key codes 0 to 255 plus 3 pointer buttons give 259 slots.
		this(0, 255, 3);
	}

	/**
	 * Creates a generic input reader that handles Mouse and Keyboard events
	 * within a certain range. The maximum number of events is equal to the
	 * sum of pointers and the event handling range.
	 *
	 * @param minCode The lowest event code to be handled.
	 * @param maxCode The highest event code to be handled.
	 * @param pointerCount The number of unique buttons to reserve events for.
	 */
	public GenericInput(final int minCode, final int maxCode, final int pointerCount) {
		//Set array lengths relative to the handled input range.
		slotCount = maxCode - minCode + 1 + pointerCount;
		// Key slots come first, from 0 to maxCode - minCode, followed by one slot per pointer
		// button. For example, minCode 0, maxCode 255 and pointerCount 3 give 259 slots, with
		// button 0 at index 256.
		currentStates = new byte[slotCount];
		previousStates = new byte[slotCount];
		releaseFlags = new boolean[slotCount];
		releasedStates = new boolean[slotCount];
		releaseCounts = new byte[slotCount];
		clickCounts = new byte[slotCount];

		//Instantiate the pointer points. There is a buffered point for each
		//pointer button.
		pointerInput = new Point();
		pointerState = new Point();
		pointerMoveInput = new Point();
		pointerDragInput = new Point[pointerCount];
		pointerMoveState = new Point();
		pointerDragState = new Point[pointerCount];

		for(int i = 0; i < pointerCount; i++) {
			pointerDragInput[i] = new Point();
			pointerDragState[i] = new Point();
		}

		this.minCode = minCode;
		this.maxCode = maxCode;
		this.pointerCount = pointerCount;

		needsReset = true;

		//Reset input slots, effectively setting everything to zero.
		reset();
	}

	private final byte getClicks(final int index) {
		return isValidIndex(index) ? clickCounts[index] : 0;
	}

	/**
	 * A held slot stores -1, which masks to 255, so a pressed slot reads 1.0f and a free one 0f.
	 * It reads the buffered array, so the value changes only on readInput().
	 */
	private final float getPressed(final int index) {
		//Return only the contents of the buffered input array.
		return isValidIndex(index) ? (previousStates[index] & 0xff) / 255f : 0f;
	}

	/**
	 * Returns the index of the given event code. As this system can receive
	 * various keyboard events, we need some way to index into the input
	 * arrays.
	 *
	 * @param code The event code for the given event.
	 * @return The corresponding index for that code, or <code>-1</code> if
	 * the code is not within range or unhandled.
	 */
	private final int toIndex(final int code) {
		// For example, with minCode 0, key code 65 maps to index 65. Codes outside the range give
		// -1.
		return code < minCode || code > maxCode
			? -1 : code - minCode;
	}

	/**
	 * Clears all input slots and resets the position arrays.
	 */
	private final void reset() {
		pointerInput.setZero();
		pointerState.setZero();
		hasPointer = false;
		pointerMoveInput.setZero();
		pointerMoveState.setZero();

		for(int i = 0; i < pointerCount; i++) {
			pointerDragInput[i].setZero();
			pointerDragState[i].setZero();
		}

		for(int i = 0; i < slotCount; i++) {
			currentStates[i] = 0;
			previousStates[i] = 0;
			releaseFlags[i] = false;
			releasedStates[i] = false;
			releaseCounts[i] = 0;
			clickCounts[i] = 0;
		}
	}

	/**
	 * Sets the given input index as pressed.
	 *
	 * @param index The input index.
	 */
	private final synchronized void onPress(final int index) {
		// Pressing again before a release keeps the slot held. A release flag set earlier in the
		// same frame is cleared.
		if(isValidIndex(index)) {
			//Set current state.
			currentStates[index] = -1;

			//Set release flag.
			releaseFlags[index] = false;
		}
	}

	/**
	 * Updates only the modifiers found in the given mouse event.
	 *
	 * @param event The mouse event to extract modifiers from.
	 */
	private final void updateModifiers(final MouseEvent event) {
		// Only releases are sent from here, and modifier presses come from key events. The values
		// are used directly as slot indices, matching key codes 17, 16 and 18 when minCode is 0.
		if(!event.isControlDown()) releaseIfHeld(17);
		if(!event.isShiftDown()) releaseIfHeld(16);
		if(!event.isAltDown()) releaseIfHeld(18);
	}

	private final synchronized void releaseIfHeld(final int index) {
		if(isValidIndex(index) && currentStates[index] != 0) onRelease(index);
	}

	/**
	 * Updates the current pointer states to reflect the given event. If the
	 * pointer drag flag is set, also sets the current drag state reflective
	 * of that same input event.
	 *
	 * @param pointer Pointer input.
	 * @param dragEvent A flag indicating whether this is a pointer drag event.
	 * @param button The dragging pointer button.
	 */
	private final synchronized void handlePointerMove(final Point pointer, final boolean dragEvent, int button) {
		//Accumulate movement only once a previous pointer position is known.
		if(hasPointer) {
			// With no button on the event, the drag goes to the lowest-numbered button pressed in
			// the buffered state. A button pressed since the last readInput() is not seen yet, and
			// a drag with no button pressed is dropped.
			if(dragEvent) {
				//Check if there is a valid button for this event.
				if(button < 0) {
					//If not, iterate over mouse buttons to find the correct
					//one.
					for(int i = 0; i < pointerCount; i++) {
						if(isButtonPressed(i) > 0f) {
							//A button match has been found. Override the given
							//button code and write the accumulated drag pointer
							//for that mouse button.
							button = i;
							break;
						}
					}
				}

				//Check if the given button code is valid. If not, ignore the
				//event.
				if(button >= 0 && button < pointerCount) {
					//Increment/decrement by pointer movements.
					pointerDragInput[button].add(pointer);
					// This adds the new position minus the previous one. For example, previous
					// (10,10) and new (13,8) add (3,-2) to this button's drag.
					pointerDragInput[button].subtract(pointerInput);
				}
			} else {
				//Increment/decrement by pointer movements.
				pointerMoveInput.add(pointer);
				pointerMoveInput.subtract(pointerInput);
			}
		}

		//Set input at the end.
		pointerInput.set(pointer);
		hasPointer = true;
	}

	private final boolean anyMouseButtonDown() {
		// This checks buttons 0 and 2 only, by their buffered state.
		return isButtonPressed(0) > 0.0f || isButtonPressed(2) > 0.0f;
	}

	/**
	 * Checks whether the given input slot index was released.
	 *
	 * @param index The index to check.
	 * @return The input's released state.
	 */
	private final boolean wasReleased(final int index) {
		//Only return the contents of the released boolean.
		return isValidIndex(index) ? releasedStates[index] : false;
	}

	private final int toButtonIndex(final int button) {
		// Buttons are 0-based and sit after the key slots, so the index is the key range size plus
		// the button.
		return button < 0 || button >= pointerCount
			? -1 : maxCode - minCode + 1 + button;
	}

	/**
	 * Sets the given input index as released.
	 *
	 * @param index The input index.
	 */
	private final synchronized void onRelease(final int index) {
		// The release flag is set even without a prior press. A click is counted only when the
		// slot was held, so a release with no press adds no click.
		if(isValidIndex(index)) {
			//Set release flag.
			releaseFlags[index] = true;

			//Check if a click should be registered.
			if(currentStates[index] != 0) {
				//Increase release count.
				releaseCounts[index]++;
				currentStates[index] = 0;
			}
		}
	}

	private final boolean isValidIndex(final int index) {
		// Accepts only 1 to slotCount - 1. This drops the -1 returned for unhandled codes and
		// buttons, and rejects index 0 as well.
		return index > 0 && index < slotCount;
	}

	/**
	 * Handles a mouse move event.
	 *
	 * @param event The incoming mouse event.
	 * @param isDrag A flag indicating whether this is a drag event.
	 */
	public final synchronized void doMouseMove(final MouseEvent event, final boolean isDrag) {
		//Get coordinates and update pointer, then fire a pointer move event.
		final int mouseX = event.getX();
		final int mouseY = event.getY();
		// getButton() - 1 maps to the 0-based button index and is negative when the event carries
		// no button.
		handlePointerMove(new Point(mouseX, mouseY), isDrag, event.getButton() - 1);

		//Check if mouse pointer is locked by the Input.
		if(lockedPointer != null) {
			//Re-move mouse cursor to the locked point.
			final int newX = lockedPointer.x;
			// lockedPointer is relative to the component, so the component's location is added for
			// the native move. pointerInput moves to the lock point only when mouseMove reports
			// success, so the next delta is measured from where the cursor was put back.
			final int newY = lockedPointer.y;

			//Get the component location the locked point is relative to.
			final Point location = event.getComponent().getLocation();

			//Set native mouse move.
			if(AwtInterface.mouseMove(location.x + newX, location.y + newY))
				pointerInput.set(newX, newY);
		}

		//Update modifiers.
		updateModifiers(event);
	}

	/**
	 * Events arriving after focus came back clear needsReset, so anything they recorded is kept
	 * rather than wiped.
	 */
	@Override
	public final void focusGained(final FocusEvent event) {

		//Reset the current input states upon receiving an event after focus was
		//lost to avoid hanging keys.
		if(needsReset) reset();
	}

	@Override
	public final void focusLost(final FocusEvent event) {
		//Reset the current input states to avoid hanging keys.
		reset();

		//Update reset flag.
		needsReset = true;
	}

	@Override
	public Point getPointer() {
		// Returns the buffered point itself, which every readInput() overwrites.
		return pointerState;
	}

	@Override
	public Point getPointerDrag(final int button) {
		// There is no range check, so button must be 0 to pointerCount - 1. The buffered point
		// itself is returned.
		return pointerDragState[button];
	}

	@Override
	public Point getPointerMove() {
		return pointerMoveState;
	}

	@Override
	public final byte isButtonClicked(final int button) {
		return getClicks(toButtonIndex(button));
	}

	@Override
	public final float isButtonPressed(final int button) {
		return getPressed(toButtonIndex(button));
	}

	@Override
	public final boolean isButtonReleased(final int button) {
		return wasReleased(toButtonIndex(button));
	}

	@Override
	public final byte isKeyClicked(final int key) {
		return getClicks(toIndex(key));
	}

	@Override
	public final float isKeyPressed(final int key) {
		return getPressed(toIndex(key));
	}

	@Override
	public final boolean isKeyReleased(final int key) {
		return wasReleased(toIndex(key));
	}

	@Override
	public boolean isPointerLocked() {
		return lockedPointer != null;
	}

	@Override
	public final boolean keyPressed(final KeyEvent event) {
		//An event was received, so no reset is pending.
		needsReset = false;

		onPress(toIndex(event.getKeyCode()));
		return false;
	}

	@Override
	public final boolean keyReleased(final KeyEvent event) {
		//An event was received, so no reset is pending.
		needsReset = false;

		onRelease(toIndex(event.getKeyCode()));
		return false;
	}

	@Override
	public final boolean keyTyped(final KeyEvent event) {
		//An event was received, so no reset is pending.
		needsReset = false;
		return false;
	}

	@Override
	public void lockPointer(final Point pointer) {
		// The point is held as given and read on each mouse move. Null unlocks.
		lockedPointer = pointer;
	}

	/**
	 * Handle mouse click event.
	 *
	 * @param event The mouse click event.
	 * @return Whether the event was captured.
	 */
	@Override
	public final boolean mouseClicked(final MouseEvent event) {
		//An event was received, so no reset is pending.
		needsReset = false;

		updateModifiers(event);
		return false;
	}

	/**
	 * Handle mouse drag event.
	 *
	 * @param event The mouse drag event.
	 * @return Whether the event was captured.
	 */
	@Override
	public final boolean mouseDragged(final MouseEvent event) {
		//An event was received, so no reset is pending.
		needsReset = false;

		//Handle mouse move and drag.
		doMouseMove(event, true);

		return false;
	}

	/**
	 * Handle mouse entered event.
	 *
	 * @param event The mouse entered event.
	 */
	@Override
	public final void mouseEntered(final MouseEvent event) {
		//An event was received, so no reset is pending.
		needsReset = false;

		//Update modifiers.
		updateModifiers(event);

		//If no mouse button is down, reset input slots to avoid hanging
		//buttons and so forth.
		if(!anyMouseButtonDown()) reset();
	}

	/**
	 * Handle mouse exited event.
	 *
	 * @param event The mouse exited event.
	 */
	@Override
	public final void mouseExited(final MouseEvent event) {
		//An event was received, so no reset is pending.
		needsReset = false;

		//Update modifiers.
		updateModifiers(event);

		//If no mouse button is down, reset input slots to avoid hanging
		//buttons and so forth.
		if(!anyMouseButtonDown()) reset();
	}

	/**
	 * Handle mouse move event.
	 *
	 * @param event The mouse move event.
	 * @return Whether the event was captured.
	 */
	@Override
	public final synchronized boolean mouseMoved(final MouseEvent event) {
		//An event was received, so no reset is pending.
		needsReset = false;

		//Only handle mouse move, not drag.
		doMouseMove(event, false);

		return false;
	}

	/**
	 * Handle mouse pressed event.
	 *
	 * @param event The mouse pressed event.
	 */
	@Override
	public final boolean mousePressed(final MouseEvent event) {
		//An event was received, so no reset is pending.
		needsReset = false;

		onPress(toButtonIndex(event.getButton() - 1));

		//This can happen while the mouse does something. Make sure to
		//update the modifiers.
		updateModifiers(event);
		return false;
	}

	/**
	 * Handle mouse release event.
	 *
	 * @param event The mouse release event.
	 */
	@Override
	public final boolean mouseReleased(final MouseEvent event) {
		//An event was received, so no reset is pending.
		needsReset = false;

		onRelease(toButtonIndex(event.getButton() - 1));

		//This can happen while the mouse does something. Make sure to
		//update the modifiers.
		updateModifiers(event);
		return false;
	}

	/**
	 * Copies the current input states and pointer positions into the buffers
	 * that are read by the accessor methods, and clears the accumulated
	 * counts and movements.
	 */
	@Override
	public synchronized void readInput() {
		//Copy the current input slots to the buffer slots.
		for(int i = 0; i < slotCount; i++) {
			//Pressed buffer.
			previousStates[i] = currentStates[i];

			//Released buffer.
			releasedStates[i] = releaseFlags[i];
			// Release flags and click counts restart every frame. currentStates is left alone, so
			// a held key stays pressed across reads.
			releaseFlags[i] = false;

			//Click buffer.
			clickCounts[i] = releaseCounts[i];
			releaseCounts[i] = 0;
		}

		//Copy the current pointer positions to the buffered points and zero
		//the positions.
		pointerState.set(pointerInput);
		// The absolute position carries over, and only the accumulated move and drag deltas are
		// zeroed.
		pointerMoveState.set(pointerMoveInput);
		pointerMoveInput.set(0, 0);

		for(int i = 0; i < pointerCount; i++) {
			pointerDragState[i].set(pointerDragInput[i]);
			pointerDragInput[i].set(0, 0);
		}
	}
}
