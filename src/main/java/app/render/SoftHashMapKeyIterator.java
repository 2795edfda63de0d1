/*
 * Walks the SoftHashMap's entry iterator and hands out each entry's key; remove is passed straight
 * to that entry iterator.
 */
package app.render;

import java.util.Iterator;
import java.util.Map;

 final class SoftHashMapKeyIterator implements Iterator {
	
	private Iterator iterator;

	SoftHashMapKeyIterator(SoftHashMapKeySet keySet) {
		iterator = keySet.map.iterator();
	}
	
	public final boolean hasNext() { return iterator.hasNext(); }
	public final Object next() { return ((Map.Entry) iterator.next()).getKey(); }
	public final void remove() { iterator.remove(); }
}
