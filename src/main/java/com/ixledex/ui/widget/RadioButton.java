package com.ixledex.ui.widget;

import com.ixledex.io.event.ChangeEvent;

/**
 * A check button of a {@link RadioGroup}: selecting it unselects the others of its group, and the
 * user cannot unselect it.
 */
public class RadioButton extends CheckButton {

	private RadioGroup group;

	@SuppressWarnings("deprecation")
	public RadioButton() {
		setStyle("radioButton-default");
		setUnselectable(false);
	}

	@Override
	protected void onStateChanged(ChangeEvent event) {
		super.onStateChanged(event);
		if (group != null && isSelected() && group.getSelected() != this) {
			group.setSelected(this);
		}
	}

	/** Called by the group this button joins or leaves. */
	final void setGroup(RadioGroup group) {
		this.group = group;
	}
}
