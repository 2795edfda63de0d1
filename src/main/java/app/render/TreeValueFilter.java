package app.render;

import com.ixledex.util.IFilter;
import com.ixledex.util.Tree;

public final class TreeValueFilter implements IFilter {
	private final Object value;
	
	public TreeValueFilter(Object value) {
		this.value = value;
	}
	
	@Override
	public final boolean accept(Object obj) {
		Tree tree = (Tree) obj;
		// This is an identity comparison, not equals, so an equal but distinct value object is
		// rejected.
		return this.value == tree.getValue();
	}
}
