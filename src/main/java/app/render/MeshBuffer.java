/*
 * Combines SkinBatch entries into one mesh and totals their index, matrix and vertex counts at
 * construction. It holds an IndexBuffer, a GL vertex buffer id and byte buffers. sliceVertices
 * hands out windows of the shared vertex bytes, and destroy frees the GL objects and drops the
 * byte buffers.
 */
package app.render;

import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class MeshBuffer implements IDestroyable {
    public final SkinBatch[] batches;

    public final IndexBuffer indexBuffer;
    public final int matrixCount;
    public final int vertexCount;

    ByteBuffer vertexBytes;
    public int glBufferId;
    ByteBuffer tempBytes;
    ByteBuffer tempBytesAlt;

    public MeshBuffer( SkinBatch[] batches ) {
        this.batches = batches;
        this.indexBuffer = new IndexBuffer();

        int indexCount = 0;
        int matrixCount = 0;
        int vertexCount = 0;
        for (SkinBatch batch : batches) {
            indexCount += batch.indexCount;
            matrixCount += batch.matrixCount;
            vertexCount += batch.vertexCount;
        }
        // Only the count is stored in the index buffer; its byte buffers are not allocated here.
        this.indexBuffer.indexCount = indexCount;
        this.matrixCount = matrixCount;
        this.vertexCount = vertexCount;
    }

    /**
     * Sets the limit and position of the shared vertexBytes and returns that same buffer, so each
     * call replaces the previous window. The window ends vertexCount * 4 bytes after byteOffset.
     */
    public final ByteBuffer sliceVertices( int byteOffset, int vertexCount ) {
        // Four bytes per vertex, so byteOffset 16 with 5 vertices gives position 16 and limit 36.
        // vertexBytes starts null and must be set before this is called.
        int byteCount = vertexCount << 2;
        int byteLimit = byteOffset + byteCount;
        ((Buffer) this.vertexBytes).limit(byteLimit);
        ((Buffer) this.vertexBytes).position(byteOffset);
        return this.vertexBytes;
    }

    @Override
    public final void destroy( IGL igl ) {
        // Frees the index buffer's GL object first, then this mesh's own vertex buffer.
        this.indexBuffer.destroy(igl);
        if (this.glBufferId != 0) {
            igl.glDeleteBuffer(this.glBufferId);
        }
        // Resetting the id to 0 makes a second destroy skip glDeleteBuffer.
        this.glBufferId = 0;
        this.tempBytes = null;
        this.tempBytesAlt = null;
        this.vertexBytes = null;
    }
}
