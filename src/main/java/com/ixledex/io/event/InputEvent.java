package com.ixledex.io.event;

/**
 * The root event class for all input events.
 */
public class InputEvent {
	/**
	 * These masks use the same bit positions as the extended modifier masks of
	 * java.awt.event.InputEvent, bits 6 to 12.
	 */
	public static final int ALT_DOWN_MASK   = 1 << 9;

	public static final int CTRL_DOWN_MASK = 1 << 7;

	public static final int META_DOWN_MASK = 1 << 8;

	public static final int SHIFT_DOWN_MASK = 1 << 6;
	
	/**
	 * The button masks stay in modifiersEx, but none of the accessors here tests them.
	 */
	public static final int BUTTON1_DOWN_MASK = 1 << 10;
	
	public static final int BUTTON2_DOWN_MASK = 1 << 11;
	
	public static final int BUTTON3_DOWN_MASK = 1 << 12;
	
	/** The source of the event. */
	private final Object source;
	
	/** The id of the event. */
	private final int id;
	
	/** The time of the event in milliseconds. */
	private final long when;
	
	/** The extended modifiers of the event. */
	private final int modifiersEx;
	
	/**
	 * Creates a new InputEvent.
	 * 
	 * @param source The event's source object.
	 * @param id The event's id.
	 * @param when The time of the event.
	 * @param modifiers The modifiers of the event.
	 */
	public InputEvent(final Object source, final int id, final long when, final int modifiers) {
		final int threeBitsMouseButtons = 0x2000;
		
		this.source      = source;
		this.id          = id;
		this.when        = when;
		// Bit 13 (0x2000) is always dropped from the stored modifiers, and every other bit is
		// kept. For example, 0x2040 is stored as 0x0040, so isShiftDown() stays true.
		this.modifiersEx = (modifiers & threeBitsMouseButtons) != 0 ? modifiers & ~threeBitsMouseButtons : modifiers;
	}

	/**
	 * Returns the type of event represented by this object. The type value is
	 * an integer constant identifying the event.
	 * 
	 * @return The event type.
	 */
	public final int getID() {
		return id;
	}

	/**
	 * Returns the extended modifiers for the event. These modifiers use the
	 * "extended" form.
	 * 
	 * @return The extended modifiers.
	 */
	public final int getModifiersEx() {
		return modifiersEx;
	}

	/**
	 * The source of the event.
	 * 
	 * @return The original source of the event.
	 */
	public Object getSource() {
		return source;
	}

	/**
	 * Returns the time stamp of the event.
	 * 
	 * @return The time/date of when the event occurred.
	 */
	public final long getWhen() {
		return when;
	}

	/**
	 * Indicates whether the ALT key is down.
	 * 
	 * @return <code>true</code> if ALT is pressed; <code>false</code> otherwise
	 */
	public final boolean isAltDown() {
		return (modifiersEx & ALT_DOWN_MASK) != 0;
	}

	/**
	 * Indicates whether the CTRL key is down.
	 * 
	 * @return <code>true</code> if CTRL is pressed; <code>false</code> otherwise
	 */
	public final boolean isControlDown() {
		return (modifiersEx & CTRL_DOWN_MASK) != 0;
	}

	/**
	 * Indicates whether the META key is down.
	 * 
	 * @return <code>true</code> if META is pressed; <code>false</code> otherwise
	 */
	public final boolean isMetaDown() {
		return (modifiersEx & META_DOWN_MASK) != 0;
	}

	/**
	 * Indicates whether the SHIFT key is down.
	 * 
	 * @return <code>true</code> if SHIFT is pressed; <code>false</code> otherwise
	 */
	public final boolean isShiftDown() {
		return (modifiersEx & SHIFT_DOWN_MASK) != 0;
	}
}
