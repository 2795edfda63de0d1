/*
 * Encodes bytes in blocks as long as the key. Each block is byte-reversed, each byte is
 * bit-reversed, and the result is XORed with the key and written; every full block after the first
 * is first XORed with the previous output block. Bytes wait in blockBuf until a block fills or
 * flush or close is called. A mid-stream flush therefore emits a short block that is not chained
 * and shifts all later block boundaries.
 */
package app.render;

import java.io.IOException;
import java.io.OutputStream;

public final class BlockXorOutputStream extends OutputStream {
	private final OutputStream out;
	private final byte[] key;
	private final byte[] blockBuf;
	private final byte[] resultBuf;
	private int count;
	private int blockCount;

	public BlockXorOutputStream (OutputStream out, byte[] key) {
		this.out = out;
		this.key = key;
		blockBuf = new byte[key.length];
		resultBuf = new byte[key.length];
		count = 0;
		blockCount = 0;
	}

	private static final byte reverseBits (byte b) {
		byte result = 0;
		result |= (b & 1) << 7;
		result |= (b & 2) << 5;
		result |= (b & 4) << 3;
		result |= (b & 8) << 1;
		result |= (b & 16) >> 1;
		result |= (b & 32) >> 3;
		result |= (b & 64) >> 5;
		result |= (b & 128) >> 7;
		return result;
	}

	private final void flushIfFull () throws IOException {
		if (count >= blockBuf.length) flushBlock();
	}

	private static final void xorBytes (byte[] result, byte[] src1, byte[] src2, int n) {
		for (int i = 0; i < n; i++)
			result[i] = (byte)(src1[i] ^ src2[i]);
	}

	private final void flushBlock () throws IOException {
		int n = count;

		// full blocks after the first are chained with the previous output block
		if (blockCount != 0 && n >= blockBuf.length)
			xorBytes(blockBuf, resultBuf, blockBuf, n);

		byte[] result = resultBuf;
		byte[] block = blockBuf;

		// reverse the byte order and the bits of each byte
		n = count;
		// Example: block 01 02 80 becomes 01 40 80 before the key XOR, because the end bytes swap
		// and bit-reverse, and the middle byte of an odd-length block is only bit-reversed.
		int k = n / 2;
		for (int i = 0; i < k; i++) {
			int j = n - 1 - i;
			byte a = block[i];
			byte b = block[j];
			a = reverseBits(a);
			b = reverseBits(b);
			result[i] = b;
			result[j] = a;
		}
		if (n % 2 == 1)
			result[k] = reverseBits(block[k]);

		// resultBuf keeps this output so the next full block can be chained to it.
		xorBytes(resultBuf, resultBuf, key, n);
		out.write(resultBuf, 0, n);
		count = 0;
		blockCount++;
	}

	@Override
	public final void close () throws IOException {
		flush();
		out.close();
	}

	@Override
	public final void flush () throws IOException {
		if (count > 0) flushBlock();
		out.flush();
	}

	@Override
	public final void write (int b) throws IOException {
		blockBuf[count++] = (byte)b;
		flushIfFull();
	}

	@Override
	public final void write (byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int remain = blockBuf.length - count;
			if (len <= remain) remain = len;
			System.arraycopy(b, off, blockBuf, count, remain);
			count += remain;
			flushIfFull();
			len -= remain;
			off += remain;
		}
	}
}
