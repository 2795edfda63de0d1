package app.render;

import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Renderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * CPU-side index data, as 16-bit or 32-bit indices, and the GL element array buffer it is uploaded to.
 */
public final class IndexBuffer implements IDestroyable {
    /**
     * All the buffer views below share the memory of backingBytes.
     */
    int indexCount;

    IntBuffer intIndices;
    ShortBuffer shortIndices;
    ByteBuffer indexBytes;

    IntBuffer intIndicesAlt;
    ShortBuffer shortIndicesAlt;

    ByteBuffer backingBytes;
    int indexType;
    int glBufferId;

    public IndexBuffer() {
        this.indexCount = 0;

        this.backingBytes = null;
        this.glBufferId = 0;
        this.indexType = 0;
    }

    /**
     * Uses 16-bit indices when vertexCount is at most 65534 and 32-bit indices above that. For
     * example, 1000 indices over 70000 vertices need 4000 bytes. A backing buffer that is already
     * large enough is reused, and the views of the used index type are recreated over it. The
     * views of the unused index type are set to null.
     */
    public final void allocate( int indexCount, int vertexCount ) {
        this.indexCount = indexCount;

        if (vertexCount > 65534) {
            this.indexType = IGL.GL_UNSIGNED_INT;
            int indexBytecount = indexCount << 2;
            if ((backingBytes == null) || (backingBytes.capacity() < indexBytecount)) {
                this.backingBytes = MemoryAllocator.newByteBuffer(indexBytecount);
                // Each view is a separate duplicate over the same memory, so each keeps its own
                // position and limit.
                this.indexBytes = Renderer.duplicateBuffer(this.backingBytes);
                this.intIndices = Renderer.duplicateBuffer(this.backingBytes).asIntBuffer();
                this.intIndicesAlt = Renderer.duplicateBuffer(this.backingBytes).asIntBuffer();
            }
            else {
                ((Buffer) this.backingBytes).limit(indexBytecount);
                ((Buffer) this.indexBytes).limit(indexBytecount);
                this.intIndices = Renderer.duplicateBuffer(this.backingBytes).asIntBuffer();
                this.intIndicesAlt = Renderer.duplicateBuffer(this.backingBytes).asIntBuffer();
            }
            this.shortIndices = null;
            this.shortIndicesAlt = null;
        }
        else {
            this.indexType = IGL.GL_UNSIGNED_SHORT;
            int indexBytecount = indexCount << 1;
            if ((this.backingBytes == null) || (this.backingBytes.capacity() < indexBytecount)) {
                this.backingBytes = MemoryAllocator.newByteBuffer(indexBytecount);
                this.indexBytes = Renderer.duplicateBuffer(this.backingBytes);
                this.shortIndices = Renderer.duplicateBuffer(this.backingBytes).asShortBuffer();
                this.shortIndicesAlt = Renderer.duplicateBuffer(this.backingBytes).asShortBuffer();
            }
            else {
                ((Buffer) this.backingBytes).limit(indexBytecount);
                ((Buffer) this.indexBytes).limit(indexBytecount);
                this.shortIndices = Renderer.duplicateBuffer(this.backingBytes).asShortBuffer();
                this.shortIndicesAlt = Renderer.duplicateBuffer(this.backingBytes).asShortBuffer();
            }
            this.intIndices = null;
            this.intIndicesAlt = null;
        }
    }

    /**
     * Uploads the index data to the GPU buffer, if one was created.
     */
    public final void upload( IGL igl ) {
        // Until ensureBuffer has produced an id, nothing is uploaded and the views are kept.
        if (this.glBufferId != 0) {
            int indexSize = (this.indexType == IGL.GL_UNSIGNED_SHORT) ? 2 : 4;
            // The upload size comes from indexCount rather than the buffer capacity. For example,
            // 300 short indices upload 600 bytes.
            int indexBytecount = this.indexCount * indexSize;

            igl.glBindBuffer(IGL.GL_ELEMENT_ARRAY_BUFFER, this.glBufferId);
            igl.glBufferData(IGL.GL_ELEMENT_ARRAY_BUFFER, indexBytecount, this.indexBytes, IGL.GL_STATIC_DRAW);
            igl.glBindBuffer(IGL.GL_ELEMENT_ARRAY_BUFFER, 0);

            // The typed index views are dropped once the data is uploaded.
            this.shortIndices = null;
            this.shortIndicesAlt = null;
            this.intIndices = null;
            this.intIndicesAlt = null;
        }
    }

    /**
     * Generates the GL buffer only once. Returns false when generation gave id 0.
     */
    public final boolean ensureBuffer( IGL igl ) {
        if (this.glBufferId == 0) {
            this.glBufferId = igl.glGenBuffer();
        }
        return (this.glBufferId != 0);
    }

    @Override
    public final void destroy( IGL igl ) {
        if (this.glBufferId != 0) {
            igl.glDeleteBuffer(this.glBufferId);
        }
        // Cleared so that a second destroy does not delete the buffer again.
        this.glBufferId = 0;

        this.backingBytes = null;

        this.indexBytes = null;

        this.shortIndices = null;
        this.shortIndicesAlt = null;
        this.intIndices = null;
        this.intIndicesAlt = null;

        this.indexType = 0;
    }
}
