package app.render;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that decodes its source block by block: each block is XORed with the key, its bits are reversed
 * end to end, and from the second full block on it is XORed with the previous raw block.
 */
public final class KeyedInputStream extends InputStream {
    private final InputStream source;
    private final byte[] key;
    private final byte[] buffer;
    private final byte[] previousBlock;
    private final byte[] decodedBlock;
    /**
     * readPos indexes decodedBlock, and blockLength counts the decoded bytes not yet consumed.
     */
    private int readPos;
    private int blockLength;
    private int blockCount;

    /**
     * @param source
     *     The source stream.
     * @param key
     *     The key; its length is the block size.
     */
    public KeyedInputStream( InputStream source, byte[] key ) {
        this.source = source;
        this.key = key;

        this.buffer = new byte[key.length];
        this.previousBlock = new byte[key.length];
        this.decodedBlock = new byte[key.length];
        this.readPos = 0;
        this.blockLength = 0;
        this.blockCount = 0;
    }

    /**
     * Mirrors the 8 bits of a byte: 0x01 becomes 0x80 and 0x06 becomes 0x60.
     */
    private static final byte reverseBits( byte value ) {
        return (byte) (((value & (1 << 0)) << 7) | ((value & (1 << 1)) << 5) | ((value & (1 << 2)) << 3) |
                ((value & (1 << 3)) << 1) | ((value & (1 << 4)) >> 1) | ((value & (1 << 5)) >> 3) |
                ((value & (1 << 6)) >> 5) | ((value & (1 << 7)) >> 7));
    }

    /**
     * Reads up to key.length bytes. A short final block is decoded with the key and the reversal
     * only, never chained. With a zero-length key, every read reports end of stream.
     */
    private final void fillBlock() throws IOException {
        // No need to read another block if one is still ready for consumption.
        if (this.blockLength > 0) {
            return;
        }

        // Data from the stream may not come back correctly sized, so aggregate the data first.
        while (this.blockLength < this.buffer.length) {
            int bytesRead = this.source.read(this.buffer, this.blockLength, this.buffer.length - this.blockLength);
            if (bytesRead < 0) {
                break;
            }
            this.blockLength += bytesRead;
        }
        // At end of stream length is 0: the decode steps then do nothing and blockLength stays 0,
        // which the readers treat as end.
        int length = this.blockLength;

        // Chaining applies only from the second block on, and only to full blocks.
        if ((this.blockCount != 0) && (length >= this.buffer.length)) {
            xorBlock(this.decodedBlock, this.buffer, this.key, length);
            reverseBlock(this.decodedBlock, this.decodedBlock, length);
            xorBlock(this.decodedBlock, this.decodedBlock, this.previousBlock, length);
        }
        else {
            xorBlock(this.decodedBlock, this.buffer, this.key, length);
            reverseBlock(this.decodedBlock, this.decodedBlock, length);
        }
        // The raw source bytes, not the decoded ones, are kept for chaining the next block.
        System.arraycopy(this.buffer, 0, this.previousBlock, 0, length);

        this.readPos = 0;
        ++this.blockCount;
    }

    /**
     * Reverses the whole block bit by bit: byte i receives the bit-reversed byte from the mirror
     * position. For example, [0x01, 0x02] becomes [0x40, 0x80]. dest may be source, because both
     * bytes of a pair are read before either is written.
     */
    private static final void reverseBlock( byte[] dest, byte[] source, int length ) {
        for (int i = 0, rem = length / 2; i < rem; ++i) {
            int mirror = (length - 1) - i;
            byte b1 = source[i];
            byte b2 = source[mirror];
            b1 = reverseBits(b1);
            b2 = reverseBits(b2);
            dest[i] = b2;
            dest[mirror] = b1;
        }

        // If the number of bytes is odd, reverse the bits of the middle one
        if ((length % 2) == 1) {
            int i = (length / 2);
            dest[i] = reverseBits(source[i]);
        }
    }

    /**
     * dest may be the same array as either source, because each byte is read before it is written.
     */
    private static final void xorBlock( byte[] dest, byte[] source1, byte[] source2, int length ) {
        for (int i = 0; i < length; ++i) {
            dest[i] = (byte) (source1[i] ^ source2[i]);
        }
    }

    @Override
    public final int available() throws IOException {
        // Strictly, some of these bytes may not be decoded yet.
        int blockAvailable = this.blockLength;
        int streamAvailable = this.source.available();
        // When neither count is positive, the source stream's own value is returned.
        if ((blockAvailable <= 0) && (streamAvailable <= 0)) {
            return streamAvailable;
        }
        return ((blockAvailable <= 0) ? 0 : blockAvailable) + ((streamAvailable <= 0) ? 0 : streamAvailable);
    }

    @Override
    public final void close() throws IOException {
        this.source.close();
    }

    @Override
    public final int read() throws IOException {
        this.fillBlock();

        // If the block length is 0 now, the end of stream was reached.
        if (this.blockLength == 0) {
            return -1;
        }

        int result = (this.decodedBlock[this.readPos++] & 0xFF);
        --this.blockLength;
        return result;
    }

    @Override
    public final int read( byte[] buffer, int offset, int length ) throws IOException {
        // A zero-length request returns 0 even at end of stream, as InputStream requires.
        if (length == 0) {
            return 0;
        }

        int total = 0;
        while (length > 0) {
            this.fillBlock();

            // If the block length is 0 now, the end of stream was reached.
            if (this.blockLength == 0) {
                break;
            }

            int count = ((length > this.blockLength) ? this.blockLength : length);
            System.arraycopy(this.decodedBlock, this.readPos, buffer, offset, count);

            total += count;
            length -= count;
            offset += count;
            this.blockLength -= count;
            this.readPos += count;
        }
        // -1 is returned only when nothing at all was read.
        return (total == 0) ? -1 : total;
    }

    @Override
    public final long skip( long n ) throws IOException {
        if (n == 0) {
            return 0;
        }

        int total = 0;
        while (n > 0) {
            this.fillBlock();

            // If the block length is 0 now, the end of stream was reached.
            if (this.blockLength == 0) {
                break;
            }

            // The cast cannot overflow, because count never exceeds blockLength, which is an int.
            int count = (int) ((n > this.blockLength) ? this.blockLength : n);

            total += count;
            n -= count;
            this.blockLength -= count;
            this.readPos += count;
        }
        return total;
    }
}
