/*
 * Adds a text field showing the current value and a label, hidden at first, showing the maximum as
 * "/max" or a caller's text object. Both follow the slider through the onSet and onMaxSet hooks.
 */
package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;

import java.util.Locale;

import app.render.SliderChangeListener;

public class Slider2 extends Slider {
	private final TextField textField;
	private final Label label;
	/**
	 * Null shows the value truncated to an integer; otherwise String.format gets the float value
	 * in US locale, so decimals use a dot.
	 */
	private String displayFormat = null;
	private boolean hasTextObject;
	
	public Slider2() {
		super();

		textField = new TextField();
		textField.setAutoPack(true);
		textField.setFocusOwner(this);
		textField.addChangeListener(new SliderChangeListener(this));
		textField.getConstraint().anchor = Anchor.Center;

		label = new Label();
		label.setAutoPack(true);
		label.getConstraint().anchor = Anchor.Center;

		add(textField);
		add(label);

		setShowText(false);
		
		// The superclass constructor runs neither hook, so they are called here to fill the
		// initial texts.
		onSet();
		onMaxSet();
	}	

	public String getDisplayFormat() {
		return displayFormat;
	}
	
	public static TextField getTextField(Slider2 slider) {
		return slider.textField;
	}
	
	public final boolean isShowText() {
		return label.isVisible();
	}

	@Override
	protected void onMaxSet() {
		super.onMaxSet();
		// A text object takes the maximum's place in the label.
		if (!hasTextObject) {
			int max = getMaxValue();
			label.setText(max < 0 ? "/-" : "/" + max);
		}
	}

	@Override
	protected void onSet() {
		super.onSet();
		float value = getValue();
		if (displayFormat == null)
			textField.setText(value < 0 ? "-" : Integer.toString((int)value));
		else
			textField.setText(String.format(Locale.US, displayFormat, value));
	}

	public void setDisplayFormat(String displayFormat) {
		this.displayFormat = displayFormat;
	}

	public final void setShowText(boolean show) {
		label.setVisible(show);
	}

	public final void setTextObject(Object textObject) {
		label.setTextObject(textObject);
		hasTextObject = textObject != null;
	}
}
