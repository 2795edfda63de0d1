/*
 * Flattens a model hierarchy at one level of detail into a single triangle GeometryData.
 * modelToGeometry walks the models, their meshes and the child meshes depth first, pushing each
 * node's matrix on a MatrixStack so vertices are moved into the root's space. Transformed
 * positions are added to one shared HashVec3, whose returned indexes replace the original face
 * indexes. The rewritten faces are gathered in traversal order.
 */
package com.ixledex.gamekit.util;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.util.HashVec3;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.util.Array;

import java.util.HashMap;

public class PhysicUtil {

    private PhysicUtil() {}

    /**
     * The mesh matrix is pushed only if present, so the pop at the end stays balanced and child
     * meshes inherit the matrix.
     */
    private static final void collectMeshFaces(final Mesh mesh,
										       final MatrixStack ms,
										       final Array<int[]> faces,
										       final HashVec3 hashVertices) {
		final Mat4x4 matrix = mesh.getMatrix();
		if(matrix != null) {
			ms.push();
			ms.multiply(matrix);
		}

		final Array<GeometryData> geometries = mesh.getGeometries();
		for(final GeometryData geometry : geometries) {
			// The stack top is read once per geometry. The null check lets vertices pass through
			// untransformed when peek yields null.
			final Mat4x4 modelview = ms.peek();

			final Faces meshFaces = geometry.getFaceData().faces;

			final Vec3Array vertices = geometry.getVertices().positions;
			final Vec3 scrVertex = new Vec3();

			// Maps a geometry vertex index to its index in the merged vertex set
			final HashMap<Integer,Integer> hashFaces = new HashMap<Integer,Integer>();

			int index;
			Integer indexReplacement;

			// Faces are read as triangles of three indexes. The index map is local to this
			// geometry because its indexes are, and it stops a shared vertex from being
			// transformed and added twice.
			final int numFaces = meshFaces.getNumFaces();
			for(int i=0; i<numFaces; i++) {
				// A new array is needed for each face because the list keeps a reference to it.
				final int[] face = new int[3];
				meshFaces.get(i, face);

				for(int k=0; k<3; k++) {
					index = face[k];

					indexReplacement = hashFaces.get(index);
					if(indexReplacement != null) {
						face[k] = indexReplacement;
						continue;
					}

					vertices.get(index, scrVertex);

					if(modelview != null) {
						modelview.multiply(scrVertex, scrVertex);
					}

					// The index that HashVec3 returns for the transformed position becomes the
					// face's index.
					index = hashVertices.add(scrVertex);

					hashFaces.put(face[k], index);
					face[k] = index;
				}

				faces.add(face);
			}
		}

		final Array<Mesh> childs = mesh.getChilds();
		for(final Mesh child : childs) {
			PhysicUtil.collectMeshFaces(child, ms, faces, hashVertices);
		}

		if(matrix != null) {
			ms.pop();
		}
	}

    private static final void collectModelFaces(final Model model,
										        final int lod,
                                                final MatrixStack ms,
                                                final Array<int[]> faces,
                                                final HashVec3 hashVertices) {
        
        final Mat4x4 matrix = model.getMatrix();
		if(matrix != null) {
			ms.push();
			ms.multiply(matrix);
		}

        // The model matrix wraps both its meshes and its child models, so children combine their
        // transforms with the parent's.
        final Array<Mesh> meshes = model.getMeshes(lod);
        for(final Mesh mesh : meshes) {
			PhysicUtil.collectMeshFaces(mesh, ms, faces, hashVertices);
		}

		final Array<Model> childs = model.getChilds();
        final int numChilds = childs.size();
        for(int i=0; i<numChilds; i++) {
            PhysicUtil.collectModelFaces(childs.get(i), lod, ms, faces, hashVertices);
        }

		if(matrix != null) {
			ms.pop();
		}
    }

    public static final GeometryData modelToGeometry(final Model model, final int lod) {
        // The hash set is sized by the model's total vertex count at this level of detail.
        final int numVertices = Utils.getNumTotalVertices(model, lod);
        final HashVec3 hashVertices = new HashVec3(numVertices);

        final Array<int[]> faces = new Array<int[]>();

        final MatrixStack ms = new MatrixStack();
        PhysicUtil.collectModelFaces(model, lod, ms, faces, hashVertices);

        final VertexData vertexData = new VertexData();
		vertexData.positions = hashVertices.get();

		// Faces are copied in collection order; a model with no faces gives an empty Faces.
		final Faces meshFaces = new Faces(faces.size());
		for(int i=0; i<faces.size(); i++) {
			meshFaces.set(i, faces.get(i));
		}

        return new GeometryData(new FaceData(meshFaces, vertexData), -1);
    }

}
