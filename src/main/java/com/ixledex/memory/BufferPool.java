package com.ixledex.memory;

import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import app.render.BufferPoolLocal;

/**
 * Per-thread stack allocator: each use call hands out the next bytes of one direct buffer and
 * moves its position on. A returned buffer holds its bytes until pop or rewind moves the position
 * below it, after which later calls hand the same bytes out again.
 */
public final class BufferPool {

	/**
	 * Holds the state of the buffers for one given thread.
	 */
	public static final class BufferState {

		/**
		 * Ensures that there is enough remaining capacity for this buffer to allocate a sub-buffer
		 * of size {@code size}, replacing the buffer with a larger one if needed.
		 */
		public final void ensureCapacity(int size) {
			// remaining() counts up to capacity because every use call restores the limit to
			// capacity before returning.
			if (this.buffer.remaining() < size) {
				final int pos = this.buffer.position();
				// Contents are not copied. Sub-buffers handed out earlier keep the old buffer
				// alive and stay usable, and only the position carries over. With position 1000
				// and size 100 the new capacity is 1100; with size 10 it is 1064, as at least 64
				// bytes are reserved.
				this.buffer = MemoryAllocator.newByteBuffer(pos + MathFunc.max(size, 64));
				((Buffer) this.buffer).position(pos);
			}
		}

		ByteBuffer buffer;

		final Array<Integer> positions;

		/**
		 * Constructs and allocates a new instance with an underlying "large" {@link ByteBuffer}.
		 */
		public BufferState() {
			this.buffer = MemoryAllocator.newByteBuffer(1024);
			this.positions = new Array<>();
		}
	};

	/**
	 * Local variable of buffers.
	 */
	private static final ThreadLocal<BufferState> states = new BufferPoolLocal();

	private BufferPool() {
	}

	/**
	 * Returns the capacity of the underlying byte buffer of the current thread.
	 */
	public static final int getMemoryUsage() {
		// Capacity, not bytes in use. It changes only when ensureCapacity replaces the buffer.
		return states.get().buffer.capacity();
	}

	/**
	 * Pop the position off the underlying buffer's stack.
	 */
	public static final void pop() {
		final BufferState state = states.get();
		// A pop without a matching push throws rather than moving the position.
		if (state.positions.isEmpty()) {
			throw new IllegalStateException();
		}
		final int prevPos = state.positions.removeLast();
		((Buffer) state.buffer).position(prevPos);
	}

	/**
	 * Push the underlying buffer's position onto the stack.
	 */
	public static final void push() {
		final BufferState state = states.get();
		state.positions.add(state.buffer.position());
	}

	/**
	 * Resets the position and limit of the underlying buffer.
	 */
	public static final void rewind() {
		// Discards every sub-buffer at once: position returns to 0 and limit to capacity. Saved
		// positions are left as they are.
		final BufferState state = states.get();
		((Buffer) state.buffer).clear();
		((Buffer) state.buffer).rewind();
	}

	/**
	 * Returns the next byte buffer of size {@code numBytes}, sliced from the underlying buffer in
	 * native byte order.
	 * <p>
	 * Use {@link #push()} before and {@link #pop()} after to release the space again.
	 */
	public static final ByteBuffer useByteBuffer(int numBytes) {
		final BufferState state = states.get();
		state.ensureCapacity(numBytes);
		// The limit is narrowed so slice covers exactly numBytes: from position 16 with 8 bytes
		// the slice spans bytes 16 to 23, and the next call starts at 24. slice() resets the order
		// to big-endian, so the result's order is set again.
		final int newPos = state.buffer.position() + numBytes;
		((Buffer) state.buffer).limit(newPos);

		// the sliced buffer's start equal the current buffer's position and its limit the
		// provided sub-buffer size
		final ByteBuffer sub = state.buffer.slice();

		// finalize
		sub.order(ByteOrder.nativeOrder());
		((Buffer) state.buffer).limit(state.buffer.capacity());
		((Buffer) state.buffer).position(newPos);
		return sub;
	}

	/**
	 * Returns the next buffer of {@code numElements} double precision floating point numbers.
	 */
	public static final DoubleBuffer useDoubleBuffer(int numElements) {
		final BufferState state = states.get();

		// 8 bytes per double, so 3 elements reserve 24 bytes. asDoubleBuffer keeps the native
		// order of the pool buffer and spans position up to the narrowed limit.
		final int numBytes = numElements << 3;
		state.ensureCapacity(numBytes);
		final int newPos = numBytes + state.buffer.position();
		((Buffer) state.buffer).limit(newPos);

		final DoubleBuffer buffer = state.buffer.asDoubleBuffer();

		((Buffer) state.buffer).limit(state.buffer.capacity());
		((Buffer) state.buffer).position(newPos);

		return buffer;
	}

	/**
	 * Returns the next buffer of {@code numElements} floating point numbers.
	 */
	public static final FloatBuffer useFloatBuffer(int numElements) {
		final BufferState state = states.get();

		final int numBytes = numElements << 2;
		state.ensureCapacity(numBytes);
		final int newPos = numBytes + state.buffer.position();
		((Buffer) state.buffer).limit(newPos);

		final FloatBuffer buffer = state.buffer.asFloatBuffer();

		((Buffer) state.buffer).limit(state.buffer.capacity());
		((Buffer) state.buffer).position(newPos);

		return buffer;
	}

	/**
	 * Returns the next buffer of {@code numElements} integers.
	 */
	public static final IntBuffer useIntBuffer(int numElements) {
		final BufferState state = states.get();

		final int numBytes = numElements << 2;
		state.ensureCapacity(numBytes);
		final int newPos = numBytes + state.buffer.position();
		((Buffer) state.buffer).limit(newPos);

		final IntBuffer buffer = state.buffer.asIntBuffer();

		((Buffer) state.buffer).limit(state.buffer.capacity());
		((Buffer) state.buffer).position(newPos);

		return buffer;
	}

	/**
	 * Returns the next buffer of {@code numElements} short integers.
	 */
	public static final ShortBuffer useShortBuffer(int numElements) {
		final BufferState state = states.get();

		final int numBytes = numElements << 1;
		state.ensureCapacity(numBytes);
		final int newPos = numBytes + state.buffer.position();
		((Buffer) state.buffer).limit(newPos);

		final ShortBuffer buffer = state.buffer.asShortBuffer();

		((Buffer) state.buffer).limit(state.buffer.capacity());
		((Buffer) state.buffer).position(newPos);

		return buffer;
	}

	/**
	 * Returns a byte buffer of the size of the bytes of {@code bytes}, and copies these bytes
	 * there.
	 */
	public static final ByteBuffer wrap(String bytes) {
		// getBytes uses the platform default charset, so the buffer length is the encoded byte
		// count, which can differ from the string length.
		final byte[] bytesArr = bytes.getBytes();
		final ByteBuffer buffer = BufferPool.useByteBuffer(bytesArr.length);
		buffer.put(bytesArr);
		((Buffer) buffer).rewind();
		return buffer;
	}

	/**
	 * Copies the contents of {@code floats} into {@code buffer} and rewinds it.
	 */
	public static final FloatBuffer wrap(FloatBuffer buffer, float[] floats) {
		// buffer must have at least floats.length elements remaining, otherwise put throws
		// BufferOverflowException.
		buffer.put(floats);
		((Buffer) buffer).rewind();
		return buffer;
	}

	/**
	 * Returns a floating point buffer of the size of {@code floats}, and copies the contents
	 * of the {@code floats} there.
	 */
	public static final FloatBuffer wrap(float[] floats) {
		final FloatBuffer buffer = BufferPool.useFloatBuffer(floats.length);
		buffer.put(floats);
		((Buffer) buffer).rewind();
		return buffer;
	}

	/**
	 * Returns an integer buffer of size one holding {@code i}.
	 */
	public static final IntBuffer wrap(int i) {
		final IntBuffer buffer = BufferPool.useIntBuffer(1);
		buffer.put(i);
		((Buffer) buffer).rewind();
		return buffer;
	}

	/**
	 * Returns an integer buffer of the size of {@code ints}, and copies the contents of the
	 * {@code ints} there.
	 */
	public static final IntBuffer wrap(int[] ints) {
		final IntBuffer buffer = BufferPool.useIntBuffer(ints.length);
		buffer.put(ints);
		((Buffer) buffer).rewind();
		return buffer;
	}
};
