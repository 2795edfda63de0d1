package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;

/**
 * Two state check button
 */
public class CheckButton extends Button {
	
	/**
	 * Container and image sizes
	 */
	private static final Size containerSize = new Size(), checkSize = new Size();
	/**
	 * Check image offset into background for {@link Anchor#Center}
	 */
	private static final Point offset = new Point();
	
	/**
	 * Check icon properties
	 */
	private Sprite check, checkFocus, checkOver;
	/**
	 * Uncheck icon properties
	 */
	private Sprite uncheck, uncheckFocus, uncheckOver;
	
	/**
	 * Is the button selected ?
	 */
	private boolean selected = false;
	/**
	 * <code>true</code> if the value is adjusting
	 */
	private boolean valueAdjusting;
	/**
	 * <code>true</code> if the user may unselect the button
	 */
	private boolean unselectable;
	/**
	 * True if the widget is editable
	 */
	private boolean editable;
	
	/**
	 * Creates a new {@link CheckButton}
	 */
	public CheckButton() {
		setStyle("checkButton-default");
		valueAdjusting = false;
		unselectable = true;
		editable = true;
		// Auto pack makes updateMinViewport size this button from its background and check
		// sprites.
		setAutoPack(true);
	}
	
	/**
	 * Adds the specified change listener to receive change events from this {@link CheckButton}
	 * 
	 * @param l the change listener
	 * @return <code>true</code> if the specified change listener is successfully added, <code>false</code> otherwise (duplicate entries)
	 */
	@Override
	public final boolean addChangeListener(final ChangeListener l) {
		return super.addChangeListener(l);
	}
	
	/**
	 * @return the check icon
	 */
	public final Sprite getCheck() {
		return check;
	}
	
	/**
	 * @return the check icon when focus
	 */
	public final Sprite getCheckFocus() {
		return checkFocus;
	}

	/**
	 * @return the check icon when mouse over
	 */
	public final Sprite getCheckOver() {
		return checkOver;
	}

	/**
	 * @return the current check button image, based on current widget state
	 */
	protected Sprite getCurrentCheck() {
		// Focus takes priority over mouse-over, and either one falls back to the plain check or
		// uncheck sprite. The result is null when that base sprite is unset.
		Sprite sprite;
		// define current check icon
		if (selected) {
			sprite = check;
			if (hasFocus() && (checkFocus != null)) {
				sprite = checkFocus;
			} else if (isMouseOver() && (checkOver != null)) {
				sprite = checkOver;
			}
		} else {
			sprite = uncheck;
			if (hasFocus() && (uncheckFocus != null)) {
				sprite = uncheckFocus;
			} else if (isMouseOver() && (uncheckOver != null)) {
				sprite = uncheckOver;
			}
		}
		return sprite;
	}

	/**
	 * @return the uncheck icon
	 */
	public final Sprite getUncheck() {
		return uncheck;
	}
	
	/**
	 * @return the uncheck icon when focus
	 */
	public final Sprite getUncheckFocus() {
		return uncheckFocus;
	}
	
	/**
	 * @return the uncheck icon when mouse over
	 */
	public final Sprite getUncheckOver() {
		return uncheckOver;
	}
	
	/**
	 * @return <code>true</code> if the edit action is allowed
	 */
	public final boolean isEditable() {
		return editable;
	}

	/**
	 * @return <code>true</code> if the {@link CheckButton} is checked
	 */
	public final boolean isSelected() {
		return selected;
	}
	
	/**
	 * @return <code>true</code> if the user may unselect the {@link CheckButton}
	 */
	@Deprecated
	public final boolean isUnselectable() {
		return unselectable;
	}

	/**
	 * Getter can be used in {@link ChangeListener} to determine if the {@link CheckButton#setSelected(boolean)} has been changed by user manually or not
	 * 
	 * @return <code>true</code> if the value has been changed by user manually, <code>false</code> if the value has been changed by program only
	 */
	public final boolean isValueAdjusting() {
		return valueAdjusting;
	}

	@Override
	protected void onActionPerformed(final UI ui, final ActionEvent e) {
		super.onActionPerformed(ui, e);
		// A non-editable button still runs the inherited action handling but never changes its
		// state.
		if (editable) {
			// This is true only during a user toggle. Change listeners can read it, and
			// setSelected uses it to apply the unselectable rule.
			valueAdjusting = true;
			// check/uncheck
			setSelected(!isSelected());
			valueAdjusting = false;
		}
	}

	/**
	 * Removes the specified change listener from this {@link CheckButton}
	 * 
	 * @param listener the change listener
	 * @return <code>true</code> if the specified change listener is successfully removed, <code>false</code> if the change listener was not found
	 */
	@Override
	public final boolean removeChangeListener(final ChangeListener listener) {
		return super.removeChangeListener(listener);
	}

	@Override
	protected void renderGL(final UI ui) {
		super.renderGL(ui);
		// render check button
		if (RENDER_FOREGROUND) {
			// renders the image
			final Sprite image = getCurrentCheck();
			// No sprite for the current state means nothing is drawn for the check.
			if (image != null) {
				final SpriteRenderer batch = ui.getSpriteRenderer();
				// create image area
				int x = getLocationXOnScreen();
				int y = getLocationYOnScreen();
				int width = getWidthOnScreen();
				int height = getHeightOnScreen();
				int checkWidth = image.getWidth();
				int checkHeight = image.getHeight();
				// define image size
				containerSize.set(width, height);
				checkSize.set(checkWidth, checkHeight);
				// render image
				Anchor.Center.getCenteringOffset(offset, containerSize, checkSize);
				batch.renderSprite(
						x + offset.x, y + offset.y,
						checkSize.width, checkSize.height,
						image,
						isEnabledHerited() ? 1.0f : getDisableFade());
			}
		}
	}

	/**
	 * Sets the check icon
	 * 
	 * @param check the icon
	 */
	public final void setCheck(final Sprite check) {
		this.check = check;
	}
	
	/**
	 * Sets the check icon if is checked and focus exist
	 * 
	 * @param checkFocus the icon
	 */
	public final void setCheckFocus(final Sprite checkFocus) {
		this.checkFocus = checkFocus;
	}
	
	/**
	 * Sets the check icon if is checked and mouse over the button
	 * 
	 * @param checkOver the icon
	 */
	public final void setCheckOver(final Sprite checkOver) {
		this.checkOver = checkOver;
	}

	/**
	 * Sets the edit action allowed
	 * 
	 * @param editable <code>true</code> if the edit is allowed
	 */
	public final void setEditable(final boolean editable) {
		this.editable = editable;
	}
	
	/**
	 * Change current selection state
	 * 
	 * @param newSelected the new selection state
	 */
	public final void setSelected(final boolean newSelected) {
		// fire change if allowed
		if ((!valueAdjusting || unselectable || newSelected) && (selected != newSelected)) {
			selected = newSelected;
			fireChange();
		}
	}
	
	/**
	 * Sets the uncheck icon
	 * 
	 * @param uncheck the icon
	 */
	public final void setUncheck(final Sprite uncheck) {
		this.uncheck = uncheck;
	}
	
	/**
	 * Sets the uncheck icon if is unchecked and focus exist
	 * 
	 * @param uncheckFocus the icon
	 */
	public final void setUncheckFocus(final Sprite uncheckFocus) {
		this.uncheckFocus = uncheckFocus;
	}
	
	/**
	 * Sets the uncheck icon if is unchecked and mouse over the button
	 * 
	 * @param uncheckOver the icon
	 */
	public final void setUncheckOver(final Sprite uncheckOver) {
		this.uncheckOver = uncheckOver;
	}
	
	/**
	 * Sets whether the user may unselect the button
	 * 
	 * @param unselectable <code>false</code> to prevent the user from unselecting the button
	 */
	@Deprecated
	public final void setUnselectable(final boolean unselectable) {
		this.unselectable = unselectable;
	}

	@Override
	protected void updateMinViewport(final Viewport viewportMin) {
		int newWidth = 0, newHeight = 0;
		// check background and image sizes
		final Sprite backgroundRefImage = getRefBackground();
		if (backgroundRefImage != null) {
			// register background dimensions (only the non-stretchable part)
			newWidth = isAutoPackWidth() ? backgroundRefImage.getWidth() - backgroundRefImage.getScale9Width() : 0;
			newHeight = isAutoPackHeight() ? backgroundRefImage.getHeight() - backgroundRefImage.getScale9Height() : 0;
		}
		// check current image
		final Sprite checkImage = getCurrentCheck();
		if (checkImage != null) {
			// An axis that is not auto-packed stays 0. Otherwise the larger size wins, so a 16
			// wide check beats a background part of 8.
			newWidth = isAutoPackWidth() ? MathFunc.max(checkImage.getWidth(), newWidth) : newWidth;
			newHeight = isAutoPackHeight() ? MathFunc.max(checkImage.getHeight(), newHeight) : newHeight;
		}
		viewportMin.set(0, 0, newWidth, newHeight);
	}
	
}
