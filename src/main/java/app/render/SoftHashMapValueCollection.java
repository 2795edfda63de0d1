/*
 * Value collection view of a SoftHashMap: contains and size go to the map. Iteration uses
 * SoftHashMapValueIterator over the map's entries.
 */
package app.render;

import com.ixledex.util.SoftHashMap;

import java.util.AbstractCollection;
import java.util.Iterator;

public final class SoftHashMapValueCollection extends AbstractCollection {
	
	SoftHashMap map;

	public SoftHashMapValueCollection(SoftHashMap map) {
		super();
		this.map = map;
	}
	
	
	// concrete AbstractCollection methods:
	public final boolean contains(Object value) { return map.containsValue(value); }
	public final Iterator iterator() { return new SoftHashMapValueIterator(this); }
	public final int size() { return map.size(); }
}
