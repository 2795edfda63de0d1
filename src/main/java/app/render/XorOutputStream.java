/*
 * XORs every written byte with the key, cycling through it. keyPos persists across calls, so the
 * output is the same whether bytes arrive singly or in arrays. Array writes go through a 1024-byte
 * buffer, which leaves the caller's array unchanged. Nothing is held back, so flush only forwards.
 */
package app.render;

import java.io.IOException;
import java.io.OutputStream;

public final class XorOutputStream extends OutputStream {
	private final OutputStream out;
	private final byte[] key;
	private final byte[] buffer;
	private int keyPos;

	public XorOutputStream (OutputStream out, byte[] key) {
		this.out = out;
		this.key = key;
		keyPos = 0;
		buffer = new byte[1024];
	}

	private final byte xorByte (byte value) {
		byte a = (byte)(key[keyPos] ^ value);
		keyPos = (keyPos + 1) % key.length;
		return a;
	}

	@Override
	public final void close () throws IOException {
		flush();
		out.close();
	}

	@Override
	public final void flush () throws IOException {
		out.flush();
	}

	@Override
	public final void write (int value) throws IOException {
		out.write(xorByte((byte)value) & 0xff);
	}

	@Override
	public final void write (byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int length = (len > buffer.length) ? buffer.length : len;
			for (int i = 0; i < length; i++)
				buffer[i] = xorByte(b[off + i]);
			out.write(buffer, 0, length);
			len -= length;
			off += length;
		}
	}
}
