// Stand-in for the native physics library "bullet-jni64" / "bullet-jni" that
// com.ixledex.physics.PhysicWorld loads: the Bullet shapes the JNI glue makes
// beyond Bullet's own, a capsule that can be resized and a triangle mesh shape
// that owns a copy of its triangles.
#ifndef BULLET_JNI_SHAPES_H
#define BULLET_JNI_SHAPES_H

#include <btBulletCollisionCommon.h>

#include <vector>

// Capsule around Y whose radius and cylinder height can change.
ATTRIBUTE_ALIGNED16(class)
ResizableCapsuleShape : public btCapsuleShape
{
public:
	BT_DECLARE_ALIGNED_ALLOCATOR();

	ResizableCapsuleShape(btScalar radius, btScalar height) : btCapsuleShape(radius, height)
	{
	}

	void resize(btScalar radius, btScalar height)
	{
		// As the constructor does: the whole radius is the margin.
		m_implicitShapeDimensions.setValue(radius, btScalar(0.5) * height, radius);
		m_collisionMargin = radius;
	}
};

// Indexed triangles with their own copy of the indices and positions.
ATTRIBUTE_ALIGNED16(class)
OwnedTriangleMesh : public btTriangleIndexVertexArray
{
	std::vector<int> indices;
	std::vector<btScalar> positions;

public:
	BT_DECLARE_ALIGNED_ALLOCATOR();

	OwnedTriangleMesh(const int* triangleIndices, int numTriangles, const float* vertexPositions, int numVertices)
		: indices(triangleIndices, triangleIndices + 3 * numTriangles),
		  positions(vertexPositions, vertexPositions + 3 * numVertices)
	{
		btIndexedMesh mesh;
		mesh.m_numTriangles = numTriangles;
		mesh.m_triangleIndexBase = reinterpret_cast<const unsigned char*>(indices.data());
		mesh.m_triangleIndexStride = 3 * sizeof(int);
		mesh.m_numVertices = numVertices;
		mesh.m_vertexBase = reinterpret_cast<const unsigned char*>(positions.data());
		mesh.m_vertexStride = 3 * sizeof(btScalar);
		mesh.m_vertexType = PHY_FLOAT;
		addIndexedMesh(mesh, PHY_INTEGER);
	}
};

// Triangle mesh shape that frees its mesh with it.
ATTRIBUTE_ALIGNED16(class)
OwnedBvhTriangleMeshShape : public btBvhTriangleMeshShape
{
	OwnedTriangleMesh* mesh;

public:
	BT_DECLARE_ALIGNED_ALLOCATOR();

	explicit OwnedBvhTriangleMeshShape(OwnedTriangleMesh* triangleMesh)
		: btBvhTriangleMeshShape(triangleMesh, true), mesh(triangleMesh)
	{
	}

	virtual ~OwnedBvhTriangleMeshShape()
	{
		// The base destructor frees only the tree, not the mesh.
		delete mesh;
	}
};

#endif
