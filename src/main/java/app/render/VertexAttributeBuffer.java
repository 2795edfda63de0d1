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

    public int componentsPerVertex;
    public int stride;
    public int byteSize;

    public boolean dirty;
    public int boundVbo;
    public int boundIbo;
    public int boundTexture;
    public int boundProgram;
    public int boundFramebuffer;
    public int boundVertexArray;

    public VertexAttributeBuffer() {
        this.uploadStamp = 0;
        this.dirtyVersion = 0;
        this.glBufferId = 0;
        this.usage = IGL.GL_STATIC_DRAW;
        this.rawBytes = null;
        this.floatView = null;
        this.byteView = null;
        this.componentsPerVertex = 0;
        this.stride = 0;
        this.byteSize = 0;

        // Starts every bound* field at -1 with dirty cleared, the same state resetCaches restores
        // later.
        this.resetCaches();
    }

    /**
     * byteView is created lazily from rawBytes. The window starts at firstVertex * 4 bytes and
     * spans componentsPerVertex * 4 bytes. For example, firstVertex 8 with 3 components gives
     * position 32 and limit 44.
     */
    public final ByteBuffer sliceBytes( int firstVertex ) {
        if (this.byteView == null) {
            this.byteView = Renderer.duplicateBuffer(this.rawBytes);
        }
        int indexBytecount = firstVertex << 2;
        int vertexBytecount = (this.componentsPerVertex << 2) + indexBytecount;
        ((Buffer) this.byteView).limit(vertexBytecount);
        ((Buffer) this.byteView).position(indexBytecount);
        return this.byteView;
    }

    /**
     * Resets the limit to the full capacity first, so an earlier floatsRange window cannot cut
     * this view short.
     */
    final FloatBuffer floatsFrom( int firstVertex ) {
        ((Buffer) this.floatView).limit(this.floatView.capacity());
        ((Buffer) this.floatView).position(firstVertex);
        return this.floatView;
    }

    /**
     * The limit is firstVertex plus componentsPerVertex * vertexCount floats. For example, 6 + 3 *
     * 4 = 18.
     */
    final FloatBuffer floatsRange( int firstVertex, int vertexCount ) {
        int floatsPerVertexCount = this.componentsPerVertex * vertexCount;
        ((Buffer) this.floatView).limit(firstVertex + floatsPerVertexCount);
        ((Buffer) this.floatView).position(firstVertex);
        return this.floatView;
    }

    /**
     * Reallocates only when byteSize exceeds the current capacity, so a smaller size keeps the
     * larger buffer. A byteSize of 0 or less drops all buffers. byteView is cleared so sliceBytes
     * rebuilds it over the new memory.
     */
    public final void allocate() {
        if (this.byteSize > 0) {
            if ((this.rawBytes == null) || (this.rawBytes.capacity() < this.byteSize)) {
                this.rawBytes = MemoryAllocator.newByteBuffer(this.byteSize);
                this.floatView = Renderer.duplicateBuffer(this.rawBytes).asFloatBuffer();
                this.byteView = null;
            }
        }
        else {
            this.rawBytes = null;
            this.floatView = null;
            this.byteView = null;
        }
    }

    /**
     * Adopts the given buffer as the backing memory and rebuilds the float view over it. byteView
     * is recreated lazily, and null clears every view.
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
        this.boundVbo = -1;
        this.boundIbo = -1;
        this.boundTexture = -1;
        this.boundProgram = -1;
        this.boundFramebuffer = -1;
        this.boundVertexArray = -1;

        this.dirty = false;
    }

    @Override
    public final void destroy( IGL igl ) {
        if (this.glBufferId != 0) {
            igl.glDeleteBuffer(this.glBufferId);
        }
        this.glBufferId = 0;
        // usage returns to its initial value, so a reused object starts out like a new one.
        this.usage = IGL.GL_STATIC_DRAW;

        this.setBackingBuffer(null);
    }
}
