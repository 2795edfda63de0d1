/*
 * Holds a fixed key and value as a Map.Entry; setValue always throws
 * UnsupportedOperationException, so the pair cannot be changed through it.
 */
package app.render;

import java.util.Map;

final class ImmutableEntry implements Map.Entry {
	private final Object key, value;

	ImmutableEntry(Object key, Object value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public final Object getKey() {
		return key;
	}

	@Override
	public final Object getValue() {
		return value;
	}

	@Override
	public final Object setValue(Object newValue) {
		throw new UnsupportedOperationException();
	}
}
