package com.ixledex.ui;

import com.ixledex.camera.Viewport;
import com.ixledex.io.event.InputEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.io.input.IInput;
import com.ixledex.io.log.Log;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.IScene;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.Scene;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureLoader;
import com.ixledex.ui.widget.Insets;
import com.ixledex.ui.widget.Widget;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class UI implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
	
	/** The UI currently inside update, and the thread running that update. */
	private static volatile UI currentInstance;
	private static volatile Thread updatingThread;
	
	private static final Insets scratchInsets = new Insets();

	/** Global scaling factor used by scale(int). */
	public static float SCALE = 1;

	private final Theme theme;
	private final AssetManager assets;
	private final SpriteRenderer spriteRenderer;

	private final ConcurrentLinkedQueue<InputEvent> eventQueue;
	private final CopyOnWriteArrayList<Widget> dialogs;

	/**
	 * These two events are reused for every synthetic hover and exit, with their coordinates
	 * rewritten before each use.
	 */
	private final MouseEvent hoverEvent, exitEvent;

	/** Miscellaneous data, reset at the start of every update. */
	public int flag;

	private int mouseX, mouseY;
	private Viewport viewport;

	private Widget popup, tooltip, contents, activeDialog, focus;
	private UiListener listener;

	private boolean pointerLocked;

	private long tooltipTimer, tooltipDelay;
	private boolean hoverDirty;

	@Deprecated public boolean bestUpdateConvergence;

	public UI (Theme theme, AssetManager assets) {
		this.theme = theme;
		this.assets = assets;

		spriteRenderer = new SpriteRenderer(this);

		eventQueue = new ConcurrentLinkedQueue<>();
		dialogs = new CopyOnWriteArrayList<>();

		// 503: mouse moved, 505: mouse exited
		hoverEvent = new MouseEvent(null, 503, 0L, 0, 0, 0, 0, 0);
		exitEvent = new MouseEvent(null, 505, 0L, 0, 0, 0, 0, 0);

		bestUpdateConvergence = true;
	}

	private final Widget findActiveDialog () {
		Widget dialog = activeDialog;
		if (dialog != null && !dialog.isVisible()) {
			dialogs.remove(dialog);
			dialog = null;
		}
		while (dialog == null && !dialogs.isEmpty()) {
			final Widget aux = dialogs.get(dialogs.size()-1);
			// A hidden dialog found at the end of the list is removed from it, so a dialog hidden
			// while on top is gone until it is added again.
			if (!aux.isVisible()) {
				dialogs.remove(aux);
			} else {
				dialog = aux;
			}
		}
		// A new active dialog forces a synthetic hover, drops a popup that is not inside it and
		// clears the focus.
		if (activeDialog != dialog) {
			activeDialog = dialog;
			hoverDirty = true;
			Widget popup = getPopup();
			if ((popup != null) && (dialog != null) && !(dialog.find(popup)))
				setPopup(null);
			setFocus(null);
		}
		return activeDialog;
	}

	private final void enqueueEvent (InputEvent event) {
		eventQueue.add(event);
	}

	private final void updateMousePosition (MouseEvent event) {
		mouseX = event.getX();
		mouseY = event.getY();
	}

	private final void sendHoverMove (Widget popup, Widget dialog, Widget contents) {
		hoverEvent.setX(mouseX);
		hoverEvent.setY(mouseY);
		if (popup != null)
			popup.mouseMoved(this, hoverEvent, false);
		else if (dialog != null)
			dialog.mouseMoved(this, hoverEvent, false);
		else if (contents != null)
			contents.mouseMoved(this, hoverEvent, false);
	}

	private final void moveFocus (boolean forward) {
		Widget contents = this.contents;
		Widget dialog = findActiveDialog();
		Widget popup = getPopup();
		if (popup != null) {
			setFocus(popup.focusTraversal(forward));
		} else if (dialog != null) {
			setFocus(dialog.focusTraversal(forward));
		} else if (contents != null) {
			setFocus(contents.focusTraversal(forward));
		}
	}

	// Simulate a mouse move event to let the dialog know if the mouse is over it or not
	private final boolean consumeHoverChange () {
		Widget dialog = activeDialog;
		boolean dirty = hoverDirty;
		hoverDirty = false;
		if (dirty && (dialog != null)) {
			// Only the active dialog is told here. Callers follow a true result with another hover
			// move to the topmost layer.
			dialog.mouseMoved(this, new MouseEvent(null, 503, 0L, 0, mouseX, mouseY, 0, 0), false);
		}
		return dirty;
	}

	/** Creates a new asset manager with a texture list */
	public static AssetManager createAssets () {
		final AssetManager assets = new AssetManager();
		assets.textures = new TextureList(new TextureLoader());
		return assets;
	}

	/** Returns the UI currently being updated in this thread only. Null if no UI is being updated at the moment.
	 * Do not use this method except for backwards compatibility!
	 */
	@Deprecated public static final UI current () {
		// Both static fields are shared by every UI, so when two updates run at once on different
		// threads one of them may get null here.
		return Thread.currentThread() != updatingThread ? null : currentInstance;
	}

	/** Returns <code>i</code> multiplied by the global SCALE factor */
	public static final int scale (int i) {
		// The product is truncated toward zero. With SCALE 1.5, scale(5) returns 7 and scale(-5)
		// returns -7.
		return (int)(i * SCALE);
	}

	/** Adds a new dialog controlled by this UI. This dialog may or may not be visible. */
	public final void addDialog (Widget dialog) {
		dialogs.add(dialog);
		// Clearing activeDialog first makes findActiveDialog see a change, so adding a dialog
		// always marks the hover dirty and clears the focus.
		activeDialog = null;
		findActiveDialog();
	}

	/** Removes all dialogs */
	public final void closeAllDialogs () {
		dialogs.clear();
		activeDialog = null;
	}

	public final AssetManager getAssets () {
		return assets;
	}

	public final Widget getContents () {
		return contents;
	}

	public final Viewport getCurrentViewport () {
		return viewport;
	}

	public final Widget getFocus () {
		return focus;
	}

	public final int getNumDialogs () {
		return dialogs.size();
	}

	public final Widget getPopup () {
		final Widget popup = this.popup;
		if (popup != null && !popup.isVisible()) {
			setPopup(null);
			return null;
		}
		return popup;
	}

	public final SpriteRenderer getSpriteRenderer () {
		return spriteRenderer;
	}

	public final Theme getTheme () {
		return theme;
	}

	public final Widget getTooltip () {
		return tooltip;
	}

	public final UiListener getUiListener () {
		return listener;
	}

	public final boolean hasFocus (Widget widget) {
		return focus == widget;
	}

	/** Returns true if a popup (or, without popup, the active dialog) exists and does not contain the widget */
	public final boolean isUnderPopupOrDialog (Widget widget) {
		final Widget popup = getPopup();
		if (popup != null) {
			return !popup.find(widget);
		} else {
			Widget dialog = findActiveDialog();
			return dialog != null && !dialog.find(widget);
		}
	}

	@Override
	public final boolean keyPressed (KeyEvent event) {
		// Events are only queued here, on whatever thread delivers them, and are dispatched later
		// in update. Returning false leaves them for other listeners.
		enqueueEvent(event);
		return false;
	}

	@Override
	public final boolean keyReleased (KeyEvent event) {
		enqueueEvent(event);
		return false;
	}

	@Override
	public final boolean keyTyped (KeyEvent event) {
		enqueueEvent(event);
		return false;
	}

	@Override
	public final boolean mouseClicked (MouseEvent event) {
		// Mouse events are dropped while the pointer is locked; key events are always queued.
		if (!pointerLocked)
			enqueueEvent(event);
		return false;
	}

	@Override
	public final boolean mouseDragged (MouseEvent event) {
		if (!pointerLocked)
			enqueueEvent(event);
		return false;
	}

	@Override
	public final void mouseEntered (MouseEvent event) {
	}

	@Override
	public final void mouseExited (MouseEvent event) {
	}

	@Override
	public final boolean mouseMoved (MouseEvent event) {
		if (!pointerLocked)
			enqueueEvent(event);
		return false;
	}

	@Override
	public final boolean mousePressed (MouseEvent event) {
		if (!pointerLocked)
			enqueueEvent(event);
		return false;
	}

	@Override
	public final boolean mouseReleased (MouseEvent event) {
		// Releases are always queued with a click count of 1.
		if (!pointerLocked)
			enqueueEvent(event.withClickCount(1));
		return false;
	}

	@Override
	public final boolean mouseWheelMoved (MouseWheelEvent event) {
		if (!pointerLocked)
			enqueueEvent(event);
		return false;
	}

	public final void performAction (Widget source, InputEvent event, String actionCommand) {
		source.uiFireAction(this, event, actionCommand);
	}

	/** Dispatches the queued input events to the popup, the active dialog or the contents */
	protected void processEvents(ISceneTarget target, Viewport viewport) {
		Widget contents = this.contents;
		Widget dialog = findActiveDialog();
		Widget popup = getPopup();

		// Without contents or a dialog the queue is emptied and pointerLocked is not refreshed.
		if ((contents == null) && (dialog == null)) {
			// Just discard all events, as if we were not here
			eventQueue.clear();
			return;
		}

		int vtX = 0, vtY = 0;
		if (viewport != null) {
			vtX = viewport.x;
			vtY = viewport.y;
		}

		final int height = target.getComponent().getSize().height;
		int x1 = 0, y1 = 0;
		final IScene scene = target.getScene();
		IInput input;
		if (scene instanceof Scene) {
			input = ((Scene)scene).getInput();
		} else {
			input = null;
		}
		boolean pl = pointerLocked;
		// The lock state is sampled only here, so the input listeners drop mouse events according
		// to the state seen by the last update. Without a Scene the pointer counts as unlocked.
		pointerLocked = input != null && input.isPointerLocked();

		// pl holds the lock state of the previous update. The release goes only to the contents
		// and uses the last known position, which is already in viewport coordinates.
		if (pl && !pointerLocked && this.contents != null) {
			// Synthesize a mouse-up event when the pointer was just unlocked, to avoid stuck buttons
			MouseEvent evt = new MouseEvent(null, 502, 0L, 0, mouseX, mouseY, 1, 1);
			this.contents.mouseReleased(this, evt);
		}

		if (consumeHoverChange())
			sendHoverMove(popup, dialog, contents);

		exitEvent.setX(mouseX);
		exitEvent.setY(mouseY);
		// On every update, a dialog under a popup gets an exit while it still reports the mouse
		// over it. The contents get one whenever a popup or dialog is above them.
		if ((popup != null) && (dialog != null) && dialog.isMouseOver()) {
			dialog.mouseExited(this, exitEvent);
		}
		if (((popup != null) || (dialog != null)) && (contents != null) && contents.isMouseOver()) {
			contents.mouseExited(this, exitEvent);
		}

		while (true) {
			InputEvent event = eventQueue.poll();
			if (event == null) break;

			// Mouse events are converted to viewport coordinates (origin at the bottom) and restored afterwards
			if (event instanceof MouseEvent) {
				MouseEvent newEvent = (MouseEvent)event;
				x1 = newEvent.getX();
				y1 = newEvent.getY();
				newEvent.setX(x1 - vtX);
				// Input y grows downward from the top of the target component, while widgets get y
				// measured up from the bottom of the viewport. With a component height of 600, vtY
				// 0 and y1 100, the widget sees y = 500.
				newEvent.setY(height - y1 - vtY);
			}

			switch (event.getID()) {
				case 401: // key pressed
					KeyEvent keyEvent = (KeyEvent)event;
					boolean unhandled;
					if (popup != null) {
						unhandled = !popup.keyPressed(this, keyEvent);
					} else if (dialog != null) {
						unhandled = !dialog.keyPressed(this, keyEvent);
					} else if (contents != null) {
						unhandled = !contents.keyPressed(this, keyEvent);
					} else {
						unhandled = true;
					}
					// Tab key moves the focus, backwards with shift
					if (unhandled && keyEvent.getKeyCode() == 9) {
						if (keyEvent.isShiftDown()) {
							if (focus == null) {
								moveFocus(false);
							} else {
								Widget next = focus.focusTraversal(false);
								if (next == null)
									moveFocus(false);
								else
									setFocus(next);
							}
						} else {
							if (focus == null) {
								moveFocus(true);
							} else {
								Widget next = focus.focusTraversal(true);
								if (next == null)
									moveFocus(true);
								else
									setFocus(next);
							}
						}
					}
					break;
				case 402: // key released
					keyEvent = (KeyEvent)event;
					// Escape clears the focus and hides the popup
					if (keyEvent.getKeyCode() == 27) {
						setFocus(null);
						if (popup != null) {
							popup.setVisible(false);
							sendHoverMove(getPopup(), dialog, contents);
							break;
						}
					}
					if (popup != null) {
						popup.keyReleased(this, keyEvent);
					} else if (dialog != null) {
						dialog.keyReleased(this, (KeyEvent)event);
					} else if (contents != null) {
						contents.keyReleased(this, keyEvent);
					}
					break;
				case 501: { // mouse pressed
					MouseEvent mouseEvent = (MouseEvent)event;
					updateMousePosition(mouseEvent);
					if (popup != null) {
						// A left press outside the popup only hides it, and the press does not
						// reach the dialog or contents under it. Other buttons go to the popup
						// wherever they land.
						if ((mouseEvent.getButton() == 1)
								&& !popup.isOver(mouseEvent.getX(), mouseEvent.getY())) {
							popup.setVisible(false);
							sendHoverMove(getPopup(), dialog, contents);
						} else
							popup.mousePressed(this, mouseEvent);
					} else if (dialog != null) {
						dialog.mousePressed(this, mouseEvent);
					} else if (contents != null) {
						contents.mousePressed(this, mouseEvent);
					}
					break;
				}
				case 502: { // mouse released
					MouseEvent mouseEvent = (MouseEvent)event;
					updateMousePosition(mouseEvent);
					if (popup != null) {
						popup.mouseReleased(this, mouseEvent);
					} else if (dialog != null) {
						dialog.mouseReleased(this, mouseEvent);
					} else if (contents != null) {
						contents.mouseReleased(this, mouseEvent);
					}
					break;
				}
				case 503: { // mouse moved
					MouseEvent mouseEvent = (MouseEvent)event;
					updateMousePosition(mouseEvent);
					if (popup != null)
						popup.mouseMoved(this, mouseEvent, false);
					else if (dialog != null)
						dialog.mouseMoved(this, mouseEvent, false);
					else if (contents != null)
						contents.mouseMoved(this, mouseEvent, false);
					break;
				}
				case 506: { // mouse dragged
					MouseEvent mouseEvent = (MouseEvent)event;
					updateMousePosition(mouseEvent);
					if (popup != null)
						popup.mouseDragged(this, mouseEvent, false);
					else if (dialog != null)
						dialog.mouseDragged(this, mouseEvent, false);
					else if (contents != null)
						contents.mouseDragged(this, mouseEvent, false);
					break;
				}
				// Wheel events do not update mouseX and mouseY.
				case 507: { // mouse wheel
					MouseWheelEvent wheelEvent = (MouseWheelEvent)event;
					if (popup != null)
						popup.mouseWheelMoved(this, wheelEvent);
					else if (dialog != null)
						dialog.mouseWheelMoved(this, wheelEvent);
					else if (contents != null)
						contents.mouseWheelMoved(this, wheelEvent);
					break;
				}
			}

			// Update dialog and popup in case any event just changed them
			dialog = findActiveDialog();
			popup = getPopup();

			// If the active dialog changed, simulate another mouse move event
			if (consumeHoverChange())
				sendHoverMove(popup, dialog, contents);

			// x1 and y1 were read from this same event above, so its original coordinates are put
			// back.
			if (event instanceof MouseEvent) {
				((MouseEvent)event).setX(x1);
				((MouseEvent)event).setY(y1);
			}
		}
	}

	public final void registerListeners(IComponent component) {
		component.addKeyListener(this);
		component.addMouseListener(this);
		component.addMouseMotionListener(this);
		component.addMouseWheelListener(this);
	}

	public final BatchProfile render(IGLApi api, Viewport viewport) {

		Widget contents = this.contents;
		Widget popup = this.popup;
		Widget tooltip = this.tooltip;

		boolean draw = contents != null || activeDialog != null;

		spriteRenderer.profile.reset();

		if (draw) {
			spriteRenderer.start(api, viewport);
			try {
				if (contents != null) {
					contents.render(this);
					spriteRenderer.flush();
				}

				// Dialogs are drawn in the order they were added, so the latest is on top. Each
				// layer is flushed before the next is drawn over it.
				for (int i = 0; i < dialogs.size(); i++) {
					dialogs.get(i).render(this);
					spriteRenderer.flush();
				}

				if (popup != null) popup.render(this);
				if (tooltip != null && tooltip.isVisibleHerited()) {
					tooltip.render(this);
				}
			} catch (Throwable ex) {
				Log.printStack(ex);
			}

			spriteRenderer.end();
		}

		return spriteRenderer.profile;
	}

	/** Sets, or clears, the contents of the UI */
	public final void setContents (Widget contents) {
		// New contents discard the input queued for the old ones, along with the popup and the
		// focus. Setting the same contents keeps all three.
		if (this.contents != contents) {
			eventQueue.clear();
			setPopup(null);
			setFocus(null);
		}
		this.contents = contents;
	}

	/** Sets the keyboard input focus to the specified widget, which must be focusable. */
	public final void setFocus (Widget focus) {
		// The focus is either null or a focusable widget. Both widgets are refreshed after the
		// field changes, so each sees the new focus.
		if (focus != null && !focus.isFocusable()) throw new IllegalArgumentException();

		final Widget old = this.focus;
		if (this.focus != focus) {
			this.focus = focus;
			if (old != null)
				old.refreshFocus();
			if (focus != null)
				focus.refreshFocus();
		}
	}

	/** Sets the popup widget, which receives input before the dialogs and the contents. A hidden popup or one that has a
	 * parent is ignored, and a popup outside the active dialog is hidden and dropped. The focus moves into the new popup.
	 */
	public final void setPopup (Widget popup) {
		// A hidden popup, or one that has a parent, leaves the current popup unchanged.
		if (popup != null && (!popup.isVisible() || popup.getParent() != null))
			popup = this.popup;
		if (this.popup != popup) {
			if (popup != null) {
				Widget dialog = findActiveDialog();
				if (dialog != null && !dialog.find(popup)) {
					popup.setVisible(false);
					popup = null;
				}
			}
			if (this.popup != popup) {
				this.popup = popup;
				if (popup != null)
					// Center the focus on the first available component inside the popup
					setFocus(popup.focusTraversal(true));
			}
		}
	}

	/** Sets the tooltip widget. It is cleared at the start of every update and shown at the mouse position once a
	 * tooltip has been set for more than 500 ms.
	 */
	public final void setTooltip (Widget tooltip) {
		this.tooltip = tooltip;
	}

	public final void setUiListener (UiListener listener) {
		this.listener = listener;
	}

	/** Dispatches the queued input events, then updates the contents, the active dialog, the popup and the tooltip. */
	public final void update(ISceneTarget target, Viewport viewport, long dt) {
		this.viewport = viewport;
		UI.currentInstance = this;
		UI.updatingThread = Thread.currentThread();
		flag = 0;

		// Cleared before event processing, so a tooltip exists only if a widget sets it again
		// during this update.
		setTooltip(null);
		processEvents(target, viewport);

		Widget focus = this.focus;
		if (focus != null) {
			// A focused widget for which isVisibleAndEnabledHerited is false loses the focus
			// before the widgets update.
			if (!focus.isVisibleAndEnabledHerited()) setFocus(null);
		}

		if (contents != null) {
			contents.update(this, dt);
		}

		Widget dialog = findActiveDialog();
		if (dialog != null) {
			// The active dialog is always sized to the full viewport, so viewport must not be null
			// while a dialog is active. The tooltip placement below needs it as well.
			dialog.forceSize(viewport.width, viewport.height);
			dialog.update(this, dt);
		}

		Widget popup = getPopup();

		// Updating a popup may replace it; update the new one too, at most four times in total
		if (popup != null) {
			for (int i = 0; i <= 3; i++) {
				popup.update(this, dt);
				final Widget last = popup;
				popup = getPopup();
				if (popup == null || popup == last) break;
			}
		}

		Widget tooltip = this.tooltip;
		if (tooltip != null) {
			// tooltipTimer grows only while some widget sets a tooltip during the update. At
			// exactly 500 the tooltip is still hidden; it shows from the first update past 500.
			this.tooltipTimer += dt;
			this.tooltipDelay = 200;
			if (this.tooltipTimer > 500) {
				tooltip.setVisible(true);
				tooltip.getInsets(scratchInsets);
				tooltip.setLocationAndAnchorInViewport(mouseX, mouseY, tooltip.getConstraint().anchor, scratchInsets,
					viewport);
				tooltip.update(this, dt);
			} else {
				tooltip.setVisible(false);
			}
		} else {
			// The timer survives a gap of up to 200 ms without a tooltip. A tooltip set for 450
			// ms, dropped for 100 ms and then set again shows after about 51 more ms. Once the gap
			// passes 200 ms the timer resets, and tooltipDelay stays at -1, so the timer is zeroed
			// on every update until a tooltip is set again.
			this.tooltipDelay -= dt;
			if (this.tooltipDelay < 0) {
				this.tooltipTimer = 0;
				this.tooltipDelay = -1;
			}
		}

		UI.currentInstance = null;
		UI.updatingThread = null;
		this.viewport = null;
	}
}
