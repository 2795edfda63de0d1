package app.render;

import com.ixledex.util.IFilter;
import com.ixledex.util.Tree;

public final class LeafTreeFilter implements IFilter {
	@Override
	public final boolean accept(Object obj) {
		Tree tree = (Tree) obj;
		// Accepts only trees with no children.
		return tree.getNumChilds() == 0;
	}
}
