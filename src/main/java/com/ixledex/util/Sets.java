package com.ixledex.util;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class Sets
{
	private Sets()
	{
	}

	/**
	 * A set safe for use from several threads.
	 */
	public static <T> Set<T> concurrent()
	{
		return ConcurrentHashMap.newKeySet();
	}

	/**
	 * A set whose elements go away once nothing else references them.
	 */
	public static <T> Set<T> weak()
	{
		return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
	}
}
