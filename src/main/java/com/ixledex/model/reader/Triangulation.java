/*
 * Splits a polygon, given as indexed vertices, into triangles by ear clipping, with a fan from the
 * first vertex as the fallback. The public triangulate overloads accept either position container
 * and pass it on untyped, and fetchVertex resolves each position id against it. triangulatePolygon
 * computes one polygon normal and links the vertices into a circular list. It then repeatedly
 * removes a vertex whose triangle with its neighbours faces that normal and encloses no other
 * vertex, with isFacingNormal supplying every orientation test.
 */
package com.ixledex.model.reader;

import com.ixledex.io.log.Log;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.reader.GeometryIndexed.FaceIndexed;
import com.ixledex.model.reader.GeometryIndexed.VertexIndexed;
import com.ixledex.util.Array;

public class Triangulation {

	/**
	 * Node of the circular doubly linked ring; clipping an ear relinks the node's two neighbours
	 * to each other.
	 */
	static final class VertexLink {

		VertexLink next;
		VertexLink previous;
		final VertexIndexed vertex;

		VertexLink(final VertexIndexed vertex) {
			this.vertex = vertex;
		}
	}

	/**
	 * Matches the exact runtime class, so a subclass of either container yields null. The Array
	 * branch returns the stored element, while the Vec3Array branch copies the position into a
	 * fresh Vec3.
	 */
	private static final Vec3 fetchVertex(Object array, int vertexId) {
		final Vec3 result;
		if(array.getClass() == Array.class)
			result =  ((Array<Vec3>)array).get(vertexId);
		else if(array.getClass() == Vec3Array.class) {
			result = new Vec3();
			((Vec3Array)array).get(vertexId, result);
		} else result = null;
		return result;
	}

	/**
	 * Both edge vectors start from v0, so the sign of their cross product against the normal gives
	 * the triangle's winding. A degenerate triangle has a zero cross product and counts as facing.
	 */
	private static boolean isFacingNormal(final Vec3 v0, final Vec3 v1, final Vec3 v2, final Vec3 normal) {
		final Vec3 a = new Vec3();
		final Vec3 b = new Vec3();
		a.subtract(v0, v1);
		b.subtract(v0, v2);
		final Vec3 edge = new Vec3();
		edge.cross(a, b);
		return edge.dot(normal) >= 0;
	}

	/**
	 * Always returns size-2 faces, and every face shares vertex 0; a size below 2 gives a
	 * negative array length.
	 */
	private static FaceIndexed[] fanTriangulate(VertexIndexed[] array) {
		int size = array.length;
		FaceIndexed[] result = new FaceIndexed[size-2];
		for (int i=0; i<size-2; i++) {
			FaceIndexed f = new FaceIndexed(false);
			result[i] = f;
			f.setVertex(0, array[0]);
			f.setVertex(1, array[1+i]);
			f.setVertex(2, array[2+i]);
		}
		return result;
	}

	private static final FaceIndexed[] triangulatePolygon(VertexIndexed[] vertices, Object positions) {
		final int numVertices = vertices.length;
		// Fewer than three vertices produce no faces, and exactly three produce the single fan
		// face.
		if (numVertices <= 2) return new FaceIndexed[0];
		if(numVertices == 3) return fanTriangulate(vertices);

		// Sized for n - 2 triangles. Each clipped ear removes one link and adds one face until
		// three links remain, and those three give one more, so a pentagon gives 2 + 1 = 3.
		final FaceIndexed[] faces = new FaceIndexed[numVertices-2];
		// polygon normal (Newell's method)
		final Vec3 normal = new Vec3();
		final int numNodes = vertices.length;
		// For the square (0,0,0), (1,0,0), (1,1,0), (0,1,0), only the step from (1,1,0) to (0,1,0)
		// adds to z: (1 - 0) * (1 + 1) = 2, twice the area. The normal is never normalised,
		// because only the signs of dot products are used.
		for (int i = 0; i < numNodes; i++) {
			final Vec3 previous = fetchVertex(positions, vertices[i].positionID);
			final Vec3 current = fetchVertex(positions, vertices[(i + 1) % numNodes].positionID);
			normal.x += (previous.y - current.y) * (previous.z + current.z);
			normal.y += (previous.z - current.z) * (previous.x + current.x);
			normal.z += (previous.x - current.x) * (previous.y + current.y);
		}

		// copy it to the linked list
		final Array<VertexLink> links = new Array<VertexLink>(vertices.length);
		for (int i=0; i<vertices.length; i++) links.add(new VertexLink(vertices[i]));
		// The index wraps at both ends, so the first and last vertices link to each other and
		// close the ring.
		for (int i=0; i<vertices.length; i++) {
			int prev = i - 1;
			int next = i + 1;
			if (prev < 0) prev = vertices.length-1;
			next %= vertices.length;
			final VertexLink ln = links.get(i);
			ln.previous = links.get(prev);
			ln.next = links.get(next);
		}

		int iv = 0;
		while (true) {
			if (links.size() < 3) break;
			else if (links.size() == 3) {
				// The last three links form the final triangle; any of them works as current
				// because the other two are its neighbours.
				VertexLink current = links.get(0);
				VertexLink previous = current.previous;
				VertexLink next = current.next;
				FaceIndexed f = new FaceIndexed(false);
				f.setVertex(0, previous.vertex);
				f.setVertex(1, current.vertex);
				f.setVertex(2, next.vertex);
				faces[iv++] = f;
				links.remove(current);
				break;
			}
			// loop over all vertices
			boolean found = false;
			for (int i=0; i<links.size(); i++) {
				final VertexLink current = links.get(i);
				final VertexLink previous = current.previous;
				final VertexLink next = current.next;
				final Vec3 previousPos = fetchVertex(positions, previous.vertex.positionID);
				final Vec3 currentPos = fetchVertex(positions, current.vertex.positionID);
				final Vec3 nextPos = fetchVertex(positions, next.vertex.positionID);
				// Skips reflex vertices, whose corner turns against the polygon normal.
				if (!isFacingNormal(previousPos, currentPos, nextPos, normal)) continue;
				// reject the ear if another vertex lies inside the triangle
				boolean test = false;
				for (int j=0; j<links.size(); j++) {
					final VertexLink node = links.get(j);
					if (node == previous || node == current || node == next) continue;
					final Vec3 nodePos = fetchVertex(positions, node.vertex.positionID);
					// A node counts as inside only when all three edge tests fail. A node exactly
					// on an edge gives a zero cross product, passes that test and so does not
					// block the ear.
					test = !(isFacingNormal(currentPos, previousPos, nodePos, normal) ||
							   isFacingNormal(previousPos, nextPos, nodePos, normal) ||
							   isFacingNormal(nextPos, currentPos, nodePos, normal));
					if (test) break;
				}
				if (test) continue;
				found = true;
				links.remove(current);
				previous.next = next;
				next.previous = previous;
				//add the triangle
				FaceIndexed f = new FaceIndexed(false);
				f.setVertex(0, previous.vertex);
				f.setVertex(1, current.vertex);
				f.setVertex(2, next.vertex);
				faces[iv++] = f;
				// Only one ear is clipped per pass, and the next pass scans again from index 0 of
				// the shrunken list.
				break;
			}
			// With no ear found, the whole original input is fan-triangulated from scratch, and
			// any faces already clipped are discarded.
			if (!found) {
				Log.println("Complexe polygon not supported");
				return fanTriangulate(vertices);
			}
		}

		return faces;
	}

	public static final FaceIndexed[] triangulate(VertexIndexed[] vertices, Vec3Array positions) {
		return triangulatePolygon(vertices, positions);
	}

	public static final FaceIndexed[] triangulate(VertexIndexed[] vertices, Array<Vec3> positions) {
		return triangulatePolygon(vertices, positions);
	}
}
