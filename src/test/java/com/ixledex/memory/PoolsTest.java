/*
 * Checks that MemoryAllocator gives a freed object back only to the thread that freed it. It also
 * checks that BufferPool's push and pop scopes reuse one scratch area, grow it for a large request
 * and refuse a pop with no push. onOtherThread runs a call on a new thread and returns either its
 * result or the throwable it raised.
 */
package com.ixledex.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import com.ixledex.math.Vec3;

public class PoolsTest
{
	private static <T> T onOtherThread(final java.util.concurrent.Callable<T> call) throws Exception
	{
		final AtomicReference<Object> out = new AtomicReference<Object>();
		Thread t = new Thread(() -> {
			try
			{
				out.set(call.call());
			}
			catch (Throwable e)
			{
				out.set(e);
			}
		});
		t.start();
		// It waits at most 5 seconds; if the thread is still running, out is still null and null
		// is returned.
		t.join(5000);
		@SuppressWarnings("unchecked")
		T result = (T) out.get();
		return result;
	}

	@Test
	public void freedObjectsComeBackOnTheirOwnThreadOnly() throws Exception
	{
		Vec3 v = MemoryAllocator.allocVec3();
		MemoryAllocator.free(v);
		// The other thread gets a fresh Vec3, while the freed one stays pooled here and is
		// returned by the next allocation on this thread.
		assertNotSame(v, onOtherThread(MemoryAllocator::allocVec3));
		assertSame(v, MemoryAllocator.allocVec3());
	}

	@Test
	public void popReleasesTheScratchSpaceForTheNextUse() throws Exception
	{
		BufferPool.push();
		FloatBuffer a = BufferPool.useFloatBuffer(4);
		IntBuffer b = BufferPool.useIntBuffer(2);
		a.put(new float[] { 1, 2, 3, 4 });
		b.put(new int[] { -1, -1 });
		// The two buffers do not overlap
		assertEquals(4f, a.get(3), 0f);
		BufferPool.pop();

		BufferPool.push();
		// Same bytes as before the pop; a request larger than the pool grows it
		assertEquals(3f, BufferPool.useFloatBuffer(4).get(2), 0f);
		FloatBuffer big = BufferPool.useFloatBuffer(2000);
		assertEquals(2000, big.capacity());
		// 2000 floats at 4 bytes each need 8000 bytes, so the grown pool reports at least that
		// much.
		assertTrue(BufferPool.getMemoryUsage() >= 8000);
		BufferPool.pop();

		// A pop with no push left on this thread is refused
		assertTrue(onOtherThread(() -> {
			// The new thread never pushed, so its pop throws IllegalStateException, which
			// onOtherThread hands back as the result.
			BufferPool.pop();
			return null;
		}) instanceof IllegalStateException);
	}
}
