/*
 * Holds one skinning batch: the matrix indices it uses, limited to MAX_NUM_HW_MATRICES entries,
 * plus mutable offsets and counts for its indices, matrices, weights and vertices.
 */
package app.render;

import com.ixledex.IxleDex;

final class SkinBatch {
    public final int[] matrixIndices;

    public int firstIndex;
    public int matrixFloatOffset;

    public int indexCount;
    public int matrixIdOffset;
    public int matrixCount;
    public int weightOffset;

    public int vertexCount;

    public SkinBatch( int[] matrixIndices ) {
        this.matrixIndices = matrixIndices;

        if (matrixIndices.length > IxleDex.MAX_NUM_HW_MATRICES) {
            throw new IllegalArgumentException(matrixIndices.length + " > " + IxleDex.MAX_NUM_HW_MATRICES);
        }
    }
}
