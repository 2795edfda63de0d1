package com.ixledex.physics;

import com.ixledex.math.Vec3;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.VertexData;
import com.ixledex.model.util.HashVec3;
import com.ixledex.util.Array;

/**
 * Builds a geometry triangle by triangle: the three corners are set, then stored as one
 * triangle. Equal positions share one vertex.
 */
public final class GeometryBuilder {
    private final HashVec3 vertices;
    private final Array<int[]> triangles;
    private final Vec3[] corners;

    public GeometryBuilder() {
        vertices = new HashVec3(64);
        triangles = new Array<int[]>();
        corners = new Vec3[] { new Vec3(), new Vec3(), new Vec3() };
    }

    /**
     * Sets corner 0, 1 or 2 of the next triangle.
     */
    public final void setVertex(final int corner, final float x, final float y, final float z) {
        corners[corner].set(x, y, z);
    }

    /**
     * Stores the triangle of the three corners set last and returns the vertex index of each
     * corner.
     */
    public final int[] storeTriangle() {
        final int[] triangle = new int[3];
        for (int k = 0; k < 3; k++) {
            triangle[k] = vertices.add(corners[k]);
        }
        triangles.add(triangle);
        return triangle;
    }

    /**
     * Returns the geometry of all triangles stored so far.
     */
    public final GeometryData build() {
        final VertexData vertexData = new VertexData();
        vertexData.positions = vertices.get();

        final Faces faces = new Faces(triangles.size());
        for (int i = 0; i < triangles.size(); i++) {
            faces.set(i, triangles.get(i));
        }

        return new GeometryData(new FaceData(faces, vertexData), -1);
    }
}
