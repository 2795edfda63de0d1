package com.ixledex.util;

import java.util.Arrays;

/**
 * Fixed number of slots addressed by index; an empty slot holds null.
 */
public final class IndexedCache<T>
{
	private final Object[] values;

	public IndexedCache(int size)
	{
		this.values = new Object[size];
	}

	@SuppressWarnings("unchecked")
	public final T get(int index)
	{
		return (T) values[index];
	}

	/**
	 * Stores the value (null empties the slot) and returns it.
	 */
	public final T set(int index, T value)
	{
		values[index] = value;
		return value;
	}

	public final void clear()
	{
		Arrays.fill(values, null);
	}
}
