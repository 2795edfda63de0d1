package com.ixledex.ui;

import com.ixledex.ui.widget.Widget;

/**
 * A named set of properties a theme applies to the widgets that ask for it by name.
 */
public abstract class Style {

	private final String name;

	protected Style(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	/** Sets this style's properties on the widget. */
	public abstract void apply(UI ui, Widget widget);
}
