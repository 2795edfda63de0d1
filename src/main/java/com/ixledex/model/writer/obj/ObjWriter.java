/*
 * Exports a model tree as Wavefront OBJ text, with an optional .mtl material file beside it. write
 * resets the shared index counters, then writeModel walks child models and writeMesh walks child
 * meshes, each combining its own transform with the parent's matrix. For every geometry, writeMesh
 * emits positions, optional texture coordinates and normals, a usemtl line and triangle faces. It
 * then advances the counters so later faces point at their own vertices. Locale.US keeps a point
 * as the decimal separator.
 */
package com.ixledex.model.writer.obj;

import com.ixledex.IxleDex;
import com.ixledex.animation.KeyRange;
import com.ixledex.io.Stream;
import com.ixledex.material.IMaterial;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.model.Face;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.TextureWriter;
import com.ixledex.util.Array;
import com.ixledex.util.Trees;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;

import app.render.MaterialFileWriter;

public class ObjWriter implements IModelWriter
{
	/**
	 * OBJ indices are 1-based and global to the file, so each counter starts at 1 and grows by the
	 * entries written so far; write resets them for each export.
	 */
	private int vertexOffset = 1;
	private int texCoordOffset = 1;
	private int normalOffset = 1;
	/**
	 * Group names already used in this export, kept so that each g name is unique.
	 */
	private Array<String> writtenMeshNames = null;

	private void writeModel(BufferedWriter out, Model model, Mat4x4 parentMatrix) throws IOException
	{
		final Transform transform = new Transform();
		model.getTransform(transform);
		// Child models and meshes inherit this combined matrix; the root call passes null as
		// parent.
		final Mat4x4 matrix = Transform.multiply(new Mat4x4(), parentMatrix, transform);
		for (final Mesh mesh : model.getMeshes())
		{
			writeMesh(out, model, mesh, matrix);
		}
		for (final Model child : model.getChilds())
		{
			writeModel(out, child, matrix);
		}
	}
	private void writeMesh(BufferedWriter out, Model model, Mesh mesh, Mat4x4 parentMatrix) throws IOException
	{
		final Transform transform = mesh.getTransform(new Transform());
		final Mat4x4 matrix = Transform.multiply(new Mat4x4(), parentMatrix, transform);
		
		// A mesh without geometry writes no group line but still recurses into its children.
		final boolean hasGeometries = mesh.getNumGeometries() > 0;
		if (hasGeometries)
		{
			final String baseName = mesh.toString().replace(" ", "_");
			String meshName = baseName;
			int index = 0;
			// make group names unique by appending a counter
			while (writtenMeshNames.contains(meshName))
			{
				// For example, with "Body" and "Body_(1)" taken, index climbs to 2 and the name
				// becomes "Body_(2)"; spaces in the mesh name are already underscores.
				index++;
				meshName = String.format("%s_(%d)", baseName, index);
			}
			writtenMeshNames.add(meshName);
			out.write(String.format(Locale.US, "g %s", meshName));
			out.newLine();
		}
		
		for (final GeometryData geometry : mesh.getGeometries())
		{
			final KeyRange<VertexData> vertexDataRange = geometry.getVertexDataRange();
			final VertexData from = vertexDataRange.getPrevious();
			final VertexData to = vertexDataRange.getNext();
			// When a next keyframe exists, each attribute is blended between from and to by t;
			// without one, from is copied as is.
			final float t = vertexDataRange.getT();

			Vec3 vec = null;
			{
				final Vec3 v1 = new Vec3();
				final Vec3 v2 = new Vec3();
				vec = new Vec3();
				for (int i = 0; i < from.positions.length; ++i)
				{
					if (to != null)
		    		{
		    			vec.interpolate(from.positions.get(i, v1), to.positions.get(i, v2), t);
		    		}
					else
					{
						from.positions.get(i, vec);
					}
					Vec3 posVec = null;
					if (matrix == null) 
					{
						posVec = vec;
					}
					else
					{
						// Transformed in place, since vec is reused for every vertex.
						posVec = matrix.multiply(vec, vec);
					}
					out.write(String.format(Locale.US, "v %f %f %f", posVec.x, posVec.y, posVec.z));
					out.newLine();
				}
			}

			
			boolean outputTexcoords = from.texCoords != null;
			if (outputTexcoords)
			{
				final Vec2 v1 = new Vec2();
				final Vec2 v2 = new Vec2();
				for (int i = 0; i < from.texCoords.length; ++i)
				{
					Vec2 vec2 = from.texCoords.get(i, v1);
					if (to != null)
		    		{
						// Texture coordinates are blended like positions but never transformed by
						// the matrix.
						vec2.interpolate(vec2, to.texCoords.get(i, v2), t);
		    		}
					out.write(String.format(Locale.US, "vt %f %f", vec2.x, vec2.y));
					out.newLine();
				}
			}
			
			
			// Normals are written only when the global writer setting allows them and the vertex
			// data has them.
			boolean ouputNormals = IxleDex.get().isWriterExportNormals();
			ouputNormals = ouputNormals && from.normals != null;
			if (ouputNormals)
			{
				Mat4x4 normalMatrix = null;
				if (matrix == null) 
				{
					normalMatrix = null;
				}
				else
				{
					// Normals use the inverse transpose of the position matrix, which keeps them
					// perpendicular to surfaces under non-uniform scale.
					normalMatrix = new Mat4x4().inverseTranspose(matrix);
				}
				
				final Vec3 v1 = new Vec3();
				final Vec3 v2 = new Vec3();
				for (int i = 0; i < from.normals.length; ++i)
				{
					if (to != null)
		    		{
		    			vec.interpolate(from.normals.get(i, v1), to.normals.get(i, v2), t);
		    		}
					else
					{
						from.normals.get(i, vec);
					}
					Vec3 posVec = null;
					if (normalMatrix == null) 
					{
						posVec = vec;
					}
					else
					{
						posVec = normalMatrix.multiply(vec, vec);
					}
					out.write(String.format(Locale.US, "vn %f %f %f", posVec.x, posVec.y, posVec.z));
					out.newLine();
				}
			}
			
			final IMaterial material = model.getMaterial(geometry.getMaterialKey());
			// Only materials whose class is exactly MaterialStandard are named; subclasses and
			// missing materials get the placeholder -1.
			if (material != null && material.getClass() == MaterialStandard.class)
			{
				out.write(String.format(Locale.US, "usemtl %s", formatMaterialName(material)));
				out.newLine();
			}
			else
			{
				out.write("usemtl -1");
				out.newLine();
			}
			
			final Faces faceData = geometry.getFaceData().faces;
			Face face = new Face();
			// The four branches match OBJ's v, v/vt, v//vn and v/vt/vn forms, and the same face
			// index is shifted by each attribute's own offset. For example, after a first geometry
			// with 4 positions and no texture coordinates, vertexOffset is 5 and texCoordOffset is
			// 1, so index 0 becomes "5/1". Only the first three indices of each face are written.
			if (!outputTexcoords && !ouputNormals)
			{
				for (int i = 0; i < faceData.getNumFaces(); ++i)
				{
					faceData.get(i, face);
					out.write(String.format(Locale.US, "f %d %d %d", face.getIndice(0)+vertexOffset, face.getIndice(1)+vertexOffset, face.getIndice(2)+vertexOffset));
					out.newLine();
				}
			}
			else if (outputTexcoords && !ouputNormals)
			{
				for (int i = 0; i < faceData.getNumFaces(); ++i)
				{
					faceData.get(i, face);
					out.write(String.format(Locale.US, "f %d/%d %d/%d %d/%d",
							face.getIndice(0)+vertexOffset, face.getIndice(0)+texCoordOffset,
							face.getIndice(1)+vertexOffset, face.getIndice(1)+texCoordOffset,
							face.getIndice(2)+vertexOffset, face.getIndice(2)+texCoordOffset));
					out.newLine();
				}
			}
			else if (!outputTexcoords && ouputNormals)
			{
				for (int i = 0; i < faceData.getNumFaces(); ++i)
				{
					faceData.get(i, face);
					out.write(String.format(Locale.US, "f %d//%d %d//%d %d//%d"	,
	                        face.getIndice(0)+vertexOffset, face.getIndice(0)+normalOffset,
	                        face.getIndice(1)+vertexOffset, face.getIndice(1)+normalOffset,
	                        face.getIndice(2)+vertexOffset, face.getIndice(2)+normalOffset));
	    			out.newLine();
				}
			}
			else if (outputTexcoords && ouputNormals)
			{
				for (int i = 0; i < faceData.getNumFaces(); ++i)
				{
					faceData.get(i, face);
					out.write(String.format(Locale.US, "f %d/%d/%d %d/%d/%d %d/%d/%d",
	                        face.getIndice(0)+vertexOffset, face.getIndice(0)+texCoordOffset, face.getIndice(0)+normalOffset,
	                        face.getIndice(1)+vertexOffset, face.getIndice(1)+texCoordOffset, face.getIndice(1)+normalOffset,
	                        face.getIndice(2)+vertexOffset, face.getIndice(2)+texCoordOffset, face.getIndice(2)+normalOffset));
	    			out.newLine();
				}
			}
			
			// Counters advance only for attributes actually written, which keeps them aligned with
			// the v, vt and vn lines in the file.
			vertexOffset += from.positions.length;
			if (outputTexcoords)
			{
				texCoordOffset += from.texCoords.length;
			}
			if (ouputNormals)
			{
				normalOffset += from.normals.length;
			}
		}
		for (final Mesh child : mesh.getChilds())
		{
			writeMesh(out, model, child, matrix);
		}
	}
	
	/**
	 * Replaces spaces with underscores, so "Red Paint" becomes "Red_Paint".
	 */
	public static String formatMaterialName(IMaterial m) {
		return m.getName().replace(" ", "_");
	}

	@Override
	public void write(Model model, ModelWriterSettings writerSettings) throws IOException
	{
		Stream materialFileLocation = null;
		writerSettings.preProcessBeforeTexture(model);
		final TextureWriter textureWriter = TextureWriter.create(writerSettings, model, true, -1);
		
		writerSettings.preProcessAfterTexture(model);
		final Stream stream = writerSettings.stream;
		final String fileName = stream.getName();
		final BufferedWriter out = new BufferedWriter(new OutputStreamWriter(stream.openOut()));
		
		try
		{
			writerSettings.fireStreamAccess_(stream);
			// The mtllib line appears only if some model in the tree has materials, and its
			// location later decides whether the .mtl file is written.
			if (Trees.listFilter(model, m -> m.getNumMaterials() > 0).iterator().hasNext())
			{
				String mtlFile;
				// A trailing ".obj" is stripped case-insensitively, so "Scene.OBJ" gives
				// "Scene.mtl" while "scene.dat" gives "scene.dat.mtl".
				mtlFile = fileName.toLowerCase().endsWith(".obj") ? fileName.substring(0, fileName.length()-4) : fileName;
				mtlFile += ".mtl";
				materialFileLocation = new Stream(stream.getLocation(), mtlFile);
	    		out.write(String.format(Locale.US, "mtllib %s", mtlFile));
	    		out.newLine();
			}
			
			this.vertexOffset = 1;
			this.texCoordOffset = 1;
			this.normalOffset = 1;
			this.writtenMeshNames = new Array<String>();
			
			model.update(0L);
			writeModel(out, model, null);
			
		}
		finally
		{
			out.close();
		}
		
		if (materialFileLocation != null )
		{
			// The material file is written after the OBJ stream is closed, in the same location as
			// the OBJ file.
			MaterialFileWriter.writeMaterials(writerSettings, model, materialFileLocation);
		}
		textureWriter.waitAsync();
	}
}
