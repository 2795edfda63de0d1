package app.render;

import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Combines several skin batches. Its totals are the sums of the batch counts: batches with 30 and
 * 12 indices give indexBuffer.indexCount 42.
 */
public final class MeshBuffer implements IDestroyable {
    public final SkinBatch[] batches;

    public final IndexBuffer indexBuffer;
    public final int vertexCount;
    public final int componentCount;

    ByteBuffer vertexBytes;
    public int glBufferId;
    ByteBuffer tempBytes;
    ByteBuffer tempBytesAlt;

    public MeshBuffer( SkinBatch[] batches ) {
        this.batches = batches;
        this.indexBuffer = new IndexBuffer();

        int indexCount = 0;
        int vertexCount = 0;
        int componentCount = 0;
        for (SkinBatch batch : batches) {
            indexCount += batch.indexCount;
            vertexCount += batch.vertexCount;
            componentCount += batch.componentCount;
        }
        // Only the count is set here. The index memory is created by IndexBuffer.allocate.
        this.indexBuffer.indexCount = indexCount;
        this.vertexCount = vertexCount;
        this.componentCount = componentCount;
    }

    /**
     * Sets the limit and position of the shared vertexBytes and returns that same buffer, so each
     * call replaces the previous window. The window ends vertexCount * 4 bytes after firstVertex.
     */
    public final ByteBuffer sliceVertices( int firstVertex, int vertexCount ) {
        int indexBytecount = vertexCount << 2;
        int vertexBytecount = firstVertex + indexBytecount;
        ((Buffer) this.vertexBytes).limit(vertexBytecount);
        ((Buffer) this.vertexBytes).position(firstVertex);
        return this.vertexBytes;
    }

    @Override
    public final void destroy( IGL igl ) {
        this.indexBuffer.destroy(igl);
        if (this.glBufferId != 0) {
            igl.glDeleteBuffer(this.glBufferId);
        }
        this.glBufferId = 0;
        this.tempBytes = null;
        this.tempBytesAlt = null;
        this.vertexBytes = null;
    }
}
