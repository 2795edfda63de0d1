/*
 * Holds one vertex buffer's CPU data and GL buffer id: a backing byte buffer with a float view and
 * a lazily made byte view over it. allocate or setBackingBuffer installs the backing buffer and
 * rebuilds the float view. The slice methods reposition those shared views and return them, so
 * each call replaces the previous window. Attribute offsets start at -1, and resetCaches restores
 * that; destroy deletes the GL buffer and drops the data.
 */
package app.render;

import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Renderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class VertexAttributeBuffer implements IDestroyable {
    public long uploadStamp;
    public long dirtyVersion;

    public int glBufferId;
    public int usage;

    @Deprecated
    ByteBuffer rawBytes;
    private FloatBuffer floatView;
    private ByteBuffer byteView;

    public int vertexCount;
    public int stride;
    public int byteSize;

    public boolean holdsBindPose;
    public int positionOffset;
    public int uvOffset;
    public int uv2Offset;
    public int tangentOffset;
    public int colorOffset;
    public int normalOffset;

    public VertexAttributeBuffer() {
        this.uploadStamp = 0;
        this.dirtyVersion = 0;
        this.glBufferId = 0;
        // destroy restores this same default usage.
        this.usage = IGL.GL_STATIC_DRAW;
        this.rawBytes = null;
        this.floatView = null;
        this.byteView = null;
        this.vertexCount = 0;
        this.stride = 0;
        this.byteSize = 0;

        // Starts every *Offset field at -1 with holdsBindPose cleared, the same state resetCaches restores
        // later.
        this.resetCaches();
    }

    /**
     * byteView is created lazily from rawBytes. The window starts at offset * 4 bytes and
     * spans vertexCount * 4 bytes. For example, offset 8 with 3 vertices gives
     * position 32 and limit 44.
     */
    public final ByteBuffer sliceBytes( int offset ) {
        // Rebuilt only when null; allocate and setBackingBuffer null it whenever they replace
        // rawBytes, so it covers the current backing buffer.
        if (this.byteView == null) {
            this.byteView = Renderer.duplicateBuffer(this.rawBytes);
        }
        int byteOffset = offset << 2;
        int byteLimit = (this.vertexCount << 2) + byteOffset;
        ((Buffer) this.byteView).limit(byteLimit);
        ((Buffer) this.byteView).position(byteOffset);
        return this.byteView;
    }

    /**
     * Opens the float view from offset to its full capacity. floatView exists only after allocate
     * with a positive byteSize or a non-null backing buffer.
     */
    final FloatBuffer floatsFrom( int offset ) {
        ((Buffer) this.floatView).limit(this.floatView.capacity());
        ((Buffer) this.floatView).position(offset);
        return this.floatView;
    }

    /**
     * The limit is offset plus vertexCount * components floats. For example, 6 + 3 *
     * 4 = 18.
     */
    final FloatBuffer floatsRange( int offset, int components ) {
        int floatCount = this.vertexCount * components;
        ((Buffer) this.floatView).limit(offset + floatCount);
        ((Buffer) this.floatView).position(offset);
        return this.floatView;
    }

    public final void allocate() {
        if (this.byteSize > 0) {
            // A large enough buffer is kept with its contents, so byteSize 400 after 800 reuses
            // the 800-byte buffer and never reallocates when shrinking.
            if ((this.rawBytes == null) || (this.rawBytes.capacity() < this.byteSize)) {
                this.rawBytes = MemoryAllocator.newByteBuffer(this.byteSize);
                this.floatView = Renderer.duplicateBuffer(this.rawBytes).asFloatBuffer();
                this.byteView = null;
            }
        }
        else {
            // A byteSize of zero or less drops the buffer and both views.
            this.rawBytes = null;
            this.floatView = null;
            this.byteView = null;
        }
    }

    /**
     * Unlike allocate, any non-null buffer replaces the current one, whatever its size.
     */
    final void setBackingBuffer( ByteBuffer backing ) {
        if (backing != null) {
            this.rawBytes = backing;
            this.floatView = Renderer.duplicateBuffer(this.rawBytes).asFloatBuffer();
            this.byteView = null;
        }
        else {
            this.rawBytes = null;
            this.floatView = null;
            this.byteView = null;
        }
    }

    public final void resetCaches() {
        this.positionOffset = -1;
        this.uvOffset = -1;
        this.uv2Offset = -1;
        this.tangentOffset = -1;
        this.colorOffset = -1;
        this.normalOffset = -1;

        this.holdsBindPose = false;
    }

    @Override
    public final void destroy( IGL igl ) {
        if (this.glBufferId != 0) {
            igl.glDeleteBuffer(this.glBufferId);
        }
        this.glBufferId = 0;
        this.usage = IGL.GL_STATIC_DRAW;

        // Passing null clears rawBytes and both views through the same path setBackingBuffer uses.
        this.setBackingBuffer(null);
    }
}
