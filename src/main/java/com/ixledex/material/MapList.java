/*
 * Stores at most one Map per MapType in a fixed array indexed by the type's ordinal, with a count
 * of filled slots that removeAt and the insert paths keep in step. put, set and clear unreference
 * the textures of maps they displace. remove and removeAt only return the displaced map and leave
 * its textures to the caller. Iteration yields the filled slots in ordinal order and skips empty
 * ones.
 */
package com.ixledex.material;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** List of Map objects. */
public final class MapList implements Cloneable, Iterable<Map>
{
    /**
     * The length equals the number of MapType values, so any ordinal is a valid index.
     */
    private final Map[] slots;
    private int count;

    public MapList()
    {
        slots = new Map[Map.MapType.size()];
        count = 0;
    }

    /**
     * This is the only place count goes down; an empty slot returns null and leaves count
     * unchanged.
     */
    private final Map removeAt(int index)
    {
        Map prevMap = slots[index];
        if (prevMap != null) {
            slots[index] = null;
            count--;
        }
        return prevMap;
    }

    public final void clear() {

        for(Map.MapType type : Map.MapType.valuesCached()) {
            // Unlike a plain remove, clear also drops each removed map's texture reference.
            var map = remove(type);
            if (map != null)
                map.unreferenceAssets();
        }
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (obj == null || getClass() != obj.getClass())
            return false;

        MapList other = (MapList) obj;
        // Arrays.equals uses Map.equals, which compares type, texture name, tiling and offsets
        // rather than the Texture objects.
        return count == other.count
                && Arrays.equals(slots, other.slots);
    }

    public final Map get(Map.MapType type) {
        return slots[type.ordinal()];
    }

    public final boolean hasActiveMap(Map.MapType type) {
        var map = get(type);
        // A map that holds only a texture name and no loaded Texture does not count as active.
        return map != null && map.getTextureID() != null;
    }

    public final boolean isEmpty() {
        return count == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public final Iterator<Map> iterator() {
        return new ActiveMapIterator();
    }

    public final void put(Map map)
    {
        int mapIndex = map.type.ordinal();
        // Emptying the slot first keeps count right on replacement: with count 2 and a Diffuse map
        // present, removeAt drops it to 1 and the increment restores 2.
        Map prevMap = removeAt(mapIndex);
        slots[mapIndex] = map;
        count++;
        if (prevMap != null) {
            prevMap.unreferenceAssets();
        }
    }

    public final Map remove(Map.MapType type) {
        return removeAt(type.ordinal());
    }

    public final void set(MapList other)
    {
        for (int i = 0; i < slots.length; i++) {
            var otherMap = other.slots[i];
            var prevMap = removeAt(i);
            if (otherMap != null) {
                // Each map is cloned, so the two lists never share Map objects; a clone takes its
                // own texture reference.
                slots[i] = otherMap.clone();
                count++;
            }
            if (prevMap != null) {
                prevMap.unreferenceAssets();
            }
        }
    }

    public final int size() {
        return count;
    }

    public final void unreferenceAssets()
    {
        for (int i = 0; i < slots.length; i++) {
            var map = slots[i];
            if (map != null)
                map.unreferenceAssets();
        }
    }

    /**
     * index is the slot last returned, or -1 before the first next; nextIndex caches the
     * look-ahead slot, or -1 when none has been found yet.
     */
    final class ActiveMapIterator implements Iterator
    {
        private MapList list = MapList.this;
        private int index = -1;
        private int nextIndex = -1;

        private final void advance()
        {
            // The search runs only when nothing is cached, so repeated hasNext calls do not move
            // ahead; with slots 0 and 3 filled, the calls to next return 0, then 3, then throw.
            if (nextIndex == -1) {
                for (int i = index + 1; i < list.slots.length; i++) {
                    if (list.slots[i] != null) {
                        nextIndex = i;
                        break;
                    }
                }
            }
        }

        private final boolean isValidIndex(int i) {
            return i >= 0 && i < list.slots.length;
        }

        @Override
        public final boolean hasNext()
        {
            advance();
            return nextIndex != -1;
        }

        @Override
        public final Object next()
        {
            advance();
            // Consuming the look-ahead resets it; when no slot was found, index becomes -1 and the
            // range check throws.
            index = nextIndex;
            nextIndex = -1;
            if (!isValidIndex(index)) {
                throw new NoSuchElementException();
            }
            return list.slots[index];
        }

        @Override
        public final void remove()
        {
            if (!isValidIndex(index)) {
                throw new NoSuchElementException();
            }
            // index is not reset, so a second remove finds the slot already empty and leaves count
            // unchanged.
            list.removeAt(index);
        }
    }
}
