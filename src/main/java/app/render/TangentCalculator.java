package app.render;

import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;

//for computing tangents and also normal fixing
public final class TangentCalculator {
	//temporary objects used while computing tangent and bitangent
	public final Vec3 tangent = new Vec3();
	public final Vec3 bitangent = new Vec3();
	public final Vec3 normal = new Vec3();
	private final Vec3 tempPos = new Vec3();
	private final Vec2 uvEdge1 = new Vec2();
	private final Vec2 uvBase = new Vec2();
	private final Vec2 uvEdge2 = new Vec2();
	private final Vec2 uvTemp = new Vec2();
	
	//removes from each vector of the second array its component along the matching vector of the first array
	//and normalizes it; pairs containing a zero vector are left unchanged
	public static void orthogonalizeNormals(int vertexCount, Vec3Array tangents, Vec3Array normals) {
		Vec3 normal = new Vec3();
		Vec3 tangent = new Vec3();
		for (int i = 0; i < vertexCount; i++) {
			tangents.get(i, tangent);
			normals.get(i, normal);
			// Pairs with a zero-length vector are skipped, and that normal is left as it was.
			if (tangent.magnitudeSqr() == 0 || normal.magnitudeSqr() == 0) { continue; }
			// Tangent is used as given. The full component is removed only when it has unit
			// length. The tangent array is never written.
			tangent.multiply(tangent.dot(normal));
			normal.subtract(tangent);
			normal.normalize();
			normals.set(i, normal);
		}
	}
	
	//computes tangent and, if given, bitangent of the triangle formed by the first three indices
	public final void computeTangents(Vec3Array vertices, Vec2Array uvs, int[] meshIndices, Vec3 tangent, Vec3 bitangent) {
		// Only the first three indices are read, so the triangle must start at position 0.
		int i0 = meshIndices[0];
		int i1 = meshIndices[1];
		int i2 = meshIndices[2];
		
		//v1 = pos1 - pos0
		Vec3 v1 = vertices.get(i1, this.tangent);
		vertices.get(i0, this.bitangent);
		v1.subtract(this.bitangent);
		
		//v2 = pos2 - pos0
		Vec3 v2 = vertices.get(i2, normal);
		vertices.get(i0, tempPos);
		v2.subtract(tempPos);
		
		//uv edges (m1 n1) and (m2 n2)
		Vec2 uv1 = uvs.get(i1, uvEdge1);
		uvs.get(i0, uvBase);
		uv1.subtract(uvBase);
		
		Vec2 uv2 = uvs.get(i2, uvEdge2);
		uvs.get(i0, uvTemp);
		uv2.subtract(uvTemp);
		
		float m1 = uv1.x; float n1 = uv1.y;
		float m2 = uv2.x; float n2 = uv2.y;
		
		float r = (m1*n2 - n1*m2);
		// r is zero when the UV edges are parallel. It then falls back to 1, so the result is
		// unscaled. For uv1 = (1,0) and uv2 = (0,1), r = 1, the tangent is v1 and the bitangent is
		// v2.
		if (r != 0.0) { r = 1.0f / r; } else { r = 1.0f; };
		
		//tangent = (n2 * v1 - n1 * v2) * r
		tangent.multiply(v1, n2);
		tangent.addScale(tangent, v2, -n1);
		tangent.multiply(r);
		//bitangent = (m1 * v2 - m2 * v1) * r
		if (bitangent != null) {
			bitangent.multiply(v2, m1);
			bitangent.addScale(bitangent, v1, -m2);
			bitangent.multiply(r);
		}
	}
}
