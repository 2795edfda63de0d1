package app.render;

import com.ixledex.util.IConverter;
import com.ixledex.util.Tree;

public final class ConvertedTreeConverter<O, I> implements IConverter<Tree<O>, Tree<I>> {
	private final IConverter<O, I> converter;
	
	public ConvertedTreeConverter(IConverter<O, I> converter) {
		this.converter = converter;
	}
	
	@Override
	public final Tree<O> convert(Tree<I> tree) {
		// Only tree.get() is converted, and the result is wrapped in a new Tree.
		return new Tree<O>(converter.convert(tree.get()));
	}
}
