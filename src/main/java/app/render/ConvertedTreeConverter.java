package app.render;

import com.ixledex.util.IConverter;
import com.ixledex.util.Tree;

public final class ConvertedTreeConverter implements IConverter {
	private final IConverter converter;
	
	public ConvertedTreeConverter(IConverter converter) {
		this.converter = converter;
	}
	
	@Override
	public final Object convert(Object obj) {
		// Only tree.get() is converted, and the result is wrapped in a new Tree. A non-Tree
		// argument throws ClassCastException.
		Tree tree = (Tree) obj;
		return new Tree(converter.convert(tree.get()));
	}
}
