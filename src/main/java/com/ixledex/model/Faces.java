package com.ixledex.model;

import com.ixledex.io.ByteInputStream;

import java.io.IOException;

/**
 * Holds the {@linkplain #indices face indices} of triangle faces.
 */
public final class Faces {

    /**
     * Number of vertex indices per face.
     */
    public static final int NUM_VERTICES = 3;

    /**
     * The face count always equals indices.length / 3.
     */
    final int numFaces;
    final int[] indices;

    /**
     * Creates a new, empty faces object of the specified size. To fill the faces, retrieve its {@link #raw() indices}
     * array and apply the faces to it one by one, using the same vertex order as {@link #get(int, Face)}.
     *
     * @param numFaces
     *     the number of faces to populate.
     */
    public Faces(final int numFaces) {
        this.numFaces = numFaces;
        // The indices start at zero. For example, 4 faces give 12 slots.
        indices = new int[numFaces * NUM_VERTICES];
    }

    /**
     * Creates a new faces instance with the given indices.
     *
     * @param indices
     *     the array with the faces. The array length must be a multiple of <code>3</code>.
     *
     * @throws IllegalArgumentException
     *     If the {@code indices} array length is not a multiple of <code>3</code>.
     */
    public Faces(final int[] indices) {
        if (indices.length % NUM_VERTICES != 0) {
            throw new IllegalArgumentException();
        }
        numFaces = indices.length / NUM_VERTICES;
        // The array is kept as given, so later writes through it or through raw() change these
        // faces.
        this.indices = indices;
    }

    /**
     * Layout: one leading byte that is read and skipped, then the face count, then count * 3 ints.
     */
    static final Faces read(final ByteInputStream dataIn) throws IOException {
        dataIn.readByte();

        final Faces f = new Faces(dataIn.readInt());
        dataIn.readInts(f.indices, 0, f.indices.length);
        return f;
    }

    /**
     * Fills {@code face} with the indices of the {@code index}-th primitive.
     *
     * @param index
     *     the face index.
     * @param face
     *     the face object to populate.
     *
     * @return the input face object.
     */
    public final Face get(int index, final Face face) {
        // Face n uses slots 3n to 3n+2. For example, face 4 reads indices 12, 13 and 14.
        index *= NUM_VERTICES;
        face.set(indices[index], indices[index + 1], indices[index + 2]);
        return face;
    }

    /**
     * Gets the indices of the {@code index}-th primitive.
     *
     * @param index
     *     the face index.
     * @param face
     *     the face to populate.
     *
     * @return the {@code face} array.
     */
    public final int[] get(int index, final int[] face) {
        index *= NUM_VERTICES;
        face[0] = indices[index];
        face[1] = indices[index + 1];
        face[2] = indices[index + 2];
        return face;
    }

    /**
     * Gets the number of primitives in this instance.
     */
    public final int getNumFaces() {
        return numFaces;
    }

    /**
     * Gets the number of vertex indices in this instance. The length is always a multiple of <code>3</code> which is
     * the number of indices per primitive.
     */
    public final int getNumIndices() {
        return indices.length;
    }

    /**
     * Returns the underlying indices array.
     */
    public final int[] raw() {
        return indices;
    }

    /**
     * Sets the {@code index}-th primitive indices.
     *
     * @param index
     *     the destination face index.
     * @param src
     *     the source face data.
     *
     * @return this instance for chaining.
     */
    public final Faces set(final int index, final Face src) {
        return set(index, src.indices);
    }

    /**
     * Sets the {@code index}-th primitive indices.
     *
     * @param index
     *     the destination face index.
     * @param src
     *     the data to set.
     *
     * @return this instance for chaining.
     */
    public final Faces set(int index, final int[] src) {
        // Converts the face index to its first slot, as in get.
        index *= NUM_VERTICES;

        // The highest slot is written first. An out-of-range index then throws before any slot
        // changes, so no face is ever half written.
        indices[index + 2] = src[2];
        indices[index + 1] = src[1];
        indices[index] = src[0];
        return this;
    }

    /**
     * Fills this object with the indices of the {@code source}.
     *
     * @param src
     *     the source face data.
     *
     * @return this instance for chaining.
     */
    public final Faces set(final Faces src) {
        // Copies exactly this instance's index count. src must hold at least that many; any extra
        // indices in src are ignored.
        System.arraycopy(src.indices, 0, indices, 0, indices.length);
        return this;
    }

    /**
     * Extracts the primitive at {@code startIndex} and the following ones.
     *
     * @param startIndex
     *     the index of the first primitive in the subregion.
     * @param numFaces
     *     the number of faces required.
     *
     * @return the subregion.
     */
    public final Faces subRegion(final int startIndex, final int numFaces) {
        final Faces f = new Faces(numFaces);
        // Copies rather than shares. For example, startIndex 2 and numFaces 3 copy slots 6 through
        // 14.
        System.arraycopy(indices, startIndex * NUM_VERTICES, f.indices, 0, numFaces * NUM_VERTICES);
        return f;
    }
}
