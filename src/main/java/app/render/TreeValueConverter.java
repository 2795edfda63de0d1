package app.render;

import com.ixledex.util.IConverter;
import com.ixledex.util.Tree;

public final class TreeValueConverter implements IConverter {
	@Override
	public final Object convert(Object obj) {
		Tree tree = (Tree) obj;
		// Maps a Tree to its value. A non-Tree argument throws ClassCastException.
		return tree.getValue();
	}
}
