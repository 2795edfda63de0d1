/*
 * Iterates over the entries of a SoftHashMap's backing map, skipping entries whose soft reference
 * has been cleared. It yields entries holding the referenced value itself. hasNext looks ahead and
 * keeps the found entry in current, and next hands it out and clears it.
 */
package app.render;

import com.ixledex.util.SoftHashMap;
import com.ixledex.util.SoftHashMap.SoftRef;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.NoSuchElementException;

public final class SoftHashMapIterator implements Iterator {
  private Entry current;
  private final Iterator iterator;

  public SoftHashMapIterator(SoftHashMap map) {
    iterator = SoftHashMap.mapOf(map).entrySet().iterator();
  }

  @Override
  public final boolean hasNext() {
    // Repeated hasNext calls do not advance while an entry is already held in current.
    while(current == null) {
      if(!iterator.hasNext()) {
        return false;
      }
      Entry entry = (Entry) iterator.next();
      Object value = ((SoftRef) entry.getValue()).get();
      if(value != null) {
        Object key = entry.getKey();
        current = new ImmutableEntry(key, value);
      }
    }
    return current != null;
  }

  @Override
  public final Object next() {
    if(!hasNext()) {
      throw new NoSuchElementException();
    }
    Entry entry = current;
    current = null;
    return entry;
  }

  @Override
  public final void remove() {
    iterator.remove();
  }
}
