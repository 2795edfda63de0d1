package app.render;

import com.ixledex.memory.MemoryAllocator;
import com.ixledex.renderer.Renderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class FloatBuffer2 {
    private FloatBuffer floats;
    private ByteBuffer bytes;
    public long updateStamp;

    public FloatBuffer2() {
        this.updateStamp = 0;
    }

    /**
     * Returns the shared float view, windowed from firstVertex over 16 floats per vertex. For
     * example, firstVertex 0 with 3 vertices gives limit 48. Each call replaces the previous
     * window.
     */
    public final FloatBuffer sliceFloats( int firstVertex, int vertexCount ) {
        ((Buffer) this.floats).limit(firstVertex + (vertexCount << 4));
        ((Buffer) this.floats).position(firstVertex);
        return this.floats;
    }

    /**
     * Releases the buffers and clears the stamp.
     */
    public final void reset() {
        this.floats = null;
        this.bytes = null;
        this.updateStamp = 0;
    }

    /**
     * Ensures room for the given number of vertices, 16 floats each, reusing the current buffer when it is large
     * enough.
     *
     * @param vertexCount The number of vertices to store.
     */
    public final void ensureCapacity( int vertexCount ) {
        // 16 floats of 4 bytes per vertex, so 10 vertices need 640 bytes.
        int vertexBytecount = (vertexCount << 4) << 2;
        if ((this.bytes == null) || (this.bytes.capacity() < vertexBytecount)) {
            this.bytes = MemoryAllocator.newByteBuffer(vertexBytecount);
            this.floats = Renderer.duplicateBuffer(this.bytes).asFloatBuffer();
        }
        else if (this.bytes.capacity() > vertexBytecount) {
            ((Buffer) this.bytes).limit(vertexBytecount);
        }
    }
}
