/*
 * Writes primitives and primitive arrays to an OutputStream as raw bytes in a chosen ByteOrder,
 * one byte at a time through writeUnsignedByte. Multi-byte values are split by shifting: low byte
 * first for LITTLE_ENDIAN, high byte first for any other order. Floats and doubles go through
 * their IEEE bit patterns, and chars go through 16-bit shorts. The order is fixed at construction,
 * and the Stream constructors wrap the opened output in a BufferedOutputStream, so close must be
 * called to flush buffered bytes.
 */
package com.ixledex.io;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

/**
 * Writes primitive values and arrays to an output stream in a given byte order.
 */
public final class ByteOutputStream implements Closeable {
	private final ByteOrder order;
	private OutputStream stream;

	public ByteOutputStream(final OutputStream out) {
		// Native order differs between platforms, so bytes written through this constructor read
		// back correctly only with that same order.
		this(out, ByteOrder.nativeOrder());
	}

	public ByteOutputStream(final OutputStream out, final ByteOrder order) {
		this.stream = out;
		this.order = order;
	}

	public ByteOutputStream(final Stream stream) throws IOException {
		this(stream, ByteOrder.nativeOrder());
	}

	public ByteOutputStream(final Stream stream, final ByteOrder order) throws IOException {
		// Every write reaches the stream one byte at a time; the BufferedOutputStream batches them
		// into larger writes on the stream returned by openOut.
		this(new BufferedOutputStream(stream.openOut()), order);
	}

	private final void writeUnsignedByte(final int b) throws IOException {
		// OutputStream.write(int) keeps only the low 8 bits anyway, so the mask only repeats what
		// callers already do.
		this.stream.write(b & 0xff);
	}

	@Override
	public final void close() throws IOException {
		// Closing the BufferedOutputStream built from a Stream also flushes its pending bytes, so
		// skipping this can lose the tail of the output.
		this.stream.close();
	}

	public final ByteOrder getOrder() {
		return this.order;
	}

	public final OutputStream getOutputStream() {
		// Writes made directly on this stream interleave with this class's writes in call order,
		// since both go through the same object.
		return this.stream;
	}

	public final void writeByte(final byte value) throws IOException {
		writeUnsignedByte(value & 0xff);
	}

	public final void writeBytes(final byte[] bytes, final int offset, final int length) throws IOException {
		// Bytes have no order, so the array range is passed through unchanged in one call.
		this.stream.write(bytes, offset, length);
	}

	public final void writeChars(final char[] chars, final int offset, final int length) throws IOException {
		for (int i = 0; i < length; i++)
			writeShort((short) chars[offset + i]);
	}

	public final void writeDouble(final double value) throws IOException {
		// doubleToLongBits maps every NaN to one canonical pattern, so NaN payloads are not
		// preserved.
		writeLong(Double.doubleToLongBits(value));
	}

	public final void writeDoubles(final double[] doubles, final int offset, final int length) throws IOException {
		for (int i = 0; i < length; i++) {
			// Bounds are not checked up front, so an index past the array throws only after the
			// earlier elements have been written.
			writeDouble(doubles[offset + i]);
		}
	}

	public final void writeFloat(final float value) throws IOException {
		writeInt(Float.floatToIntBits(value));
	}

	public final void writeFloats(final float[] floats, final int offset, final int length) throws IOException {
		// The order is tested once, outside the loop, and the bytes match what calling writeFloat
		// for each element would produce.
		if (this.order == ByteOrder.LITTLE_ENDIAN) {
			for (int i = 0; i < length; i++) {
				final int value = Float.floatToIntBits(floats[offset + i]);
				writeUnsignedByte((value) & 0xff);
				writeUnsignedByte((value >> 8) & 0xff);
				writeUnsignedByte((value >> 16) & 0xff);
				// The unsigned shift leaves only the top byte, so no mask is needed; the signed
				// shifts above need one because they copy the sign bit.
				writeUnsignedByte(value >>> 24);
			}
		} else {
			for (int i = 0; i < length; i++) {
				final int value = Float.floatToIntBits(floats[offset + i]);
				writeUnsignedByte(value >>> 24);
				writeUnsignedByte((value >> 16) & 0xff);
				writeUnsignedByte((value >> 8) & 0xff);
				writeUnsignedByte((value) & 0xff);
			}
		}
	}

	public final void writeInt(final int value) throws IOException {
		if (this.order == ByteOrder.LITTLE_ENDIAN) {
			// For 0x01020304 this branch writes 04 03 02 01, and the other branch writes 01 02 03
			// 04.
			writeUnsignedByte((value) & 0xff);
			writeUnsignedByte((value >> 8) & 0xff);
			writeUnsignedByte((value >> 16) & 0xff);
			writeUnsignedByte(value >>> 24);
		} else {
			writeUnsignedByte(value >>> 24);
			writeUnsignedByte((value >> 16) & 0xff);
			writeUnsignedByte((value >> 8) & 0xff);
			writeUnsignedByte((value) & 0xff);
		}
	}

	public final void writeInts(final int[] ints, final int offset, final int length) throws IOException {
		if (this.order == ByteOrder.LITTLE_ENDIAN) {
			for (int i = 0; i < length; i++) {
				final int value = ints[offset + i];
				writeUnsignedByte((value) & 0xff);
				writeUnsignedByte((value >> 8) & 0xff);
				writeUnsignedByte((value >> 16) & 0xff);
				writeUnsignedByte(value >>> 24);
			}
		} else {
			for (int i = 0; i < length; i++) {
				final int value = ints[offset + i];
				writeUnsignedByte(value >>> 24);
				writeUnsignedByte((value >> 16) & 0xff);
				writeUnsignedByte((value >> 8) & 0xff);
				writeUnsignedByte((value) & 0xff);
			}
		}
	}

	public final void writeLong(final long value) throws IOException {
		if (this.order == ByteOrder.LITTLE_ENDIAN) {
			// Each byte is masked in long arithmetic before the cast, so the int passed on is
			// always in 0..255.
			writeUnsignedByte((int) ((value) & 0xff));
			writeUnsignedByte((int) ((value >> 8) & 0xff));
			writeUnsignedByte((int) ((value >> 16) & 0xff));
			writeUnsignedByte((int) ((value >> 24) & 0xff));
			writeUnsignedByte((int) ((value >> 32) & 0xff));
			writeUnsignedByte((int) ((value >> 40) & 0xff));
			writeUnsignedByte((int) ((value >> 48) & 0xff));
			writeUnsignedByte((int) ((value >> 56) & 0xff));
		} else {
			writeUnsignedByte((int) ((value >> 56) & 0xff));
			writeUnsignedByte((int) ((value >> 48) & 0xff));
			writeUnsignedByte((int) ((value >> 40) & 0xff));
			writeUnsignedByte((int) ((value >> 32) & 0xff));
			writeUnsignedByte((int) ((value >> 24) & 0xff));
			writeUnsignedByte((int) ((value >> 16) & 0xff));
			writeUnsignedByte((int) ((value >> 8) & 0xff));
			writeUnsignedByte((int) ((value) & 0xff));
		}
	}

	public final void writeLongs(final long[] longs, final int offset, final int length) throws IOException {
		for (int i = 0; i < length; i++) {
			writeLong(longs[offset + i]);
		}
	}

	public final void writeShort(final short value) throws IOException {
		if (this.order == ByteOrder.LITTLE_ENDIAN) {
			// For (short) 0x1234 this writes 34 12, and the big-endian branch writes 12 34.
			writeUnsignedByte((value) & 0xff);
			writeUnsignedByte((value >> 8) & 0xff);
		} else {
			writeUnsignedByte((value >> 8) & 0xff);
			writeUnsignedByte((value) & 0xff);
		}
	}

	public final void writeShorts(final short[] shorts, final int offset, final int length) throws IOException {
		for (int i = 0; i < length; i++) {
			writeShort(shorts[offset + i]);
		}
	}
}
