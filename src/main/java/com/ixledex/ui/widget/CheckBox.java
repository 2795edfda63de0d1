package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.ui.UI;

/**
 * The simple checkbox is the {@link CheckButton} panel with the label on the right
 */
public class CheckBox extends Panel {
	
	/**
	 * Widget used for the additional widget
	 */
	private Widget additionalWidget;
	/**
	 * The check button
	 */
	private final CheckButton checkButton;

	/**
	 * Creates a standard {@link CheckBox}.<br>
	 * Use the {@link #setAdditionalWidget(Widget)} method for add an additional widget (label/textbox).
	 */
	public CheckBox() {
		// This is the only direct child added here. add is overridden to replace the additional
		// widget instead of appending.
		setInsets(0, 0, 0, 0);
		// create check button
		checkButton = new CheckButton();
		checkButton.getConstraint().anchor = Anchor.Left;
		// Added first, so in the horizontal layout the check button stays left of the additional
		// widget.
		super.add(checkButton);
		setLayout(new LinearLayout(Orientation.horizontal));
	}
	
	/**
	 * Creates a new {@link CheckBox} setting the additional widget (label/text)
	 *
	 * @param additionalWidget the additional widget (label/textbox)
	 */
	public CheckBox(final Widget additionalWidget) {
		this();
		setAdditionalWidget(additionalWidget);
	}

	/**
	 * @return the additional widget as a {@link Label}
	 * @throws IllegalStateException if the additional widget is not a {@link Label}
	 */
	private final Label getAdditionalLabel() {
		// This throws when no additional widget is set, since null is never an instance of Label.
		// It also throws for any non-Label widget.
		if (!(additionalWidget instanceof Label)) {
			throw new IllegalStateException("additional widget is not a Label");
		}
		return (Label)additionalWidget;
	}

	@Override
	public boolean add(final Widget widget) {
		// This replaces the current additional widget and never appends. Passing null only removes
		// it, and true is always returned.
		setAdditionalWidget(widget);
		return true;
	}

	/**
	 * Adds the specified change listener to receive change events from this {@link CheckBox}
	 * 
	 * @param l the change listener
	 * @return <code>true</code> if the specified change listener is successfully added, <code>false</code> otherwise (duplicate entries)
	 */
	@Override
	public final boolean addChangeListener(final ChangeListener l) {
		return checkButton.addChangeListener(l);
	}

	/**
	 * @return the additional widget (label/textbox)
	 */
	@SuppressWarnings("unchecked")
	public final <W extends Widget> W getAdditionalWidget() {
		// The cast is unchecked, so a wrong W fails with ClassCastException where the caller
		// assigns the result.
		return (W)additionalWidget;
	}
	
	/**
	 * @return the {@link CheckButton} of this {@link CheckBox} (a simple check button)
	 */
	public final CheckButton getCheckButton() {
		return checkButton;
	}
	
	/**
	 * @return the text of the additional Label widget
	 */
	public final String getText() {
		return getAdditionalLabel().getText();
	}
	
	/**
	 * @return the text object
	 */
	public final Object getTextObject() {
		return getAdditionalLabel().getTextObject();
	}

	/**
	 * @return <code>true</code> if this {@link CheckBox} has been selected
	 */
	public boolean isSelected() {
		return checkButton.isSelected();
	}

	/**
	 * @return {@link CheckButton#isValueAdjusting()} of this {@link CheckButton}
	 * @see CheckButton#isValueAdjusting()
	 */
	public final boolean isValueAdjusting() {
		return checkButton.isValueAdjusting();
	}
	
	@Override
	protected void onActionPerformed(final UI ui, final ActionEvent e) {
		super.onActionPerformed(ui, e);
		// An action on the box is forwarded so the check button toggles as if clicked itself.
		checkButton.onActionPerformed(ui, e);
	}

	@Override
	protected boolean onMouseClicked(final UI ui, final MouseEvent e) {
		boolean consume = super.onMouseClicked(ui, e);
		// A click outside the check button, such as on the label, toggles it through a new action
		// event. Clicks on the button are left to its own handling so the state is not toggled
		// twice.
		if (!checkButton.isOver(e.getX(), e.getY())) {
			checkButton.onActionPerformed(
					ui,
					new ActionEvent(this, 1001, 0L, "", 0));
			consume = true;
		}
		return consume;
	}

	/**
	 * Removes the specified change listener from this {@link CheckBox}
	 * 
	 * @param listener the change listener
	 * @return <code>true</code> if the specified change listener is successfully removed, <code>false</code> if the change listener was not found
	 */
	@Override
	public final boolean removeChangeListener(final ChangeListener listener) {
		return checkButton.removeChangeListener(listener);
	}
	
	/**
	 * Sets the additional widget, replacing the previous one
	 *
	 * @param additionalWidget The additionalWidget to set
	 */
	public final void setAdditionalWidget(final Widget additionalWidget) {
		// check previous widget
		if (this.additionalWidget != null) {
			// The previous widget is removed before the new one is added, so at most one
			// additional widget sits beside the check button.
			remove(this.additionalWidget);
		}
		// set additional widget
		this.additionalWidget = additionalWidget;
		// add and configure widget
		if (additionalWidget != null) {
			final Constraint constraint = additionalWidget.getConstraint();
			constraint.anchor = Anchor.Left;
			// fillWidth lets the additional widget take the rest of the row after the check
			// button.
			constraint.fillWidth = true;
			super.add(additionalWidget);
		}
	}
	
	/**
	 * Sets the {@link CheckBox} check image style
	 * 
	 * @param style the check image style
	 */
	public final void setCheckStyle(final String style) {
		checkButton.setStyle(style);
	}
	
	/**
	 * Changes the {@link CheckBox} selection state
	 * 
	 * @param newSelected the new selection state
	 */
	public void setSelected(final boolean newSelected) {
		checkButton.setSelected(newSelected);
	}
	
	/**
	 * Changes the text of the additional Label widget
	 *
	 * @param text The text to set
	 */
	public final void setText(final String text) {
		getAdditionalLabel().setText(text);
	}
	
	/**
	 * Sets the text object of the additional Label widget
	 * 
	 * @param textObject the object
	 */
	public final void setTextObject(final Object textObject) {
		getAdditionalLabel().setTextObject(textObject);
	}

}
