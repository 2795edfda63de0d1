/*
 * Presents a SoftHashMap as a Set whose iteration and size are delegated directly to the map,
 * without copying its contents.
 */
package app.render;

import com.ixledex.util.SoftHashMap;

import java.util.AbstractSet;
import java.util.Iterator;

public final class SoftHashMapView extends AbstractSet {
	private SoftHashMap map;
	
	public SoftHashMapView(SoftHashMap map) {
		this.map = map;
	}
	
	@Override
	public final Iterator iterator() {
		return map.iterator();
	}

	@Override
	public final int size() {
		return map.size();
	}
}
