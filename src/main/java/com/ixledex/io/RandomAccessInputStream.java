package com.ixledex.io;

import java.io.IOException;
import java.io.InputStream;

/** Allows random access reading on the given {@link InputStream}. 
 * 
 * The bytes read from the source stream are kept in a buffer, so any random reading can be done
 * by setting different positions in the stream using {@link #setPosition(long)}.
 * Marking and resetting are not supported and result in a {@link RuntimeException}.
 * 
 * Views ({@link #view()}) share the same source and buffer without closing the source.
 * 
 */
public final class RandomAccessInputStream extends InputStream {

	/**
	 * An int position limits addressable data to below Integer.MAX_VALUE bytes, which setPosition
	 * enforces.
	 */
	private int position;
	private final InputStream source;
	private final boolean closeSource;
	private final ByteArray buffer;
	
	/** Creates a random stream providing access to the given stream. The given stream is not reusable unless
	 * accessed through views ({@link #view()}). */
	public RandomAccessInputStream(InputStream is) { this(is, true, new ByteArray(8192)); }
	
	private RandomAccessInputStream(InputStream source, boolean closeSource, ByteArray buffer){
		// Wrapping another RandomAccessInputStream is rejected. view() shares its buffer instead.
		if(source instanceof RandomAccessInputStream) throw new IllegalArgumentException();
		this.source = source; 
		this.closeSource = closeSource;
		this.buffer = buffer;
	}

	/**
	 * Counts buffered bytes ahead of the position, 0 if the position lies past them, plus what the
	 * source reports.
	 */
	@Override public final int available() throws IOException { return Math.max(buffer.size() - position, 0) + source.available(); }

	/**
	 * Views are built with closeSource false, so closing a view leaves the shared source open.
	 */
	@Override public final void close() throws IOException { if(closeSource) source.close(); }

	public final int getPosition(){ return position; }

	@Override public final synchronized void mark(int i) { throw new RuntimeException(); } 
	
	/** Read 1 byte at the inner position, loading the source stream up to it. Returns -1 if the stream is at the end */
	@Override public final int read() throws IOException {
		buffer.read(source, position + 1);
		if(buffer.size() <= position) return -1;
		return buffer.at(position++);
	}

	/** Read a number of readLength bytes from the current buffered position, loading the source stream as needed. */
	@Override public final int read(byte[] b, int off, int readLength) throws IOException {
		// read in 1 go approaches to full size
		buffer.read(source, position + readLength - 1);
		// the buffer size is at minimum from the current position
		int toRead = Math.min(buffer.size() - position, readLength);
		if(toRead <= 0) return readLength == 0 ? 0 : -1;
		buffer.get(b, off, position, toRead);
		position += toRead;
		return toRead;
	}

	@Override public final synchronized void reset() throws IOException { throw new RuntimeException(); }

	/** Updates the position (start of next read) of this {@link RandomAccessInputStream}. A position of 0 is the lowest position
	 * available and the next read access will start from 0 position. */
	public final RandomAccessInputStream setPosition(long pos){
		// The position may lie beyond the bytes loaded so far. It is only checked against the data
		// on the next read.
		if(pos < 0 || pos >= Integer.MAX_VALUE)
			throw new IllegalArgumentException("Wrong position: "+pos);
		this.position = (int)pos;
		return this;
	}

	/** Load fully the wrapped input stream to this stream. after this load the 
	 * different views of this stream will have the full length available without
	 * any need to access to the original stream. */
	public final int size() throws IOException {
		// read as much as possible
		buffer.read(source);
		// The position is left unchanged. All views see the fully loaded buffer because they share
		// it.
		return buffer.size();
	}

	/** Get a view of this Random inout stream. seeking is resumed at position 0
	 * and the source stream will not be closed by the view */
	public final RandomAccessInputStream view() { return new RandomAccessInputStream(source, false, buffer); }

}
