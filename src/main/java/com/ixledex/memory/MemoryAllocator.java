package com.ixledex.memory;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.visibility.Box;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

import app.render.ObjectStack;
import app.render.StackPool16;
import app.render.StackPool16Grow4;
import app.render.StackPool16Grow4Alt;
import app.render.StackPool16Wide;
import app.render.StackPool2;
import app.render.StackPool8;
import app.render.StackPool8Grow4;

/**
 * Utility methods for memory allocation.
 */
public final class MemoryAllocator {

	/*
	 * SIZEOF (Bytes)
	 *
	 * Sizes in bytes of the primitive types.
	 */

	public static final int SIZEOF_BOOLEAN = 1;
	/**
	 * Byte widths of the Java primitives. The shifts in the buffer methods multiply by the same
	 * widths, such as length << 3 for 8-byte doubles.
	 */
	public static final int SIZEOF_BYTE = 1;
	public static final int SIZEOF_CHAR = 2;
	public static final int SIZEOF_DOUBLE = 8;
	public static final int SIZEOF_FLOAT = 4;
	public static final int SIZEOF_INT = 4;
	public static final int SIZEOF_LONG = 8;
	public static final int SIZEOF_SHORT = 2;

	/*
	 * OBJECT POOLS.
	 */

	private static final ThreadLocal<ObjectStack<Vec2>> vec2Pool = new StackPool8();
	/**
	 * Each pool is thread-local: an object freed on one thread goes to that thread's pool and is
	 * handed out only by alloc calls on that same thread.
	 */
	private static final ThreadLocal<ObjectStack<Vec3>> vec3Pool = new StackPool16();
	private static final ThreadLocal<ObjectStack<Vec4>> vec4Pool = new StackPool2();

	private static final ThreadLocal<ObjectStack<Quat>> quatPool = new StackPool16Wide();

	private static final ThreadLocal<ObjectStack<Transform>> transformPool = new StackPool16Grow4();
	private static final ThreadLocal<ObjectStack<Mat4x4>> mat4x4Pool = new StackPool16Grow4Alt();

	private static final ThreadLocal<ObjectStack<Box>> boxPool = new StackPool8Grow4();

	/**
	 * Allocates a {@link Box bounding box}, taken from the pool if available.
	 *
	 * @return pooled bounding box, or an empty one if the pool is empty.
	 */
	public static final Box allocBox() {
		final Box out = boxPool.get().pop();
		// A null pop means the pool is empty, and a fresh instance is made instead. Nothing here
		// resets a pooled instance, so it comes back as last freed and callers must set every
		// field they read.
		return out == null ? Box.empty() : out;
	}

	/**
	 * Allocates a new {@link #allocMat pooled} matrix model.
	 */
	public static final Mat4x4 allocMat() {
		final Mat4x4 out = mat4x4Pool.get().pop();
		return out == null ? new Mat4x4() : out;
	}

	/**
	 * Allocates a new {@link #allocQuat pooled} quaternion model.
	 */
	public static final Quat allocQuat() {
		final Quat out = quatPool.get().pop();
		return out == null ? new Quat() : out;
	}

	/**
	 * Allocates a new {@link #allocTransform pooled} transformation model.
	 */
	public static final Transform allocTransform() {
		final Transform out = transformPool.get().pop();
		return out == null ? new Transform() : out;
	}

	/**
	 * Allocates a new {@link #allocVec2 pooled} vector model.
	 */
	public static final Vec2 allocVec2() {
		final Vec2 out = vec2Pool.get().pop();
		return out == null ? new Vec2() : out;
	}

	/**
	 * Allocates a new {@link #allocVec3 pooled} vector model.
	 */
	public static final Vec3 allocVec3() {
		final Vec3 out = vec3Pool.get().pop();
		return out == null ? new Vec3() : out;
	}

	/**
	 * Allocates a new {@link #allocVec4 pooled} vector model.
	 */
	public static final Vec4 allocVec4() {
		final Vec4 out = vec4Pool.get().pop();
		return out == null ? new Vec4() : out;
	}

	/**
	 * @param matrix returns a {@link Mat4x4 matrix} model to the pool.
	 */
	public static final void free(Mat4x4 matrix) {
		// After free the matrix must no longer be used, since the next allocMat on this thread may
		// return it to another caller.
		mat4x4Pool.get().push(matrix);
	}

	/**
	 * @param quat returns a {@link Quat quaternion} model to the pool.
	 */
	public static final void free(Quat quat) {
		quatPool.get().push(quat);
	}

	/**
	 * @param transform returns a {@link Transform transformation} model to the pool.
	 */
	public static final void free(Transform transform) {
		transformPool.get().push(transform);
	}

	/**
	 * @param vec returns a {@link Vec2 vector} model to the pool.
	 */
	public static final void free(Vec2 vec) {
		vec2Pool.get().push(vec);
	}

	/**
	 * @param vec returns a {@link Vec3 vector} model to the pool.
	 */
	public static final void free(Vec3 vec) {
		vec3Pool.get().push(vec);
	}

	/**
	 * @param vec returns a {@link Vec4 vector} model to the pool.
	 */
	public static final void free(Vec4 vec) {
		vec4Pool.get().push(vec);
	}

	/**
	 * @param box returns a {@link Box Bounding Box} model to the pool.
	 */
	public static final void free(Box box) {
		boxPool.get().push(box);
	}

	/**
	 * Direct byte buffer.
	 *
	 * @param length number of bytes.
	 */
	public static final ByteBuffer newByteBuffer(int length) {
		// Direct memory in native byte order. The char, double, float, int, long and short views
		// made from it keep that order.
		return ByteBuffer.allocateDirect(length).order(ByteOrder.nativeOrder());
	}

	/**
	 * Direct character buffer.
	 *
	 * @param length number of characters, each of 2 bytes.
	 */
	public static final CharBuffer newCharBuffer(int length) {
		return newByteBuffer(length << 1).asCharBuffer();
	}

	/**
	 * Direct double buffer.
	 *
	 * @param length number of doubles, each of 8 bytes.
	 */
	public static final DoubleBuffer newDoubleBuffer(int length) {
		// 8 bytes per double, so 100 doubles need 800 bytes. Lengths of 268435456 and above
		// overflow the int shift.
		return newByteBuffer(length << 3).asDoubleBuffer();
	}

	/**
	 * Direct float buffer.
	 *
	 * @param length number of floats, each of 4 bytes.
	 */
	public static final FloatBuffer newFloatBuffer(int length) {
		return newByteBuffer(length << 2).asFloatBuffer();
	}

	/**
	 * Direct integer buffer.
	 *
	 * @param length number of integers, each of 4 bytes.
	 */
	public static final IntBuffer newIntBuffer(int length) {
		return newByteBuffer(length << 2).asIntBuffer();
	}

	/**
	 * Direct long buffer.
	 *
	 * @param length number of longs, each of 8 bytes.
	 */
	public static final LongBuffer newLongBuffer(int length) {
		return newByteBuffer(length << 3).asLongBuffer();
	}

	/**
	 * Direct short buffer.
	 *
	 * @param length number of shorts, each of 2 bytes.
	 */
	public static final ShortBuffer newShortBuffer(int length) {
		return newByteBuffer(length << 1).asShortBuffer();
	}

	/**
	 * Copies the raw contents at {@code offset} in buffer for {@code length} number of bytes.
	 * The buffer's position is <b>not</b> changed.
	 */
	public static final String toString(ByteBuffer buffer, int offset, int length) {
		final byte[] bytes = new byte[length];
		// offset counts from the current position, not from 0: with position 10 and offset 4,
		// reading starts at index 14. The position is restored afterwards.
		final int pos = buffer.position();
		((Buffer) buffer).position(pos + offset);
		// Fewer than length bytes from that point throws BufferUnderflowException.
		buffer.get(bytes, 0, length);
		((Buffer) buffer).position(pos);
		// Decodes with the platform default charset.
		return new String(bytes);
	}
};
