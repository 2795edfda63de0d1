/*
 * Wraps one string name as a map and sort key; ordering, equality and hash all use only the name,
 * so two keys with equal names are interchangeable.
 */
package com.ixledex.model.asset;

/**
 * Simple key that can be used to look up an asset.
 */
public final class AssetKey implements Comparable<AssetKey> {

    public final String name;

    public AssetKey(String name) {
        this.name = name;
    }

    @Override
    public final int compareTo(AssetKey other) {
        return name.compareTo(other.name);
    }

    @Override
    public final boolean equals(final Object anObject) {
        if (this == anObject) {
            return true;
        }
        if (anObject == null || getClass() != anObject.getClass()) return false;

        AssetKey assetKey = (AssetKey) anObject;

        return name.equals(assetKey.name);
    }

    @Override
    public final int hashCode() {
        return name.hashCode();
    }

    @Override
    public final String toString() {
        // The name gets a prefix, so the name "hero" prints as "key:hero".
        return "key:" + name;
    }
}
