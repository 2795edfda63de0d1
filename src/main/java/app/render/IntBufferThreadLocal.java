/*
 * Gives each thread its own one-element int buffer, allocated on first get.
 */
package app.render;

import com.ixledex.memory.MemoryAllocator;

final class IntBufferThreadLocal extends ThreadLocal {
    @Override
    protected final Object initialValue() {
        return MemoryAllocator.newIntBuffer(1); 
    } 
}
