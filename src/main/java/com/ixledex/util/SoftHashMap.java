package com.ixledex.util;

import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.render.SoftHashMapIterator;
import app.render.SoftHashMapKeySet;
import app.render.SoftHashMapValueCollection;
import app.render.SoftHashMapView;

/**
 * Map holding its values through soft references, so the garbage collector may drop them under
 * memory pressure. A cleared value counts as absent: its entry is dropped when met.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class SoftHashMap<K, V> extends java.util.AbstractMap<K, V>
{
	private final Map<K, SoftRef<V>> map;

	public SoftHashMap()
	{
		this(new HashMap<K, SoftRef<V>>());
	}

	/**
	 * @param map the backing map, e.g. a ConcurrentHashMap for use from several threads.
	 */
	public SoftHashMap(Map<K, SoftRef<V>> map)
	{
		this.map = map;
	}

	/**
	 * The backing map of the given soft map.
	 */
	public static <K, V> Map<K, SoftRef<V>> mapOf(SoftHashMap<K, V> softMap)
	{
		return softMap.map;
	}

	/**
	 * Drops the entries whose value has been cleared.
	 */
	private final void purge()
	{
		for (Iterator<SoftRef<V>> it = map.values().iterator(); it.hasNext();)
		{
			if (it.next().get() == null)
			{
				it.remove();
			}
		}
	}

	/**
	 * Iterator over the entries whose value is still there.
	 */
	public Iterator<Map.Entry<K, V>> iterator()
	{
		return new SoftHashMapIterator(this);
	}

	@Override
	public V get(Object key)
	{
		final SoftRef<V> ref = map.get(key);
		if (ref == null)
		{
			return null;
		}
		final V value = ref.get();
		if (value == null)
		{
			map.remove(key, ref);
		}
		return value;
	}

	@Override
	public V put(K key, V value)
	{
		final SoftRef<V> old = map.put(key, new SoftRef<V>(value));
		return old == null ? null : old.get();
	}

	@Override
	public V remove(Object key)
	{
		final SoftRef<V> old = map.remove(key);
		return old == null ? null : old.get();
	}

	@Override
	public boolean containsKey(Object key)
	{
		return get(key) != null;
	}

	@Override
	public boolean containsValue(Object value)
	{
		for (SoftRef<V> ref : map.values())
		{
			final V v = ref.get();
			if (v != null && v.equals(value))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public int size()
	{
		purge();
		return map.size();
	}

	@Override
	public void clear()
	{
		map.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		return new SoftHashMapView(this);
	}

	@Override
	public Set<K> keySet()
	{
		return new SoftHashMapKeySet(this);
	}

	@Override
	public Collection<V> values()
	{
		return new SoftHashMapValueCollection(this);
	}

	public static class SoftRef<V> extends SoftReference<V>
	{
		public SoftRef(V value)
		{
			super(value);
		}
	}
}
