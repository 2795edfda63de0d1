/*
 * A scrolling popup that lists menu entries. Each added widget is wrapped in an Item, which fills
 * one row of the two-column grid in menuPanel together with the widget and an arrow button.
 * selectedIndex drives keyboard navigation, and activating a row passes its submenu, if any, to
 * Menu.setSubMenu. Focus checks follow the chain of selected rows into open submenus. showPopup
 * puts the popup inside a MenuContainerWrapper and hands it to the UI as the popup. On each
 * update, a lastViewportWidth of -1 makes the popup reposition itself against its parent row or
 * the viewport, and the popup then caps its maximum size to the viewport.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;

import java.util.HashMap;

public class MenuPopup extends ScrollPane {

    /**
     * One row of the popup. The Item covers both grid columns, and its style is switched in update
     * depending on whether the row has focus for events. It forwards actions and unconsumed keys
     * to the widget it wraps.
     */
    static final class Item extends Widget {

        private final MenuPopup owner;

        private final Widget widget;

        private final boolean isMenu;

        private final Button arrowButton;

        /**
         * The constructor runs before add puts any of the row's three widgets into menuPanel, so
         * all three calls to getNextGridY return the same row value.
         */
        Item(MenuPopup owner, Widget widget) {
            this.owner = owner;
            {
                // Spans both columns and fills the cell, so this Item lies under the wrapped
                // widget (column 0) and the arrow button (column 1) of the same row.
                Constraint c = getConstraint();
                c.gridX = 0;
                c.gridY = owner.getNextGridY();
                c.weightX = 1;
                c.gridWidth = 2;
                c.fillWidth = true;
                c.fillHeight = true;
            }
            this.widget = widget;
            {
                Constraint c = widget.getConstraint();
                c.gridX = 0;
                c.gridY = owner.getNextGridY();
                c.weightX = 1;
                c.anchor = Anchor.Left;
            }
            isMenu = widget instanceof Menu;
            // A Menu entry's own popup is placed relative to this row, at its top-right corner, so
            // the submenu opens beside the row.
            if (isMenu) {
                final Menu m = (Menu) widget;
                m.menuPopup.setLocationRef2(this);
                m.menuPopup.setLocationRefAnchor(Anchor.TopRight);
            }
            arrowButton = new Button();
            {
                Constraint c = arrowButton.getConstraint();
                c.gridX = 1;
                c.gridY = owner.getNextGridY();
                c.anchor = Anchor.Center;
            }
            setInsets(0, 0, 0, 0);
        }

        /**
         * Selects this row, then passes the row's Menu to Menu.setSubMenu if that Menu reports a
         * submenu, or null otherwise. The target is the widget's parent menu or, for a top-level
         * popup, the container. Mouse hover passes false so focus stays here; keyboard activation
         * passes true so focus moves into the submenu popup.
         */
        private final void activate(boolean asCurrent) {
            owner.setSelectedIndex(owner.items.indexOf(this));
            final Menu menu = isMenu && ((Menu) widget).hasSubmenu()
                ? (Menu) widget : null;
            final Menu par = Menu.getParentMenu(widget);
            if (par != null) {
                Menu.setSubMenu(par, menu);
            } else if (owner.menuContainer != null) {
                Menu.setSubMenu(owner.menuContainer, menu);
            }
            if (isMenu && asCurrent) {
                ((Menu) widget).menuPopup.requestFocus();
            }
        }

        /**
         * Rows use this to decide their highlight and whether keys reach the wrapped widget.
         */
        @Override protected boolean hasFocusForEvents() {
            // The owner counts as focused if it, or any open submenu reached
            // through its selected items, has the focus.
            boolean b = false;
            MenuPopup p = owner;
            // The walk stops when the selection is out of range or the selected row is not a Menu
            // with a submenu. Example: the owner lacks focus, its row 2 is a Menu whose open popup
            // has focus, so b becomes true.
            for (;;) {
                if (p.hasFocus()) {
                    b = true;
                    break;
                } else if (p.selectedIndex < 0 || p.selectedIndex >= p.items.size()) {
                    break;
                }
                final Item item = p.items.get(p.selectedIndex);
                if (item.isMenu) {
                    final Menu m = (Menu) item.widget;
                    if (m.hasSubmenu()) {
                        p = m.menuPopup;
                        continue;
                    }
                }
                break;
            }
            // Even with focus somewhere in the chain, only the owner's selected row reports true;
            // in the example above, that is row 2 alone.
            return b && owner.items.indexOf(this) == owner.selectedIndex;
        }

        /**
         * Row clicks and Enter presses fire on the Item; re-firing them on the wrapped widget with
         * the same command lets the widget's listeners react.
         */
        @Override protected void onActionPerformed(UI ui, ActionEvent ae) {
            super.onActionPerformed(ui, ae);
            widget.fireAction(ui, ae, ae.getCommand());
        }

        /**
         * Enter fires KEY_ENTER on the row unless the row opens a submenu; that case is left to
         * MenuPopup.onKeyPressed, which activates the row.
         */
        @Override protected boolean onKeyPressed(UI ui, KeyEvent ke) {
            boolean r = super.onKeyPressed(ui, ke);
            // 10: enter
            if (ke.getKeyCode() == 10
                    && !(isMenu && ((Menu) widget).hasSubmenu())) {
                r = true;
                fireAction(ui, ke, "KEY_ENTER");
            }
            // Menu widgets get no keys here; other widgets only get keys that nothing consumed,
            // and only while their row holds focus for events.
            if (!isMenu && !r && hasFocusForEvents()) {
                widget.fireKeyEvent(ui, ke);
            }
            return r;
        }

        @Override protected boolean onKeyReleased(UI ui, KeyEvent ke) {
            boolean r = super.onKeyReleased(ui, ke);
            if (!isMenu && !r && hasFocusForEvents()) {
                widget.fireKeyEvent(ui, ke);
            }
            return r;
        }

        @Override protected boolean onKeyTyped(UI ui, KeyEvent ke) {
            boolean r = super.onKeyTyped(ui, ke);
            if (!isMenu && !r && hasFocusForEvents()) {
                widget.fireKeyEvent(ui, ke);
            }
            return r;
        }

        @Override protected void onMouseEntered(UI ui, MouseEvent me) {
            super.onMouseEntered(ui, me);
            activate(false);
        }

        /**
         * A release counts as a click only if the owner saw no drag since the press, it is the
         * left button, the row does not open a submenu, and the pointer is not over the wrapped
         * widget itself.
         */
        @Override protected boolean onMouseReleased(UI ui, MouseEvent me) {
            boolean r = super.onMouseReleased(ui, me);
            // button 1: left mouse button
            if (!owner.dragged
                    && !(isMenu && ((Menu) widget).hasSubmenu())
                    && me.getButton() == 1
                    && !widget.isOver(me.getX(), me.getY())) {
                r = true;
                fireAction(ui, me, "MOUSE_RELEASE");
            }
            return r;
        }

        /**
         * The row runs while it is visible through its ancestors, or when its own visibility
         * differs from the widget's, so hiding the widget also hides the row.
         */
        @Override public void update(UI ui, long delta) {
            final boolean visible = widget.isVisible();
            if (isVisibleHerited() || isVisible() != visible) {
                final boolean enabled = widget.isEnabled();
                setEnabled(enabled);
                arrowButton.setEnabled(enabled);
                setVisible(visible);
                // The arrow uses the submenu style for entries that open a submenu and is hidden
                // for all others.
                final String style = isMenu && ((Menu) widget).hasSubmenu()
                    ? "menuSubmenu-default" : "menuNoSubmenu-default";
                arrowButton.setStyle(style);
                arrowButton.setVisible(visible && style != "menuNoSubmenu-default");
                setStyle(hasFocusForEvents()
                    ? "menuBack-default" : "menuBackOff-default");
                super.update(ui, delta);
            }
        }

    }

    /**
     * The panel handed to the UI as the popup. Overriding setVisible keeps the popup's own
     * visibility in step with the container, so hidePopup, which hides the container, hides both.
     */
    final class MenuContainerWrapper extends Panel {

        MenuPopup getOwner() { return MenuPopup.this; }

        @Override
        public final void setVisible(boolean b) {
            MenuPopup.this.setVisible(b);
            super.setVisible(b);
        }

    }

    /**
     * Returns null unless the UI's current popup is a wrapper created by showPopup.
     */
    public static MenuPopup getCurrentMenuPopup(UI ui) {
        final Widget p = ui.getPopup();
        return p instanceof MenuContainerWrapper
            ? ((MenuContainerWrapper) p).getOwner() : null;
    }

    /**
     * The Menu this popup belongs to; null for a standalone popup built through the public
     * constructor. This selects the placement branch in update.
     */
    protected final Menu menu;

    protected final Panel menuPanel;

    /**
     * Created on the first successful showPopup and reused afterwards; until then isPopupVisible
     * returns false.
     */
    protected Panel menuContainer;

    /**
     * Set to -1 to request repositioning on the next update; update then stores the viewport width
     * here.
     */
    protected int lastViewportWidth;

    /**
     * Holds the rows in the order they were added; selectedIndex indexes into this list, not into
     * menuPanel, which also holds separators, widgets and arrows.
     */
    private final Array<Item> items;

    /**
     * setSelectedIndex keeps this either in range or at -1 when there are no items.
     */
    private int selectedIndex;

    /**
     * Cleared on mouse press and set by a consumed drag, so a drag-scroll does not trigger an item
     * when the button is released.
     */
    private boolean dragged;

    private boolean adjustLocationAndAnchor;

    /**
     * Captured on the first adjustment, so later adjustments always start from the original
     * anchor, not from one already changed.
     */
    private Anchor savedLocationAnchor;

    private int lastViewportHeight;

    /**
     * A standalone popup stays hidden until showPopup, and it is kept inside the viewport when it
     * is placed.
     */
    public MenuPopup() {
        this(null);
        setVisible(false);
        setAdjustLocationAndAnchor(true);
    }

    /**
     * By default the popup's top-left corner sits at the bottom-left of its reference, at offset
     * (0,0).
     */
    MenuPopup(Menu menu) {
        this.menu = menu;
        items = new Array<Item>();
        {
            menuPanel = new Panel();
            menuPanel.setStyle("list-default");
            menuPanel.setLayout(new GridLayout());
            menuPanel.setInsets(0, 0, 0, 0);
            final Constraint c = menuPanel.getConstraint();
            c.fillWidth = true;
            c.fillHeight = true;
            menuPanel.moveDragUncatchable = true;
        }
        setInsets(0, 0, 0, 0);
        setLocation(0, 0);
        setLocationAnchor(Anchor.TopLeft);
        setLocationRefAnchor(Anchor.BotLeft);
        setContents(menuPanel);
        setVerticalScrollPercent(1);
        setAutoPack(true);
        setFocusable(true);
    }

    /**
     * The row goes first, then its widget and its arrow, so all three share the gridY value
     * computed in the Item constructor. The method returns true on every call.
     */
    @Override
    public final boolean add(Widget widget) {
        final Item item = new Item(this, widget);
        items.add(item);
        menuPanel.add(item);
        menuPanel.add(item.widget);
        menuPanel.add(item.arrowButton);
        return true;
    }

    /**
     * A separator spans both columns but is not an Item, so it cannot be selected; remove handles
     * it through menuPanel.remove.
     */
    public final boolean addSeparator() {
        Button sep = new Button();
        sep.setStyle("menuSeparator-default");
        {
            Constraint c = sep.getConstraint();
            c.gridX = 0;
            c.gridY = getNextGridY();
            c.weightX = 1;
            c.gridWidth = 2;
            c.fillWidth = true;
        }
        return menuPanel.add(sep);
    }

    /**
     * Each new row's value is minus the number of widgets already in menuPanel. Example: the first
     * item gets 0, a second item gets -3, a separator after it gets -6, and the next item gets -7.
     */
    protected final int getNextGridY() {
        return -menuPanel.getNumWidgets();
    }

    protected final boolean hasSubmenu() {
        return !items.isEmpty();
    }

    public void hidePopup() {
        if (menuContainer != null) {
            menuContainer.setVisible(false);
        } else {
            setVisible(false);
        }
    }

    public final boolean isAdjustLocationAndAnchor() {
        return adjustLocationAndAnchor;
    }

    public boolean isPopupVisible() {
        return menuContainer != null && menuContainer.isVisible();
    }

    /**
     * Moving or resizing the popup triggers repositioning on the next update.
     */
    @Override protected void notifyEvent(NotifyEvent ne) {
        super.notifyEvent(ne);
        if (ne == NotifyEvent.resized || ne == NotifyEvent.moved) {
            lastViewportWidth = -1;
        }
    }

    /**
     * Key codes: 10 enter, 39 right, 37 left, 40 down, 38 up. Up and down always consume the key,
     * even when the clamped selection does not move.
     */
    @Override protected boolean onKeyPressed(UI ui, KeyEvent ke) {
        boolean r = super.onKeyPressed(ui, ke);
        switch (ke.getKeyCode()) {
        case 10: // enter
        case 39: // right
            if (selectedIndex >= 0 && selectedIndex < items.size()) {
                items.get(selectedIndex).activate(true);
                r = true;
            }
            break;
        case 37: // left
            // Passes null to Menu.setSubMenu on the parent menu and moves focus back to the
            // parent's popup; a root or standalone popup ignores left.
            if (menu != null) {
                final Menu par = menu.getParentMenu();
                if (par != null) {
                    Menu.setSubMenu(par, null);
                    par.menuPopup.requestFocus();
                    r = true;
                }
            }
            break;
        case 40: // down
            setSelectedIndex(selectedIndex + 1);
            r = true;
            break;
        case 38: // up
            setSelectedIndex(selectedIndex-1);
            r = true;
            break;
        }
        return r;
    }

    @Override protected boolean onMouseDragged(UI ui, MouseEvent me) {
        boolean r = super.onMouseDragged(ui, me);
        if (r) {
            dragged = true;
        }
        return r;
    }

    /**
     * Hovering the popup takes focus, so keyboard navigation then applies to it.
     */
    @Override protected void onMouseEntered(UI ui, MouseEvent me) {
        super.onMouseEntered(ui, me);
        requestFocus();
    }

    @Override protected boolean onMousePressed(UI ui, MouseEvent me) {
        boolean r = super.onMousePressed(ui, me);
        dragged = false;
        return r;
    }

    /**
     * Only the first row whose wrapped widget matches is removed. If the selection falls past the
     * end, it is clamped. Example: with 3 items and row 2 selected, removing one selects row 1;
     * removing the last item sets the selection to -1.
     */
    @Override
    public final boolean remove(Widget widget) {
        for (int i=0; i<items.size(); i++) {
            final Item item = items.get(i);
            if (item.widget != widget) {
                continue;
            }
            items.remove(i);
            menuPanel.remove(item);
            menuPanel.remove(item.widget);
            menuPanel.remove(item.arrowButton);
            if (selectedIndex >= items.size()) {
                setSelectedIndex(items.size() - 1);
            }
            return true;
        }
        return menuPanel.remove(widget);
    }

    @Override
    public final void removeAll() {
        items.clear();
        menuPanel.removeAll();
    }

    public final void setAdjustLocationAndAnchor(boolean b) {
        adjustLocationAndAnchor = b;
    }

    /**
     * Clamps to the range of valid rows. Example: with 4 items, 5 becomes 3 and -1 becomes 0; with
     * no items the result is always -1. A changed selection passes null to Menu.setSubMenu for
     * this popup's menu.
     */
    protected final void setSelectedIndex(int idx) {
        final int s = items.size();
        final int i = s > 0 ? MathFunc.clamp(idx, 0, s - 1) : -1;
        if (selectedIndex != i) {
            selectedIndex = i;
            if (menu != null) {
                Menu.setSubMenu(menu, null);
            }
        }
    }

    /**
     * Does nothing and returns false when the popup is disabled or menuPanel is empty. Otherwise
     * it places the popup at loc inside the reused container and makes that container the UI's
     * popup.
     */
    public boolean showPopup(UI ui, Point loc) {
        boolean r = isEnabledHerited() && menuPanel.getNumWidgets() != 0;
        if (r) {
            lastViewportWidth = -1;
            if (menuContainer == null) {
                menuContainer = new MenuContainerWrapper();
                menuContainer.setInsets(0, 0, 0, 0);
            }
            menuContainer.removeAll();
            menuContainer.add(this);
            setLocation(loc.x, loc.y);
            menuContainer.setVisible(true);
            Menu.setSubMenu(menuContainer, null);
            ui.setPopup(menuContainer);
        }
        return r;
    }

    /**
     * Copies the rows into a new Menu. Each Item is rebuilt for the new popup, and the map swaps
     * the old arrow button, which follows its Item in menuPanel, for the new one. Wrapped widgets
     * and separators are added as the same instances.
     */
    public final Menu toMenu() {
        Menu m = new Menu();
        HashMap<Widget, Widget> map = new HashMap<Widget, Widget>();
        for (int i = 0; i < this.menuPanel.getNumWidgets(); ++i) {
            final Widget w = this.menuPanel.getWidget(i);
            if (w.getClass() == Item.class) {
                Item mw = (Item) w;
                Item impl = new Item(m.menuPopup, mw.widget);
                m.menuPopup.items.add(impl);
                map.put(mw, impl);
                map.put(mw.arrowButton, impl.arrowButton);
            }
            final Widget g = map.get(w);
            m.menuPopup.menuPanel.add(g != null ? g : w);
        }
        return m;
    }

    /**
     * Placement runs only when lastViewportWidth is negative; the size limits below are recomputed
     * separately.
     */
    @Override public void update(UI ui, long delta) {
        if (isVisibleHerited()) {
            super.update(ui, delta);
            if (lastViewportWidth < 0) {
                if (menu == null) {
                    // Standalone popups are fitted into the viewport at their current location,
                    // using the anchor saved on first use.
                    if (adjustLocationAndAnchor) {
                        if (savedLocationAnchor == null) {
                            savedLocationAnchor = getLocationAnchor();
                        }
                        setLocationAndAnchorInViewport(getLocationX(), getLocationY(),
                            savedLocationAnchor, null, ui.getCurrentViewport());
                    }
                } else {
                    final Viewport vp = ui.getCurrentViewport();
                    final Widget par = getLocationRef2();
                    final int parOnScreenX = par.getLocationXOnScreen();
                    final int parOnScreenY = par.getLocationYOnScreen();
                    final int parW = par.getWidthOnScreen();
                    final int parH = par.getHeightOnScreen();
                    final int pw = getInsetsWidth() + menuPanel.getWidthOnScreen();
                    int ph = getInsetsHeight() + menuPanel.getHeightOnScreen();
                    // lfree is the room above the parent row minus the popup height; bfree is the
                    // room below it minus the popup height.
                    final int lfree = parOnScreenY - ph;
                    final int bfree = vp.height - (parH + parOnScreenY + ph);
                    if (menu.isRoot()) {
                        final int rfree = vp.width - (parOnScreenX + pw);
                        final boolean b = (lfree < 0 && bfree > lfree);
                        if (b) {
                            setLocationAnchor(Anchor.BotLeft);
                            setLocationRefAnchor(Anchor.TopLeft);
                        }
                        // A negative rfree shifts the popup left by that amount. Example: a
                        // viewport 800 wide, parent at x 700 and popup 150 wide give rfree -50, so
                        // x is -50.
                        setLocation(MathFunc.min(rfree, 0), 0);
                    } else {
                        final int leftFree = parOnScreenX - menuPanel.getWidthOnScreen();
                        final int rightFree = vp.width - (
                            parOnScreenX + parW + menuPanel.getWidthOnScreen());
                        // l chooses the anchors that attach the popup to the parent's left side;
                        // it is true when the right side lacks room and the left side has more.
                        final boolean l = rightFree < 0 && leftFree > rightFree;
                        final boolean b = lfree < 0 && bfree > lfree;
                        if (getHorizontalScroll().isVisibleAndEnabledHerited()) {
                            ph += getHorizontalScroll().getHeightOnScreen();
                        }
                        int locx, locy;
                        if (b) {
                            if (l) {
                                setLocationAnchor(Anchor.BotRight);
                                setLocationRefAnchor(Anchor.BotLeft);
                            } else {
                                setLocationAnchor(Anchor.BotLeft);
                                setLocationRefAnchor(Anchor.BotRight);
                            }
                            locy = MathFunc.max(MathFunc.min(vp.height - (ph + parOnScreenY), 0), -parOnScreenY);
                        } else {
                            if (l) {
                                setLocationAnchor(Anchor.TopRight);
                                setLocationRefAnchor(Anchor.TopLeft);
                            } else {
                                setLocationAnchor(Anchor.TopLeft);
                                setLocationRefAnchor(Anchor.TopRight);
                            }
                            final int y2 = parOnScreenY + par.getHeightOnScreen();
                            // Example: parent at y 100 and 20 high gives y2 120; with ph 300 and a
                            // viewport 600 high, locy = min(max(180, 0), 480) = 180.
                            locy = MathFunc.min(MathFunc.max(ph - y2, 0), vp.height - y2);
                        }
                        locx = 0;
                        setLocation(locx, locy);
                    }
                }
            }
            final Viewport vp = ui.getCurrentViewport();
            // The limits are recomputed after a viewport change, and on every update while either
            // scrollbar is visible.
            if (lastViewportWidth != vp.width
                    || lastViewportHeight != vp.height
                    || getHorizontalScroll().isVisibleHerited()
                    || getVerticalScroll().isVisibleHerited()) {
                lastViewportWidth = vp.width;
                lastViewportHeight = vp.height;
                // mw is the smaller of the popup's right edge and the room from its left edge to
                // the viewport's edge, and never negative. mh uses the bottom edge for top-aligned
                // anchors, otherwise the room from its top to the viewport's bottom.
                int mw = MathFunc.min(
                    getLocationXOnScreen() + MathFunc.max(
                        getContents().getWidthOnScreen(),
                        getWidthOnScreen()
                    ),
                    vp.width - getLocationXOnScreen()
                );
                if (mw <= 0)
                    mw = 0;
                int mh = getLocationAnchor().isTopAlign() ? (
                        getLocationYOnScreen() + MathFunc.max(
                            getContents().getHeightOnScreen(),
                            getHeightOnScreen()
                        )
                    ) : (vp.height - getLocationYOnScreen());
                if (mh <= 0)
                    mh = 0;
                setMaxSize(mw, mh);
                // One vertical scroll step moves by one row's height (the first row's height); a
                // horizontal step is half the visible width.
                if (items.size() != 0) {
                    final Widget i = items.get(0);
                    setVerticalScrollStep(i != null ? i.getHeightOnScreen() : 1);
                    setHorizontalScrollStep(getContainter().getViewport().width / 2);
                }
            }
        }
    }

}
