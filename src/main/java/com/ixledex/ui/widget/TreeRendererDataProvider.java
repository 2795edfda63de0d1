package com.ixledex.ui.widget;

import com.ixledex.util.Tree;

/**
 * Gives the thumbnail style and the text a tree widget shows for a node.
 */
public interface TreeRendererDataProvider<T> {
	/** @return the style name, or null for the default one */
	public String getThumbnailStyle(Tree<T> node, boolean expandable, boolean expanded);

	public String getDisplayText(T element);
}
