package app.render;

import com.ixledex.util.SoftHashMap;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * Live key view of a SoftHashMap. Membership and size are read from the map on every call, and
 * nothing is copied.
 */
public final class SoftHashMapKeySet extends AbstractSet {
	
	SoftHashMap map;
	

	/* (non-Javadoc)
	 * Constructs a new key set view of a <tt>SoftHashMap</tt>.
	 */
	public SoftHashMapKeySet(SoftHashMap map) {
		super();
		this.map = map;
	}
	
	
	// concrete AbstractSet methods:
	public final boolean contains(Object key) { return map.containsKey(key); }
	public final Iterator iterator() { return new SoftHashMapKeyIterator(this); }
	public final int size() { return map.size(); }
}
