/*
 * Accepts only trees with no children, that is, leaf nodes.
 */
package app.render;

import com.ixledex.util.IFilter;
import com.ixledex.util.Tree;

public final class LeafTreeFilter<V> implements IFilter<Tree<V>> {
	@Override
	public final boolean accept(Tree<V> tree) {
		return tree.getNumChilds() == 0;
	}
}
