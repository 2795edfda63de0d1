/*
 * Reads little-endian chunked binary data. openChunk reads a two-byte type and a four-byte limit
 * into a Ch, and every later read checks and advances that Ch before touching the stream. Bulk
 * reads check their whole byte count up front, so an oversized request throws IOException before
 * any byte is consumed.
 */
package app.render;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.Stream;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteOrder;

public final class LittleEndianReader implements Closeable {
    public final ByteInputStream stream;

    public LittleEndianReader(Stream stream) {
        this.stream = new ByteInputStream(stream, ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Throws IOException rather than RuntimeException. limit is compared with a position that
     * includes the 6-byte header, so limit 20 leaves 14 data bytes; a limit of 0 disables the
     * check.
     */
    private static void checkChunk(Ch chunk, int tSize) throws IOException {
        if (chunk.limit > 0 && chunk.position + tSize > chunk.limit) {
            throw new IOException("Chunk space exceed");
        }
    }

    public final float readFloat(Ch chunk) throws IOException {
        checkChunk(chunk, 4);
        chunk.position += 4;
        return this.stream.readFloat();
    }

    public final int readUnsignedByte(Ch chunk) throws IOException {
        checkChunk(chunk, 1);
        chunk.position += 1;
        return this.stream.readByte() & 255;
    }

    /**
     * Stops at the first zero byte with no padding byte after it; 256 non-zero bytes give a
     * 256-byte string and no terminator is consumed.
     */
    public final String readString(Ch chunk) throws IOException {
        byte[] bytes = new byte[256];

        for(int i = 0; i < 256; ++i) {
            bytes[i] = (byte)this.readUnsignedByte(chunk);
            if (bytes[i] == 0) {
                return new String(bytes, 0, i);
            }
        }

        return new String(bytes);
    }

    public final Ch openChunk() {
        Ch chunk = new Ch();
        chunk.position = 0;

        // A failed header read leaves the default values in place.
        try {
            chunk.type = this.readUnsignedShort(chunk);
        } catch (IOException e) {
        }

        try {
            chunk.limit = this.readInt(chunk);
        } catch (IOException e) {
        }

        return chunk;
    }

    /**
     * An empty destination gives a size of 0, which passes the check and reads nothing.
     */
    public final void readFloats(Ch chunk, float[] destination) throws IOException {
        int tmpSize = 4 * destination.length;
        checkChunk(chunk, tmpSize);
        chunk.position += tmpSize;
        this.stream.readFloats(destination, 0, destination.length);
    }

    public final void readUnsignedShorts(Ch chunk, int[] buffer) throws IOException {
        int tmpSize = 2 * buffer.length;
        checkChunk(chunk, tmpSize);
        chunk.position += tmpSize;
        // Reads signed shorts and then masks each one, so the bytes FF FF become 65535 rather than
        // -1.
        short[] shortSource = new short[buffer.length];
        this.stream.readShorts(shortSource, 0, shortSource.length);

        for (int i = 0; i < buffer.length; ++i) {
            buffer[i] = shortSource[i] & '\uffff';
        }
    }

    public final void readInts(Ch chunk, long[] buffer) throws IOException {
        int tmpSize = 4 * buffer.length;
        checkChunk(chunk, tmpSize);
        chunk.position += tmpSize;

        for (int i = 0; i < buffer.length; ++i) {
            // Each int is widened with its sign, so 0xFFFFFFFF is stored as -1, not 4294967295.
            buffer[i] = this.stream.readInt();
        }
    }

    public final int readUnsignedShort(Ch chunk) throws IOException {
        checkChunk(chunk, 2);
        chunk.position += 2;
        return this.stream.readShort() & '\uffff';
    }

    public final int readInt(Ch chunk) throws IOException {
        checkChunk(chunk, 4);
        chunk.position += 4;
        return this.stream.readInt();
    }

    @Override
    public final void close() {
        this.stream.close();
    }

    /**
     * type and limit come from the header; position counts bytes from the chunk's start.
     */
    public static final class Ch {
        public int type;
        int limit = 0;
        int position = 0;

        Ch() {}
    }
}
