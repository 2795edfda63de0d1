/*
 * Accepts a tree only if the stored tree is among its direct children, so it selects that tree's
 * parent.
 */
package app.render;

import com.ixledex.util.IFilter;
import com.ixledex.util.Tree;

public final class TreeContainsFilter<V> implements IFilter<Tree<V>> {
	private final Tree<V> tree;
	
	public TreeContainsFilter(Tree<V> tree) {
		this.tree = tree;
	}
	
	@Override
	public final boolean accept(Tree<V> t) {
		return t.getChilds().contains(tree);
	}
}
