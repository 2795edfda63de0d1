/*
 * Keeps one GPU vertex buffer and one GPU index buffer that batches are streamed into and drawn
 * from. upload appends a batch's vertex and index bytes behind the bytes earlier uploads used. If
 * the batch's own layout doesn't match the requested attributes, it first packs the chosen texture
 * coordinate, normal and color blocks behind the positions. upload then records the byte offsets
 * and attribute flags. draw reads those recorded values, so it renders the data stored by the
 * latest upload. When either buffer runs out of room it is re-specified and writing restarts at
 * offset 0. destroy deletes both buffers, and the next upload creates them again.
 */
package app.render;

import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.HwVao;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class BatchBuffers implements IDestroyable {
    /**
     * GL buffer names; 0 means not yet created or already deleted, which makes upload generate a
     * new one.
     */
    private int vertexBuffer;
    private int indexBuffer;
    /**
     * Storage size in bytes; starts at 2048 and is only raised when a single batch is larger than
     * the whole buffer.
     */
    private int vertexCapacity = 2048;
    /**
     * End of the bytes written so far, rounded up to 4; the next upload starts writing here.
     */
    private int vertexUsed;
    /**
     * Byte offset of the latest upload's vertices, used by draw as the base of every attribute
     * pointer.
     */
    private int vertexOffset;
    /**
     * Index-buffer counterparts of the three vertex fields above, with the same rules.
     */
    private int indexCapacity = 2048;
    private int indexUsed;
    private int indexOffset;
    /**
     * Attribute flags of the latest upload; draw enables only these, and matchesLayout compares
     * against them.
     */
    private boolean useTexCoords;
    private boolean useNormals;
    private boolean useColors;
    /**
     * Byte offsets of each attribute block relative to vertexOffset; 0 when the attribute is not
     * included.
     */
    private int texCoordOffset = 0;
    private int normalOffset = 0;
    private int colorOffset = 0;

    /**
     * Throws IllegalStateException when the context lacks VBO support; all offsets computed here
     * are relative to the start of this batch's vertex data.
     */
    public final void upload(IGL gl, Batch batch, boolean includeUv, boolean includeNormals, boolean includeColors) {
        if (!BatchBuffers.supportsVbo(gl))
            throw new IllegalStateException();

        // Buffers are created lazily, on the first upload or after destroy, with storage sized by
        // the current capacity.
        if (vertexBuffer == 0) {
            vertexBuffer = gl.glGenBuffer();
            reallocVertexBuffer(gl, vertexCapacity);
        }

        if (indexBuffer == 0) {
            indexBuffer = gl.glGenBuffer();
            reallocIndexBuffer(gl, indexCapacity);
        }

        // If a buffer name is still 0, upload returns without writing and keeps the previous
        // offsets and flags.
        boolean ready = vertexBuffer != 0 && indexBuffer != 0;
        if (!ready) return;

        // The new batch goes right behind the previous one.
        vertexOffset = vertexUsed;
        indexOffset = indexUsed;
        useTexCoords = includeUv;
        useNormals = includeNormals;
        useColors = includeColors;

        texCoordOffset = 0;
        normalOffset = 0;
        colorOffset = 0;

        int vertexBytes;
        boolean matchesLayout = batch.isSizeMatching(includeUv, includeNormals, includeColors);
        // When the batch's layout already matches the request, its bytes are uploaded as they are
        // and its own attribute offsets are reused.
        if (matchesLayout) {
            vertexBytes = batch.getVertexBytes(includeUv, includeNormals, includeColors);
            texCoordOffset = batch.uvOffset;
            normalOffset = batch.normalOffset;
            colorOffset = batch.colorOffset;
        } else {
            // attributes are packed one after another behind the positions
            vertexBytes = batch.getVertexByteSize();
            // Example: 120 position bytes, 80 UV bytes and 40 color bytes without normals give
            // texCoordOffset 120, colorOffset 200 and vertexBytes 240.
            if (includeUv) {
                texCoordOffset = vertexBytes;
                vertexBytes += batch.getUvByteSize();
            }
            if (includeNormals) {
                normalOffset = vertexBytes;
                vertexBytes += batch.getNormalByteSize();
            }
            if (includeColors) {
                colorOffset = vertexBytes;
                vertexBytes += batch.getColorByteSize();
            }
        }

        // Only the bytes between the index buffer's position and limit are counted.
        int indexBytes = batch.indexBytes.remaining();

        int vertexRemaining = vertexCapacity - vertexOffset;
        // A batch that doesn't fit behind the used range re-specifies the buffer, which resets the
        // offsets to 0 so this batch is written from the start. Example: with 1500 of 2048 bytes
        // used, a 700-byte batch keeps 2048 and writes at 0, while a 3000-byte batch grows the
        // capacity to 3072.
        if (vertexRemaining < vertexBytes) {
            if (vertexCapacity < vertexBytes) {
                int growCapacity = roundUpChunk(vertexBytes);
                reallocVertexBuffer(gl, growCapacity);
            } else {
                reallocVertexBuffer(gl, vertexCapacity);
            }
        }
        // Checked independently of the vertex buffer, so one buffer can restart at 0 while the
        // other keeps appending.
        int indexRemaining = indexCapacity - indexOffset;
        if (indexRemaining < indexBytes) {
            if (indexCapacity < indexBytes) {
                int growCapacity = roundUpChunk(indexBytes);
                reallocIndexBuffer(gl, growCapacity);
            } else {
                reallocIndexBuffer(gl, indexCapacity);
            }
        }

        // Both buffers are bound only for the sub-data writes and are unbound afterwards.
        gl.glBindBuffer(34962, vertexBuffer);
        gl.glBindBuffer(IGL.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);

        if (matchesLayout) {
            gl.glBufferSubData(34962, vertexOffset, batch.vertexBytes);
        } else {
            BufferPool.push();
            // The temporary buffer belongs to the BufferPool push/pop scope, so it is uploaded
            // before the matching pop.
            ByteBuffer tmp = BufferPool.useByteBuffer(vertexBytes);
            if (batch.isSizeMatching(includeUv, includeNormals, includeColors)) {
                tmp.put(batch.vertexBytes);
            } else {
                // The source's position and limit are saved and restored, so the batch is left as
                // it was after its blocks are copied out.
                int pos = batch.vertexBytes.position();
                int lim = batch.vertexBytes.limit();

                ((Buffer) batch.vertexBytes).limit(0 + batch.getVertexByteSize());
                ((Buffer) batch.vertexBytes).position(0);
                // Positions come first, read from the start of the batch's vertex bytes.
                tmp.put(batch.vertexBytes);

                // Each block is copied only when the batch has it and the caller asked for it, in
                // the same uv, normal, color order used for the offsets above.
                if (batch.hasTexCoords() && includeUv) {
                    ((Buffer) batch.vertexBytes).limit(batch.uvOffset + batch.getUvByteSize());
                    ((Buffer) batch.vertexBytes).position(batch.uvOffset);
                    tmp.put(batch.vertexBytes);
                }
                if (batch.hasNormals() && includeNormals) {
                    ((Buffer) batch.vertexBytes).limit(batch.normalOffset + batch.getNormalByteSize());
                    ((Buffer) batch.vertexBytes).position(batch.normalOffset);
                    tmp.put(batch.vertexBytes);
                }
                if (batch.hasColors() && includeColors) {
                    ((Buffer) batch.vertexBytes).limit(batch.colorOffset + batch.getColorByteSize());
                    ((Buffer) batch.vertexBytes).position(batch.colorOffset);
                    tmp.put(batch.vertexBytes);
                }
                ((Buffer) batch.vertexBytes).limit(lim);
                ((Buffer) batch.vertexBytes).position(pos);
            }
            ((Buffer) tmp).rewind();
            gl.glBufferSubData(34962, vertexOffset, tmp);
            BufferPool.pop();
        }
        gl.glBufferSubData(IGL.GL_ELEMENT_ARRAY_BUFFER, indexOffset, batch.indexBytes);

        gl.glBindBuffer(34962, 0);
        gl.glBindBuffer(IGL.GL_ELEMENT_ARRAY_BUFFER, 0);

        // Rounding up to 4 keeps the next upload's start aligned; for example, an end of 243
        // becomes 244.
        vertexUsed = BatchBuffers.roundUp4(vertexOffset + vertexBytes);
        indexUsed = BatchBuffers.roundUp4(indexOffset + indexBytes);
    }

    // next multiple of 1024 above size
    private static final int roundUpChunk(int size) {
        // Example: 1000 gives 1024, and an exact 2048 gives 3072, so for non-negative sizes the
        // result is strictly larger than size.
        return (size / 0x400 + 1) << 10;
    }

    /**
     * True when the given flags equal those recorded by the latest upload.
     */
    public final boolean matchesLayout(boolean includeUv, boolean includeNormals, boolean includeColors) {
        return useTexCoords == includeUv && useNormals == includeNormals && useColors == includeColors;
    }

    @Override
    public final void destroy(IGL gl) {
        // Names are zeroed after deletion, so a later upload generates new buffers and a second
        // destroy does nothing.
        if (vertexBuffer != 0) {
            gl.glDeleteBuffer(vertexBuffer);
            vertexBuffer = 0;
        }
        if (indexBuffer != 0) {
            gl.glDeleteBuffer(indexBuffer);
            indexBuffer = 0;
        }
    }

    /**
     * Binds both buffers into vao and points each attribute at its block. Stride is 0 because each
     * attribute sits in its own tightly packed block rather than being interleaved.
     */
    public final void draw(IGL gl, int instances, HwVao vao, Batch batch, boolean complex3d, int positionLocation, int texCoordLocation, int normalLocation, int colorLocation) {
        vao.bind(gl);
        vao.bindBuffer(gl, 34962, vertexBuffer);
        vao.bindBuffer(gl, IGL.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        // complex3d uses generic attribute arrays at the given locations; otherwise the same
        // offsets go through client-state arrays, and the location arguments are not used.
        if (complex3d) {
            vao.enableVertexAttribArray(gl, positionLocation, 3, IGL.GL_FLOAT, false, 0, vertexOffset, 0);
            // The batch's texCoordCount sets how many components each texture coordinate has.
            if (useTexCoords)
                vao.enableVertexAttribArray(gl, texCoordLocation, batch.texCoordCount, IGL.GL_FLOAT, false, 0, vertexOffset + texCoordOffset, 0);
            if (useNormals)
                vao.enableVertexAttribArray(gl, normalLocation, 3, IGL.GL_FLOAT, false, 0, vertexOffset + normalOffset, 0);
            // Colors are read as four normalized components per vertex.
            if (useColors)
                vao.enableVertexAttribArray(gl, colorLocation, 4, 5121, true, 0, vertexOffset + colorOffset, 0);
        } else {
            vao.enableClientState(gl, 32884, 3, IGL.GL_FLOAT, 0, vertexOffset);
            if (useTexCoords)
                vao.enableClientState(gl, 32888, batch.texCoordCount, IGL.GL_FLOAT, 0, vertexOffset + texCoordOffset);
            if (useNormals)
                vao.enableClientState(gl, 32885, 3, IGL.GL_FLOAT, 0, vertexOffset + normalOffset);
            if (useColors)
                vao.enableClientState(gl, 32886, 4, 5121, 0, vertexOffset + colorOffset);
        }
        vao.bindEnd(gl);
        // User attributes are bound after bindEnd.
        batch.bindUserAttributes(gl, vao);
        // Indices are shorts when batch.shortIndices is set and ints otherwise. indexOffset is a byte
        // offset into the element buffer.
        int indexType = batch.shortIndices ? IGL.GL_UNSIGNED_SHORT : IGL.GL_UNSIGNED_INT;
        // Both 0 and 1 instances take the plain draw call.
        if (instances > 1) {
            gl.glDrawElementsInstanced(batch.primitiveType, batch.getNumIndices(), indexType, indexOffset, instances);
        } else {
            gl.glDrawElements(batch.primitiveType, batch.getNumIndices(), indexType, indexOffset);
        }
        vao.unbind(gl);
    }

    /**
     * Re-specifying the storage resets used and offset to 0, so the data of earlier uploads is no
     * longer tracked.
     */
    private final void reallocVertexBuffer(IGL gl, int capacity) {
        vertexCapacity = capacity;
        vertexUsed = 0;
        vertexOffset = 0;
        BatchBuffers.allocBuffer(gl, vertexBuffer, 34962, vertexCapacity);
    }

    private final void reallocIndexBuffer(IGL gl, int capacity) {
        indexCapacity = capacity;
        indexUsed = 0;
        indexOffset = 0;
        BatchBuffers.allocBuffer(gl, indexBuffer, IGL.GL_ELEMENT_ARRAY_BUFFER, indexCapacity);
    }

    /**
     * Allocates capacity bytes with no initial data; a capacity of 0 or less leaves the buffer
     * without new storage.
     */
    private static final void allocBuffer(IGL gl, int buffer, int target, int capacity) {
        if (capacity > 0) {
            gl.glBindBuffer(target, buffer);
            gl.glBufferData(target, capacity, null, 35040);
            gl.glBindBuffer(target, 0);
        }
    }

    // round up to a multiple of 4
    private static final int roundUp4(int offset) {
        // Example: 10 gives 3 chunks and returns 12, while 8 gives 2 chunks and returns 8.
        int chunks = offset / 4 + (offset % 4 == 0 ? 0 : 1);
        return chunks << 2;
    }

    /**
     * upload throws IllegalStateException when this returns false.
     */
    public static final boolean supportsVbo(IGL gl) {
        return gl.isSupported(GLApiExt.vbo);
    }
}
