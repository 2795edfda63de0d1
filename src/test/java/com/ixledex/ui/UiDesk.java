package com.ixledex.ui;

import com.ixledex.IxleDex;
import com.ixledex.camera.Viewport;
import com.ixledex.gamekit.component.UiComponent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.android.AndroidApi;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.serialize.ThemeIO;
import com.ixledex.threading.WorkerQueue;
import com.ixledex.ui.widget.LinearLayout;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;

/**
 * A 300 x 400 UI with the default theme, widgets stacked top down, framed as GameScreen frames it
 * and used with the mouse.
 */
final class UiDesk {

	static final int W = 300, H = 400;

	private final ISceneTarget target = TestTarget.of(W, H);
	private final Viewport viewport = new Viewport(0, 0, W, H);
	private final IGLApi api = new AndroidApi(null, null);
	private final AssetManager assets;
	final UI ui;
	private final Panel root;
	private long time;

	UiDesk() throws Exception {
		// fonts and sprites are read on the worker the host sets
		if (IxleDex.get().getWorker() == null) {
			IxleDex.get().setWorker(new WorkerQueue());
		}
		this.assets = UI.createAssets();
		final Theme theme = new Theme();
		ThemeIO.read(new UiComponent().uiThemeStream, this.assets, theme);
		this.ui = new UI(theme, this.assets);
		this.root = new Panel();
		this.root.setLayout(new LinearLayout(Orientation.verticalDown));
		this.ui.setContents(this.root);
	}

	/** Adds the widget and lets the UI lay it out. */
	<W extends Widget> W add(final W widget) {
		this.root.add(widget);
		frames();
		return widget;
	}

	/**
	 * Frames as GameScreen draws them: what the worker has read is uploaded before the UI draws.
	 * Enough of them that the sizes settle once fonts and sprites are in.
	 */
	void frames() {
		for (int i = 0; i < 8; i++) {
			this.root.forceSize(W, H);
			this.ui.update(this.target, this.viewport, 16);
			IxleDex.get().getWorker().waitQueueEmpty();
			if (this.assets.textures.hasPendingLoading()) {
				this.assets.textures.load(this.api.getGL());
			}
			this.ui.render(this.api, this.viewport);
		}
	}

	private MouseEvent event(final int id, final Widget widget, final int x, final int y, final int button) {
		final Viewport at = widget.getViewport();
		// input y goes down from the top
		return new MouseEvent(null, id, this.time += 20, 0, at.x + x, H - (at.y + y), 1, button);
	}

	/** Presses and releases the button at x, y of the widget's viewport. */
	void click(final Widget widget, final int x, final int y, final int button) {
		this.ui.mousePressed(event(501, widget, x, y, button));
		this.ui.mouseReleased(event(502, widget, x, y, button));
		frames();
	}

	/** A left click in the middle of the widget. */
	void click(final Widget widget) {
		click(widget, widget.getViewport().width / 2, widget.getViewport().height / 2, 1);
	}

	/** Moves the mouse onto the middle of the widget and turns the wheel by the given notches. */
	void wheel(final Widget widget, final int notches) {
		final MouseEvent at = event(503, widget, widget.getViewport().width / 2, widget.getViewport().height / 2, 0);
		this.ui.mouseMoved(at);
		frames();
		this.ui.mouseWheelMoved(new MouseWheelEvent(null, 507, this.time += 20, 0, at.getX(), at.getY(), 0, 0, notches));
		frames();
	}

	/** The first widget of the class in the tree under the widget, that passes the test. */
	static <T extends Widget> T find(final Widget widget, final Class<T> type, final java.util.function.Predicate<T> test) {
		if (type.isInstance(widget) && test.test(type.cast(widget))) {
			return type.cast(widget);
		}
		if (widget instanceof Panel) {
			for (int i = 0; i < ((Panel) widget).getNumWidgets(); i++) {
				final T found = find(((Panel) widget).getWidget(i), type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
