/*
 * Adapts a SceneTarget_android to the IComponent interface. Location and size calls go to the
 * target's app location and app size. Every listener add, remove and list call is forwarded to the
 * event source that SceneTarget_android.eventsOf returns for the wrapped target. There is no AWT
 * canvas here, so getAwtCanvas returns null and requestFocus does nothing.
 */
package app.render;

import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.target.android.SceneTarget_android;

/* wrapper for SceneTarget_android to implement IComponent interface */
public final class SceneTargetComponent implements IComponent {
	/**
	 * The only state; set by the constructor, and every method delegates to it or to its event
	 * source.
	 */
	private SceneTarget_android target;
	
	public SceneTargetComponent(SceneTarget_android sceneTarget) {
		target = sceneTarget;
	}
	
	
	// public methods:
	@Override
	public final Object getAwtCanvas() {
		// Callers that expect a canvas have to handle null here.
		return null;
	}
	@Override
	public final void requestFocus() {
	}
	@Override
	public final Point getLocation() {
		// Reports the target's app location as is; nothing is converted here.
		return target.getAppLocation();
	}
	@Override
	public final Size getSize() {
		return target.getAppSize();
	}
	@Override
	public final void setSize(int width, int height) {
		// Width and height are packed into a new Size before it goes to the target; e.g.
		// setSize(640, 480) passes a Size of 640 by 480.
		target.setAppSize(new Size(width,height));
	}


	// event listeners:
	@Override
	public final void addFocusListener(FocusListener listener) {
		// Every listener goes through the event source from eventsOf. A listener has to be
		// removed through that same source, or it stays registered.
		SceneTarget_android.eventsOf(target).addFocusListener(listener);
	}

	@Override
	public final void removeFocusListener(FocusListener listener) {
		SceneTarget_android.eventsOf(target).removeFocusListener(listener);
	}

	/**
	 * Key, mouse, motion and wheel listeners follow the same pattern as focus listeners: each call
	 * looks up the event source anew through eventsOf.
	 */
	@Override
	public final void addKeyListener(KeyListener listener) {
		SceneTarget_android.eventsOf(target).addKeyListener(listener);
	}

	@Override
	public final void removeKeyListener(KeyListener listener) {
		SceneTarget_android.eventsOf(target).removeKeyListener(listener);
	}

	@Override
	public final void addMouseListener(MouseListener listener) {
		SceneTarget_android.eventsOf(target).addMouseListener(listener);
	}

	@Override
	public final void removeMouseListener(MouseListener listener) {
		SceneTarget_android.eventsOf(target).removeMouseListener(listener);
	}

	@Override
	public final void addMouseMotionListener(MouseMotionListener listener) {
		SceneTarget_android.eventsOf(target).addMouseMotionListener(listener);
	}

	@Override
	public final void removeMouseMotionListener(MouseMotionListener listener) {
		SceneTarget_android.eventsOf(target).removeMouseMotionListener(listener);
	}

	@Override
	public final void addMouseWheelListener(MouseWheelListener listener) {
		SceneTarget_android.eventsOf(target).addMouseWheelListener(listener);
	}

	@Override
	public final void removeMouseWheelListener(MouseWheelListener listener) {
		SceneTarget_android.eventsOf(target).removeMouseWheelListener(listener);
	}
	@Override
	public final Iterable<FocusListener> getFocusListeners() {
		// The iterable comes straight from the event source; nothing is copied or filtered here.
		return SceneTarget_android.eventsOf(target).getFocusListeners();
	}
	@Override
	public final Iterable<KeyListener> getKeyListeners() {
		return SceneTarget_android.eventsOf(target).getKeyListeners();
	}
	@Override
	public final Iterable<MouseListener> getMouseListeners() {
		return SceneTarget_android.eventsOf(target).getMouseListeners();
	}
	@Override
	public final Iterable<MouseMotionListener> getMouseMotionListeners() {
		return SceneTarget_android.eventsOf(target).getMouseMotionListeners();
	}
	@Override
	public final Iterable<MouseWheelListener> getMouseWheelListeners() {
		return SceneTarget_android.eventsOf(target).getMouseWheelListeners();
	}
}
