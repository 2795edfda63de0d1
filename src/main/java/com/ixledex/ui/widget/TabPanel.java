package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;

public class TabPanel extends Panel {
  static class Tab extends Label {
    private final TabPanel owner;
    Widget content;

    public Tab(TabPanel owner, String text, Widget content) {
      super(text);
      this.setAutoPackWidth(true);
      Constraint c = getConstraint();
      c.fillWidth = true;
      c.fillHeight = true;
      c.weightY = 1.0F;

      if (content != null) {
        Constraint c1 = content.getConstraint();
        // Full weights let the content take all the space in contentPanel.
        c1.weightX = 1.0F;
        c1.weightY = 1.0F;
      }

      this.owner = owner;
      this.content = content;
    }

    @Override
    protected void onActionPerformed(UI ui, ActionEvent e) {
      super.onActionPerformed(ui, e);
      // The tab list is filled in the same order as the strip, so the list index is the tab index.
      int index = owner.tabs.indexOf(this);
      owner.setTabSelected(index);
    }

  }

  /**
   * tabs
   */
  private final Array<Tab> tabs = new Array<Tab>();
  /**
   * -1 means no tab is selected.
   */
  private int selectedIndex = -1;
  private final Panel tabStrip = new Panel();
  private final Panel contentPanel;

  public TabPanel() {
    tabStrip.setStyle("tabPaneTabs-default");
    tabStrip.setLayout(new LinearLayout(Orientation.horizontal));
    Constraint c2 = tabStrip.getConstraint();
    c2.fillHeight = true;
    c2.gridY = 0;
    // super.add is required here because add is overridden to wrap every widget in a tab. The
    // strip and the content panel must stay plain children.
    super.add(tabStrip);

    contentPanel = new Panel();
    contentPanel.setStyle("tabPaneContents-default");
    contentPanel.setLayout(new GridLayout());
    Constraint cp = contentPanel.getConstraint();
    cp.fillWidth = true;
    cp.fillHeight = true;
    cp.weightX = 1.0F;
    cp.weightY = 1.0F;
    cp.gridY = -1;
    super.add(contentPanel);

    this.setLayout(new GridLayout());
  }

  private final void ensureSelection() {
    if (tabs.isEmpty()) {
      // With no tabs left this requests -1; otherwise a missing selection becomes the first tab.
      setTabSelected(-1);
    }
    else if (selectedIndex < 0) {
      setTabSelected(0);
    }
  }

  private void refreshContent() {
    // Only the selected tab's content is a child of contentPanel. The other contents are reached
    // through the tab list, which is why both find methods search them separately.
    contentPanel.removeAll();

    if (selectedIndex >= 0) {
      Tab selection = tabs.get(selectedIndex);
      if (selection.content != null) {
        contentPanel.add(selection.content);
      }
    }

    // With no selection, the first tab's content keeps the visible flag.
    int currentIndex = selectedIndex >= 0 ? selectedIndex : 0;
    for (int i = 0; i < tabs.size(); i++) {
      Tab tab = tabs.get(i);
      if (tab.content != null) {
        tab.content.setVisible(i == currentIndex);
      }
    }

    updateTabStyles();
  }

  private void updateTabStyles() {
    for (int i = 0; i < tabs.size(); i++) {
      Tab tab = tabs.get(i);
      if (i == selectedIndex) {
        tab.setStyle("tabPaneTitleSelected-default");
      }
      else {
        tab.setStyle("tabPaneTitle-default");
      }
    }
  }

  @Override
  public boolean add(Widget w) {
    // Every child added from outside becomes a tab.
    return addTab(w);
  }

  @Override
  public final boolean addChangeListener(ChangeListener l) {
    return super.addChangeListener(l);
  }

  public final boolean addTab(Widget component) {
    return addTab(component, null);
  }

  /**
   * add tab.
   * 
   * @param w
   * @param title
   * @return
   */
  public final boolean addTab(Widget w, String title) {
    Tab tab = new Tab(this, title, w);
    this.tabs.add(tab);
    tabStrip.add(tab);

    updateTabStyles();

    // Only the first tab added selects itself; later tabs leave the selection unchanged.
    if (selectedIndex < 0) {
      ensureSelection();
    }
    return true;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <W extends Widget> W find(String name) {
    Widget w = super.find(name);
    if (w == null) {
      // Iterate not visible Tab.
      // Visible Tab was found by 'super.find'.
      for (int i = 0; i < tabs.size(); i++) {
        if (i != selectedIndex) {
          Widget content = tabs.get(i).content;
          w = content != null ? content.find(name) : null;
          if (w != null) {
            break;
          }
        }
      }
    }
    return (W) w;
  }

  @Override
  public boolean find(Widget w) {
    boolean find = super.find(w);
    if (!find) {
      // Iterate not visible Tab.
      // Visible Tab was found by 'super.find'.
      for (int i = 0; i < tabs.size(); i++) {
        if (i != selectedIndex) {
          Widget content = tabs.get(i).content;
          if (content != null && content.find(w)) {
            return true;
          }
        }
      }
    }
    return find;
  }

  public final int getNumTabs() {
    return tabs.size();
  }

  /**
   * Returns the component at the specified index.
   *
   * @param indexIn
   *          tab index
   * @return the component of the tab
   */
  public final Widget getTab(int indexIn) {
    return tabs.get(indexIn).content;
  }

  /**
   * Returns the enabled state of the tab specified by <code>indexIn</code>.
   *
   * @param indexIn
   *          tab index
   * @return the enabled state of the specified tab index
   * @see #setTabEnabled
   */
  public final boolean getTabEnabled(int indexIn) {
    return tabs.get(indexIn).isEnabled();
  }

  /**
   * Returns the component corresponding to the currently selected tab.
   *
   * @return The component corresponding to the currently selected tab
   * @see #setTabSelected
   */
  public final Widget getTabSelected() {
    return getTab(selectedIndex);
  }

  /**
   * Returns the index of the currently selected tab.
   *
   * @return The index of the currently selected tab; <code>-1</code> if there are no tabs in this
   *         tabbed pane
   * @see #setTabSelected
   */
  public final int getTabSelectedIndex() {
    return selectedIndex;
  }

  public final String getTabTitle(int indexIn) {
    return tabs.get(indexIn).getText();
  }

  @Override
  public boolean remove(Widget w) {
    return removeTab(w);
  }

  @Override
  public final boolean removeChangeListener(ChangeListener l) {
    return super.removeChangeListener(l);
  }

  /**
   * Removes the tab at <code>index</code>.
   *
   * @param index
   *          the index of the tab to be removed
   * @return the component of the removed tab, or <code>null</code> if none
   */
  public final Widget removeTab(int index) {
    Tab tab = this.tabs.remove(index);
    if (tab != null) {
      tabStrip.remove(tab);
    }

    // When the selected tab stays, its index is shifted directly and no change event fires.
    // Example: with tab 2 selected, removing tab 0 gives index 1, which is still
    // the same tab; removing the selected tab 2 selects tab 1.
    if (selectedIndex >= index) {
      if (selectedIndex == index && index > 0) {
        selectedIndex = -1;
        setTabSelected(index - 1);
      }
      else {
        selectedIndex--;
        ensureSelection();
      }
      refreshContent();
    }

    return tab != null ? tab.content : null;
  }

  /**
   *
   * @param w
   * @return
   * @see #removeTab
   */
  public boolean removeTab(Widget w) {
    // Succeeds only when the removed tab's content is w itself.
    for (int i = 0; i < tabs.size(); i++) {
      if (tabs.get(i).content == w) {
        return removeTab(i) == w;
      }
    }
    return false;
  }

  /**
   * Replaces the <code>contentIn</code> component for the tab specified by <code>indexIn</code>.
   *
   * @param indexIn
   *          the index of the tab for which the contents should be replaced
   * @param contentIn
   *          the new contents for a tab
   */
  public final void setTab(int indexIn, Widget contentIn) {
    this.tabs.get(indexIn).content = contentIn;
    // Refreshing shows a replaced content at once when its tab is selected.
    refreshContent();
  }

  /**
   * Enables or disables a tab in the <code>tabbedpane</code>. Disabling the selected tab selects the first
   * enabled tab instead.
   *
   * @param indexIn
   *          the tab index to be enabled/disabled
   * @param enabled
   *          the tab is enabled when <code>true</code>, disabled otherwise
   */
  public final void setTabEnabled(int indexIn, boolean enabled) {
    this.tabs.get(indexIn).setEnabled(enabled);
    if (!enabled && selectedIndex == indexIn) {
      // Reselecting the same index makes setTabSelected fall back to the first enabled tab.
      setTabSelected(indexIn);
    }
  }

  /**
   * Sets the component at <code>index</code> to be the selected component. The index is clamped to the
   * range of tabs; if that tab is disabled, the first enabled tab is selected instead.
   *
   * @param indexIn
   *          the index to set the selected tab
   * @see #getTabSelected
   */
  public final void setTabSelected(int indexIn) {
    int len = getNumTabs();
    // Out-of-range requests are clamped, e.g. index 5 with three tabs selects tab 2.
    indexIn = MathFunc.clamp(indexIn, 0, len - 1);

    // Find the first enabled tab
    if (indexIn >= 0 && !this.tabs.get(indexIn).isEnabled()) {
      int firstEnabled = 0;
      for (int i = firstEnabled; i < len; i++) {
        if (this.tabs.get(i).isEnabled()) {
          indexIn = i;
          break;
        }
      }
    }

    // changed. !!!
    if (this.selectedIndex != indexIn) {
      this.selectedIndex = indexIn;
      refreshContent();
      fireChange();
    }
  }

  /**
   * Sets the title at <code>index</code> to <code>title</code>.
   *
   * @param indexIn
   *          the tab index where the title should be set
   * @param titleIn
   *          <code>title</code> to be displayed in the tab
   */
  public final void setTabTitle(int indexIn, Object titleIn) {
    Tab tab = this.tabs.get(indexIn);
    // Only titles of exact class String use setText; any other object goes through setTextObject.
    if (titleIn.getClass() == String.class) {
      tab.setText((String) titleIn);
    }
    else {
      tab.setTextObject(titleIn);
    }
  }

}
