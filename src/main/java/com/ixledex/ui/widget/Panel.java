package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;

/**
 * A <code>Panel</code> is a container and executor for other widgets.
 * 
 * Using an {@link ILayout} instance, it can arrange its widgets in a defined way.
 * These widgets are managed here.
 */
public class Panel extends Widget {
	
	/** flag is set when a layout needs recreation */
	private boolean layoutDirty;
	
	/**
	 * The widget list
	 */
	private final Array<Widget> widgets = new Array<Widget>();
	
	/**
	 * The layout object
	 */
	private ILayout layout = null;
	
	/**
	 * Define if this panel is a simple rect hitbox or a complex hitbox calculated by
	 * its children & background hitbox.
	 */
	private boolean accurateMouseOver = true;
	
	/**
	 * If set, moves and drags are sent to every child whatever the other children caught.
	 */
	protected boolean moveDragUncatchable = false;
	
	/**
	 * If the widget ordered Z axis layout overlapping is used.
	 */
	private boolean overlappingRendering = false;
	
	/**
	 * Send a notification to each child.
	 */
	private final void notifyChildren(NotifyEvent event) {
		for( int i = 0; i < widgets.size(); i++ ) {
			Widget w = getWidget(i);
			if( w != null ) {
				w.notifyEvent(event);
			}
		}
	}
	
	private final boolean insertWidget(Widget widget, int pos, boolean notify) {
		if( widget == null ) return false;
		
		// The parent is set before the widget joins the list. With notify false, no child
		// notification is sent and the layout is not marked dirty.
		widget.setParent(this);
		widgets.add(pos, widget);
		
		if( notify ) {
			sendNotifyEventChild();
		}

		return true;
	}
	
	/**
	 * Add a new widget.<br>
	 * return true if the operation is a success.
	 */
	public boolean add(Widget widget) {
		return insertWidget(widget, getNumWidgets(), true);
	}
	
	protected final boolean addNoNotify(Widget widget) {
		return insertWidget(widget, getNumWidgets(), false);
	}
	
	/**
	 * Move (optimized) a widget of the container.
	 * @see Widget#doMoveOpti(int, int)
	 */
	@Override
	protected void doMoveOpti(int moveX, int moveY) {
		super.doMoveOpti(moveX, moveY);
		
		for( int i = 0; i < widgets.size(); i++ ) {
			Widget w = getWidget(i);
			if( w != null )
				w.doMoveOpti(moveX, moveY);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public <W extends Widget> W find(String name) {
		Widget w = super.find(name);
		
		if( w == null ) {
			for( int i = 0; i < widgets.size(); i++ ) {
				Widget widget = getWidget(i);
				if( widget != null ) {
					if( (w=widget.find(name)) != null ) {
						return (W)w;
					}
				}
			}
		}
		
		return (W)w;
	}
	
	@Override
	public boolean find(Widget src) {
		if( !super.find(src) ) {
			for( int i = 0; i < widgets.size(); i++ ) {
				Widget widget = getWidget(i);
				if( widget != null ) {
					if( widget.find(src) ) {
						return true;
					}
				}
			}
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * A Panel is not focusable, so key event normally given to the focusable have to be
	 * "traversed" to a parent until it finds one that is focusable.<br>
	 * As a Panel is not focusable, this panel tries to find a new focusable widget into its children,
	 * and if none are found sends recursively the traversing before to its parent.<br>
	 * If the next widget to be focusable is not directly the next sibling, it parse recursively all previous
	 * sibling parsing their children until it finds one focusable.
	 */
	protected final Widget focusableTraversal(Widget from, boolean forward) {
		// Being focusable, or hidden or disabled, means this panel is not searched. The search
		// moves straight up to the parent.
		if( isFocusable() || !isVisibleAndEnabledHerited() ) {
			return focusableTraversalUp(forward);
		}
		
		final int lastIndex = widgets.size();
		// The scan starts from the sibling next to `from`, in the given direction. Each sibling is
		// checked first as a focusable itself, then through its own descendants.
		int index = widgets.indexOf(from) + (forward?1:-1);
		while( index >= 0 && index < lastIndex ) {
			Widget widget = getWidget(index);
			// A null entry ends the scan. It does not skip over that entry.
			if( widget == null ) break;
			
			Widget focusable = widget.getFocusable();
			if( focusable != null ) {
				return focusable;
			}
			
			if( (focusable=widget.focusableTraversalDown(forward)) != null ) {
				return focusable;
			}
			
			index += forward?1:-1;
		}
		
		return focusableTraversalUp(forward);
	}
	
	/**
	 * Try to find the next front focusable widget traversing all children a panel has recursively.<br>
	 * Note: children are parsed reversed to match the user expected ordering.
	 */
	@Override
	protected final Widget focusableTraversalDown(boolean forward) {
		if( isFocusable() || !isVisibleAndEnabledHerited() ) {
			return null;
		}
		
		final int lastIndex = widgets.size();
		// Forward starts at the first child and backward starts at the last one.
		int index = forward?0:lastIndex-1;
		int inc = forward?1:-1;
		while( index >= 0 && index < lastIndex ) {
			Widget widget = getWidget(index);
			if( widget == null ) break;
			
			Widget focusable = widget.getFocusable();
			if( focusable != null ) {
				return focusable;
			}
			
			if( (focusable=widget.focusableTraversalDown(forward)) != null ) {
				return focusable;
			}
			
			index += inc;
		}
		
		return null;
	}
	
	/**
	 * Return the layout arranging out widget in the panel.
	 */
	public final ILayout getLayout() {
		return layout;
	}
	
	/**
	 * Return the number of widget held by the panel.
	 */
	public final int getNumWidgets() {
		return widgets.size();
	}
	
	/**
	 * Return the widget at a specific position.<br>
	 * If the position is past the end of the panel, the value returned is null.
	 * @see #getWidget(String)
	 */
	public final <W extends Widget> W getWidget(int pos) {
		// Only the upper bound is checked.
		return pos >= widgets.size() ? null : (W)widgets.get(pos);
	}
	
	/**
	 * Return the first encountered widget at a specific name.<br>
	 * If none are found, null is returned.
	 * @see #getWidget(int)
	 */
	public final <W extends Widget> W getWidget(String name) {
		for( int i = 0; i < widgets.size(); i++ ) {
			Widget w = getWidget(i);
			if( w != null && w.getName().equals(name) ) {
				return (W)w;
			}
		}
		return null;
	}
	
	/**
	 * {@inheritDoc}.<br>
	 * Check first to not null widget and then verify if at least one child widget or its childs
	 * contains a popup visible.
	 */
	@Override
	protected boolean hasMenuPopupVisible() {
		if( !super.hasMenuPopupVisible() ) {
			for( int i = 0; i < widgets.size(); i++ ) {
				Widget widget = getWidget(i);
				if( widget != null ) {
					if( widget.hasMenuPopupVisible() ) {
						return true;
					}
				}
			}
			
			return false;
		}
		
		return true;
	}
	
	protected final int indexOf(Widget widget) {
		return widgets.indexOf(widget);
	}

	/**Insert a new widget at a specific position.<br>
	 * return true if the operation is a success<br>
	 * Note: As a widget automatically have their parent set to the panel, being in more than one Panel isn't possible.
	 */
	public boolean insert(Widget widget, int pos) {
		return insertWidget(widget, pos, true);
	}
	
	public final boolean isAccurateMouseOver() {
		return accurateMouseOver;
	}
	
	/**
	 * {@inheritDoc}<br>
	 * A panel catch all events when its background is set.
	 */
	@Override
	protected boolean isCatchAllEvents() {
		return getCurrentBackground() != null;
	}
	
	/**
	 * {@inheritDoc}
	 * With accurate mouse over and no background, the panel is only hit where one of its children is.<br>
	 * Otherwise its whole rect is the hitbox.
	 */
	@Override
	public boolean isOver(int x, int y) {
		final Sprite refBackground = getRefBackground();
		if( !accurateMouseOver || refBackground != null ) {
			return super.isOver(x, y);
		}

		// Accurate mode with no reference background: the point has to be inside this panel's rect
		// and also over at least one child.
		if( super.isOver(x, y) ) {
			for( int i = 0; i < getNumWidgets(); i++ ) {
				Widget widget = getWidget(i);
				if( widget != null && widget.isOver(x, y) ) {
					return true;
				}
			}
			
			return false;
		}
		
		return false;
	}
	
	@Override
	public final boolean isOverlappingRendering() {
		return overlappingRendering;
	}

	/**
	 * {@inheritDoc}.<br>
	 * Before trying to dispatch the signal to itself, send the event to each of its child.
	 */
	@Override
	public boolean keyPressed(UI ui, KeyEvent event) {
		if( isVisibleAndEnabledHerited() ) {
			for( int i = 0; i < widgets.size(); i++ ) {
				Widget widget = getWidget(i);
				if( widget != null ) {
					if( widget.keyPressed(ui, event) ) {
						return true;
					}
				}
			}
			
			return super.keyPressed(ui, event);
		}
		
		return false;
	}
	
	/**
	 * {@inheritDoc}.<br>
	 * Before trying to dispatch the signal to itself, send the event to each of its child.
	 */
	@Override
	public boolean keyReleased(UI ui, KeyEvent event) {
		if( isVisibleAndEnabledHerited() ) {
			for( int i = 0; i < widgets.size(); i++ ) {
				Widget widget = getWidget(i);
				if( widget != null ) {
					if( widget.keyReleased(ui, event) ) {
						return true;
						
					}
				}
			}
			
			return super.keyReleased(ui, event);
		}
		
		return false;
	}
	
	/**
	 * {@inheritDoc}.<br>
	 * Before trying to dispatch the signal to itself, send the event to each of its child.<br>
	 * Once a child under the mouse catches the event, the following children get a mouse exited,
	 * unless {@link #moveDragUncatchable} is set.
	 */
	@Override
	public boolean mouseDragged(UI ui, MouseEvent event, boolean processed) {
		if( isVisibleAndEnabledHerited() ) {
			boolean catched = processed;
			boolean isMouseOver = false;
			// Children are walked from last to first. The last child renders on top, so the
			// topmost widget sees the event first.
			int i = widgets.size()-1;
			while( i >= 0 ) {
				Widget widget = getWidget(i);
				if( widget != null ) {
					// Once a child has caught the drag and reports mouse over, every child below
					// it only gets mouseExited. Setting moveDragUncatchable turns this off.
					if( !moveDragUncatchable && isMouseOver ) {
						widget.mouseExited(ui, event);
						
					} else {
						// With moveDragUncatchable set, each child gets the caller's original flag
						// instead of the running one. A catch by one child then never hides the
						// event from its siblings.
						boolean mapCatched = widget.mouseDragged(ui, event, moveDragUncatchable ? processed : catched);
						catched |= mapCatched;
						isMouseOver |= mapCatched && widget.isMouseOver();
					}
				}
				
				--i;
			}
			
			return catched | super.mouseDragged(ui, event, catched);
		}
		
		return processed;
	}
	
	/**
	 * {@inheritDoc}.<br>
	 * If the mouse is over the panel, send the event to each of its child, reversly, then to itself.<br>
	 * Once a child under the mouse catches the event, the following children get a mouse exited,
	 * unless {@link #moveDragUncatchable} is set.
	 */
	@Override
	public boolean mouseMoved(UI ui, MouseEvent event, boolean processed) {
		if( isVisibleAndEnabledHerited() ) {
			boolean catched = processed;
			
			// Children only get the move while the pointer is within this panel's hitbox. Outside
			// it, only the panel's own handler runs.
			if( isOver(event.getX(), event.getY()) ) {
				boolean isMouseOver = false;
				int i = widgets.size()-1;
				while( i >= 0 ) {
					Widget widget = getWidget(i);
					if( widget != null ) {
						if( !moveDragUncatchable && isMouseOver ) {
							widget.mouseExited(ui, event);

						} else {
							boolean mapCatched = widget.mouseMoved(ui, event, moveDragUncatchable ? processed : catched);
							catched |= mapCatched;
							isMouseOver |= mapCatched && widget.isMouseOver();
						}
					}
					
					--i;
				}
			}
			
			// The panel's own handler gets the incoming flag, and the result is combined with
			// whatever the children caught.
			processed = catched | super.mouseMoved(ui, event, processed);
		}
		
		return processed;
	}
	
	/**
	 * {@inheritDoc}.<br>
	 * Before trying to dispatch the signal to itself, send the event to each of its child reversly but O(n).<br>
	 * Only one button can be pressed, so if one child catch it leave.
	 */
	@Override
	public boolean mousePressed(UI ui, MouseEvent event) {
		boolean mapCatched = false;
		if( isVisibleAndEnabledHerited() ) {
			if( isOver(event.getX(), event.getY()) ) {
				// Topmost first. Only one child may take the press, so the loop stops at the first
				// catcher.
				for( int i = widgets.size()-1; i >= 0; i-- ) {
					Widget widget = getWidget(i);
					if( widget != null ) {
						if( widget.mousePressed(ui, event) ) {
							mapCatched = true;
							break;
						}
					}
				}
			}
			
			return mapCatched | super.mousePressed(ui, event);
		}
		
		return mapCatched;
	}

	/**
	 * {@inheritDoc}.<br>
	 * Before trying to dispatch the signal to itself, send the event to each of its child.<br>
	 * Once a child caught the release, only the children with the mouse down still receive it.
	 */
	@Override
	public boolean mouseReleased(UI ui, MouseEvent event) {
		boolean mapCatched = false;
		if( isVisibleAndEnabledHerited() ) {
			// isMouseDown() lets a press that started on this panel be released outside its
			// bounds.
			if( isOver(event.getX(), event.getY()) || isMouseDown() ) {
				for( int i = widgets.size()-1; i >= 0; i-- ) {
					Widget widget = getWidget(i);
					if( widget != null ) {
						// Release widget if catch map, or if is a "realeable" "over" widget.
						if( !mapCatched || widget.isMouseDown() ) {
							mapCatched |= widget.mouseReleased(ui, event);
						}
					}
				}
			}
			
			return mapCatched | super.mouseReleased(ui, event);
		}
		
		return mapCatched;
	}
	
	/**
	 * Call wheelMove for each children from the reversed indexes.
	 */
	@Override
	public boolean mouseWheelMoved(UI ui, MouseWheelEvent event) {
		boolean mapCatched = false;
		if( isVisibleAndEnabledHerited() ) {
			// Topmost first. The first child that consumes the wheel stops the loop, and the panel
			// then only sees the event if no child caught it.
			for( int i = widgets.size()-1; i >= 0; i-- ) {
				Widget widget = getWidget(i);
				if( widget != null ) {
					if( widget.mouseWheelMoved(ui, event) ) {
						mapCatched = true;
						break;
					}
				}
			}
			
			return  mapCatched || super.mouseWheelMoved(ui, event);
		}
		
		return mapCatched;
	}
	
	
	/**
	 * {@inheritDoc}.<br>
	 * If a modification occurs, notify to the parent container a recalculation is needed.<br>
	 * Else propagate the moveSync notification to each child.
	 */
	@Override
	protected void notifyEvent(NotifyEvent event) {
		super.notifyEvent(event);
		
		switch( event ) {
		case child:
			
			// A change to the child list goes through resizeSync, so it ends in resolveLayout().
			notifyEvent(NotifyEvent.resizeSync);
			
			break;
			
		case resizeSync:
			
			resolveLayout();
			
			break;
			
		case resized:
			
			resolveLayout();
			
			for( int i = 0; i < widgets.size(); i++ ) {
				Widget w = getWidget(i);
				if( w != null ) {
					// Children anchored BotLeft are skipped on resize. All the others get
					// moveSync.
					if( w.getLocationAnchor() != Anchor.BotLeft ) {
						w.notifyEvent(NotifyEvent.moveSync);
					}
				}
			}
			
			break;
			
		case moved:
			
			notifyChildren(NotifyEvent.moveSync);
			
			break;
			
		case visible:
			
			notifyChildren(NotifyEvent.visibleSync);
			
			break;
			
		case enabled:
			
			notifyChildren(NotifyEvent.enabledSync);
			
			break;
			
		default:
			
			break;
		}
	}
	
	
	/**
	 * This specific panel extension is unalive by the mouse exited signal.<br>
	 * So, if the mouse exited from the panel, its children must be unalive too.
	 */
	@Override
	protected void onMouseExited(UI ui, MouseEvent event) {
		super.onMouseExited(ui, event);
		
		for( int i = 0; i < widgets.size(); i++ ) {
			Widget w = getWidget(i);
			if( w != null ) {
				w.mouseExited(ui, event);
			}
		}
	}
	
	/**
	 * Remove a widget from a specific position.<br>
	 * return the removed widget.<br>
	 */ 
	protected final <W extends Widget> W remove(int pos) {
		Widget w = widgets.get(pos);
		// The parent link is cleared before the entry leaves the list. Removal always sends a
		// child notification.
		w.setParent(null);
		widgets.remove(pos);
		
		sendNotifyEventChild();
		
		return (W)w;
	}
	
	/**
	 * Remove a widget from the panel.<br>
	 * return true if the widget was held by the panel.<br>
	 */
	public boolean remove(Widget widget) {
		widget.setParent(null);
		boolean b = widgets.remove(widget);
		
		sendNotifyEventChild();

		return b;
	}
	
	public void removeAll() {
		removeAll(true);
	}
	
	/**
	 * Remove all widget created in the panel.
	 */
	protected final void removeAll(boolean propagateMessenger) {
		// Entries are taken from the front one at a time, and each one has its parent cleared.
		while( !widgets.isEmpty() ) {
			widgets.remove(0).setParent(null);
		}
		
		// Passing false skips the child notification, so the layout is not marked dirty.
		if(propagateMessenger)
			sendNotifyEventChild();
	}
	
	/**
	 * {@inheritDoc}.<br>
	 * {@link #renderGLAfterBackground(UI)} is automatically called here.
	 */
	@Override
	protected void renderGL(UI ui) {
		super.renderGL(ui);
		
		// Runs after super.renderGL has drawn the background and before any child is drawn.
		renderGLAfterBackground(ui);
		
		// Drawn in index order, so later children paint over earlier ones. This is why the input
		// handlers walk the list in reverse.
		for( int i = 0; i < widgets.size(); i++ ) {
			Widget w = getWidget(i);
			if( w != null )
				w.render(ui);
		}
	}
	
	/**
	 * Rendering summary operations after the background has been drawn.
	 * This function can be overridden for specific treatment.
	 */
	protected void renderGLAfterBackground(UI ui) {
	}
	
	protected void resolveLayout() {
		layoutDirty = true;
	}
	
	protected final void sendNotifyEventChild() {	
		// notifyEvent handles this through its child case, which marks the layout dirty.
		notifyEventInUiThread(NotifyEvent.child);
	}
	
	public final void setAccurateMouseOver(boolean accurateMouseOver) {
		this.accurateMouseOver = accurateMouseOver;
	}

	/**
	 * Define/Change the layout.<br>
	 * It can be changed at any time.
	 * @param layout the layout to be set or null to remove.
	 */
	public void setLayout(ILayout layout) {
		this.layout = layout;
		
		resolveLayout();
	}
	
	public final void setOverlappingRendering(boolean overlappingRendering) {
		this.overlappingRendering = overlappingRendering;
	}

	/**
	 * Update each of its children then try to recalculate its layout if defined and necessary.
	 * @see #updateChilds(UI, long)
	 * @see ILayout#resolve(Panel)
	 */
	@Override
	public void update(final UI ui, long delta) {
		// If widget is hidden, its "update" is never perform.
		if( !isVisibleHerited() ) return;
		
		// Perform the same loop as the termination change convergence but at the time we also update the widget.
		for( int i = 0; ; delta = 0 ) {
			// Pass one uses the real delta; the later passes set delta to 0 so that time is never
			// counted twice while the panel settles.
			updateChilds(ui, delta);
			
			boolean pending = triggerChildsUpdate();
			
			super.update(ui, delta);
			
			// If a panel has a layout then we must layout all its children widget with it.
			if( layout != null && layoutDirty ) {
				// Cleared before resolve(), so a layout run that marks the panel dirty again is
				// picked up on the next pass instead of being lost.
				layoutDirty = false;
				layout.resolve(this);
			}
			
			// Stops after a single pass unless ui.bestUpdateConvergence is set. Otherwise it
			// repeats while triggerChildsUpdate() is true, with at most 3 passes in
			// total: i is only incremented when pending is true.
			if( !ui.bestUpdateConvergence || (!pending || ++i >= 3) ) {
				break;
			}
		}
	}
	
	/**
	 * Update all widget contained into this panel.<br>
	 * This method can be overridden for specific treatment.
	 */
	protected void updateChilds(final UI ui, final long delta) {
		for( int i = 0; i < widgets.size(); i++ ) {
			Widget w = getWidget(i);
			if( w != null )
				w.update(ui, delta);
		}
	}
	
	/**
	 * Minimum Viewport computation.<br>
	 * 
	 * A panel must have a layout or be free (see {@link #isFree()}), otherwise the viewport is set to zero.<br>
	 * If the panel has a layout, the computation is perform by the layout itself, else a dynamic viewport computation
	 * is applied based on the viewport of each visible child; And if there is a {@link Sprite} background which has width/height 
	 * constraints, these parameters are taken in account.
	 */
	@Override
	protected void updateMinViewport(Viewport outMinViewport) {
		// A layout fully owns the computation. Neither the children nor the background are added
		// here.
		if( layout != null ) {
			layout.resolveMinViewport(this, outMinViewport);
			
		} else if( isFree() ) {
			final Sprite refBackground = getRefBackground();
			int minWidth = 0;
			int minHeight = 0;
			if( refBackground != null ) {
				if( isAutoPackWidth() ) {
					// Only the non-stretchable part of the background is a minimum. Example: width
					// 64 with scale9 width 32 gives a minimum of 32.
					minWidth = refBackground.getWidth() - refBackground.getScale9Width() + minWidth;
				}
				
				if( isAutoPackHeight() ) {
					minHeight = refBackground.getHeight() - refBackground.getScale9Height() + minHeight;
				}
			}
			
			// For all manual resolving of the viewport, set a default value of 0 to x/y.
			outMinViewport.set(0, 0, 0, 0);
			
			// Same object as outMinViewport. Each visible child's viewport is accumulated into it,
			// starting from 0,0,0,0.
			Viewport childViewport = outMinViewport;
			
			// Concatenate the children viewport
			for( int i = 0; i < widgets.size(); i++ ) {
				Widget w = getWidget(i);
				if( w != null && w.isVisibleHerited() ) {
					outMinViewport.concatenate(childViewport, w.getViewport());
				}
			}
			
			// put back an at least minimum values.
			outMinViewport.setSize(MathFunc.max(childViewport.width, minWidth), MathFunc.max(childViewport.height, minHeight));
			
			// Translate in relative coordinate space.
			final Viewport thisVP = getViewportInternal();
			// Converts from absolute coordinates to coordinates relative to this panel's viewport.
			outMinViewport.translate(-thisVP.x, -thisVP.y);

		} else {
			outMinViewport.set(0, 0, 0, 0);
		}
	}
}// end of Panel.java
