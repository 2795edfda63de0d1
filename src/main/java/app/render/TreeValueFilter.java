/*
 * Accepts trees whose value is the stored value by reference (==), so an equal but distinct object
 * is rejected.
 */
package app.render;

import com.ixledex.util.IFilter;
import com.ixledex.util.Tree;

public final class TreeValueFilter<V> implements IFilter<Tree<V>> {
	private final V value;
	
	public TreeValueFilter(V value) {
		this.value = value;
	}
	
	@Override
	public final boolean accept(Tree<V> tree) {
		return this.value == tree.getValue();
	}
}
