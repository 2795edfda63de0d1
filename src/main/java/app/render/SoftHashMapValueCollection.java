package app.render;

import com.ixledex.util.SoftHashMap;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * Live view of the map's values. contains asks the map's containsValue, and size is the map's
 * size.
 */
public final class SoftHashMapValueCollection extends AbstractCollection {
	
	SoftHashMap map;

	public SoftHashMapValueCollection(SoftHashMap paramOuterClass) {
		super();
		map = paramOuterClass;
	}
	
	
	// concrete AbstractCollection methods:
	public final boolean contains(Object key) { return map.containsValue(key); }
	public final Iterator iterator() { return new SoftHashMapValueIterator(this); }
	public final int size() { return map.size(); }
}
