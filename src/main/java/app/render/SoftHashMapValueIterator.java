/*
 * Walks the SoftHashMap's entry iterator and returns each entry's value; remove is delegated to
 * that entry iterator, not handled here.
 */
package app.render;

import java.util.Iterator;
import java.util.Map;

 final class SoftHashMapValueIterator implements Iterator {
	private Iterator iterator;

	SoftHashMapValueIterator(SoftHashMapValueCollection values) {
		iterator = values.map.iterator();
	}
	
	public final boolean hasNext() { return iterator.hasNext(); }
	public final Object next() { return ((Map.Entry) iterator.next()).getValue(); }
	public final void remove() { iterator.remove(); }

}
