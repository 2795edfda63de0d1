/*
 * Implements a range control in which a linear layout holds a decrement button, a draggable slide
 * and an increment button. All three write into one shared state in the outer slider, chiefly a
 * fraction from 0 to 1 from which the value is derived. Mouse presses, drags and clicks, keys,
 * wheel turns and step buttons each turn input into a value or fraction and raise valueAdjusting
 * around the change. The change then reaches setPercentValue, which runs the onSet hook and fires
 * listeners only when the fraction really changes. Rendering stores the slide's last bounds, which
 * the press hit test and the mouse mapping then read.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;

/**
 * A widget for choosing a value within a range by dragging a slide, with optional buttons that step the value.
 */
public class Slider extends Panel {
	/**
	 * A button that steps the slider value in one direction.
	 */
	class SlideButton extends Button {
		private Slider owner;
		/**
		 * Sign of each step: -1 for the decrement button and 1 for the increment one, as passed by
		 * the slider constructor.
		 */
		private int direction;

		public SlideButton(int direction) {
			super();
			this.owner = Slider.this;
			this.direction = direction;

			// Don't allow key actions on slider buttons
			keyActionEnabled = false;

			setFocusOwner(Slider.this);
			setActionOnPress(true);
		}

		@Override
		protected void onActionPerformed(UI ui, ActionEvent event) {
			// valueAdjusting is raised only around the change, so listeners reached through
			// setValue can tell a user step from a programmatic one via isValueAdjusting. Example:
			// value 40, step 5, direction -1 gives setValue(35).
			owner.valueAdjusting = true;
			owner.setValue(owner.getValue() + direction * owner.step);
			owner.valueAdjusting = false;
		}
	}

	class Slide extends Button {
		/**
		 * Minimum track size computed by updateMinViewport and read by the slider when deciding
		 * whether the step buttons fit.
		 */
		int minWidth;

		int minHeight;

		/**
		 * Last drawn slide bounds, written by renderGL and read by the press hit test and by
		 * setValueFromMouse; they stay zero until the first render.
		 */
		private int slideX;
		private int slideY;
		private int slideWidth;
		private int slideHeight;

		/**
		 * Pointer distance from the slide centre at press time, so a drag keeps the grab point
		 * under the pointer instead of snapping the centre to it.
		 */
		private int dragOffsetX;
		private int dragOffsetY;
		private Slider owner;
		public Slide() {
			super();
			this.owner = Slider.this;

			setStyle(null);
			setFocusOwner(Slider.this);
			setExternalDrag(true);
		}

		/**
		 * Maps the pointer onto the travel, which is the viewport length minus the slide length,
		 * counted from the first possible slide centre. Example: horizontal, viewport x 0 and
		 * width 200, slide width 40, offset 0, pointer x 100 gives (100 - 20) / 160 = 0.5.
		 * Reversed orientations use 1 minus that. It calls setPercentValue directly, so
		 * lockOnAdjusting does not block mouse input.
		 */
		private final void setValueFromMouse(MouseEvent event) {
			if (getCurrentSlide() != null) {
				float percent = 0f;
				owner.valueAdjusting = true;
				Viewport viewport = this.getViewportInternal();
				switch (owner.getOrientation()) {
					case verticalDown:
						percent = (float) (event.getY() - (viewport.y + slideHeight / 2) - dragOffsetY) / (viewport.height - slideHeight);
						percent = 1f - percent;
						break;
					case horizontalLeft:
						percent = (float) (event.getX() - (viewport.x + slideWidth / 2) - dragOffsetX) / (viewport.width - slideWidth);
						percent = 1f - percent;
						break;
					case vertical:
						percent = (float) (event.getY() - (viewport.y + slideHeight / 2) - dragOffsetY) / (viewport.height - slideHeight);
						break;
					case horizontal:
						percent = (float) (event.getX() - (viewport.x + slideWidth / 2) - dragOffsetX) / (viewport.width - slideWidth);
						break;
				}

				// Clamping keeps a pointer past either end of the track at 0 or 1.
				owner.setPercentValue(MathFunc.clamp(percent, 0f, 1f));
				owner.valueAdjusting = false;
			}
		}

		/**
		 * Picks by priority: the focus sprite when focused, else the hover sprite when the pointer
		 * is over the slide, else the plain slide; an unset variant falls through to the next.
		 */
		protected Sprite getCurrentSlide() {
			Sprite slide = owner.slide;
			if (hasFocus() && owner.slideFocus != null)
				slide = owner.slideFocus;
			else if (isMouseOver() && owner.slideOver != null)
				slide = owner.slideOver;
			return slide;
		}

		@Override
		protected boolean onMouseClicked(UI ui, MouseEvent event) {
			boolean ret = super.onMouseClicked(ui, event);
			if (owner.editable && hasFocus()) {
				// Left button moves the slide to the clicked position
				if (event.getButton() == 1) {
					setValueFromMouse(event);
					ret = true;
				}
			}
			return ret;
		}

		@Override
		protected boolean onMouseDragged(UI ui, MouseEvent event) {
			boolean ret = super.onMouseDragged(ui, event);
			// Drags only count after a left-button press has set dragging; release or leaving the
			// slide clears it.
			if (owner.editable && owner.dragging) {
				setValueFromMouse(event);
				ret = true;
			}
			return ret;
		}

		@Override
		protected void onMouseExited(UI ui, MouseEvent event) {
			super.onMouseExited(ui, event);
			// Leaving the slide ends the drag, so later drag events no longer change the value.
			if (owner.editable)
				owner.dragging = false;
		}

		@Override
		protected boolean onMousePressed(UI ui, MouseEvent event) {
			boolean ret = super.onMousePressed(ui, event);
			if (owner.editable && event.getButton() == 1) {
				owner.dragging = true;
				// In scroll-bar mode a press on the slide keeps the offset from its centre; any
				// other press, and every press on a plain slider, zeroes it so the centre follows
				// the pointer. Example: slide x 50, width 20, press at x 55 gives centre 60 and
				// offset -5, and since 55 lies within 50..70 it is kept.
				boolean outerClick = true;
				if (owner.scrollBar) {
					if (owner.getOrientation().isHorizontal()) {
						int width = slideWidth;
						int x = slideX;
						int ox = slideX + width / 2;
						int nx = width + slideX;
						int px = event.getX();
						dragOffsetX = px - ox;
						if (px >= x && px <= nx)
							outerClick = false;
					} else {
						int height = slideHeight;
						int y = slideY;
						int oy = slideY + height / 2;
						int ny = height + slideY;
						int py = event.getY();
						dragOffsetY = py - oy;
						if (py >= y && py <= ny)
							outerClick = false;
					}
				}
				if (outerClick) {
					dragOffsetX = dragOffsetY = 0;
				}
			}
			return ret;
		}

		@Override
		protected boolean onMouseReleased(UI ui, MouseEvent event) {
			boolean ret = super.onMouseReleased(ui, event);
			// Dragging ends on a release of any button, not only the left one.
			owner.dragging = false;
			return ret;
		}

		@Override
		protected void renderGL(UI ui) {
			super.renderGL(ui);
			if (RENDER_FOREGROUND) {
				Sprite slide = getCurrentSlide();
				Sprite slideExtra = owner.slideExtra;
				if (slide != null) {
					SpriteRenderer spriteRenderer = ui.getSpriteRenderer();
					int slideW = slide.getWidth();
					int slideH = slide.getHeight();
					// With an extra sprite the slide grows to at least its fixed border plus the
					// extra sprite, so the overlay fits inside it.
					if (slideExtra != null) {
						slideW = MathFunc.max(slideW, slide.getScale9Width() + slideExtra.getWidth());
						slideH = MathFunc.max(slideH, slide.getScale9Height() + slideExtra.getHeight());
					}

					// xm and ym form a unit vector along the track, negative for the reversed
					// orientations; the other axis gets 0.
					int xm = 1;
					int ym = 0;
					Orientation orientation = owner.getOrientation();
					switch (orientation) {
						case verticalDown:
							ym = -1;
							xm = 0;
							break;
						case horizontalLeft:
							ym = 0;
							xm = -1;
							break;
						case vertical:
							ym = 1;
							xm = 0;
							break;
						case horizontal:
							ym = 0;
							xm = 1;
					}

					Viewport viewport = getViewportInternal();
					int width = viewport.width;
					int height = viewport.height;

					// The slide never exceeds the viewport; a visible portion then widens it along
					// the track to that share of the range. Example: width 200, visiblePortion 20,
					// range 100 gives factor 0.2 and a slide at least 40 wide.
					slideW = MathFunc.min(slideW, width);
					slideH = MathFunc.min(slideH, height);
					if (owner.visiblePortion > 0) {
						float factor = (float) owner.visiblePortion / (owner.maxValue - owner.minValue);
						slideW = MathFunc.max(slideW, (int)(MathFunc.abs(xm) * width * factor));
						slideH = MathFunc.max(slideH, (int)(factor * (MathFunc.abs(ym) * height)));
					}

					// Stored for setValueFromMouse and the press hit test.
					slideWidth = slideW;
					slideHeight = slideH;
					int slideX = viewport.x + xm * slideW / 2;
					int slideY = viewport.y + ym * slideW / 2;

					// Along the track these are the travel; across it they are the whole viewport,
					// which the centring below uses.
					int centerW = width - MathFunc.abs(xm) * slideW;
					int centerH = height - MathFunc.abs(ym) * slideH;

					int offsetX = 0;
					int offsetY = 0;
					// For reversed orientations the offset is negative, and adding the travel
					// turns it into travel times (1 - fraction), so a fraction of 0 sits at the
					// far end.
					offsetX += (int)(centerW * owner.percent) * xm;
					offsetY += (int)(centerH * owner.percent) * ym;
					if (orientation == Orientation.horizontalLeft) {
						offsetX += centerW;
					} else if (orientation == Orientation.verticalDown) {
						offsetY += centerH;
					}

					// Across the track the slide is centred in the viewport; the clamp at 0 keeps
					// an oversized slide at the start edge.
					int centerOffsetX = MathFunc.max(0, Math.round((centerW - slideW) / 2.0f));
					int centerOffsetY = MathFunc.max(0, Math.round((centerH - slideH) / 2.0f));

					// The half-slide terms added earlier and subtracted here cancel along the
					// track. Example: horizontal, viewport x 0, width 200, slide 40, fraction 0.5
					// gives 20 + 0 + 80 - 20 = 80, so the slide spans 80..120.
					slideX = slideX + centerOffsetX * MathFunc.abs(ym) + offsetX - xm * slideW / 2;
					slideY = slideY + centerOffsetY * MathFunc.abs(xm) + offsetY - ym * slideW / 2;

					this.slideX = slideX;
					this.slideY = slideY;

					// Full opacity when enabled, otherwise the disable fade as the alpha factor.
					spriteRenderer.renderSprite(slideX, slideY, slideW, slideH, slide, isEnabledHerited() ? 1f : getDisableFade());

					if (slideExtra != null) {
						int extraW = slideExtra.getWidth();
						int extraH = slideExtra.getHeight();
						// The extra sprite is centred on the slide at its own natural size.
						slideX += slideW / 2 - extraW / 2;
						slideY += slideH / 2 - extraH / 2;
						spriteRenderer.renderSprite(slideX, slideY, slideExtra.getWidth(), slideExtra.getHeight(), slideExtra, isEnabledHerited() ? 1f : getDisableFade());
					}
				}
			}
		}

		/**
		 * Along the track the minimum is twice the slide's fixed borders plus the extra sprite's
		 * length; across it, the largest fixed border among the slide, the extra sprite and the
		 * background. The background also pins the cross-axis size through setSize.
		 */
		@Override
		protected void updateMinViewport(Viewport minViewport) {
			boolean horizontal = owner.getOrientation().isHorizontal();

			int width = 0;
			int height = 0;
			Sprite background = getRefBackground();
			int bgw = 0;
			int bgh = 0;
			if (background != null) {
				bgw = background.getWidth() - background.getScale9Width();
				bgh = background.getHeight() - background.getScale9Height();
				if (horizontal) {
					setSize(0, background.getHeight());
				} else {
					setSize(background.getWidth(), 0);
				}
			}
			Sprite slide = getCurrentSlide();
			Sprite slideExtra = owner.slideExtra;

			if (horizontal) {
				if (slide != null) {
					width += slide.getScale9Left() + slide.getScale9Right();
					height = MathFunc.max(height, slide.getScale9Bottom() + slide.getScale9Top());
				}
				if (slideExtra != null) {
					width += slideExtra.getWidth();
					height = MathFunc.max(height, slideExtra.getScale9Height());
				}
				width = width * 2;
				height = MathFunc.max(height, bgh);
			} else {
				if (slide != null) {
					width = MathFunc.max(width, slide.getScale9Left() + slide.getScale9Right());
					height += slide.getScale9Bottom() + slide.getScale9Top();
				}
				if (slideExtra != null) {
					width = MathFunc.max(width, slideExtra.getScale9Width());
					height += slideExtra.getHeight();
				}
				height = height * 2;
				width = MathFunc.max(width, bgw);
			}

			// These are kept even when the viewport minimum is zeroed below, because
			// updateStepButtonVisibility reads them to decide whether the step buttons fit.
			minWidth = width;
			minHeight = height;
			// While either step button shows, the slide claims no minimum, so the layout can
			// shrink it.
			if (decrementButton.isVisible() || incrementButton.isVisible())
				minViewport.set(0, 0, 0, 0);
			else
				minViewport.set(0, 0, width, height);
		}
	}

	/**
	 * Selects the scroll-bar styles and lets a press on the slide keep its grab offset.
	 */
	private final boolean scrollBar;
	private boolean editable;
	private int minValue;
	private int maxValue;
	/**
	 * Position as a fraction from 0 to 1; the value is derived from it and not stored.
	 */
	private float percent;
	private int step;
	/**
	 * True from a left-button press on the slide until release or exit.
	 */
	private boolean dragging;

	/**
	 * Share of the range covered by the slide; it shortens the settable range and is the page step
	 * for keys and control-wheel. Zero means a plain slider.
	 */
	private int visiblePortion;

	private final SlideButton decrementButton;

	private final SlideButton incrementButton;

	private final Slide slideBar;

	private boolean useAdjustableButton;

	/**
	 * True only while a key, wheel, mouse or step-button action changes the value.
	 */
	private boolean valueAdjusting;

	/**
	 * When set, setPercent calls are ignored during a drag.
	 */
	private boolean lockOnAdjusting;

	private Sprite slide;

	private Sprite slideOver;

	private Sprite slideFocus;

	private Sprite slideExtra;

	public Slider() {
		this(false);
	}

	/**
	 * Children are added in decrement, slide, increment order, so the linear layout puts the slide
	 * between the buttons; setOrientation then needs the layout and the buttons to exist.
	 */
	protected Slider(boolean scrollBar) {
		this.scrollBar = scrollBar;

		editable = true;
		minValue = 0;
		maxValue = 100;
		percent = 0;
		step = 1;
		visiblePortion = 0;
		dragging = false;
		useAdjustableButton = true;
		valueAdjusting = false;
		lockOnAdjusting = false;

		decrementButton = new SlideButton(-1);
		decrementButton.setInsets(0, 0, 0, 0);
		decrementButton.getConstraint().anchor = Anchor.Center;

		slideBar = new Slide();
		slideBar.setAutoPack(true);
		slideBar.setInsets(0, 0, 0, 0);
		slideBar.getConstraint().anchor = Anchor.Center;

		incrementButton = new SlideButton(1);
		incrementButton.setInsets(0, 0, 0, 0);
		incrementButton.getConstraint().anchor = Anchor.Center;

		setLayout(new LinearLayout(Orientation.horizontal));
		add(decrementButton);
		add(slideBar);
		add(incrementButton);
		setOrientation(Orientation.horizontal);

		updateStepButtonVisibility();
	}

	// Shows the step buttons only when they are enabled and there is room for them next to the slide
	private final void updateStepButtonVisibility() {
		boolean showButtons = useAdjustableButton;
		if (useAdjustableButton) {
			int width;
			int length = 0;
			Viewport viewport = getViewportInternal();
			switch (getOrientation()) {
				case verticalDown:
				case vertical:
					width = viewport.height;
					length = length + decrementButton.getHeightOnScreen() + incrementButton.getHeightOnScreen();
					length = length + slideBar.minHeight;
					break;
				case horizontalLeft:
				case horizontal:
				default:
					width = viewport.width;
					length = length + decrementButton.getWidthOnScreen() + incrementButton.getWidthOnScreen();
					length = length + slideBar.minWidth;
					break;
			}
			// Example: length 100, buttons 16 each, slide minimum 40 gives 72 < 100, so they show;
			// at 72 or less they hide.
			showButtons = width > length;
		}
		decrementButton.setVisible(showButtons);
		incrementButton.setVisible(showButtons);
	}

	/**
	 * Adds a listener notified when the slider value changes.
	 *
	 * @param listener the listener to be added.
	 * @return whether the listener was added.
	 */
	@Override
	public final boolean addChangeListener(ChangeListener listener) {
		return super.addChangeListener(listener);
	}

	public final boolean getLockOnAdjusting() {
		return lockOnAdjusting;
	}

	public final int getMaxValue() {
		return maxValue;
	}

	public final int getMinValue() {
		return minValue;
	}

	public final Orientation getOrientation() {
		// The orientation lives in the layout, which the constructor installs as a LinearLayout.
		return ((LinearLayout)getLayout()).getOrientation();
	}

	public final float getPercent() {
		return percent;
	}

	public final Sprite getSlide() {
		return slide;
	}

	public final Sprite getSlideBackground() {
		return slideBar.getBackground();
	}

	public final Sprite getSlideBackgroundFocus() {
		return slideBar.getBackgroundFocus();
	}

	public final Sprite getSlideBackgroundPress() {
		return slideBar.getBackgroundPress();
	}

	public final Sprite getSlideExtra() {
		return slideExtra;
	}

	public final Sprite getSlideFocus() {
		return slideFocus;
	}

	public final Sprite getSlideOver() {
		return slideOver;
	}

	public final int getStep() {
		return step;
	}

	public final float getValue() {
		// Maps the fraction onto the range minus the visible portion. Example: min 0, max 100,
		// visiblePortion 20, fraction 0.5 gives 40, and the highest reachable value is 80.
		return minValue + getPercent() * (maxValue - minValue - visiblePortion);
	}

	protected int getVisiblePortion() {
		return visiblePortion;
	}

	public final boolean isEditable() {
		return editable;
	}

	public final boolean isUseAdjustableButton() {
		return useAdjustableButton;
	}

	public final boolean isValueAdjusting() {
		return valueAdjusting;
	}

	@Override
	protected void notifyEvent(NotifyEvent event) {
		super.notifyEvent(event);
		// A resize can change the room left for the step buttons.
		if (event == NotifyEvent.resized)
			updateStepButtonVisibility();
	}

	@Override
	protected boolean onKeyPressed(UI ui, KeyEvent event) {
		boolean ret = super.onKeyPressed(ui, event);
		// Reversed orientations set m to -1 and fall through without a break into the plain case,
		// flipping the direction. Only vertical orientations handle the page keys, moving by
		// visiblePortion. The result is true for any handled key even if the value did not move,
		// and false for other keys whatever super returned.
		if (editable) {
			boolean changed = false;
			int m = 1;
			boolean left = event.getKeyCode() == 37; // left
			boolean right = event.getKeyCode() == 39; // right

			int inc = 1;
			boolean up = event.getKeyCode() == 38; // up
			boolean down = event.getKeyCode() == 40; // down
			boolean pageUp = event.getKeyCode() == 33; // page up
			boolean pageDown = event.getKeyCode() == 34; // page down
			inc = inc * step;
			valueAdjusting = true;
			switch (getOrientation()) {
				case verticalDown:
					m = -1;
				case vertical:
					if (down) {
						setValue(getValue() - inc * m);
						changed = true;
					} else if (up) {
						setValue(getValue() + inc * m);
						changed = true;
					} else if (pageDown) {
						setValue(getValue() - visiblePortion * m);
						changed = true;
					} else if (pageUp) {
						setValue(getValue() + visiblePortion * m);
						changed = true;
					}
					break;
				case horizontalLeft:
					m = -1;
				case horizontal:
					if (left) {
						setValue(getValue() - inc * m);
						changed = true;
					} else if (right) {
						setValue(getValue() + inc * m);
						changed = true;
					}
					break;
			}
			valueAdjusting = false;
			ret = changed;
		}
		return ret;
	}

	protected void onMaxSet() {}

	protected void onMinSet() {}

	@Override
	protected boolean onMouseWheelMoved(UI ui, MouseWheelEvent event) {
		boolean ret = super.onMouseWheelMoved(ui, event);
		if (editable) {
			// A positive rotation lowers the value on plain orientations and raises it on reversed
			// ones. Example: vertical, rotation 2, step 5 gives -10; with control held the move is
			// one visiblePortion in the rotation's direction, whatever its size.
			int m = -1;
			Orientation orientation = getOrientation();
			if (orientation == Orientation.verticalDown || orientation == Orientation.horizontalLeft)
				m = 1;

			m = m * event.getWheelRotation();
			if (event.isControlDown())
				m = (m > 0) ? visiblePortion : -visiblePortion;
			else
				m = m * step;

			valueAdjusting = true;
			setValue(getValue() + m);
			valueAdjusting = false;
			ret = true;
		}
		return ret;
	}

	protected void onSet() {}

	/**
	 * Removes a listener notified when the slider value changes.
	 *
	 * @param listener the listener to be removed.
	 * @return whether the listener was removed.
	 */
	@Override
	public final boolean removeChangeListener(ChangeListener listener) {
		return super.removeChangeListener(listener);
	}

	@Override
	public void setDisableFade(float disableFade) {
		super.setDisableFade(disableFade);
		// The slide draws itself, so it needs the fade too.
		slideBar.setDisableFade(disableFade);
	}

	public final void setEditable(boolean editable) {
		this.editable = editable;
		// A read-only slider also hides its step buttons.
		setUseAdjustableButton(editable);
	}

	public final void setLockOnAdjusting(boolean lockOnAdjusting) {
		this.lockOnAdjusting = lockOnAdjusting;
	}

	public final void setMaxValue(int maxValue) {
		if (this.maxValue != maxValue) {
			this.maxValue = maxValue;
			// getValue already uses the new maximum, so the round trip through setValue keeps the
			// fraction (clamped) and the value scales. Example: min 0, fraction 0.25, max going
			// from 100 to 200 moves the value from 25 to 50. onMaxSet, onSet and fireChange then
			// run even if the fraction is unchanged.
			setValue(getValue());
			onMaxSet();
			onSet();
			fireChange();
		}
	}

	public final void setMinValue(int minValue) {
		if (this.minValue != minValue) {
			this.minValue = minValue;
			// Same round trip as in setMaxValue, run after the minimum changes.
			setValue(getValue());
			onMinSet();
			onSet();
			fireChange();
		}
	}

	public void setOrientation(Orientation orientation) {
		((LinearLayout)getLayout()).setOrientation(orientation);

		switch (orientation) {
			case verticalDown:
				setStyle(scrollBar ? "scrollBarV-default" : "sliderVertical-default");
				decrementButton.setStyle("buttonUp-default");
				incrementButton.setStyle("buttonDown-default");
				break;
			case horizontalLeft:
				setStyle(scrollBar ? "scrollBarH-default" : "sliderHorizontal-default");
				decrementButton.setStyle("buttonRight-default");
				incrementButton.setStyle("buttonLeft-default");
				break;
			case vertical:
				setStyle(scrollBar ? "scrollBarV-default" : "sliderVertical-default");
				decrementButton.setStyle("buttonDown-default");
				incrementButton.setStyle("buttonUp-default");
				break;
			case horizontal:
				setStyle(scrollBar ? "scrollBarH-default" : "sliderHorizontal-default");
				decrementButton.setStyle("buttonLeft-default");
				incrementButton.setStyle("buttonRight-default");
				break;
		}

		Constraint constraint = slideBar.getConstraint();
		// The slide takes all spare length along the track and keeps its own size across it.
		if (orientation.isHorizontal()) {
			constraint.weightX = 1;
			constraint.fillWidth = true;
			constraint.weightY = 0;
			constraint.fillHeight = false;
		} else {
			constraint.weightX = 0;
			constraint.fillWidth = false;
			constraint.weightY = 1;
			constraint.fillHeight = true;
		}
	}

	private final void setPercentValue(float percent) {
		// onSet runs before the listeners, so a subclass can refresh its display first; an equal
		// fraction fires nothing.
		if (this.percent != percent) {
			this.percent = percent;
			onSet();
			fireChange();
		}
	}

	public final void setPercent(float percent) {
		// Skipped only while a drag is in progress and lockOnAdjusting is set; such calls are
		// dropped, not queued.
		if (!dragging || !lockOnAdjusting)
			setPercentValue(percent);
	}

	public final void setSlide(Sprite slide) {
		this.slide = slide;
	}

	public final void setSlideBackground(Sprite slideBackground) {
		slideBar.setBackground(slideBackground);
	}

	public final void setSlideBackgroundFocus(Sprite slideBackgroundFocus) {
		slideBar.setBackgroundFocus(slideBackgroundFocus);
	}

	public final void setSlideBackgroundPress(Sprite slideBackgroundPress) {
		slideBar.setBackgroundPress(slideBackgroundPress);
	}

	public final void setSlideExtra(Sprite slideExtra) {
		this.slideExtra = slideExtra;
	}

	public final void setSlideFocus(Sprite slideFocus) {
		this.slideFocus = slideFocus;
	}

	public final void setSlideOver(Sprite slideOver) {
		this.slideOver = slideOver;
	}

	public final void setStep(int step) {
		// Steps below 1 become 1. Example: 0 or -3 gives 1.
		this.step = MathFunc.max(step, 1);
	}

	public final void setUseAdjustableButton(boolean useAdjustableButton) {
		if (this.useAdjustableButton != useAdjustableButton) {
			this.useAdjustableButton = useAdjustableButton;
			updateStepButtonVisibility();
		}
	}

	public final void setValue(float value) {
		// Inverse of getValue, clamped to 0..1, and subject to the drag lock through setPercent.
		// Example: min 0, max 100, visiblePortion 20, value 90 gives 90 / 80, clamped to 1.
		float percent = MathFunc.clamp((value - minValue) / (maxValue - minValue - visiblePortion), 0f, 1f);
		setPercent(percent);
	}

	protected void setVisiblePortion(int visiblePortion) {
		// The fraction is not recomputed, so the current value shifts with the new settable range.
		this.visiblePortion = visiblePortion;
	}

}
