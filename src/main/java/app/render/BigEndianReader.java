/*
 * Reads big-endian chunked binary data. openChunk reads a four-byte id and four-byte length into a
 * Ch, and openSubChunk reads a four-byte id and two-byte length. Each read takes the Ch it belongs
 * to, checks the value fits inside that chunk's size and advances its position, so every read of a
 * chunk must pass through that chunk's Ch. Reads on a sub-chunk advance only the sub-chunk's Ch,
 * and accumulate carries them back to the parent.
 */
package app.render;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteOrder;

public final class BigEndianReader implements Closeable {
    public final ByteInputStream stream;

    public BigEndianReader(Stream stream) {
        this.stream = new ByteInputStream(stream, ByteOrder.BIG_ENDIAN);
    }

    /**
     * Adds everything the sub-chunk consumed, header included, to the parent, since reads through
     * sub never move the parent's position; without it the parent's remaining count stays too
     * large.
     */
    public static void accumulate(Ch chunk, Ch sub) {
        chunk.position += sub.position;
    }

    /**
     * A size of 0 disables the check, which lets the header be read before the size is known.
     * Example: size 20, position 18, tSize 4 gives 22 > 20 and throws.
     */
    private static void checkChunk(Ch chunk, int tSize) {
        if (chunk.size > 0 && chunk.position + tSize > chunk.size) {
            throw new RuntimeException("Chunk space exceed");
        }
    }

    private int readByte(Ch chunk) throws IOException {
        checkChunk(chunk, 1);
        chunk.position += 1;
        return this.stream.readByte() & 255;
    }

    public final float readFloat(Ch chunk) throws IOException {
        int i = this.readInt(chunk);
        return Float.intBitsToFloat(i);
    }

    public final int readUnsignedShort(Ch chunk) throws IOException {
        checkChunk(chunk, 2);
        chunk.position += 2;
        return this.stream.readShort() & '\uffff';
    }

    /**
     * Stops at the first zero byte; if none appears in 256 bytes, the whole buffer becomes the
     * string and no terminator is consumed.
     */
    public final String readString(Ch chunk) throws IOException {
        byte[] bytes = new byte[256];
        int i = 0;

        while (i < 256) {
            bytes[i] = (byte)this.readByte(chunk);
            if (bytes[i] != 0) {
                ++i;
                continue;
            }
            // Strings are padded to an even length, so a pad byte follows an odd-sized one.
            if (i % 2 == 0) {
                int tmp = this.readByte(chunk);
                if (tmp != 0) {
                    throw new RuntimeException("The byte read should be 0.");
                }
            }

            return new String(bytes, 0, i);
        }
        return new String(bytes);
    }

    public final Ch openChunk() throws IOException {
        Ch chunk = new Ch();
        try {
            chunk.id = this.readId(chunk);
        } catch (RuntimeException e) {
            Log.printStack(e);
        }

        try {
            // Adding the 8 header bytes makes size count from the chunk's start, like position. A
            // RuntimeException on either field is logged and leaves it at its default, while
            // IOExceptions propagate.
            chunk.size = 8 + this.readInt(chunk);
        } catch (RuntimeException e) {
            Log.printStack(e);
        }
        chunk.position = 8;
        return chunk;
    }

    /**
     * Skips byte by byte so each byte is checked; if size is 0 or not above position, nothing is
     * read.
     */
    public final void skipRemaining(Ch chunk) throws IOException {
        int remaining = chunk.size - chunk.position;
        for(int i = 0; i < remaining; ++i) {
            this.readByte(chunk);
        }
    }

    /**
     * Always reads exactly four bytes into offset 0 whatever the buffer's length, so buffer needs
     * at least four.
     */
    public final void readBytes(Ch chunk, byte[] buffer) throws IOException {
        checkChunk(chunk, 4);
        chunk.position += 4;
        this.stream.readBytes(buffer, 0, 4);
    }

    public final int readInt(Ch chunk) throws IOException {
        checkChunk(chunk, 4);
        chunk.position += 4;
        return this.stream.readInt();
    }

    public final String readId(Ch chunk) throws IOException {
        byte[] buf = new byte[4];
        this.readBytes(chunk, buf);
        return new String(buf);
    }

    /**
     * Like openChunk but with a two-byte unsigned length, so size is 6 plus that length.
     */
    public final Ch openSubChunk() throws IOException {
        Ch chunk = new Ch();
        try {
            byte[] buf = new byte[4];
            this.readBytes(chunk, buf);
            chunk.id = new String(buf);
        } catch (RuntimeException e) {
            Log.printStack(e);
        }
        try {
            chunk.size = 6 + this.readUnsignedShort(chunk);
        } catch (RuntimeException e) {
            Log.printStack(e);
        }
        chunk.position = 6;
        return chunk;
    }

    // Reads a two-byte index, or a four-byte one when the first byte is 0xFF.
    public final int readVariableLength(Ch chunk) throws IOException {
        // Example: bytes FF 01 23 45 give tmp 0xFF01, tmpUS 0x2345 and result 0x012345; bytes 12
        // 34 give 0x1234 and consume only two bytes.
        int tmp = this.readUnsignedShort(chunk);
        if ((tmp & '\uff00') == '\uff00') {
            int tmpUS = this.readUnsignedShort(chunk);
            tmp = (tmp & 255) << 16 | (tmpUS & '\uffff');
        }

        return tmp;
    }

    @Override
    public final void close() {
        this.stream.close();
    }

    /**
     * A size of 0 means unbounded; both size and position count from the start of the chunk
     * header.
     */
    public static final class Ch {
        public String id;
        int size = 0;
        int position = 0;

        Ch() {}
    }
}
