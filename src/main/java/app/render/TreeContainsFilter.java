package app.render;

import com.ixledex.util.IFilter;
import com.ixledex.util.Tree;

public final class TreeContainsFilter implements IFilter {
	private final Tree tree;
	
	public TreeContainsFilter(Tree tree) {
		this.tree = tree;
	}
	
	@Override
	public final boolean accept(Object obj) {
		Tree t = (Tree) obj;
		// Accepts a tree when its getChilds list contains the stored tree.
		return Tree.getChilds(t).contains(tree);
	}
}
