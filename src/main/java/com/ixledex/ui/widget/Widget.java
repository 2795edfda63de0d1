package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.font.IFont;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.InputEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.Style;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.anim.WidgetAnimator;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.util.Array;
import com.ixledex.util.Reflection;
import com.ixledex.util.Sets;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;
import java.util.Set;

/** Base class for all widget components */
public class Widget {
	public static enum NotifyEvent {
		/** Parent changed; syncs enabled, visible, location and size */
		parentSync,
		/** Parent changed */
		parent,
		child,
		
		/** Recompute the size on screen */
		resizeSync,
		/** Size on screen changed */
		resized,
		/** Recompute the location on screen */
		moveSync,
		/** Location on screen changed */
		moved,
		
		/** Recompute the herited visible state */
		visibleSync,
		/** Herited visible state changed */
		visible,
		/** Recompute the herited enabled state */
		enabledSync,
		/** Herited enabled state changed */
		enabled,
		
		/** Recompute the minimum sizes for layout */
		minSync,
		
		ensureVisible,
		/** Layout constraint changed, the parent is resized */
		constraint,
		/** Request the UI focus */
		requestFocus,
		/** Refresh focus status */
		focusSync,
	}
	
	private Sprite background;
	private Sprite backgroundFocus;
	private Sprite backgroundOver;
	private Sprite backgroundPress;
	private Sprite backgroundBorder;
	private int borderSize;
	
	private boolean renderAsBackground;
	private boolean eventsOnExternalDrag;
	private boolean externalDrag;
	private boolean mouseOver;
	private boolean mouseDown;
	private boolean focused;
	/** custom down state, see {@link #setDown(boolean)} */
	private boolean down;
	
	private boolean autoPackWidth;
	private boolean autoPackHeight;
	private int width, height;
	private int maxWidth, maxHeight;
	private int minWidth, minHeight;
	private int minWidthLayout, minHeightLayout;
	private Anchor locationAnchor;
	private int locationX, locationY;
	private String locationRef;
	private Anchor locationRefAnchor;
	private Widget locationRefWidget;
	/** weak set of the widgets positioned relative to this one */
	private Set<Widget> dependents;
	private boolean needsRelayout;
	
	/** This viewport is in absolute position (inside the UI) */
	private final Viewport viewport;
	/** This viewport is in absolute position (inside the UI). When the
	 * background is using a scale9, the sub-viewport is inside the scale9 */
	private final Viewport viewportInternal;
	private final Array<NotifyEvent> delayedEvents;
	
	private float opacity;
	private float disableFade;
	private final float[] backgroundColor;
	private int lastStyleChangeId;
	private int lastModifiers;
	private int lastClickX, lastClickY;
	private long lastClickTime;
	private int clickCount;
	private int lastKeyCode;
	private Panel parent;
	
	private boolean visible, enabled;
	private volatile boolean visibleHerited, enabledHerited;
	
	private Array<KeyListener> keyListeners;
	private Array<MouseListener> mouseListeners;
	private Array<MouseMotionListener> mouseMotionListeners;
	private Array<MouseWheelListener> mouseWheelListeners;
	private Array<FocusListener> mouseFocusListeners;
	private Array<FocusListener> focusListeners;
	private Array<ActionListener> actionListeners;
	private Array<ChangeListener> changeListeners;
	private Array<WidgetAnimator<?>> animators;
	
	
	/** Texture of the reference background at the last update */
	private TextureID lastTextureId;
	
	private boolean focusable;
	/** use this if not null to get focus events */
	private Widget focusOwner;
	
	private final Constraint constraint;
	
	private String name;
	private String style;
	protected int fontChangeId;
	protected String fontName;
	protected IFont lastFont;
	protected int fontSize = -1;
	protected int lastFontSize = -1;
	private Style appliedStyle;
	
	private int insetsTop, insetsBottom;
	private int insetsLeft, insetsRight;
	
	private Widget tooltip;
	private Widget popup;
	private MenuPopup menuPopup;
	
	/** @see #isCatchAllEvents() */
	private boolean catchAllEvents;
	
	protected static final String COMMAND_UNKNOWN = "UNKNOWN";
	protected static final String COMMAND_MOUSE_CLICK = "MOUSE_CLICK";
	protected static final String COMMAND_KEY_ENTER = "KEY_ENTER";
	protected static final String COMMAND_MOUSE_RELEASE = "MOUSE_RELEASE";
	
	protected static boolean RENDER_BACKGROUND = true;
	protected static boolean RENDER_FOREGROUND = true;

	public Widget () {
		this.borderSize = 1;
		this.locationAnchor = Anchor.BotLeft;
		this.locationRefAnchor = Anchor.BotLeft;
		this.enabled = true;
		this.enabledHerited = true;
		this.visible = true;
		this.visibleHerited = true;
		this.catchAllEvents = true;
		this.lastKeyCode = 0;
		this.disableFade = .4f;
		this.backgroundColor = new float[] { 1, 1, 1, 0 };
		this.opacity = 1;
		this.viewport = new Viewport();
		this.viewportInternal = new Viewport();
		this.delayedEvents = new Array<>(5);
		this.constraint = new Constraint();
		this.renderAsBackground = true;
		// Default insets of 2 on each side shrink both the hit area and the drawn area.
		this.insetsTop = this.insetsBottom = 2;
		this.insetsLeft = this.insetsRight = 2;
	}
	
	private static final int squaredDistance (int x, int y, MouseEvent mouse) {
		final int dx = x - mouse.getX();
		final int dy = y - mouse.getY();
		return dx * dx + dy * dy;
	}
	
	/** Resolve the font-size, from it's setting or from the font */
	private final int resolveFontSize (IFont font) {
		return fontSizeOrDefault(font, fontSize);
	}
	
	/**
	 * A size of zero or below, -1 by default, means "use the font's own size". With no font, the
	 * value is returned unchanged, so -1 can reach callers.
	 */
	private static final int fontSizeOrDefault (IFont font, int size) {
		if (font != null && size <= 0) return font.getFontSize();
		return size;
	}
	
	private final Widget resolveLocationRef () {
		Widget s = null;
		if (locationRefWidget != null) s = locationRefWidget;
		else if (locationRef != null) {
			s = getRoot().find(locationRef);
		}
		return s;
	}
	
	/**
	 * These scratch objects are shared by every widget, so their contents are valid only until the
	 * next call that fills them. layoutAtReference uses only the point and size scratches, which
	 * lets minSync call setLocation while still holding scratchViewport.
	 */
	private static final Point scratchOffset = new Point();
	private static final Point scratchLocation = new Point();
	private static final Size scratchSize = new Size();
	private static final Viewport scratchViewport = new Viewport();
	/** Position the viewport relative to the location reference, or to the
	 * parent when there is none */
	private final void layoutAtReference () {
		int offsetX = 0, offsetY = 0;
		Widget ref = resolveLocationRef();
		boolean isParent = false;
		if (ref == null || ref == parent) {
			ref = parent;
			isParent = true;
		}
		else {
			// register as dependent of 'ref', to be moved with it
			if (ref.dependents == null) ref.dependents = Sets.weak();
			ref.dependents.add(this);
		}
		if (ref != null) {
			final Viewport refVp = isParent ? ref.getViewportInternal() : ref.getViewport();
			locationRefAnchor.getPositioningOffset(scratchOffset, refVp.getSize(scratchSize));
			// translate using the reference location
			// minus location of the reference anchor
			refVp.getLocation(scratchLocation);
			offsetX += scratchLocation.x - scratchOffset.x;
			offsetY += scratchLocation.y - scratchOffset.y;
		}
		// minus location of the anchor
		locationAnchor.getPositioningOffset(scratchOffset, this.viewport.getSize(scratchSize));
		offsetX += scratchOffset.x;
		offsetY += scratchOffset.y;
		// translate from reference location
		offsetX += locationX;
		offsetY += locationY;
		// apply to viewport
		moveViewport(offsetX, offsetY);
	}
	
	/** Move the viewport on screen, notify 'moved' if changed */
	private final void moveViewport (final int x, final int y) {
		final int prevX = this.viewport.x, prevY = this.viewport.y;
		// No change, no event. Otherwise the internal viewport follows without firing, because
		// 'moved' is sent here once.
		if (prevX == x && prevY == y) return;
		
		this.viewport.setLocation(x, y);
		updateViewportInternal(false);
		notifyEventInUiThread(NotifyEvent.moved);
	}
	
	/** Update 'mouseOver' state */
	private final void setMouseOver (UI ui, boolean mouseOver) {
		if (this.mouseOver == mouseOver) return;
		
		this.mouseOver = mouseOver;
		
		// The state is updated even while hidden or disabled, but listeners hear of it only when
		// visible and enabled.
		if (isVisibleAndEnabledHerited() == false) return;
		
		// notify focus listeners and internal events (1004 gained, 1005 lost)
		final FocusEvent fe = new FocusEvent(this, mouseOver ? 1004 : 1005);
		onMouseFocusChanged(ui, fe);
		if (this.mouseFocusListeners != null) {
			for (int i = 0; i < mouseFocusListeners.size(); i++) {
				final FocusListener fl = this.mouseFocusListeners.get(i);
				try {
					if (mouseOver) fl.focusGained(fe);
					else fl.focusLost(fe);
				} catch (Throwable er) { Log.printStack(er); }
			}
		}
	}
	
	/**
	 * The internal viewport is the outer viewport shrunk by the insets plus the scale9 borders of
	 * the reference background. Viewport (100, 50, 200, 80), insets 2 on each side, and scale9
	 * left 4, bottom 3, width 8, height 6 give (106, 55, 188, 70). There is no clamping, so
	 * borders larger than the viewport yield a negative internal size.
	 */
	private final void updateViewportInternal (boolean fireMove) {
		final int x = this.viewport.x + getViewportBorderLeft();
		final int y = this.viewport.y + getViewportBorderBottom();
		final int w = this.viewport.width - getViewportBorderWidth();
		final int h = this.viewport.height - getViewportBorderHeight();
		// Only a change of origin counts as a move. A change of internal size alone fires nothing
		// here.
		final boolean moved = x != this.viewportInternal.x || y != this.viewportInternal.y;
		this.viewportInternal.set(x, y, w, h);
		if (fireMove && moved) notifyEventInUiThread(NotifyEvent.moved);
	}
	
	/**
	 * Fire mouse motion listeners
	 * 
	 * @return true if consumed
	 */
	private boolean fireMouseMotion (MouseEvent event) {
		boolean consumed = false;
		if (isVisibleAndEnabledHerited() && this.mouseMotionListeners != null) {
			for (int i = 0; i < this.mouseMotionListeners.size(); i++) {
				final MouseMotionListener listen = this.mouseMotionListeners.get(i);
				try {
					switch (event.getID()) {
					case 503: // moved
						consumed |= listen.mouseMoved(event);
						break;
					case 506: // dragged
						consumed |= listen.mouseDragged(event);
						break;
					}
				} catch (Throwable er) { Log.printStack(er); }
			}
		}
		return consumed;
	}
	
	/**
	 * Fire mouse wheel listeners
	 * 
	 * @return true if consumed
	 */
	private boolean fireMouseWheel (MouseWheelEvent event) {
		boolean consumed = false;
		if (isVisibleAndEnabledHerited() && this.mouseWheelListeners != null) {
			for (int i = 0; i < this.mouseWheelListeners.size(); i++) {
				final MouseWheelListener listen = this.mouseWheelListeners.get(i);
				try {
					switch (event.getID()) {
					case 507: // wheel
						consumed |= listen.mouseWheelMoved(event);
						break;
					}
				} catch (Throwable er) { Log.printStack(er); }
			}
		}
		return consumed;
	}
	
	private final void notifyResizeChanged () {
		notifyEventInUiThread(NotifyEvent.resizeSync);
		// The parent is told only when it has a layout, since only a layout sizes its children
		// from their minimum and preferred sizes.
		if (parent != null && parent.getLayout() != null) {
			parent.notifyEventDelay(NotifyEvent.resizeSync);
		}
	}
	
	/** Add widget listener for action */
	protected synchronized boolean addActionListener (ActionListener listener) {
		if (this.actionListeners == null) this.actionListeners = new Array<>(1, 1);
		return this.actionListeners.add(listener);
	}
	
	/** Add widget animator */
	public final synchronized void addAnimator (WidgetAnimator<?> anim) {
		if (this.animators == null) this.animators = new Array<>(1, 1);
		this.animators.add(anim);
	}
	
	/** Add widget change listener */
	protected synchronized boolean addChangeListener (ChangeListener listener) {
		if (this.changeListeners == null) this.changeListeners = new Array<>(1, 1);
		return this.changeListeners.add(listener);
	}
	
	/** Add a listener notified on focus lost and gained */
	public final synchronized void addFocusListener (FocusListener listener) {
		if (focusListeners == null) focusListeners = new Array<>(1, 1);
		focusListeners.add(listener);
	}
	
	/** Add a key listener */
	public synchronized void addKeyListener (KeyListener listener) {
		if (this.keyListeners == null) this.keyListeners = new Array<>(1, 1);
		this.keyListeners.add(listener);
	}
	
	/** Add a listener notified on mouse over gained and lost */
	public final synchronized void addMouseFocusListener (FocusListener listener) {
		if (this.mouseFocusListeners == null) {
			this.mouseFocusListeners = new Array<>(1, 1);
		}
		this.mouseFocusListeners.add(listener);
	}
	
	/** Add widget mouse listener */
	public final synchronized void addMouseListener (MouseListener listener) {
		if (this.mouseListeners == null) this.mouseListeners = new Array<>(1, 1);
		this.mouseListeners.add(listener);
	}
	
	/** Add a mouse motion listener */
	public final synchronized void addMouseMotionListener (MouseMotionListener ml) {
		if (this.mouseMotionListeners == null) {
			this.mouseMotionListeners = new Array<>(1, 1);
		}
		this.mouseMotionListeners.add(ml);
	}
	
	/** Add a mouse wheel listener */
	public final synchronized void addMouseWheelListener (MouseWheelListener wl) {
		if (this.mouseWheelListeners == null) {
			this.mouseWheelListeners = new Array<>(1, 1);
		}
		this.mouseWheelListeners.add(wl);
	}
	
	public void bindTo (Object object) {
		// Fields with @BindToName are filled with the matching widget. A missing name is logged
		// and skipped. Accessibility is restored after each set. A @BindAutoInit method on the
		// widget's class runs after the assignment, whether or not the set succeeded.
		for (final Field field : Reflection.getAllFields(object.getClass())) {
			// get the @BindToName annotation
			final BindToName annotation = field.getAnnotation(BindToName.class);
			if (annotation == null) {
				// field not bound
				continue;
			}
			// get the widget refered
			final String name = annotation.value();
			final Widget widget = find(name);
			if (widget == null) {
				Log.println("Could not find the widget by name: " + name);
				continue;
			}
			// sets the widget value on the field
			final boolean backupAccessibility = field.isAccessible();
			if (backupAccessibility == false) field.setAccessible(true);
			try {
				field.set(object, widget);
			} catch (IllegalArgumentException | IllegalAccessException er) {
				Log.printStack(er);
			}
			if (backupAccessibility == false) field.setAccessible(false);
			// init the object after the binding
			final Class<?> widgetClass = widget.getClass();
			final BindAutoInit bind = (BindAutoInit) widgetClass.getAnnotation(BindAutoInit.class);
			if (bind != null) {
				try {
					Reflection.getMethod(widgetClass, bind.value()).invoke(widget);
				} catch (NoSuchMethodException | SecurityException |
					IllegalAccessException | IllegalArgumentException |
					InvocationTargetException er) {
					Log.printStack(er);
				}
			}
		}
	}
	
	/** Move widget and viewport without notification */
	protected void doMoveOpti (int dx, int dy) {
		// The arguments are deltas added to the current screen position. Dependents are still
		// re-placed, but no 'moved' event is sent.
		this.viewport.setLocation(this.viewport.x + dx, this.viewport.y + dy);
		updateViewportInternal(false);
		updateListenersForPosition();
	}
	
	/** Find this widget or a sub-widget with given name */
	@SuppressWarnings("unchecked")
	public <W extends Widget> W find (String name) {
		// name must not be null. This base searches only this widget and its popup, tooltip and
		// menu.
		if (name.equals(this.name)) return (W)this;
		Widget widget = null;
		if (this.popup != null ) {
			widget = this.popup.find(name);
			if (widget != null) return (W)widget;
		}
		if (this.tooltip != null) {
			widget = this.tooltip.find(name);
			if (widget != null) return (W)widget;
		}
		if (this.menuPopup != null) {
			widget = this.menuPopup.find(name);
			if (widget != null) return (W)widget;
		}
		return null;
	}

	/** Check if this widget is same or it's tooltip and popup */
	public boolean find (Widget find) {
		return (this == find || (this.popup != null && this.popup.find(find))
			|| (this.tooltip != null && this.tooltip.find(find))
			|| (this.menuPopup != null && this.menuPopup.find(find)));
	}
	
	// ------ listener dispatch ------
	
	/** Fire action event, on mouse interacted, key pressed, etc. */
	protected final void fireAction (UI ui, InputEvent input, String cmd) {
		// Nothing is fired while disabled. The internal hook runs first, then listeners in order.
		// A throwing listener is logged and does not stop the rest.
		if (isEnabledHerited() == false) return;
		
		// 1001: action performed
		final ActionEvent event = new ActionEvent(this, 1001,
			input.getWhen(), cmd, input.getModifiersEx());
		// internal
		onActionPerformed(ui, event);
		// listeners
		if (this.actionListeners != null) {
			for (int i = 0; i < this.actionListeners.size(); i++) {
				final ActionListener a = this.actionListeners.get(i);
				try {
					a.actionPerformed(event);
				} catch (Throwable er) {
					Log.printStack(er);
				}
			}
		}
	}
	
	/** Update animators if visible and enabled herited */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected final void fireAnimator (long deltaTime) {
		if (isVisibleAndEnabledHerited() == false || deltaTime == 0
			|| this.animators == null) return;
		
		for (int i = 0; i < this.animators.size(); i++) {
			try {
				final WidgetAnimator anim = this.animators.get(i);
				anim.update(this, deltaTime);
			} catch (Throwable er) { Log.printStack(er); }
		}
	}
	
	/** State has changed, on mouse interacted, key pressed, etc */
	protected final void fireChange () {
		if (isEnabledHerited() == false) return;
		
		final ChangeEvent event = new ChangeEvent(this);
		// internal
		onStateChanged(event);
		// listeners
		if (this.changeListeners != null) {
			for (int i = 0; i < this.changeListeners.size(); i++) {
				final ChangeListener a = this.changeListeners.get(i);
				try {
					a.stateChanged(event);
				} catch (Throwable er) { Log.printStack(er); }
			}
		}
	}
	
	/**
	 * Fire key listeners if widget is visible and enabled.
	 * 
	 * @return true if consumed
	 */
	protected boolean fireKeyEvent (UI ui, KeyEvent event) {
		boolean consumed = false;
		// The internal handler runs first. Listeners are still called after a consume, and every
		// result is OR-ed into the return.
		if (isVisibleAndEnabledHerited()) {
			switch (event.getID()) {
			case 400: // typed
				consumed = onKeyTyped(ui, event);
				break;
				
			case 401: // pressed
				consumed = onKeyPressed(ui, event);
				break;
				
			case 402: // released
				consumed = onKeyReleased(ui, event);
				break;
			}
			if (this.keyListeners != null) {
				for (int i = 0; i < this.keyListeners.size(); i++) {
					final KeyListener listen = this.keyListeners.get(i);
					try {
						switch (event.getID()) {
						case 400:
							consumed |= listen.keyTyped(event);
							break;
							
						case 401:
							consumed |= listen.keyPressed(event);
							break;
							
						case 402:
							consumed |= listen.keyReleased(event);
							break;
						}
					} catch (Throwable er) { Log.printStack(er); }
				}
			}
		}
		return consumed;
	}
	
	/**
	 * Fire mouse listeners
	 * 
	 * @return true if consumed
	 */
	protected boolean fireMouseEvent (UI ui, MouseEvent event) {
		boolean consumed = false;
		if (isVisibleAndEnabledHerited()) {
			// Entered (504) and exited (505) never count as consumed.
			switch (event.getID()) {
			case 500: // clicked
				consumed |= onMouseClicked(ui, event);
				break;
				
			case 501: // pressed
				consumed |= onMousePressed(ui, event);
				break;
				
			case 502: // released
				consumed |= onMouseReleased(ui, event);
				break;
				
			case 504: // entered
				onMouseEntered(ui, event);
				break;
				
			case 505: // exited
				onMouseExited(ui, event);
				break;
			}
			if (this.mouseListeners != null) {
				for (int i = 0; i < this.mouseListeners.size(); i++) {
					final MouseListener listen = this.mouseListeners.get(i);
					try {
						switch (event.getID()) {
						case 500:
							consumed |= listen.mouseClicked(event);
							break;
							
						case 501:
							consumed |= listen.mousePressed(event);
							break;
							
						case 502:
							consumed |= listen.mouseReleased(event);
							break;
							
						case 504:
							listen.mouseEntered(event);
							break;
							
						case 505:
							listen.mouseExited(event);
							break;
						}
					} catch (Throwable er) { Log.printStack(er); }
				}
			}
		}
		return consumed;
	}
	
	// ------ State ------
	
	/**
	 * Find first focusable to use: this one if focusable and without focus,
	 * else one found down, else one found up.
	 */
	public final Widget focusTraversal (boolean down) {
		// Returns this widget when it can take focus and does not have it yet. Otherwise it
		// searches children, then the parent. A hidden or disabled widget never returns itself.
		Widget widget = this;
		if (isVisibleAndEnabledHerited()) {
			if (isFocusable() && hasFocus() == false) return widget;
			widget = focusableTraversalDown(down);
			if (widget != null) return widget;
		}
		widget = focusableTraversalUp(down);
		return widget;
	}
	
	/** Override to traverse down */
	protected Widget focusableTraversalDown (boolean down) {
		return null;
	}
	
	/**
	 * Find first focusable to use, traverse up only.
	 */
	protected final Widget focusableTraversalUp (boolean down) {
		final Widget widget;
		if (isVisibleAndEnabledHerited() && parent != null) {
			widget = parent.focusableTraversal(this, down);
		}
		else widget = null;
		return widget;
	}
	
	/**
	 * Force size and viewport. The maximum size, size and viewport size are
	 * updated if not already equal. Invalidation is only done if different.
	 */
	public final void forceSize (int width, int height) {
		boolean layout = false;
		boolean viewport = false;
		// Unlike setSize, this also pins the maximum to the forced size. resizeSync is sent before
		// 'resized'.
		if (this.maxWidth != width || this.maxHeight != height) {
			this.maxWidth = width;
			this.maxHeight = height;
			layout = true;
		}
		if (this.width != width || this.height != height) {
			this.width = width;
			this.height = height;
			layout = true;
		}
		if (this.viewport.width != width || this.viewport.height != height) {
			this.viewport.setSize(width, height);
			updateViewportInternal(false);
			viewport = true;
			layout = true;
		}
		if (layout) notifyEventInUiThread(NotifyEvent.resizeSync);
		if (viewport) notifyEventInUiThread(NotifyEvent.resized);
	}
	
	// ------ getters ------
	
	/** @return the background drawable, or null if not used */
	public final Sprite getBackground () {
		return this.background;
	}
	
	public final Sprite getBackgroundBorder() {
		return this.backgroundBorder;
	}
	
	/** @return the background color */
	public final float[] getBackgroundColor() {
		return this.backgroundColor;
	}
	
	public final Sprite getBackgroundFocus() {
		return this.backgroundFocus;
	}
	
	public final Sprite getBackgroundOver() {
		return this.backgroundOver;
	}
	
	public final Sprite getBackgroundPress() {
		return this.backgroundPress;
	}
	
	/**
	 * @return the border pixel size, 1 as default
	 */
	public final int getBorderSize() {
		return this.borderSize;
	}
	
	/** @return the layout constraint */
	public final Constraint getConstraint() {
		return this.constraint;
	}
	
	/** Get the current background based on widget state (used for rendering) */
	protected final Sprite getCurrentBackground() {
		// Precedence is pressed or custom down, then focus, then mouse over, then the plain
		// background. A state without its own sprite falls through to the next one.
		Sprite background = this.background;
		if (isDownOrMouseDown() && this.backgroundPress != null) {
			background = backgroundPress;
		}
		else if (hasFocus() && this.backgroundFocus != null) {
			background = backgroundFocus;
		}
		else if (isMouseOver() && this.backgroundOver != null) {
			background = backgroundOver;
		}
		return background;
	}
	
	/** Get the alpha used to render when disabled */
	public final float getDisableFade() {
		return this.disableFade;
	}
	
	/** Find the widget to handle keyboard events */
	protected final Widget getFocusable () {
		Widget widget = this;
		// Follows the focusOwner chain. Every link must be focusable and visible and enabled,
		// otherwise null is returned. The last widget in the chain, the one without an owner, gets
		// the keys.
		while (widget.focusable && widget.isVisibleAndEnabledHerited()) {
			if (widget.focusOwner == null) return widget;
			widget = widget.focusOwner;
		}
		return null;
	}
	
	/** Get the font size to be rendered */
	protected final int getFontSizeForRender (IFont font) {
		// Uses the size resolved at the last update, not the requested one, then applies UI
		// scaling.
		return UI.scale(fontSizeOrDefault(font, this.lastFontSize));
	}
	
	/** @return the height */
	public final int getHeight() {
		return this.height;
	}
	
	/** @return the height on screen */
	public final int getHeightOnScreen () {
		return this.viewport.height;
	}
	
	/** Get the insets, fill the parameter object */
	public final void getInsets (final Insets ins) {
		ins.bottom = this.insetsBottom;
		ins.left = this.insetsLeft;
		ins.right = this.insetsRight;
		ins.top = this.insetsTop;
	}
	
	/** @return the bottom insets */
	public final int getInsetsBottom() {
		return this.insetsBottom;
	}
	
	/** @return the height insets, insetsBottom plus insetsTop */
	public final int getInsetsHeight() {
		return (this.insetsBottom + this.insetsTop);
	}
	
	/** @return the left insets */
	public final int getInsetsLeft() {
		return this.insetsLeft;
	}
	
	/** @return the right insets */
	public final int getInsetsRight() {
		return this.insetsRight;
	}
	
	/** @return the top insets */
	public final int getInsetsTop() {
		return this.insetsTop;
	}
	
	/** @return the width insets, insetsLeft plus insetsRight */
	public final int getInsetsWidth() {
		return (this.insetsLeft + this.insetsRight);
	}
	
	/** Check if rendered as background */
	protected final boolean getIsBackground () {
		return this.renderAsBackground;
	}
	
	/** Get the origin location, fill the parameter object */
	public final void getLocation(final Point loc) {
		loc.set(this.locationX, this.locationY);
	}
	
	/** @return the origin location anchor */
	public final Anchor getLocationAnchor() {
		return this.locationAnchor;
	}
	
	/** Get location on screen (without taking 'parent' in account)
	 * @return the parameter object */
	public final Point getLocationOnScreen (Point out) {
		out.set(getLocationXOnScreen(), getLocationYOnScreen());
		return out;
	}
	
	public final String getLocationRef() {
		return this.locationRef;
	}
	
	public final Widget getLocationRef2() {
		return this.locationRefWidget;
	}
	
	public final Anchor getLocationRefAnchor() {
		return this.locationRefAnchor;
	}
	
	public final int getLocationX() {
		return this.locationX;
	}
	
	/** Get location on screen X (without taking 'parent' in account) */
	public final int getLocationXOnScreen () {
		return this.viewport.x;
	}
	
	public final int getLocationY() {
		return this.locationY;
	}
	
	/** Get location on screen Y (without taking 'parent' in account) */
	public final int getLocationYOnScreen () {
		return this.viewport.y;
	}
	
	/** @return the maximum height */
	public final int getMaxHeight () {
		return this.maxHeight;
	}
	
	/** @return the maximum width */
	public final int getMaxWidth() {
		return this.maxWidth;
	}
	
	/** Get the menu (on right click) */
	@SuppressWarnings("unchecked")
	public final <W extends MenuPopup> W getMenuPopup() {
		return (W) this.menuPopup;
	}
	
	/** @return the minimum height */
	public final int getMinHeight () {
		return this.minHeight;
	}
	
	/** @return the minimum height for layout (using child constraints) */
	protected final int getMinHeightLayout() {
		return this.minHeightLayout;
	}
	
	/** @return the minimum height for the widget (combine both from getter and layout) */
	public final int getMinHeightWidget() {
		return MathFunc.max(getMinHeight(), getMinHeightLayout());
	}
	
	/** @return the minimum width */
	public final int getMinWidth () {
		return this.minWidth;
	}
	
	/** @return the minimum width for layout (using child constraints) */
	protected final int getMinWidthLayout() {
		return this.minWidthLayout;
	}
	
	/** @return the minimum width for the widget (combine both from getter and layout) */
	public final int getMinWidthWidget() {
		return MathFunc.max(getMinWidth(), getMinWidthLayout());
	}
	
	public final String getName() {
		return name;
	}
	
	/** @return the opacity */
	public final float getOpacity() {
		return this.opacity;
	}
	
	/** @return the container, or null if top level */
	public final Panel getParent() {
		return this.parent;
	}
	
	/** Get the detached popup. While visible, it is set with
	 * {@link UI#setPopup(Widget)} on update. */
	@SuppressWarnings("unchecked")
	public final <W extends Widget> W getPopup () {
		return (W)this.popup;
	}
	
	/** @return the preferred height */
	protected final int getPreferredHeight () {
		// Take the largest of the set height and both minimums, then cap it by the maximum. A
		// maximum of 0 means no cap. The maximum wins over the minimums: height 50, min 80, layout
		// min 60 and max 70 give 70.
		int h = MathFunc.max(getHeight(), getMinHeight());
		h = MathFunc.max(h, getMinHeightLayout());
		int max = getMaxHeight();
		if (max > 0 && h > max) h = max;
		return h;
	}
	
	/** @return the preferred width */
	protected final int getPreferredWidth () {
		// Same rule as the height: width 50, min 80, layout min 60 and max 70 give 70.
		int w = MathFunc.max(getWidth(), getMinWidth());
		w = MathFunc.max(w, getMinWidthLayout());
		int max = getMaxWidth();
		if (max > 0 && w > max) w = max;
		return w;
	}
	
	/** Get the background used to compute {@link #getViewportInternal()} */
	protected final Sprite getRefBackground() {
		// The first non-null background in this order supplies the scale9 borders for the internal
		// viewport, whichever state is currently drawn.
		Sprite bg = this.background;
		if (bg == null) bg = this.backgroundFocus;
		if (bg == null) bg = this.backgroundOver;
		if (bg == null) bg = this.backgroundPress;
		return bg;
	}
	
	/** @return the root parent of this widget */
	public final Widget getRoot() {
		Widget root = this;
		while (root.parent != null) root = root.parent;
		return root;
	}
	
	/** @return the name of the style */
	public final String getStyle() {
		return style;
	}
	
	/** @return the set tooltip */
	@SuppressWarnings("unchecked")
	public final <W extends Widget> W getTooltip() {
		return (W) this.tooltip;
	}
	
	/** @return the computed viewport (external border) */
	public final Viewport getViewport () {
		return this.viewport;
	}
	
	/** @return the bottom border size, can be effected by
	 * * insets, scale9 border, etc */
	protected int getViewportBorderBottom () {
		int border = this.insetsBottom;
		final Sprite bg = getRefBackground();
		if (bg != null) border += bg.getScale9Bottom();
		return border;
	}
	
	/** @return the height border size, can be effected by
	 * * insets, scale9 size, etc */
	protected int getViewportBorderHeight () {
		int border = getInsetsHeight();
		final Sprite bg = getRefBackground();
		if (bg != null) border += bg.getScale9Height();
		return border;
	}
	
	/** @return the left border size, can be effected by
	 * * insets, scale9 border, etc */
	protected int getViewportBorderLeft () {
		int border = this.insetsLeft;
		final Sprite bg = getRefBackground();
		if (bg != null) border += bg.getScale9Left();
		return border;
	}
	
	/** @return the width border size, can be effected by
	 * * insets, scale9 size, etc */
	protected int getViewportBorderWidth () {
		int border = getInsetsWidth();
		final Sprite bg = getRefBackground();
		if (bg != null) border += bg.getScale9Width();
		return border;
	}
	
	/** @return the computed internal viewport */
	public final Viewport getViewportInternal () {
		return this.viewportInternal;
	}
	
	/** @return the width */
	public final int getWidth() {
		return this.width;
	}
	
	/** @return the width on screen */
	public final int getWidthOnScreen () {
		return this.viewport.width;
	}
	
	// ------ state ------
	
	/** Query if the widget or any of it's focus owner have the UI focus */
	public final boolean hasFocus () {
		Widget w = this;
		while (w.focusOwner != null) w = w.focusOwner;
		return w.focused;
	}
	
	/** Check if this or focus owner has focus. Or if not focusable, check for mouse over. */
	protected boolean hasFocusForEvents () {
		return (hasFocus() || (isFocusable() == false && isMouseOver()));
	}
	
	/** Check if visible and has a menu popup displayed */
	protected boolean hasMenuPopupVisible () {
		return (this.menuPopup != null && this.menuPopup.isVisible());
	}
	
	/** @return true to auto-pack height */
	public final boolean isAutoPackHeight () {
		return this.autoPackHeight;
	}
	
	/** @return true to auto-pack width */
	public final boolean isAutoPackWidth () {
		return this.autoPackWidth;
	}
	
	@Deprecated
	protected boolean isCatchAllEvents() {
		return catchAllEvents;
	}
	
	/** @return true if a mouse down on this widget means 'isMouseDown()' or 'down' flag */
	protected final boolean isDownOrMouseDown() {
		return (this.mouseDown || this.down);
	}
	
	/** @return true if accept interaction and so on */
	public final boolean isEnabled() {
		return this.enabled;
	}
	
	/** @return true if this and all parents are enabled */
	public final boolean isEnabledHerited () {
		return this.enabledHerited;
	}
	
	/** @return true if widget get mouse over when already dragging another widget */
	public boolean isEventsOnExternalDrag () {
		return this.eventsOnExternalDrag;
	}
	
	/** Remember that the mouse down started outside of the widget, and was
	 * dragged over this one (used to display 'drop' available state) */
	public final boolean isExternalDrag () {
		return this.externalDrag;
	}
	
	/** @return true if may get keyboard key and so on */
	public final boolean isFocusable () {
		return this.focusable;
	}
	
	/** @return true if <code>this.parent == null || this.parent.layout == null</code> */
	protected final boolean isFree () {
		final Panel p = getParent();
		return (p == null || p.getLayout() == null);
	}
	
	/** @return true if the mouse is down over the widget. */
	public final boolean isMouseDown() {
		return this.mouseDown;
	}
	
	/** @return true if the mouse is over the widget. */
	public final boolean isMouseOver() {
		return this.mouseOver;
	}
	
	/** @return true if the mouse is down or over the widget. */
	public final boolean isMouseOverOrDown() {
		return (this.mouseOver || this.mouseDown);
	}
	
	/** @return true if the given screen position is inside the visual bounds of this widget. */
	public boolean isOver (int x, int y) {
		// Hit testing uses the insets only, not the scale9 borders. The ranges are half-open, so x
		// == bx + bw is outside.
		int bx = this.viewport.x + this.insetsLeft;
		int by = this.viewport.y + this.insetsBottom;
		int bw = getWidthOnScreen() - getInsetsWidth();
		int bh = getHeightOnScreen() - getInsetsHeight();
		return (x >= bx && x < bx + bw && y >= by && y < by + bh);
	}

	/** whether this widget has overlapping rendering or not**/
	protected boolean isOverlappingRendering() {
		return false;
	}

	/** @return the visible flag */
	public final boolean isVisible () {
		return this.visible;
	}

	/** @return true if this and all parents are visible and enabled */
	public final boolean isVisibleAndEnabledHerited () {
		return (this.visibleHerited && this.enabledHerited);
	}
	
	/** @return true if this and all parents are visible */
	public final boolean isVisibleHerited() {
		return this.visibleHerited;
	}
	
	/** Register key pressed */
	public boolean keyPressed (UI ui, KeyEvent event) {
		boolean consumed;
		if (hasFocusForEvents() && isVisibleAndEnabledHerited()) {
			consumed = fireKeyEvent(ui, event);
			this.lastKeyCode = event.getKeyCode();
		}
		else consumed = false;
		return consumed;
	}
	
	/** Register key released */
	public boolean keyReleased (UI ui, KeyEvent event) {
		boolean consumed;
		if (hasFocusForEvents() && isVisibleAndEnabledHerited()) {
			consumed = fireKeyEvent(ui, event);
			// A release of the same key as the last press also produces a typed event (400).
			// lastKeyCode is reset to 0 when the widget is hidden, disabled or loses focus, so a
			// release arriving after that does not produce a typed event.
			if (this.lastKeyCode == event.getKeyCode()) {
				// also fire key typed (400) if already down
				consumed |= fireKeyEvent(ui, event.withID(400));
			}
		}
		else consumed = false;
		return consumed;
	}
	
	/** Register click */
	public final boolean mouseClicked (UI ui, MouseEvent event) {
		boolean consumed = false;
		if (isOver(event.getX(), event.getY()) && isVisibleAndEnabledHerited()) {
			// consume event if fired
			consumed |= fireMouseEvent(ui, event);
			// Bit 0 of ui.flag records that a menu popup was shown for this input. While it is
			// set, no other widget opens its own menu. Only button 3 (right) opens the menu, and
			// only when it is not already showing.
			if ((ui.flag & 1) == 0 && this.menuPopup != null &&
				event.getButton() == 3 && hasMenuPopupVisible() == false) {
				// show menu popup on right click
				boolean shown = this.menuPopup.showPopup(ui, event.getPoint());
				// flag the UI once the menu is shown
				if (shown) ui.flag |= 1;
			}
		}
		return consumed;
	}
	
	/**
	 * Register mouse drag.<br>
	 * If it is over the widget and events on external drag are on, it will
	 * check for enter event first.
	 * 
	 * @param consumed
	 *            whether the event was consumed by an upper widget
	 * @return true if consumed
	 */
	public boolean mouseDragged (UI ui, MouseEvent event, boolean consumed) {
		if (isVisibleAndEnabledHerited()) {
			final boolean over = isOver(event.getX(), event.getY());
			// With eventsOnExternalDrag on, a drag from another widget still gives this one the
			// mouse-over state.
			if (over && this.eventsOnExternalDrag) mouseEntered(ui, event);
			// External drag keeps drag events flowing while the pointer is outside. Nothing fires
			// if a widget above already consumed the event.
			if ((over || this.externalDrag) && this.mouseDown) {
				if (consumed == false) {
					consumed |= onMouseDragged(ui, event);
					consumed |= fireMouseMotion(event);
				}
			}
			else if (over == false) {
				mouseExited(ui, event);
			}
		}
		return consumed;
	}
	
	/** Register mouse enter */
	public void mouseEntered (UI ui, MouseEvent event) {
		if (isVisibleAndEnabledHerited() == false || this.mouseOver == true) return;
		
		setMouseOver(ui, true);
		// internal mouse over (504: entered)
		fireMouseEvent(ui, event.withID(504));
	}
	
	/** Register mouse exit */
	public void mouseExited (UI ui, MouseEvent event) {
		if (isVisibleAndEnabledHerited() == false
			|| this.mouseOver == false) return;
		
		// do not exit while dragging with external drag on
		if (externalDrag == false || mouseDown == false) {
			setMouseOver(ui, false);
			// internal mouse over (505: exited)
			fireMouseEvent(ui, event.withID(505));
		}
	}
	
	/**
	 * Register mouse move, check for 'enter' before it. Then fire the mouse
	 * move event only if not currently dragging, and not already consumed.
	 * 
	 * @param consumed
	 *            whether the event was consumed by an upper widget
	 * @return true if consumed
	 */
	public boolean mouseMoved (UI ui, MouseEvent event, boolean consumed) {
		if (isVisibleAndEnabledHerited()) {
			final boolean over = isOver(event.getX(), event.getY());
			if (over) mouseEntered(ui, event);
			else mouseExited(ui, event);
			
			if (over) {
				// Motion handlers see moves only while no button is held here. Drags go through
				// mouseDragged instead.
				if (this.mouseDown == false && consumed == false) {
					consumed |= onMouseMoved(ui, event);
					consumed |= fireMouseMotion(event);
				}
			}
		}
		return consumed;
	}
	
	/** Register mouse press */
	public boolean mousePressed (UI ui, MouseEvent event) {
		boolean consumed = false;
		if (isOver(event.getX(), event.getY()) && isVisibleAndEnabledHerited()) {
			this.mouseDown = true;
			// perform double click compute
			final long time = event.getWhen();
			// lastClickTime holds a deadline (press time plus DOUBLE_CLICK_DELAY), not the press
			// time. The click sequence restarts when a press comes at or after that deadline, when
			// the modifier keys differ, or when the press is farther from the first one than
			// CLICK_TOLERANCE. That tolerance is compared with a squared distance, so it is in
			// squared pixels: a press 3 px right and 4 px up scores 25.
			if (time >= this.lastClickTime ||
				lastModifiers != event.getModifiersEx() ||
				squaredDistance(lastClickX, lastClickY, event) > MouseEvent.CLICK_TOLERANCE) {
				lastModifiers = event.getModifiersEx();
				lastClickX = event.getX();
				lastClickY = event.getY();
				lastClickTime = time + MouseEvent.DOUBLE_CLICK_DELAY;
				clickCount = 0;
			}
			// set focus on left or right button
			if (this.focusable && this.focusOwner == null &&
				(event.getButton() == 1 ||
					event.getButton() == 3)) {
				ui.setFocus(this);
			}
			// consume event if fired
			consumed |= fireMouseEvent(ui, event);
		}
		return consumed;
	}
	
	/** Register mouse release, should start with a click down inside widget */
	public boolean mouseReleased (UI ui, MouseEvent event) {
		boolean consumed = false;
		final boolean over = isOver(event.getX(), event.getY());
		if (over && isVisibleAndEnabledHerited()) {
			final boolean ok = this.mouseDown;
			this.mouseDown = false;
			// A release counts as a click only if the press also happened on this widget and the
			// release is within the squared tolerance of the first press of the sequence.
			// clickCount then grows with each click, giving 1, 2, 3 until the sequence restarts.
			if (ok && squaredDistance(lastClickX, lastClickY, event) <= MouseEvent.CLICK_TOLERANCE) {
				consumed = true;
			}
			final boolean fired = fireMouseEvent(ui, event);
			// emit click (500: clicked)
			if (consumed) {
				++this.clickCount;
				consumed = mouseClicked(ui, event.withClickCount(this.clickCount)
					.withID(500)) | fired;
			}
			else if (ok) {
				// mouse down and drag out, then up inside
				consumed = onMouseDownDragUp(ui, event.withID(500)) | fired;
			}
			else consumed = fired;
		}
		else if (over == false && this.mouseDown) {
			this.mouseDown = false;
			mouseExited(ui, event);
			// 502: released
			fireMouseEvent(ui, event.withID(502));
		}
		return consumed;
	}
	
	/** Register mouse wheel move */
	public boolean mouseWheelMoved (UI ui, MouseWheelEvent event) {
		boolean consumed = false;
		if (hasFocusForEvents() && isVisibleAndEnabledHerited()) {
			consumed |= onMouseWheelMoved(ui, event);
			consumed |= fireMouseWheel(event);
		}
		return consumed;
	}
	
	// ------ events ------
	
	/** Notify an internal event. */
	protected void notifyEvent (NotifyEvent notify) {
		switch (notify) {
		case parent:
			// ignore
			break;
			
		case parentSync:
			// Herited enabled and visible are recomputed immediately so later checks in this call
			// see the new parent. Move and resize are queued when there is no current UI.
			notifyEvent(NotifyEvent.enabledSync);
			notifyEvent(NotifyEvent.visibleSync);
			notifyEventInUiThread(NotifyEvent.moveSync);
			notifyEventInUiThread(NotifyEvent.resizeSync);
			break;
			
		case resizeSync:
			// may pack with preferred size
			if (isFree()) setSizeOnScreen(getPreferredWidth(), getPreferredHeight());
			notifyEventDelay(NotifyEvent.minSync);
			break;
			
		case resized:
			// update relative position if so
			if (locationAnchor != Anchor.BotLeft) layoutAtReference();
			updateListenersForPosition();
			notifyEventDelay(NotifyEvent.minSync);
			// may be in layout, then notify parent again
			if (parent != null) {
				parent.notifyEventDelay(NotifyEvent.resizeSync);
			}
			break;
			
		case moveSync:
			// update viewport position
			layoutAtReference();
			break;
			
		case moved:
			// update dependents
			updateListenersForPosition();
			// Only widgets outside a parent layout recompute their minimum and ask the parent to
			// resize. A layout manages the others.
			if (isFree()) {
				notifyEventDelay(NotifyEvent.minSync);
				// may be in layout, then notify parent again
				if (parent != null) {
					parent.notifyEventDelay(NotifyEvent.resizeSync);
				}
			}
			break;
			
		case visibleSync:
			final boolean visibleNow;
			if (parent != null) {
				visibleNow = visible && parent.isVisibleHerited();
			}
			else visibleNow = visible;
			if (this.visibleHerited != visibleNow) {
				this.visibleHerited = visibleNow;
				// reset key pressed state
				if (this.visibleHerited == false) this.lastKeyCode = 0;
				notifyEvent(NotifyEvent.visible);
			}
			break;
			
		case visible:
			// reset mouse state
			if (isVisibleAndEnabledHerited() == false) {
				this.mouseOver = false;
				this.mouseDown = false;
				this.down = false;
			}
			// visible may lead to update in parent layout
			if (parent != null) {
				parent.notifyEventDelay(NotifyEvent.resizeSync);
			}
			break;
			
		case enabledSync:
			final boolean enabledNow;
			if (parent != null) {
				enabledNow = enabled && parent.isEnabledHerited();
			}
			else enabledNow = enabled;
			if (this.enabledHerited != enabledNow) {
				this.enabledHerited = enabledNow;
				// reset key pressed state
				if (this.enabledHerited == false) this.lastKeyCode = 0;
				notifyEvent(NotifyEvent.enabled);
			}
			break;
			
		case enabled:
			if (isVisibleAndEnabledHerited() == false) {
				this.mouseOver = false;
				this.mouseDown = false;
				this.down = false;
			}
			break;
			
		// The min viewport may carry an offset. With auto-pack on a free widget, a non-empty
		// offset is folded into the location and the viewport is then recomputed from zero.
		// Otherwise positive offsets are added to the minimum. Example without auto-pack: vp (3,
		// -2, 40, 10) with border width 6 and height 6 gives a layout minimum of 3+40+6 = 49 by
		// 0+10+6 = 16.
		case minSync: {
			// prepare viewport for min-sizes
			final Viewport vp = scratchViewport;
			updateMinViewport(vp);
			// A zero width or height means there is nothing to pack against, so the location is
			// left alone.
			final boolean invalid = vp.width == 0 || vp.height == 0;
			// move by the min viewport offset when auto-packing,
			// and then recompute min-sizes
			if ((isAutoPackWidth() || isAutoPackHeight()) &&
				isFree() && invalid == false) {
				int x = this.locationX, y = this.locationY;
				if (isAutoPackWidth()) x += vp.x;
				if (isAutoPackHeight()) y += vp.y;
				setLocation(x, y);
				updateMinViewport(vp);
				// invalidate layout if offset changed
				if (isAutoPackWidth()) {
					// A non-zero offset means the location just moved. The update loop then stops
					// handling delayed events for this frame.
					this.needsRelayout |= vp.x != 0;
				}
				if (isAutoPackHeight()) {
					this.needsRelayout |= vp.y != 0;
				}
				// The offset is now part of the location, so it must not be counted again in the
				// minimum below.
				vp.setLocation(0, 0);
			}
			// notify min-sizes changed
			setMinSizeLayout(
				// add positive offsets
				MathFunc.max(vp.x, 0) + vp.width + getViewportBorderWidth(),
				MathFunc.max(vp.y, 0) + vp.height + getViewportBorderHeight());
			} break;
			
		case constraint:
			if (parent != null) {
				parent.notifyEventDelay(NotifyEvent.resizeSync);
			}
			break;
			
		case requestFocus:
			if (isFocusable()) UI.current().setFocus(this);
			break;
			
		case focusSync:
			final UI ui = UI.current();
			final boolean focus = ui.hasFocus(this);
			// focused is updated before the early returns, so the stored state stays right even
			// when no listener is told. Listeners are skipped while disabled, and on a gain while
			// hidden. A loss while hidden is still reported.
			if (this.focused == focus) return;
			this.focused = focus;
			if (isEnabledHerited() == false ||
				(focus && isVisibleHerited() == false)) return;
			
			// notify focus listeners and internal events (1004 gained, 1005 lost)
			final FocusEvent fe = new FocusEvent(this, focus ? 1004 : 1005);
			onFocusChanged(ui, fe);
			if (focus == false) {
				// reset state
				this.lastKeyCode = 0;
			}
			if (this.focusListeners != null) {
				for (int i = 0; i < this.focusListeners.size(); i++) {
					final FocusListener fl = this.focusListeners.get(i);
					try {
						if (focus) fl.focusGained(fe);
						else fl.focusLost(fe);
					} catch (Throwable er) { Log.printStack(er); }
				}
			}
			break;
		}
	}
	
	/** Queue an event to be handled on the next update */
	protected final void notifyEventDelay (NotifyEvent notify) {
		synchronized (delayedEvents) {
			// Removing before adding keeps at most one entry per event kind and moves a repeated
			// event to the end of the queue. A burst of identical notifications is then handled
			// once, after everything queued before it.
			delayedEvents.remove(notify);
			delayedEvents.add(notify);
		}
	}
	
	/** Notify an event now when there is a current UI, else queue it. */
	protected final void notifyEventInUiThread (NotifyEvent notify) {
		// Without a current UI the event is queued and handled at this widget's next update.
		if (UI.current() != null) {
			notifyEvent(notify);
		}
		else {
			notifyEventDelay(notify);
		}
	}
	
	/** Notify an event immediately */
	protected final void notifyEventNow (NotifyEvent notify) {
		notifyEvent(notify);
	}
	
	/** Fire action was performed */
	protected void onActionPerformed (UI ui, ActionEvent event) {
	}
	
	/** Focus changed */
	protected void onFocusChanged (UI ui, FocusEvent event) {
	}
	
	/** Called when font changed */
	protected void onFontChanged () {
	}
	
	/**
	 * Fire key pressed event
	 * 
	 * @param event
	 *            key event
	 * @return true if consumed
	 */
	protected boolean onKeyPressed (UI ui, KeyEvent event) {
		return false;
	}
	
	/**
	 * Fire key released event
	 * 
	 * @param event
	 *            key event
	 * @return true if consumed
	 */
	protected boolean onKeyReleased (UI ui, KeyEvent event) {
		return false;
	}
	
	/**
	 * Fire key typed event
	 * 
	 * @param event
	 *            key event
	 * @return true if consumed
	 */
	protected boolean onKeyTyped (UI ui, KeyEvent event) {
		return false;
	}
	
	/**
	 * Fire mouse click event. Consume event only if you do not want to give it
	 * to any other widget.
	 * 
	 * @param event
	 *            mouse event
	 * @return true if consumed
	 */
	protected boolean onMouseClicked (UI ui, MouseEvent event) {
		return false;
	}
	
	/**
	 * Fire mouse down drag up inside event. Consume event only if you do not
	 * want to give it to any other widget.
	 * 
	 * @param event
	 *            mouse event
	 * @return true if consumed
	 */
	protected boolean onMouseDownDragUp (UI ui, MouseEvent event) {
		return false;
	}
	
	/**
	 * Fire mouse drag event. Consume event only if you do not want to give it
	 * to any other widget.
	 * 
	 * @param event
	 *            mouse event
	 * @return true if consumed
	 */
	protected boolean onMouseDragged (UI ui, MouseEvent event) {
		return false;
	}
	
	/**
	 * Fire mouse entered event.
	 * 
	 * @param event
	 *            mouse event
	 */
	protected void onMouseEntered (UI ui, MouseEvent event) {
	}
	
	/**
	 * Fire mouse exited event.
	 * 
	 * @param event
	 *            mouse event
	 */
	protected void onMouseExited (UI ui, MouseEvent event) {
	}
	
	protected void onMouseFocusChanged (UI ui, FocusEvent event) {
	}
	
	/**
	 * Fire mouse move event. Consume event only if you do not want to give it
	 * to any other widget.<br>
	 * It is called before the MouseMotion* (Fire* from Widget)
	 * 
	 * @param event
	 *            mouse event
	 * @return true if consumed
	 */
	protected boolean onMouseMoved (UI ui, MouseEvent event) {
		return isCatchAllEvents();
	}
	
	/**
	 * Fire mouse press event. Consume event only if you do not want to give it
	 * to any other widget.
	 * 
	 * @param event
	 *            mouse event
	 * @return true if consumed
	 */
	protected boolean onMousePressed (UI ui, MouseEvent event) {
		return isCatchAllEvents();
	}
	
	/**
	 * Fire mouse release event. Consume event only if you do not want to give
	 * it to any other widget.
	 * 
	 * @param event
	 *            mouse event
	 * @return true if consumed
	 */
	protected boolean onMouseReleased (UI ui, MouseEvent event) {
		return isCatchAllEvents();
	}
	
	/**
	 * Fire mouse wheel move event. Consume event only if you do not want to
	 * give it to any other widget.
	 * 
	 * @param event
	 *            mouse wheel event
	 * @return true if consumed
	 */
	protected boolean onMouseWheelMoved (UI ui, MouseWheelEvent event) {
		return false;
	}
	
	/** Location changed by the given offsets */
	protected void onMove (int dx, int dy) {
		// widget was moved, update the viewport position
		notifyEventInUiThread(NotifyEvent.moveSync);
	}
	
	/** Called when clicked or triggered */
	protected void onStateChanged (ChangeEvent event) {
	}
	
	protected void onStyleChanged () {
	}
	
	/** Check for focus again */
	public final void refreshFocus () {
		notifyEventInUiThread(NotifyEvent.focusSync);
	}
	
	/** Remove widget listener for action */
	protected boolean removeActionListener (ActionListener listener) {
		return this.actionListeners != null && this.actionListeners.remove(listener);
	}
	
	/**
	 * Remove widget animator
	 * 
	 * @return true if the animator was found and removed
	 */
	public final boolean removeAnimator (WidgetAnimator<?> anim) {
		return this.animators != null && this.animators.remove(anim);
	}
	
	/** Remove widget change listener */
	protected boolean removeChangeListener (ChangeListener listener) {
		return this.changeListeners != null && this.changeListeners.remove(listener);
	}
	
	/**
	 * Remove focus listener of given type
	 * 
	 * @return true if the listener was found and removed
	 */
	public final boolean removeFocusListener (FocusListener listener) {
		return focusListeners != null && focusListeners.remove(listener);
	}
	
	/**
	 * Remove key listener of given type
	 * 
	 * @return true if the listener was found and removed
	 */
	public final boolean removeKeyListener (KeyListener listener) {
		return keyListeners != null && keyListeners.remove(listener);
	}
	
	/**
	 * Remove mouse focus listener of given type
	 * 
	 * @return true if the listener was found and removed
	 */
	public final boolean removeMouseFocusListener (FocusListener listener) {
		return mouseFocusListeners != null && mouseFocusListeners.remove(listener);
	}
	
	/**
	 * Remove mouse listener of given type
	 * 
	 * @return true if the listener was found and removed
	 */
	public final boolean removeMouseListener (MouseListener listener) {
		return mouseListeners != null && mouseListeners.remove(listener);
	}
	
	/**
	 * Remove mouse motion listener of given type
	 * 
	 * @return true if the listener was found and removed
	 */
	public final boolean removeMouseMotionListener (MouseMotionListener listener) {
		return mouseMotionListeners != null && mouseMotionListeners.remove(listener);
	}
	
	/**
	 * Remove mouse wheel listener of given type
	 * 
	 * @return true if the listener was found and removed
	 */
	public final boolean removeMouseWheelListener (MouseWheelListener listener) {
		return mouseWheelListeners != null && mouseWheelListeners.remove(listener);
	}
	
	/** Render within UI defined matrix */
	public final void render (UI ui) {
		final SpriteRenderer sp = ui.getSpriteRenderer();
		if (isVisibleHerited() && sp.isVisible(this)) {
			// check if overlapping
			// notify renderer
			final boolean onlap = isOverlappingRendering();
			if (onlap) sp.onOverlap();
			
			// render with blending option
			final boolean blend = opacity != 1;
			if (blend) sp.beginOpacity(opacity);
			renderGL(ui);
			if (blend) sp.endOpacity();
		}
	}
	
	/** Render within UI defined matrix */
	protected void renderGL (UI ui) {
		// Widgets rendered as background are skipped when RENDER_BACKGROUND is false. Others
		// always draw.
		if (this.renderAsBackground == false || RENDER_BACKGROUND) {
			final SpriteRenderer sp = ui.getSpriteRenderer();
			int inW = getInsetsWidth();
			int inH = getInsetsHeight();
			// draw backgrounds
			if (this.backgroundColor[3] > 0) {
				sp.renderRect(
					// anchor to insets origin
					getLocationXOnScreen() + this.insetsLeft,
					getLocationYOnScreen() + this.insetsBottom,
					// size minus insets
					getWidthOnScreen()  - inW, getHeightOnScreen() - inH,
					this.backgroundColor,
					// alpha
					this.enabledHerited ? 1 : this.disableFade
				);
			}
			final Sprite bg = getCurrentBackground();
			if (bg != null) {
				sp.renderSprite(
					// anchor to insets origin
					getLocationXOnScreen() + this.insetsLeft,
					getLocationYOnScreen() + this.insetsBottom,
					// size minus insets
					getWidthOnScreen()  - inW, getHeightOnScreen() - inH,
					bg,
					// alpha
					this.enabledHerited ? 1 : this.disableFade
				);
			}
			// draw border only when over
			final Sprite bgBorder = getBackgroundBorder();
			// The border hugs the outside of the inset rectangle. With borderSize 1 and an inner
			// size of 96x36, it is drawn 98x38 at one pixel down and left.
			if (bgBorder != null && this.enabledHerited && this.mouseOver) {
				sp.renderSprite(
					// for border, anchor to insets origin minus border size
					getLocationXOnScreen() + this.insetsLeft - this.borderSize,
					getLocationYOnScreen() + this.insetsBottom - this.borderSize,
					// size minus insets, plus 2*border
					getWidthOnScreen() - inW + 2 * this.borderSize,
					getHeightOnScreen() - inH + 2 * this.borderSize,
					bgBorder,
					// alpha
					this.enabledHerited ? 1 : this.disableFade
				);
			}
		}
	}
	
	/** Set auto-pack flags, forces size change */
	public final void setAutoPack(boolean autoPack) {
		if (this.autoPackWidth == autoPack && this.autoPackHeight== autoPack) return;
		this.autoPackWidth = this.autoPackHeight = autoPack;
		notifyEventInUiThread(NotifyEvent.resizeSync);
	}
	
	/** Set auto-pack height, forces size change */
	public final void setAutoPackHeight(boolean autoPack) {
		if (this.autoPackHeight == autoPack) return;
		this.autoPackHeight = autoPack;
		notifyEventInUiThread(NotifyEvent.resizeSync);
	}
	
	/** Request the UI focus for this widget, if focusable */
	public final void requestFocus () {
		notifyEventInUiThread(NotifyEvent.requestFocus);
	}
	
	/** Set auto-pack width, forces size change */
	public final void setAutoPackWidth(boolean autoPack) {
		if (this.autoPackWidth == autoPack) return;
		this.autoPackWidth = autoPack;
		notifyEventInUiThread(NotifyEvent.resizeSync);
	}
	
	/** Set the background drawable to use. Default is null (no backing). */
	public final void setBackground (Sprite bg) {
		this.background = bg;
	}
	
	public final void setBackgroundBorder (Sprite bgBorder) {
		this.backgroundBorder = bgBorder;
	}
	
	public final void setBackgroundColor(Color4 color) {
		this.backgroundColor[0] = color.r;
		this.backgroundColor[1] = color.g;
		this.backgroundColor[2] = color.b;
		this.backgroundColor[3] = color.a;
	}
	
	public final void setBackgroundFocus(Sprite bgFocus) {
		this.backgroundFocus = bgFocus;
	}
	
	public final void setBackgroundOver(Sprite bgOver) {
		this.backgroundOver = bgOver;
	}
	
	public final void setBackgroundPress(Sprite bgPress) {
		this.backgroundPress = bgPress;
	}
	
	/** Set the border pixel size */
	public final void setBorderSize(int size) {
		this.borderSize = size;
	}
	
	/**
	 * Catch all mouse events
	 */
	public void setCatchAllEvents(boolean catchAll) {
		this.catchAllEvents = catchAll;
	}
	
	/**
	 * Set the alpha used to render when disabled.<br>
	 * Default is 0.4.
	 * 
	 * @param fade
	 *            [0, 1]
	 */
	public void setDisableFade (float fade) {
		this.disableFade = fade;
	}
	
	/** Custom down state, rendered like a mouse down */
	protected final void setDown (boolean down) {
		this.down = down;
	}
	
	/**
	 * Enable or disable input. Rendering fades out the widget when disabled.
	 * 
	 * @param state
	 *            true to enable
	 */
	public final void setEnabled (boolean state) {
		if (this.enabled == state) return;
		this.enabled = state;
		// When the herited state changes, enabledSync already runs 'enabled' once. The second run
		// only re-clears the same flags.
		notifyEventNow(NotifyEvent.enabledSync);
		notifyEventNow(NotifyEvent.enabled);
	}
	
	/** If this widget should get mouse over when another widget get external drag */
	public void setEventsOnExternalDrag (boolean eventsOnExternalDrag) {
		this.eventsOnExternalDrag = eventsOnExternalDrag;
	}
	
	/** Remember that the mouse down started outside of the widget, and was
	 * dragged over this one (used to display 'drop' available state) */
	public final void setExternalDrag (boolean externalDrag) {
		this.externalDrag = externalDrag;
	}
	
	/** Set the focus owner to interact with */
	public final void setFocusOwner (Widget focusOwner) {
		this.focusOwner = focusOwner;
	}
	
	/** Set if may get keyboard */
	public final void setFocusable (boolean focusable) {
		this.focusable = focusable;
	}
	
	/** Set the insets */
	public final void setInsets (int top, int left, int bottom, int right) {
		if (this.insetsTop != top || this.insetsLeft != left ||
			this.insetsBottom != bottom || this.insetsRight != right) {
			// update widths and heights
			int inW = getInsetsWidth() - (left + right);
			int inH = getInsetsHeight() - (top + bottom);
			// update preferred size
			int dx = this.insetsLeft - left;
			int dy = this.insetsBottom - bottom;
			// finally update values
			this.insetsTop = top;
			this.insetsLeft = left;
			this.insetsBottom = bottom;
			this.insetsRight = right;
			// update min-sizes with change
			int mx = getMinWidthLayout();
			int my = getMinHeightLayout();
			// A layout minimum of zero, meaning none computed yet, stays zero. A positive one
			// moves by the inset delta: in the example above, 100 becomes 104.
			setMinSizeLayout(
				mx > 0 ? mx - inW : mx,
				my > 0 ? my - inH : my);
			// update internal sizes and positions
			moveViewport(this.viewport.x - dx, this.viewport.y - dy);
			setSizeOnScreen(this.viewport.width + inW, this.viewport.height + inH);
			// may update sizes in layout
			notifyEventInUiThread(NotifyEvent.moveSync);
			notifyEventInUiThread(NotifyEvent.resizeSync);
		}
	}
	
	/** Set the insets */
	public final void setInsets (Insets ins) {
		setInsets(ins.top, ins.left, ins.bottom, ins.right);
	}
	
	/** Set if rendered as background or not. */
	protected final void setIsBackground(boolean bg) {
		this.renderAsBackground = bg;
	}
	
	/** Set the position, relative to the 'parent' coordinates */
	public final void setLocation(int x, int y) {
		int ox = this.locationX, oy = this.locationY;
		if (ox == x && oy == y) return;
		
		this.locationX = x;
		this.locationY = y;
		onMove(x - ox, y - oy);
	}
	
	/** Set the position, relative to the 'parent' coordinates */
	public final void setLocation (Point loc) {
		setLocation(loc.x, loc.y);
	}
	
	/** Set the position anchor, this will change location to the new reference
	 * system. Default is 'BotLeft'. */
	public final void setLocationAnchor(Anchor locationAnchor) {
		if (this.locationAnchor == locationAnchor) return;
		this.locationAnchor = locationAnchor;
		notifyEventInUiThread(NotifyEvent.moveSync);
	}
	
	public final void setLocationAndAnchorInViewport (
		int locX, int locY, Anchor anchor, Insets contentInsets, Viewport ref) {
		// invert top and bot if out of bounds
		float w = getWidthOnScreen();
		float h = getHeightOnScreen();
		// compute offset to the good reference
		Widget parentWidget = getParent();
		int dx = 0, dy = 0;
		if (parentWidget != null) {
			// Converts from the reference viewport to the parent's coordinates, since location is
			// relative to the parent.
			dx = ref.x - parentWidget.getLocationXOnScreen();
			dy = ref.y - parentWidget.getLocationYOnScreen();
		}
		int x = dx + locX;
		int y = dy + locY;
		// A popup of width w at x is flipped to a right anchor when x + w plus a 10 px margin
		// passes the reference width. For example, 700 + 120 + 10 = 830 > 800. Left and bottom are
		// judged by whether a full width or height fits before the point.
		boolean oobRight = x + w + 10 > ref.width;
		boolean oobTop = y + h > ref.height;
		boolean oobLeft = x - w < 0, oobBot = y - h < 0;
		if (oobRight && oobTop) {
			anchor = Anchor.TopRight;
		}
		else if (oobRight && oobBot) {
			anchor = Anchor.BotRight;
		}
		else if (oobRight) {
			if (anchor.isTopAlign()) anchor = Anchor.TopRight;
			else anchor = Anchor.BotRight;
		}
		else if (oobLeft && oobTop) {
			anchor = Anchor.TopLeft;
		}
		else if (oobLeft && oobBot) {
			anchor = Anchor.BotLeft;
		}
		else if (oobLeft) {
			if (anchor.isTopAlign()) anchor = Anchor.TopLeft;
			else anchor = Anchor.BotLeft;
		}
		else if (oobTop) {
			if (anchor.isLeftAlign()) anchor = Anchor.TopLeft;
			else anchor = Anchor.TopRight;
		}
		else if (oobBot) {
			if (anchor.isLeftAlign()) anchor = Anchor.BotLeft;
			else anchor = Anchor.BotRight;
		}
		
		// update locations
		if (contentInsets != null) {
			int cx;
			// Shift away from the anchor side by the content insets so the content, not the frame,
			// lands on the point.
			if (anchor.isRightAlign()) cx = locX - contentInsets.left;
			else cx = locX + contentInsets.right;
			int cy;
			if (anchor.isBotAlign()) cy = locY + contentInsets.top;
			else cy = locY - contentInsets.bottom;
			setLocation(cx, cy);
		}
		else setLocation(locX, locY);
		setLocationAnchor(anchor);
	}
	
	/** Set the name of the widget used as location reference.
	 * Use null to clear. */
	public final void setLocationRef (String locationRef) {
		if (Objects.equals(this.locationRef, locationRef)) return;
		this.locationRef = locationRef;
		notifyEventInUiThread(NotifyEvent.moveSync);
	}
	
	/** Set the widget used as location reference, takes precedence over
	 * {@link #setLocationRef(String)}. */
	public final void setLocationRef2 (Widget locationRef) {
		if (this.locationRefWidget == locationRef) return;
		this.locationRefWidget = locationRef;
		notifyEventInUiThread(NotifyEvent.moveSync);
	}
	
	/** Set the position anchor on the reference widget, or on the parent
	 * when there is no reference. */
	public final void setLocationRefAnchor (Anchor refAnchor) {
		if (this.locationRefAnchor == refAnchor) return;
		this.locationRefAnchor = refAnchor;
		notifyEventInUiThread(NotifyEvent.moveSync);
	}
	
	/** Set the maximum size. Negative values mean don't change. Triggers resize. */
	public final void setMaxSize (int maxWidth, int maxHeight) {
		// Negative arguments keep the current value. Equal values trigger nothing.
		if (maxWidth < 0) maxWidth = this.maxWidth;
		if (maxHeight < 0) maxHeight = this.maxHeight;
		if (this.maxWidth != maxWidth || this.maxHeight != maxHeight) {
			this.maxWidth  = maxWidth;
			this.maxHeight = maxHeight;
			notifyResizeChanged();
		}
	}
	
	/** Set the maximum size. Negative values mean don't change. Triggers resize. */
	public final void setMaxSize (Size size) {
		setMaxSize(size.width, size.height);
	}
	
	/** Set the menu, activated with right click */
	public void setMenuPopup (MenuPopup menu) {
		this.menuPopup = menu;
	}
	
	/** Set the minimum size. Negative values mean don't change. Triggers resize. */
	public final void setMinSize (int minWidth, int minHeight) {
		if (minWidth < 0) minWidth = this.minWidth;
		if (minHeight < 0) minHeight = this.minHeight;
		if (this.minWidth != minWidth || this.minHeight != minHeight) {
			this.minWidth = minWidth;
			this.minHeight = minHeight;
			notifyResizeChanged();
		}
	}
	
	/** Set the minimum size. Negative values mean don't change. Triggers resize. */
	public final void setMinSize (Size size) {
		setMinSize(size.width, size.height);
	}
	
	/** Set the minimum size for <b>layout</b> only. Negative values mean
	 * don't change. Triggers resize. */
	protected final void setMinSizeLayout (int minWidth, int minHeight) {
		// Negative arguments keep the current layout minimum.
		if (minWidth < 0) minWidth = this.minWidthLayout;
		if (minHeight < 0) minHeight = this.minHeightLayout;
		if (this.minWidthLayout != minWidth || this.minHeightLayout != minHeight) {
			this.minWidthLayout = minWidth;
			this.minHeightLayout = minHeight;
			notifyResizeChanged();
		}
	}
	
	public final void setName(String name) {
		this.name = name;
	}

	/** Set the opacity */
	public final void setOpacity(float value) {
		this.opacity = value;
	}
	
	/**
	 * Reset parent (called by container). Top level element should always use
	 * null (default on construction).
	 */
	protected final void setParent (Panel parent) {
		// Setting the same parent again does nothing. A change syncs herited state at once.
		if (this.parent != parent) {
			this.parent = parent;
			notifyEventNow(NotifyEvent.parentSync);
			notifyEventInUiThread(NotifyEvent.parent);
		}
	}
	
	/** Set a detached popup to display, at it's location. */
	public void setPopup (Widget popup) {
		this.popup = popup;
	}
	
	/** Set the dimension. Triggers resize. Negative dimension mean don't change. */
	public final void setSize (int width, int height) {
		if (width < 0) width = this.width;
		if (height < 0) height = this.height;
		if (this.width == width && this.height == height) return;
		this.width = width;
		this.height = height;
		// A visible widget also asks a parent with a layout to resize. A hidden one only re-syncs
		// itself.
		if (isVisibleHerited()) notifyResizeChanged();
		else notifyEventInUiThread(NotifyEvent.resizeSync);
	}
	
	/** Set the dimension. Triggers resize. Negative dimension mean don't change. */
	public final void setSize(Size size) {
		setSize(size.width, size.height);
	}
	
	/** Set the dimension on screen, update viewport, notify 'resized'.
	 * Negative dimension mean don't change. */
	protected final void setSizeOnScreen (int width, int height) {
		final int screenWidth = this.viewport.width;
		final int screenHeight = this.viewport.height;
		// update viewport
		if (width  < 0) width = screenWidth;
		if (height < 0) height = screenHeight;
		if (screenWidth != width || screenHeight != height) {
			this.viewport.setSize(width, height);
			// Passing true lets a change of internal origin fire 'moved' in addition to 'resized'.
			updateViewportInternal(true);
			notifyEventInUiThread(NotifyEvent.resized);
		}
	}

	/** Assign a style through its name */
	public final void setStyle(String style) {
		if (Objects.equals(this.style, style)) return;
		this.style = style;
		this.lastStyleChangeId = 0;
	}
	
	/** Set a detached tooltip to display, at mouse location for example.
	 * When {@link #update(UI, long)} is called, if mouse over, the
	 * tooltip will be assigned using {@link UI#setTooltip(Widget)} */
	public void setTooltip (Widget tooltip) {
		this.tooltip = tooltip;
	}

	/** Set visible flag */
	public void setVisible(boolean visible) {
		if (this.visible == visible) return;
		this.visible = visible;
		notifyEventNow(NotifyEvent.visibleSync);
	}
	
	@Override
	public String toString() {
		return "widget:" + name;
	}
	
	/** Check if have delayed events to update */
	protected final boolean triggerChildsUpdate () {
		return (delayedEvents.isEmpty() == false);
	}
	
	/** Fire an action from the UI */
	public final void uiFireAction (UI ui, InputEvent input, String cmd) {
		fireAction(ui, input, cmd);
	}
	
	/**
	 * Update style, font, popups and delayed events, then animators.<br>
	 * Handling delayed events is limited to the number queued at start, to
	 * prevent update-loops.
	 */
	public void update (UI ui, long delta) {
		if (isVisibleHerited() == false) return;
		
		final Theme theme = ui.getTheme();
		// assigned style, also assign background
		final int fontId = theme.getFontChangeId();
		final int styleId = theme.getStyleChangeId();
		// The style is looked up again only when the theme's change id differs from the last seen
		// one. setStyle resets the stored id to 0 to force that lookup. apply and onStyleChanged
		// run only when the lookup returns a different, non-null Style.
		if (this.lastStyleChangeId != styleId) {
			this.lastStyleChangeId = styleId;
			if (this.style != null) {
				// override
				final Style style = ui.getTheme().getStyle(this.style);
				if (this.appliedStyle != style) {
					this.appliedStyle = style;
					if (style != null) {
						try {
							style.apply(ui, this);
						} catch (Throwable er) {
							Log.printStack(er);
						}
						onStyleChanged();
					}
				}
			}
		}
		// apply themed font, when not already
		if (this.fontChangeId != fontId ||
			this.fontName != null && this.lastFont == null ||
			this.lastFontSize != resolveFontSize(this.lastFont)) {
			this.fontChangeId = fontId;
			if (this.fontName == null) {
				this.lastFontSize = -1;
			}
			else {
				// also update on font size change
				final IFont font = ui.getTheme().getFontIfLoaded(this.fontName);
				final int size = resolveFontSize(font);
				if (this.lastFont != font || this.lastFontSize != size) {
					this.lastFont = font;
					this.lastFontSize = size;
					onFontChanged();
				}
			}
		}
		
		if (isVisibleAndEnabledHerited()) {
			// manual control display state
			if (this.menuPopup != null && this.menuPopup.isVisible()) {
				ui.setPopup(this.menuPopup);
			}
			else if (this.popup != null && this.popup.isVisible()) {
				ui.setPopup(this.popup);
			}
			else if (this.tooltip != null && this.mouseOver) {
				ui.setTooltip(this.tooltip);
			}
		}
		else {
			// hide if not visible and enabled
			if (this.menuPopup != null && this.menuPopup.isVisible()) {
				this.menuPopup.setVisible(false);
			}
			if (this.popup != null && this.popup.isVisible()) {
				this.popup.setVisible(false);
			}
		}
		
		final Sprite bg = getRefBackground();
		final TextureID id = bg != null ? bg.getTextureID() : null;
		// A new texture may bring different scale9 borders. Recompute the internal viewport and
		// the minimum and preferred sizes at once rather than queueing them.
		if (this.lastTextureId != id) {
			this.lastTextureId = id;
			// borders may have changed with the background
			updateViewportInternal(true);
			// preferred size may be updated too
			notifyEvent(NotifyEvent.minSync);
			notifyEvent(NotifyEvent.resizeSync);
		}
		// reset and then refill
		this.needsRelayout = false;
		// handle delayed events and set a limit to prevent infinite layouts
		int handled = 0;
		// Only as many delayed events as were queued when this loop starts are meant to run in
		// this update. Events queued while handling them wait for the next update, so a parent and
		// child that keep notifying each other cannot spin forever in one frame. The loop stops
		// once the handled count exceeds that starting size, or as soon as a minSync sets
		// needsRelayout.
		final int handledLimit = delayedEvents.size();
		while (this.delayedEvents.isEmpty() == false) {
			final NotifyEvent evt;
			synchronized (delayedEvents) {
				if (this.delayedEvents.isEmpty()) break;
				evt = this.delayedEvents.remove(0);
			}
			notifyEvent(evt);
			
			// check layout needs to prevent loop from being infinite
			++handled;
			if (this.needsRelayout || handled > handledLimit) break;
		}

		fireAnimator(delta);
	}
	
	/** Update widget positions that use this as a location reference */
	protected final void updateListenersForPosition () {
		if (this.dependents != null && this.dependents.isEmpty() == false) {
			for (final Widget child : this.dependents) {
				final Widget ref = child.resolveLocationRef();
				if (ref == this) {
					child.notifyEvent(NotifyEvent.moveSync);
				}
			}
		}
	}
	
	/** Put in the out parameter the min viewport. The default implementation
	 * take in account the background border and size (if using auto-pack),
	 * but don't offset the viewport to the border. */
	protected void updateMinViewport (final Viewport vp) {
		int w = 0, h = 0;
		final Sprite bg = getRefBackground();
		if (bg != null) {
			// With auto-pack, the minimum content is the background's size without its scale9
			// borders. The offset is always zero here.
			if (isAutoPackWidth()) w = bg.getWidth() - bg.getScale9Width();
			if (isAutoPackHeight()) h = bg.getHeight() - bg.getScale9Height();
		}
		vp.set(0, 0, w, h);
	}
}
