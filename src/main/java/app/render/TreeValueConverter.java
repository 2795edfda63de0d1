package app.render;

import com.ixledex.util.IConverter;
import com.ixledex.util.Tree;

public final class TreeValueConverter<V> implements IConverter<V, Tree<V>> {
	@Override
	public final V convert(Tree<V> tree) {
		// Maps a Tree to its value.
		return tree.getValue();
	}
}
