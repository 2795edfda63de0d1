/*
 * Holds the scroll pane's contents, packs to them, clips their rendering to its own viewport, and
 * takes its minimum viewport from the pane's containerMinW/containerMinH. Resize notifications
 * mark the owning pane dirty, and resize or move notifications call its visible-viewport hook.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;

class ScrollPaneContainer extends Panel {
	public ScrollPaneContainer(final ScrollPane scrollPane) {
		this.scrollPane = scrollPane;
		setAutoPack(true);
		setInsets(0, 0, 0, 0);
		setAccurateMouseOver(false);
	}

	protected final ScrollPane scrollPane;
	protected int requestedHeight;

	@Override
	protected void notifyEvent(final com.ixledex.ui.widget.Widget.NotifyEvent e) {
		super.notifyEvent(e);
		// Only sets dirty, never clears it; the pane's update does that.
		scrollPane.dirty |= e == Widget.NotifyEvent.resized | e == Widget.NotifyEvent.resizeSync;
		if (e == Widget.NotifyEvent.resized | e == Widget.NotifyEvent.moved) {
			scrollPane.onViewportVisibleChanged();
		}
	}

	@Override
	protected void renderGL(final UI ui) {
		final SpriteRenderer renderer = ui.getSpriteRenderer();
		renderer.scissorBegin(getViewport());
		super.renderGL(ui);
		renderer.scissorEnd();
	}

	/**
	 * Caps the maximum height and raises the minimum height; only a change posts resizeSync, which
	 * also marks the pane dirty.
	 */
	protected final void requestHeight(final int height) {
		if (requestedHeight != height) {
			requestedHeight = height;
			setMaxSize(-1, height);
			notifyEventInUiThread(Widget.NotifyEvent.resizeSync);
		}
	}

	@Override
	protected void updateMinViewport(final Viewport min) {
		min.set(0, 0, scrollPane.containerMinW,
				MathFunc.max(scrollPane.containerMinH, requestedHeight));
	}
}
