/*
 * Splits a skinned mesh part into parts that each reference at most IxleDex.MAX_NUM_HW_MATRICES
 * matrices. The part's faces are queued and groups are filled greedily. The first queued face
 * whose non-zero-weight matrices fit in the group's free slots adds those matrices. Every queued
 * face fully covered by the group's matrices then moves into the group. Each finished group
 * becomes a SkinPart whose vertices refer to slots in the group's matrix array. Its matrixIndices
 * maps each slot back through the source part's matrixIndices.
 */
package app.render;

import com.ixledex.IxleDex;
import com.ixledex.math.MathFunc;
import com.ixledex.model.Face;
import com.ixledex.model.Faces;
import com.ixledex.model.SkinVertices;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

final class SkinBatchSplitter {
    static Array<SkinPart> splitIntoParts(SkinPart part) {
        int faceIndice;
        FaceQueue faceQueue = new FaceQueue(part.vertices);
        Faces faces = part.faces;
        for (int i = 0; i < faces.getNumFaces(); ++i) {
            // A new Face is passed for each index, so every queued entry is a separate object.
            Face t = new Face();
            t = faces.get(i, t);
            faceQueue.faces.add(t);
        }
        Array matrixGroups = new Array();
        // Each pass of this loop closes one group. The chosen face always moves, because its
        // matrices were just added, so the queue shrinks and the loop ends.
        while (faceQueue.hasFaces()) {
            MatrixGroup matrixGroup = new MatrixGroup();
            // Even a full group loops again, but then only faces needing no new matrices fit, and
            // those were already moved, so the search fails and the group closes.
            while (matrixGroup.matrices.size() <= IxleDex.MAX_NUM_HW_MATRICES && faceQueue.hasFaces()) {
                // find the first face whose new matrices still fit into this group
                HashSet<Integer> facesNewMatrices = null;
                Iterator<Face> faceIterator = faceQueue.faces.iterator();
                while (faceIterator.hasNext()) {
                    Face face = faceIterator.next();
                    HashSet<Integer> newMatrices = new HashSet<Integer>();
                    for (faceIndice = 0; faceIndice < 3; ++faceIndice) {
                        int nextVertex = face.getIndice(faceIndice);
                        for (int i = 0; i < 4; ++i) {
                            // Zero-weight influences are skipped, so unused influence entries take
                            // no matrix slot.
                            if (!(faceQueue.vertices.getWeight(nextVertex, i) != 0.0f)) continue;
                            int currentMatrixID = faceQueue.vertices.getMatrixID(nextVertex, i);
                            matrixGroup.collectNewMatrix(newMatrices, currentMatrixID);
                        }
                    }
                    // Example: with the group holding {2, 5} and a face using 5 and 7, newMatrices
                    // is {7}, which needs one free slot.
                    if (newMatrices.size() > IxleDex.MAX_NUM_HW_MATRICES - matrixGroup.matrices.size()) continue;
                    facesNewMatrices = newMatrices;
                    break;
                }
                // No queued face fits: for an empty group this means one face alone needs too many
                // matrices; otherwise the group is closed and a new one starts.
                if (facesNewMatrices == null) {
                    if (matrixGroup.matrices.isEmpty()) {
                        throw new IllegalArgumentException("A face uses more than " + IxleDex.MAX_NUM_HW_MATRICES + " matrices");
                    }
                    break;
                }
                matrixGroup.addMatrices(facesNewMatrices);
                SkinBatchSplitter.moveCoveredFaces(faceQueue, matrixGroup);
            }
            matrixGroups.add(matrixGroup);
        }
        Array parts = new Array();
        for (int batchId = 0; batchId < matrixGroups.size(); ++batchId) {
            MatrixGroup group = (MatrixGroup)matrixGroups.get(batchId);
            // Example: an array [3, 8] gives slots 3→0 and 8→1, and globalMatrices becomes
            // part.matrixIndices[3] and part.matrixIndices[8].
            int[] globalMatrices = MathFunc.indiceSetToArray(group.matrices);
            HashMap altMatrices = new HashMap();
            for (int slot = 0; slot < globalMatrices.length; ++slot) {
                int globalMatrixIndex = globalMatrices[slot];
                altMatrices.put(globalMatrixIndex, slot);
                globalMatrices[slot] = part.matrixIndices[globalMatrixIndex];
            }
            Faces newFaces = new Faces(group.faces.size());
            // Keeps the source vertex count so face indices stay valid; only vertices used by this
            // group's faces are written.
            SkinVertices newVertices = new SkinVertices(part.vertices.length);
            for (int j = 0; j < newFaces.getNumFaces(); ++j) {
                Face face = group.faces.get(j);
                newFaces.set(j, face);
                for (int k = 0; k < 3; ++k) {
                    int indice = face.getIndice(k);
                    for (int l = 0; l < 4; ++l) {
                        float weight = part.vertices.getWeight(indice, l);
                        int newMatrixIndex = 0;
                        // Zero-weight influences and matrices without a slot get slot 0, and the
                        // weight is copied unchanged.
                        if (weight != 0.0f) {
                            Integer altMatrix = (Integer)altMatrices.get(part.vertices.getMatrixID(indice, l));
                            if (altMatrix != null) {
                                newMatrixIndex = altMatrix;
                            }
                        }
                        newVertices.set(indice, l, newMatrixIndex, weight);
                    }
                }
            }
            parts.add(new SkinPart(newFaces, newVertices, globalMatrices));
        }
        return parts;
    }

    private static int moveCoveredFaces(FaceQueue faceQueue, MatrixGroup matrixGroup) {
        HashSet<Integer> facesNewMatrices;
        int movedFaces = 0;
        // Walks backwards so removing entry j does not shift entries still to be visited.
        for (int j = faceQueue.faces.size() - 1; j >= 0; --j) {
            Face face = faceQueue.faces.get(j);
            facesNewMatrices = new HashSet<Integer>();
            for (int k = 0; k < 3; ++k) {
                int indice = face.getIndice(k);
                for (int l = 0; l < 4; ++l) {
                    if (!(faceQueue.vertices.getWeight(indice, l) != 0.0f)) continue;
                    int matID = faceQueue.vertices.getMatrixID(indice, l);
                    matrixGroup.collectNewMatrix(facesNewMatrices, matID);
                }
            }
            // Only faces that need no new matrices move; the count of moved faces is returned.
            if (!facesNewMatrices.isEmpty()) continue;
            matrixGroup.faces.add(face);
            faceQueue.faces.remove(j);
            ++movedFaces;
        }
        return movedFaces;
    }

    /**
     * Faces, per-vertex matrix ids and weights, and matrixIndices, indexed by the matrix ids
     * stored in vertices.
     */
    static final class SkinPart {
        public final Faces faces;
        public final SkinVertices vertices;
        public final int[] matrixIndices;

        public SkinPart(Faces faces, SkinVertices vertices, int[] matrixIndices) {
            this.faces = faces;
            this.vertices = vertices;
            this.matrixIndices = matrixIndices;
        }
    }

    /**
     * The faces still waiting for a group, plus the source vertices used to read their matrix ids
     * and weights.
     */
    static final class FaceQueue {
        public final Array<Face> faces;
        public final SkinVertices vertices;

        public FaceQueue(SkinVertices vertices) {
            this.faces = new Array();
            this.vertices = vertices;
        }

        public final boolean hasFaces() {
            return !this.faces.isEmpty();
        }
    }

    /**
     * The faces assigned to one output part and the source matrix ids they use; the TreeSet holds
     * each id once.
     */
    static final class MatrixGroup {
        public final Array<Face> faces;
        public final TreeSet<Integer> matrices;

        private MatrixGroup() {
            this.faces = new Array();
            this.matrices = new TreeSet();
        }

        /**
         * Adds matrixIndex only when the group doesn't already hold it, so newMatrices counts just
         * the slots a face would add.
         */
        public final void collectNewMatrix(HashSet<Integer> newMatrices, int matrixIndex) {
            if (!this.matrices.contains(matrixIndex)) {
                newMatrices.add(matrixIndex);
            }
        }

        public final void addMatrices(Iterable<Integer> matrixIndices) {
            for (Integer matrixIndex : matrixIndices) {
                this.matrices.add(matrixIndex);
            }
        }
    }
}
