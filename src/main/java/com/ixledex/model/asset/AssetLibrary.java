/*
 * Stores assets under keys in one backing map, picked at construction from the concurrent and soft
 * flags. Every method below reads or changes that map directly, and subclasses reach it through
 * the protected entries field. Adding refuses a key that is already present, while the reverse
 * lookups by asset scan every entry.
 */
package com.ixledex.model.asset;

import com.ixledex.util.SoftHashMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AssetLibrary<Key, Asset> implements Iterable<Map.Entry<Key, Asset>> {
    protected final Map<Key, Asset> entries;

    public AssetLibrary(boolean concurrent) {
        this(concurrent, false);
    }

    /**
     * @param concurrent Concurrency
     * @param soft Soft reference
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected AssetLibrary(boolean concurrent, boolean soft) {
        Map<Key, Asset> entries;

        // With both flags set, a SoftHashMap wraps a ConcurrentHashMap; the raw ConcurrentHashMap
        // is why unchecked and rawtypes warnings are suppressed.
        if (concurrent && soft) {
            entries = new SoftHashMap<>(new ConcurrentHashMap());
        } else if (concurrent) {
            entries = new ConcurrentHashMap<>();
        } else if (soft) {
            entries = new SoftHashMap<>();
        } else {
            entries = new HashMap<>();
        }

        this.entries = entries;
    }

    public void add(Key key, Asset entry) throws IllegalArgumentException {
        // A key that is already present throws IllegalArgumentException and leaves the stored
        // asset unchanged.
        if (contains(key)) throw new IllegalArgumentException();
        entries.put(key, entry);
    }

    public final Iterable<Asset> assets() {
        return entries.values();
    }

    public void clear() {
        entries.clear();
    }

    public final boolean contains(Key key) {
        return entries.containsKey(key);
    }

    public final Asset get(Key key) {
        return entries.get(key);
    }

    /**
     * This is a very inefficient operation, use only if appropriate.
     */
    public final Key getKey(Asset entry) {
        for (java.util.Map.Entry<Key, Asset> e : entries.entrySet()) {
            // Matches by reference, not equals, and returns the first hit in the map's iteration
            // order.
            if (e.getValue() == entry) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    final public Iterator<Map.Entry<Key, Asset>> iterator() {
        return entries.entrySet().iterator();
    }

    public final Asset remove(Key key) {
        return entries.remove(key);
    }

    /**
     * This is a very inefficient operation, use only if appropriate.
     */
    public final Key removeValue(Asset entry) {
        // iterate over all entries
        Iterator<java.util.Map.Entry<Key, Asset>> iter = iterator();

        // Removing through the iterator lets the entry be dropped mid-scan; only the first
        // identical asset is removed, and null means none matched.
        while (iter.hasNext()) {
            java.util.Map.Entry<Key, Asset> e = iter.next();

            // check if value matches
            if (e.getValue() == entry) {
                // matches, then remove
                iter.remove();

                // return the key
                return e.getKey();
            }
        }
        return null;
    }

    public final int size() {
        return entries.size();
    }
}
