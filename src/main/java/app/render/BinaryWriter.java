/*
 * Writes little-endian values to a RandomAccessFile in chunks, each headed by 2 flag bytes and a
 * 4-byte size that is patched when the chunk ends. Every write adds its byte count to the given
 * Chunk, so beginChunk, the writes and endChunk must use the same Chunk. A nested chunk's size
 * reaches its parent only through accumulate.
 */
package app.render;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class BinaryWriter {
	public RandomAccessFile file = null;

	public BinaryWriter (RandomAccessFile rf) {
		file = rf;
	}

	private void writeByte (int v) throws IOException {
		file.write(v & 0xff);
	}

	private void writeByteTracked (Chunk chunk, byte v) throws IOException {
		writeByte(v);
		chunk.size++;
	}

	public static void accumulate (Chunk a, Chunk b) {
		a.size += b.size;
	}

	public final void beginChunk (Chunk chunk) throws IOException {
		// The stored size includes the 6 header bytes, so a chunk holding one float records 10.
		chunk.size = 0;
		writeShort(chunk, chunk.flags);
		chunk.position = file.getFilePointer();
		writeInt(chunk, chunk.size);
	}

	public final void writeFloat (Chunk chunk, float v) throws IOException {
		writeInt(chunk, Float.floatToIntBits(v));
	}

	public final void writeShort (Chunk chunk, int v) throws IOException {
		writeByte(v & 0xff);
		writeByte((v >> 8) & 0xff);
		chunk.size += 2;
	}

	public final void writeString (Chunk chunk, String s) throws IOException {
		byte[] bytes = s.getBytes();
		for (int i = 0; i < bytes.length; i++)
			writeByteTracked(chunk, bytes[i]);
		writeByteTracked(chunk, (byte)0);
	}

	public final void endChunk (Chunk chunk) throws IOException {
		long pos = file.getFilePointer();
		file.seek(chunk.position);
		try {
			// writeInt writes all four bytes before it touches the null chunk, so the exception
			// comes after the patch and no chunk size changes.
			writeInt(null, chunk.size);
		} catch (NullPointerException ignored) {
		}
		file.seek(pos);
	}

	public final void writeInt (Chunk chunk, int v) throws IOException {
		writeByte(v & 0xff);
		writeByte((v >> 8) & 0xff);
		writeByte((v >> 16) & 0xff);
		writeByte(v >>> 24);
		chunk.size += 4;
	}

	public static final class Chunk {
		public int size = 0;
		long position = 0;
		int flags;

		public Chunk (int flags) {
			this.flags = (short)flags;
		}
	}
}
