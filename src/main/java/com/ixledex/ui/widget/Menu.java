/*
 * Menu label that owns a MenuPopup holding its items, wrapped in a hidden, auto-packed container
 * panel. When the menu gets a parent, notifyEvent decides whether it is a root, meaning it is not
 * nested in another popup. A root registers the container as its popup and opens it below itself;
 * a nested menu opens to the right and registers no popup. Nested popups are shown by setSubMenu,
 * which puts a submenu's container after the popup in its parent's container. Mouse presses and
 * actions go through handleAction, which shows a root's popup and, for a leaf chosen by action,
 * closes the topmost menu.
 */
package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.ui.UI;

public class Menu extends Label {
    protected final MenuPopup menuPopup;
    private final Panel popupContainer;
    
    public Menu() {
        this("");
    }
    
    public Menu(final Object textObject) {
        super(textObject);
        setStyle("menuText-default");

        // The popup is positioned relative to this label and is the container's first child;
        // setSubMenu treats later children as submenu slots.
        menuPopup = new MenuPopup(this);
        menuPopup.setLocationRef2(this);
        popupContainer = new Panel();
        popupContainer.add(menuPopup);
        popupContainer.setAutoPack(true);
        popupContainer.setVisible(false);
        popupContainer.setInsets(0, 0, 0, 0);
    }

    private boolean handleAction(final ActionEvent actionEvent, final boolean enterParentMenu) {
        // The command is compared by reference, so only the identical "MOUSE_CLICK" string
        // instance is ignored. A mouse press passes a null event and false, so it can show a popup
        // but never close one. The result is true only for a root.
        if (actionEvent != null && actionEvent.getCommand() == "MOUSE_CLICK")
            return false;

        final boolean res = showMenuPopup();

        // A leaf item chosen by action walks up to the top menu and hides the popup it sits in,
        // or else the top menu's own popup.
        if (!hasSubmenu() && enterParentMenu) {
            Menu menu = this;

            while (menu.getParentMenu() != null)
                menu = menu.getParentMenu();

            final MenuPopup menuPopup = getParentMenuPopup(menu);

            if (menuPopup != null)
                menuPopup.hidePopup();
            else
                menu.hideMenuPopup();
        }

        return res;
    }

    protected static final Menu getParentMenu(final Widget widget) {
        final MenuPopup menuPopup = getParentMenuPopup(widget);
        return menuPopup != null ? menuPopup.menu : null;
    }

    /**
     * The popup is expected three getParent steps above the widget. Any failure along the way,
     * such as a null parent or a different type, is caught and read as not being in a popup.
     */
    protected static final MenuPopup getParentMenuPopup(final Widget widget) {
        MenuPopup popup = null;
        try {
            popup = (MenuPopup)widget.getParent().getParent().getParent();
        } catch (final Throwable throwable) {
            // widget is not inside a menu popup
        }
        return popup;
    }

    protected static final void setSubMenu(final Menu menu, final Menu subMenu) {
        setSubMenu(menu.popupContainer, subMenu);
    }

    protected static final void setSubMenu(final Panel panel, Menu subMenu) {
        // A submenu with no items is treated as null.
        if (subMenu != null && subMenu.menuPopup.menuPanel.getNumWidgets() == 0)
            subMenu = null;

        if (subMenu == null) {
            // With no submenu, every child after the popup at index 0 is hidden and removed.
            for (int index = 1; index < panel.getNumWidgets(); index++) {
                final Widget widget = panel.getWidget(index);

                if (widget != null) {
                    widget.setVisible(false);
                    panel.remove(widget);
                }
            }

            return;
        }

        // Clears the submenu's own nested submenus and its selection before it is shown.
        setSubMenu(subMenu, null);
        subMenu.menuPopup.setSelectedIndex(-1);

        // Slot 1 is replaced only when it holds a different container.
        if (panel.getWidget(1) != subMenu.popupContainer) {
            for (int i = 1; i < panel.getNumWidgets(); i++)
                panel.remove(i);

            panel.add(subMenu.popupContainer);
        }
        
        subMenu.popupContainer.setVisible(true);
    }

    public final boolean add(final Widget widget) {
        return menuPopup.add(widget);
    }

    public final void addSeparator() {
        menuPopup.addSeparator();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <W extends Widget> W find(final String id) {
        final Widget widget = super.find(id);
        // Falls back to the popup container so items inside the popup are found through the menu;
        // the Widget overload below does the same.
        return widget == null ? popupContainer.find(id) : (W)widget;
    }

    @Override
    public boolean find(final Widget widget) {
        return super.find(widget) ? true : popupContainer.find(widget);
    }

    protected final Menu getParentMenu() {
        final MenuPopup menuPopup = getParentMenuPopup(this);
        return menuPopup != null ? menuPopup.menu : null;
    }

    protected final boolean hasSubmenu() {
        return menuPopup.hasSubmenu();
    }

    protected void hideMenuPopup() {
        popupContainer.setVisible(false);
    }

    protected final boolean isRoot() {
        return getParentMenuPopup(this) == null;
    }

    @Override
    protected void notifyEvent(final NotifyEvent notifyEvent) {
        super.notifyEvent(notifyEvent);

        // Only a parent change reconfigures the popup: the container is used as the popup only for
        // a root, and keyboard actions are enabled only for a root.
        if (notifyEvent == NotifyEvent.parent) {
            final boolean isRoot = isRoot();

            super.setPopup(isRoot ? popupContainer : null);

            menuPopup.setLocation(0, 0);

            if (isRoot) {
                menuPopup.setLocationAnchor(Anchor.TopLeft);
                menuPopup.setLocationRefAnchor(Anchor.BotLeft);
            }
            else {
                menuPopup.setLocationAnchor(Anchor.TopLeft);
                menuPopup.setLocationRefAnchor(Anchor.TopRight);
            }

            menuPopup.lastViewportWidth = -1;
            keyActionEnabled = isRoot;
        }
    }

    @Override
    protected void onActionPerformed(final UI ui, final ActionEvent actionEvent) {
        handleAction(actionEvent, true);
    }

    @Override
    protected boolean onMousePressed(final UI ui, final MouseEvent mouseEvent) {
        // The non-short-circuit | makes handleAction run even when the superclass already handled
        // the press.
        return super.onMousePressed(ui, mouseEvent) | handleAction(null, false);
    }

    public final boolean remove(final Widget widget) {
        return menuPopup.remove(widget);
    }

    /**
     * Only a root acts: its container is made visible only when menuPopup.hasSubmenu() is true,
     * the popup selection is cleared and the popup takes focus. A nested menu returns false
     * without doing anything.
     */
    protected boolean showMenuPopup() {
        final boolean root = getParentMenuPopup(this) == null;

        if (root) {
            popupContainer.setVisible(hasSubmenu());
            menuPopup.setSelectedIndex(-1);
            menuPopup.requestFocus();
        }

        return root;
    }
}
