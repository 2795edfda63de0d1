/*
 * Wraps a stream and XORs every byte with a repeating key. Every read path and skip advance
 * keyPos, so with a 3-byte key, stream bytes 0, 3 and 6 all use key[0].
 */
package app.render;

import java.io.IOException;
import java.io.InputStream;

public final class XorInputStream extends InputStream {

	private final InputStream source;
	private final byte[] key;
	private int keyPos;
	
	public XorInputStream (InputStream source, byte[] key) {
		this.source = source;
		this.key = key;
		this.keyPos = 0;
	}

	private final byte xor (byte b) {
		byte result = (byte)(key[keyPos] ^ b);
		keyPos = (keyPos + 1) % key.length;
		return result;
	}
	
	@Override
	public final int available () throws IOException {
		return source.available();
	}

	@Override
	public final void close () throws IOException {
		source.close();
	}

	@Override
	public final int read () throws IOException {
		int value = source.read();
		// Masking gives 0..255, so a result byte 0xFF is not taken for the -1 end marker.
		return (value>=0) ? (xor((byte)value) & 0xff) : value;
	}

	@Override
	public final int read (byte[] b, int off, int len) throws IOException {
		int value = source.read(b, off, len);
		// Only bytes actually read are transformed, and an end or zero-length read leaves keyPos
		// as it was.
		if (value>0) {
			for (int i=0; i<value; i++)
				b[off+i] = xor(b[off+i]);
		}
		return value;
	}

	@Override
	public final long skip (long v) throws IOException {
		long value = source.skip(v);
		// Skipped bytes still consume key positions, keeping later bytes aligned: keyPos 1, key
		// length 4, skip 6 gives keyPos 3.
		if (value>0)
			keyPos = (int)((keyPos + value) % key.length);
		return value;
	}
	
}
