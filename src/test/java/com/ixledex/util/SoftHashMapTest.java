/*
 * Checks that SoftHashMap drops an entry whose soft reference has been cleared: size, lookups,
 * values and keySet all stop seeing it, while the other entry stays.
 */
package com.ixledex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoftHashMapTest
{
	@Test
	public void clearedValueIsDropped()
	{
		SoftHashMap<String, Object> map = new SoftHashMap<String, Object>();
		Object kept = new Object();
		map.put("kept", kept);
		map.put("lost", new Object());
		assertEquals(2, map.size());

		// What the garbage collector does under memory pressure
		SoftHashMap.mapOf(map).get("lost").clear();

		assertNull(map.get("lost"));
		assertFalse(map.containsKey("lost"));
		// Only the kept entry is left in the count and in the key iteration.
		assertEquals(1, map.size());
		assertTrue(map.values().contains(kept));
		assertEquals("kept", map.keySet().iterator().next());
	}
}
