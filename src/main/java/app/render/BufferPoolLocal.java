/*
 * Gives each thread its own BufferPool.BufferState, created on its first get.
 */
package app.render;

import com.ixledex.memory.BufferPool;

public final class BufferPoolLocal extends ThreadLocal {
	@Override
	protected final Object initialValue() {
		return new BufferPool.BufferState();
	}
}
