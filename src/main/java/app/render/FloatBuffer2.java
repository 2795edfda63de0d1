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
     * Returns the shared float view, windowed from floatOffset over 16 floats per matrix. For
     * example, floatOffset 0 with 3 matrices gives limit 48. Each call replaces the previous
     * window.
     */
    public final FloatBuffer sliceFloats( int floatOffset, int matrixCount ) {
        ((Buffer) this.floats).limit(floatOffset + (matrixCount << 4));
        ((Buffer) this.floats).position(floatOffset);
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
     * Ensures room for the given number of matrices, 16 floats each, reusing the current buffer when it is large
     * enough.
     *
     * @param matrixCount The number of matrices to store.
     */
    public final void ensureCapacity( int matrixCount ) {
        // 16 floats of 4 bytes per matrix, so 10 matrices need 640 bytes.
        int byteCount = (matrixCount << 4) << 2;
        if ((this.bytes == null) || (this.bytes.capacity() < byteCount)) {
            this.bytes = MemoryAllocator.newByteBuffer(byteCount);
            this.floats = Renderer.duplicateBuffer(this.bytes).asFloatBuffer();
        }
        else if (this.bytes.capacity() > byteCount) {
            ((Buffer) this.bytes).limit(byteCount);
        }
    }
}
