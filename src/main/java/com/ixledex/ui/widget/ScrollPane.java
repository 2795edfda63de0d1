/*
 * Scrolls a single contents widget inside a clipping container that sits in a grid with a vertical
 * and a horizontal scroll bar. Each update recomputes the container's minimum size when the pane
 * is dirty, then sizes the pane. It then feeds the bars their range from the contents and
 * container viewports, places the contents from the bar percentages and the contents' anchor, and
 * finally decides which bars are shown. Key, wheel and left-button drag handlers turn input into
 * bar value changes. The dirty flag and containerMinW/containerMinH are shared with
 * ScrollPaneContainer: the container sets dirty on resize events and reads the minimums for its
 * own minimum viewport.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;

public class ScrollPane extends Panel {
	/**
	 * Created with this pane as owner before the constructor body runs, so the constructor can
	 * configure its constraint; it holds the contents and clips their rendering.
	 */
	private final ScrollPaneContainer container = new ScrollPaneContainer(this);
	private Widget contents;

	private final ScrollBar horizontalScrollBar;
	private final ScrollBar verticalScrollBar;

	/**
	 * Set when a bar is enabled or disabled and by the container on resize notifications; update
	 * clears it after recomputing sizes and bar visibility.
	 */
	protected boolean dirty;
	/**
	 * True from a left-button press over the container until release or mouse exit;
	 * lastMouseX/lastMouseY keep the previous pointer position so each drag event scrolls by its
	 * own delta.
	 */
	private boolean dragging;
	private float lastMouseX;
	private float lastMouseY;
	/**
	 * Read by ScrollPaneContainer.updateMinViewport and written only by updateContainerMinSize,
	 * which fires minSync when either value changes.
	 */
	protected int containerMinW;
	protected int containerMinH;

	/**
	 * Cached bar thickness: zero while a bar is disabled, and refreshed only while the bar is
	 * visible, so an enabled but hidden bar keeps its last measured size.
	 */
	private int horizontalScrollHeight;
	private int verticalScrollWidth;

	public ScrollPane() {
		// The container takes cell (0,0) and all extra space through its weights; the vertical bar
		// goes to its right in column 1 and grows only in height, the horizontal bar grows only in
		// width.
		Constraint cc = container.getConstraint();
		cc.gridX = 0;
		cc.gridY = 0;
		cc.fillWidth = true;
		cc.fillHeight = true;
		cc.weightX = 1;
		cc.weightY = 1;

		horizontalScrollBar = new ScrollBar();
		horizontalScrollBar.setOrientation(Orientation.horizontal);
		horizontalScrollBar.setInsets(0, 0, 0, 0);
		cc = horizontalScrollBar.getConstraint();
		cc.gridX = 0;
		cc.gridY = -1;
		cc.fillWidth = true;
		cc.fillHeight = true;
		cc.weightX = 1;

		verticalScrollBar = new ScrollBar();
		verticalScrollBar.setOrientation(Orientation.vertical);
		verticalScrollBar.setInsets(0, 0, 0, 0);
		cc = verticalScrollBar.getConstraint();
		cc.gridX = 1;
		cc.gridY = 0;
		cc.fillWidth = true;
		cc.fillHeight = true;
		cc.weightY = 1;

		setInsets(0, 0, 0, 0);
		// super.setLayout and super.add are used because this class's setLayout throws and its add
		// replaces the contents.
		super.setLayout(new GridLayout());
		super.add(container);
		super.add(verticalScrollBar);
		super.add(horizontalScrollBar);
		setContents(null);
		setAccurateMouseOver(false);
		dirty = true;
	}

	/**
	 * The container's minimum is the thickness of the bars, so it can shrink no further than a bar
	 * that may appear. For an enabled but hidden bar the minimum is clamped to the contents' size;
	 * e.g. vertical bar width 12 with contents 8 wide gives 8. Along an axis whose scrolling is
	 * disabled and whose contents fill, the minimum grows to the contents' layout minimum, because
	 * nothing could scroll them into view.
	 */
	private final void updateContainerMinSize() {
		boolean vs = verticalScrollBar.isEnabled();
		boolean hs = horizontalScrollBar.isEnabled();
		boolean vsv = verticalScrollBar.isVisible();
		boolean hsv = horizontalScrollBar.isVisible();
		if (!hs) {
			horizontalScrollHeight = 0;
		} else if (hsv) {
			horizontalScrollHeight = horizontalScrollBar
					.getMinHeightWidget();
		}
		if (!vs) {
			verticalScrollWidth = 0;
		} else if (vsv) {
			verticalScrollWidth = verticalScrollBar.getMinWidthWidget();
		}

		int containerMinW, containerMinH;
		if (contents != null) {
			int cw = contents.getWidthOnScreen();
			int ch = contents.getHeightOnScreen();
			containerMinW = verticalScrollWidth;
			containerMinH = horizontalScrollHeight;
			if (hs && !hsv) {
				containerMinW = MathFunc.min(containerMinW, cw);
				containerMinH = MathFunc.min(containerMinH, ch);
			}
			if (vs && !vsv) {
				containerMinW = MathFunc.min(containerMinW, cw);
				containerMinH = MathFunc.min(containerMinH, ch);
			}

			Constraint cc = contents.getConstraint();

			if (!isHorizontalScrollEnabled() && cc.fillWidth)
				containerMinW = MathFunc.max(contents.getMinWidthLayout(),
						containerMinW);
			if (!isVerticalScrollEnabled() && cc.fillHeight)
				containerMinH = MathFunc.max(contents.getMinHeightLayout(),
						containerMinH);
		} else {
			containerMinW = 0;
			containerMinH = 0;
		}
		// Notifying only on change keeps the layout from being resynced on every update.
		if (containerMinW != this.containerMinW
				|| containerMinH != this.containerMinH) {
			this.containerMinW = containerMinW;
			this.containerMinH = containerMinH;
			container.notifyEvent(NotifyEvent.minSync);
		}
	}

	/**
	 * Replaces the current contents instead of appending, and always reports success.
	 */
	@Override
	public boolean add(final Widget contents) {
		setContents(contents);
		return true;
	}

	/**
	 * Scrolls vertically so that the given position is visible.
	 */
	protected final void ensureValueVisible(final int cursorPos) {
		final int pos = (int) verticalScrollBar.getValue();
		final int end = pos + verticalScrollBar.getVisiblePortion();
		// When the position is at or beyond either edge, the bar moves toward the nearer edge.
		// Example: value 100, visible portion 50, so end is 150, step 20. Cursor 90 is nearer the
		// start and gives 90. Cursor 160 is nearer the end and gives min(160-150+20+100, 160) =
		// 130.
		if (cursorPos <= pos || cursorPos >= end) {
			final int newPos = MathFunc.abs(cursorPos - pos) < MathFunc
					.abs(cursorPos - end) ? cursorPos
					- pos
					+ (int) verticalScrollBar
							.getValue() : MathFunc.min(
							cursorPos
									- end
									+ verticalScrollBar
											.getStep()
									+ (int) verticalScrollBar
											.getValue(),
							cursorPos);
			verticalScrollBar.setValue(newPos);
		}
	}

	/**
	 * Compares the widget's viewport with the container's visible viewport and scrolls each bar by
	 * the smallest shift that brings the widget in. It does nothing without contents or a widget.
	 */
	public final void ensureVisible(final Widget w) {
		if (contents == null || w == null)
			return;

		final Viewport vr = container.getViewportInternal();

		final int hw = horizontalScrollBar.getVisiblePortion();
		final int vh = verticalScrollBar.getVisiblePortion();

		final int vx1;
		final int vy1;
		vx1 = vr.x;
		vy1 = vr.y;
		final Viewport wr = w.getViewport();
		final int rx1 = wr.x;
		final int rx2 = rx1 + wr.width;
		final int ry1 = wr.y;
		final int ry2 = ry1 + wr.height;

		// dx1 > 0 means the widget starts before the visible area. dx2 is capped by -dx1 so
		// scrolling forward never pushes the widget's start edge out. Example: view x 0, width
		// 100, widget 20..300 gives dx1 = -20 and dx2 = min(200, 20) = 20, so the start edge lands
		// at the view's start.
		final int dx1 = vx1 - rx1;
		final int dx2 = MathFunc.min(rx2 - (vx1 + hw), -dx1);
		// Bars in horizontalLeft or verticalDown orientation run the other way, so the shift is
		// negated.
		final int hdir = horizontalScrollBar.getOrientation() == Orientation.horizontalLeft ? -1
				: 1;
		if (dx1 > 0) {
			horizontalScrollBar
					.setValue(horizontalScrollBar.getValue() - hdir
							* dx1);
		} else if (dx2 > 0) {
			horizontalScrollBar
					.setValue(horizontalScrollBar.getValue() + hdir
							* dx2);
		}

		final int dy1 = vy1 - ry1;
		final int dy2 = MathFunc.min(ry2 - (vy1 + vh), -dy1);
		final int vdir = verticalScrollBar.getOrientation() == Orientation.verticalDown ? -1
				: 1;
		if (dy1 > 0) {
			verticalScrollBar.setValue(verticalScrollBar.getValue()
					- vdir * dy1);
		} else if (dy2 > 0) {
			verticalScrollBar.setValue(verticalScrollBar.getValue()
					+ vdir * dy2);
		}
	}

	protected final ScrollPaneContainer getContainter() {
		return container;
	}

	public final Widget getContents() {
		return contents;
	}

	public final ScrollBar getHorizontalScroll() {
		return horizontalScrollBar;
	}

	public final float getHorizontalScrollPercent() {
		return horizontalScrollBar.getPercent();
	}

	public final float getHorizontalScrollStep() {
		return horizontalScrollBar.getStep();
	}

	public final ScrollBar getVerticalScroll() {
		return verticalScrollBar;
	}

	public final float getVerticalScrollPercent() {
		return verticalScrollBar.getPercent();
	}

	public final float getVerticalScrollStep() {
		return verticalScrollBar.getStep();
	}

	public final Viewport getViewportVisible() {
		return container.getViewportInternal();
	}

	public final boolean isHorizontalScrollEnabled() {
		return horizontalScrollBar.isEnabled();
	}

	public final boolean isVerticalScrollEnabled() {
		return verticalScrollBar.isEnabled();
	}

	@Override
	protected boolean onKeyPressed(final UI ui, final KeyEvent e) {
		boolean handled = super.onKeyPressed(ui, e);
		// While a bar has focus, the superclass result is returned unchanged; otherwise page and
		// arrow keys are forwarded to the bar of the matching axis.
		if (horizontalScrollBar.hasFocus() || verticalScrollBar.hasFocus())
			return handled;
		switch (e.getKeyCode()) {
		case 33: // page up
		case 34: // page down
		case 38: // up
		case 40: // down
			handled |= verticalScrollBar.onKeyPressed(ui, e);
			break;
		case 37: // left
		case 39: // right
			handled |= horizontalScrollBar.onKeyPressed(ui, e);
			break;
		default:
		}
		return handled;
	}

	@Override
	protected boolean onMouseDragged(final UI ui, final MouseEvent e) {
		boolean handled = super.onMouseDragged(ui, e);
		if (dragging) {
			final int curX = e.getX();
			final int curY = e.getY();
			// Subtracting the delta makes the contents follow the pointer: dragging right by 10
			// lowers a normal horizontal bar's value by 10.
			final float dx = curX - lastMouseX;
			final float dy = curY - lastMouseY;
			lastMouseX = curX;
			lastMouseY = curY;
			final boolean hb = horizontalScrollBar.isVisibleAndEnabledHerited();
			final boolean vb = verticalScrollBar.isVisibleAndEnabledHerited();
			final boolean handleX = hb && dx != 0;
			final boolean handleY = vb && dy != 0;
			if (handleX || handleY) {
				if (handleX) {
					final int hdir = horizontalScrollBar
							.getOrientation() == Orientation.horizontalLeft ? -1
							: 1;
					horizontalScrollBar.setValue(horizontalScrollBar
							.getValue()
							- hdir * dx);
				}
				if (handleY) {
					final int vdir = verticalScrollBar
							.getOrientation() == Orientation.verticalDown ? -1
							: 1;
					verticalScrollBar.setValue(verticalScrollBar.getValue()
							- vdir * dy);
				}
				handled = true;
			} else {
				// With no movement along a usable axis, the event still counts as handled if
				// either bar is usable.
				handled = hb || vb;
			}
		}
		return handled;
	}

	@Override
	protected void onMouseExited(final UI ui, final MouseEvent e) {
		// Ending the drag here stops re-entry with the button held from scrolling.
		dragging = false;
		super.onMouseExited(ui, e);
	}

	@Override
	protected boolean onMousePressed(final UI ui, final MouseEvent e) {
		final boolean handled = super.onMousePressed(ui, e);
		// Only a left press over the container starts a drag; presses on the bars do not.
		if (e.getButton() == 1
				&& container.isOver(e.getX(), e.getY())) {
			dragging = true;
			lastMouseX = e.getX();
			lastMouseY = e.getY();
		}
		return handled;
	}

	@Override
	protected boolean onMouseReleased(final UI ui, final MouseEvent e) {
		dragging = false;
		return super.onMouseReleased(ui, e);
	}

	@Override
	protected boolean onMouseWheelMoved(final UI ui,
			final MouseWheelEvent e) {
		boolean handled = super.onMouseWheelMoved(ui, e);
		if (horizontalScrollBar.hasFocus() || verticalScrollBar.hasFocus())
			return handled;
		// The wheel goes to the horizontal bar only while the pointer is over it; otherwise the
		// vertical bar scrolls.
		if (horizontalScrollBar.isOver(e.getX(), e.getY()))
			handled |= horizontalScrollBar.onMouseWheelMoved(ui, e);
		else handled |= verticalScrollBar.onMouseWheelMoved(ui, e);
		return handled;
	}

	/**
	 * Hook that the container calls after it is moved or resized; it does nothing by default.
	 */
	protected void onViewportVisibleChanged() {}

	public final void setContents(final Widget newContents) {
		// The old contents leave the container before the new ones join it; null just clears the
		// pane.
		if (contents != null)
			container.remove(contents);
		contents = newContents;
		if (contents != null)
			container.add(contents);
	}

	public final void setHorizontalScrollEnabled(final boolean enabled) {
		// Only a real change marks the pane dirty, so the next update re-measures.
		if (horizontalScrollBar.isEnabled() != enabled) {
			horizontalScrollBar.setEnabled(enabled);
			dirty = true;
		}
	}

	public final void setHorizontalScrollPercent(final float percent) {
		horizontalScrollBar.setPercent(percent);
	}

	/**
	 * Sets the scroll step of the horizontal scroll bar.
	 */
	public final void setHorizontalScrollStep(final int step) {
		horizontalScrollBar.setStep(step);
	}

	@Override
	public void setLayout(ILayout layout) {
		// The grid layout built in the constructor is fixed; any attempt to change it throws.
		throw new IllegalStateException();
	}

	public final void setVerticalScrollEnabled(final boolean enabled) {
		if (verticalScrollBar.isEnabled() != enabled) {
			verticalScrollBar.setEnabled(enabled);
			dirty = true;
		}
	}

	public final void setVerticalScrollPercent(final float percent) {
		verticalScrollBar.setPercent(percent);
	}

	/**
	 * Sets the scroll step of the vertical scroll bar.
	 */
	public final void setVerticalScrollStep(final int step) {
		verticalScrollBar.setStep(step);
	}

	@Override
	public void update(UI ui, long tpf) {
		if (isVisibleHerited()) {
			// The minimum is refreshed before super.update lays out the children, so the container
			// is laid out with the current bar sizes.
			if (dirty) {
				updateContainerMinSize();
			}

			super.update(ui, tpf);
			if (contents != null) {
				int pw, ph;
				final Constraint cc = contents.getConstraint();
				// When contents fill width and horizontal scrolling is off or the pane auto-packs,
				// the pane's width becomes the contents' minimum plus the shown vertical bar's
				// width, capped by a positive max width; otherwise -1 is passed. Height works the
				// same way.
				if (cc.fillWidth
						&& (!horizontalScrollBar.isEnabled() || isAutoPackWidth())) {
					pw = contents.getMinWidthWidget();
					if (verticalScrollBar.isVisible())
						pw += verticalScrollBar.getWidthOnScreen();
					final int mw = getMaxWidth();
					if (mw > 0 && mw < pw)
						pw = mw;
				} else pw = -1;
				if (cc.fillHeight
						&& (!verticalScrollBar.isEnabled() || isAutoPackHeight())) {
					ph = contents.getMinHeightWidget();
					if (horizontalScrollBar.isVisible())
						ph += horizontalScrollBar.getHeightOnScreen();
					final int mh = getMaxHeight();
					if (mh > 0 && mh < ph)
						ph = mh;
				} else ph = -1;
				setSize(pw, ph);

				final Viewport vp = container.getViewportInternal();
				final Viewport rp = contents.getViewport();

				// A bar's range is the contents' size and its visible portion is the container's
				// size.
				if (horizontalScrollBar.isVisibleHerited()) {
					horizontalScrollBar.setMaxValue(rp.width);
					horizontalScrollBar.setVisiblePortion(vp.width);
				}
				if (verticalScrollBar.isVisibleHerited()) {
					verticalScrollBar.setMaxValue(rp.height);
					verticalScrollBar.setVisiblePortion(vp.height);
				}
				final Anchor anchor = contents.getLocationAnchor();
				final boolean hr = anchor.isRightAlign();
				final boolean vt = anchor.isTopAlign();

				// These orientations are what ensureVisible and dragging check to flip the scroll
				// direction for right- or top-aligned contents.
				horizontalScrollBar.setOrientation(hr
						? Orientation.horizontalLeft : Orientation.horizontal);
				verticalScrollBar.setOrientation(vt ? Orientation.verticalDown
						: Orientation.vertical);

				final Viewport cv = container.getViewportInternal();
				final Viewport cr = contents.getViewport();

				final boolean hbv = horizontalScrollBar.isVisible();
				final boolean vbv = verticalScrollBar.isVisible();

				final Anchor contentsAnchor = contents.getLocationAnchor();
				// horizontal direction and offset factors
				float ax = 1.0f;
				float ox = 0.0f;
				final int cx, cy;
				switch (contentsAnchor) {
				case TopCenter:
				case Center:
				case BaseCenter:
				case BotCenter:
				case LineCenter:
					ox = 0.5f;
					break;
				case TopRight:
				case Right:
				case BaseRight:
				case BotRight:
				case LineRight:
					ax = -1.0f;
					break;
				default:
					break;
				}
				// vertical direction and offset factors
				final float ay, oy;
				switch (contentsAnchor) {
				case TopLeft:
				case TopCenter:
				case TopRight:
					oy = 0.0f;
					ay = -1.0f;
					break;
				case Left:
				case Center:
				case Right:
					oy = 0.5f;
					ay = 1.0f;
					break;
				default:
					oy = 0.0f;
					ay = 1.0f;
					break;
				}
				// Offset = (ax*percent - ox) * (container - contents). Example: container width
				// 200, contents 600, percent 0.25. A left anchor gives 0.25*(-400) = -100, a
				// center anchor gives (0.25-0.5)*(-400) = 100, a right anchor gives -0.25*(-400) =
				// 100. With the bar hidden the offset is 0.
				cx = hbv ? (int) ((ax * horizontalScrollBar
						.getPercent() - ox) * (cv.width - cr.width))
						: 0;
				cy = vbv ? (int) ((ay * verticalScrollBar.getPercent()
						- oy) * (cv.height - cr.height)) : 0;
					contents.setLocation(cx, cy);

					// Scrollable contents supply their own step sizes; a value of zero or below
					// keeps the current step.
					final Widget c = getContents();
					if (c instanceof IScrollable) {
						final IScrollable s = (IScrollable) c;
						final int vstep = s.getStepForVerticalScrolling();
						final int hstep = s.getStepForHorizontalScrolling();
						if (vstep > 0)
							setVerticalScrollStep(vstep);
						if (hstep > 0)
							setHorizontalScrollStep(hstep);
					}
			}

			if (dirty) {
				dirty = false;
				// Re-measured after layout, because the viewports used below now hold this
				// update's sizes.
				updateContainerMinSize();
				if (contents != null) {
					final Constraint cc = contents.getConstraint();
					final boolean fillW = cc.fillWidth;
					final boolean fillH = cc.fillHeight;
					// Filling contents are stretched to at least the visible viewport but never
					// below their own minimum, and that minimum is what leaves a scroll range.
					if (fillW || fillH) {
						final Viewport vp = container
								.getViewportInternal();
						final int cmw = contents.getMinWidth();
						final int cmh = contents.getMinHeight();
						final int pw = fillW ? MathFunc.max(vp.width, cmw) : -1;
						final int ph = fillH ? MathFunc.max(vp.height, cmh)
								: -1;
						contents.setSize(pw, ph);
					}
				}

				boolean hsvb = false;
				boolean vsvb = false;

				if (contents != null) {
					final Constraint cc = contents.getConstraint();
					final int cw;
					final int ch;
					// Filling contents are measured by their minimum, since their current size
					// already tracks the viewport.
					if (cc.fillWidth)
						cw = contents.getMinWidthWidget();
					else cw = contents.getWidthOnScreen();
					if (cc.fillHeight)
						ch = contents.getMinHeightWidget();
					else ch = contents.getHeightOnScreen();
					int w = getWidthOnScreen();
					int h = getHeightOnScreen();
					// A positive requested height caps the height available to the contents.
					if (container.requestedHeight > 0)
						h = MathFunc.min(h, container.requestedHeight);

					// first pass: a scroll bar is needed when the contents
					// exceed the pane in its dimension
					hsvb = horizontalScrollBar.isEnabled() && cw > w;
					vsvb = verticalScrollBar.isEnabled() && ch > h;
					boolean ignoreH = hsvb || !horizontalScrollBar.isEnabled();
					boolean ignoreV = vsvb || !verticalScrollBar.isEnabled();
					// second pass: when only one scroll bar is settled, the
					// other one is checked against the space it leaves
					if (!ignoreH && ignoreV)
						hsvb = cw > (verticalScrollBar.isEnabled()
								? w - verticalScrollWidth : w);
					if (!ignoreV && ignoreH)
						vsvb = ch > (horizontalScrollBar.isEnabled()
								? h - horizontalScrollHeight : h);
				}

				// With no contents both bars end up hidden.
				horizontalScrollBar.setVisible(hsvb);
				verticalScrollBar.setVisible(vsvb);
			}
		}
	}
}
