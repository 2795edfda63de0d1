package com.ixledex.model;

import com.ixledex.io.ByteInputStream;
import com.ixledex.renderer.HwData;

import java.io.IOException;

/**
 * The faces of a geometry together with the vertices they index.
 */
public final class FaceData
{
	public final Faces faces;
	public final VertexData vertexData;

	/**
	 * The sign of the tangent handedness: 1 or -1 once computed, 0 when unknown. Stored as a float.
	 */
	public int tangentOrientation;

	public HwData rendererData;

	public FaceData(final Faces faces, final VertexData vertexData)
	{
		this.faces = faces;
		this.vertexData = vertexData;
	}

	/**
	 * Layout as Mesh.write stores it: a version byte, the faces, the vertices, then the tangent
	 * orientation.
	 */
	static final FaceData read(final ByteInputStream in, final String[] strings) throws IOException
	{
		in.readByte();
		final Faces faces = Faces.read(in);
		final FaceData faceData = new FaceData(faces, VertexData.read(in, strings));
		faceData.tangentOrientation = (int) in.readFloat();
		return faceData;
	}

	public final int getNumFaces()
	{
		return faces.getNumFaces();
	}

	public final int getNumIndices()
	{
		return faces.getNumIndices();
	}

	public final int getNumVertices()
	{
		return vertexData.getNumVertices();
	}

	public final VertexData getVertices()
	{
		return vertexData;
	}
}
