/*
 * Turns already-parsed frame-model data into a Model whose geometry is animated by morphing whole
 * vertex sets. The nested readers decode the stream sections: header counts and texture size,
 * texel texture coordinates, triangles and per-frame quantized positions. The caller stores their
 * results in the public fields, then calls loadModel, which groups frames into named animations by
 * name prefix. loadModel then builds one "morph" mesh from frame 0 and attaches each later frame
 * as a morph key frame.
 */
package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.io.ByteInputStream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphData;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.Array;

import java.io.IOException;

/**
 * Builds a frame-animated model as pure morph geometry. Each animation frame
 * becomes a full vertex-posture copy.
 * <p/>
 * Used data:<br>
 * <ol>
 * <li>Header
 * <li>Shader names
 * <li>Texture coordinate data
 * <li>Triangle data
 * <li>Vertex posture data per frame
 * </ol>
 */
public final class Md3MorphReader
{
	/**
	 * All five fields must be set before loadModel, and frames must hold at least numTarget
	 * entries, since frames[f] is read without a bounds check.
	 */
	public Md3MorphReader.Header       header;
	public Md3MorphReader.TexCoords    texCoords;
	public Md3MorphReader.Triangles    triangles;
	public String[]                    shaderNames;
	public Md3MorphReader.Frame[]      frames;
	
	public final void loadModel(Model model_, ModelReaderSettings settings)
	{
		model_.setCullBackFace(true,true);
		
		//-- load animations ------------------------------
		if (settings.animated)
		{
			Animation animation = null;
			String animationShort_prev = null;
			for (int f=0; f<header.frameCount; f++)
			{
				// Frames are spaced five per time unit, so frame 7 sits at 1.4; the morph key
				// frames added below use the same spacing.
				float time = f / 5f;
				String animationShort = frames[f].name;
				
				//-- cut off the numbers at the end
				for (int e=animationShort.length()-2; e<animationShort.length(); e++)
				{
					// Only the last two characters are checked, and the name is cut at the first
					// digit found there: "run12" becomes "run" and "walk3" becomes "walk".
					if (Character.isDigit(animationShort.charAt(e)))
					{
						animationShort = animationShort.substring(0, e);
						break;
					}
				}
				
				// Only adjacent frames with the same prefix are merged; a prefix that returns
				// later starts a second animation with the same name.
				boolean newAnimation = animationShort_prev==null 
							 || !animationShort.equals(animationShort_prev);
									
				if (newAnimation)
				{
					//-- create a new animation
					animation = new Animation();
					animation.name = animationShort;
					animation.start = time;
					animation.end = time;
					animation.loop = time; //-- frame to which returns when an animation has finished
					// One frame lasts 0.2 time units at five frames per unit.
					animation.loopDuration = 0.2f;
					model_.addAnimation(animation);
				}
				else
				{
					//-- expand last animation (just override one value)
					animation.end = time;
				}
				animationShort_prev = animationShort;
			}
			// The first animation found becomes the active one.
			if (model_.getNumAnimations() > 0)
			{
				Animation anim = model_.getAnimation(0);
				model_.getAnimationContext().setAnimation(anim);
			}
		}

		//-- create mesh  ----------------------------------
		LightingMode lightingMode = settings.lighting;
		// Default is resolved here: SmoothAngle when a positive smooth angle is set, else
		// PerVertex.
		if (lightingMode == LightingMode.Default)
		{
			//-- auto
			lightingMode = settings.lightingSmoothAngle > 0 
							? LightingMode.SmoothAngle 
							: LightingMode.PerVertex;
		}
		
		Mesh mesh = new Mesh();
		mesh.name = "morph";
		model_.getMeshes().add(mesh);
		
		GeometryIndexed geometry = null;
		// Without animation, or with a single frame, only frame 0 is built.
		int numTarget = settings.animated && header.frameCount > 1 ? header.frameCount : 1;
		for (int f=0; f<numTarget; f++)
		{
			VertexData vData = new VertexData();
			vData.positions = frames[f].positions;
			
			// Frame 0 runs first and creates the GeometryIndexed. Later frames reuse its faces, so
			// each key-frame mesh splits into the same geometries in the same order, and index g
			// matches the base mesh.
			if (f>0)
			{
				//-- create one mesh per key-frame
				Mesh mesh_ = new Mesh();
				geometry.fillGeometry(mesh_, vData, false);
				
				Array<GeometryData> geometryBases = mesh.getGeometries();
				for (int g=0; g<geometryBases.size(); g++)
				{
					//-- add texcoords to vData
					vData = geometryBases.get(g).getVertices();
					VertexData vDataMesh = mesh_.getGeometries().get(g).getVertices();
					vDataMesh.texCoords = vData.texCoords;
					
					//-- add key frame
					float time = f / 5f;
					// Frame f gets time f/5, which matches the animation times; frame 0 was added
					// at time 0 when the wrapper was built.
					vData.morph.addFrame(time, vDataMesh);
				}
			}
			else
			{
				int materialKey = -1;
				if (header.shaderCount > 0)
				{
					// Only the first shader name supplies a texture; any others are ignored.
					String textureName = shaderNames[0];
					Map map = new Map(Map.MapType.Diffuse);
					map.setTexture(model_.assets, settings.textureName(textureName));
					MaterialStandard material = new MaterialStandard(ModelReaderSettings.materialName(textureName, true, true));
					
					//-- cut extension
					String name = material.getName();
					// The extension is cut at the last dot: "skin.tga" becomes "skin".
					if (name.contains(".")) 
					{
						name = name.substring(0, name.lastIndexOf("."));
						material.setName(name);
					}
					
					material.getSurfaceDefault().getMapList().put(map);

					// This is the index the material will have once added; it stays -1 without
					// shaders.
					materialKey = model_.getNumMaterials();
					model_.addMaterial(material);
				}
				
				vData.texCoords = texCoords.texCoords;
				
				geometry = new GeometryIndexed(lightingMode, !settings.animated);
				// Vertex and texture coordinates use separate index arrays, so a corner can pair
				// any position with any texture coordinate.
				geometry.setFaces(triangles.indices, triangles.texIndices, null, null, true, materialKey);
				
				geometry.fillGeometry(mesh, vData, false);
				
				//-- wrap data, so the morph interface can be used for any mesh
				if (settings.animated && numTarget > 1)
				{
					Array<GeometryData> geometryBases = mesh.getGeometries();
					for (int g=0; g<geometryBases.size(); g++)
					{
						GeometryData geometryBase = geometryBases.get(g);
						vData = geometryBase.getVertices();
						
						// Each base geometry is replaced by a wrapper whose morph holds the
						// original vertex data as frame 0, so later frames can be appended.
						VertexData vDataMorph = new VertexData();
						vDataMorph.texCoords = vData.texCoords;
						MorphData morphData = new MorphData();
						vDataMorph.morph = morphData;
						
						morphData.addFrame(0, vData);
						
						geometryBases.set(g, geometryBase.with(vDataMorph));
					}
				}
			}
		}
	}
	
	/**
	 * One model contains multiple frames of vertex data
	 * expressing animation frames.
	 */
	public final static class Frame
	{
		Vec3Array	positions;
		String		name;
		
		/**
		 * The stream section holds three scale floats, three translation floats, a 16-byte name,
		 * then four bytes per vertex, with the last byte skipped.
		 */
		public Frame(ByteInputStream in, int num_vertexs) throws IOException
		{
			float[] t = new float[3];
			float[] s = new float[3];

			//-- read scale and translation
			s[0] = in.readFloat();
			s[1] = in.readFloat();
			s[2] = in.readFloat();
			
			t[0] = in.readFloat();
			t[1] = in.readFloat();
			t[2] = in.readFloat();
			
			//-- read frame name
			name = in.readStringNullTerminatedFixedLength(16);

			Vec3 pos = new Vec3();
			positions = new Vec3Array(num_vertexs);
			for (int v=0; v<num_vertexs; v++)
			{
				int vx = in.readByte();
				int vy = in.readByte();
				int vz = in.readByte();
				in.readByte(); //-- normal
				
				//-- swap y and z, then mirror z
				float wx = s[0] * vx + t[0];
				// For example, with vertex bytes (10,2,4), scale 0.5 on every axis and no
				// translation, this gives (5, 2, -1) after the mirror below.
				float wy = s[2] * vz + t[2];
				float wz = s[1] * vy + t[1];

				wz = -wz;

				pos.set(wx, wy, wz);
				
				positions.set(v, pos);
			}
		}
	}

	/**
	 * The model header.
	 */
	public final static class Header
	{
		/**
		 * width and height are the texture size that TexCoords divides by.
		 */
		public int	version;
		int			width, height;
		public int	skinOffset;
		public int	frameCount;
		public int	texCoordOffset;
		public int	vertexCount;
		int			texCoordCount;
		public int	triangleCount;
		public int	triangleOffset;
		public int	shaderCount;
		public int	frameOffset;
		
		/**
		 * The fields come in a fixed order, and the unnamed ints are read only to advance the
		 * stream. The triangle count is checked later by Triangles.
		 */
		public Header(ByteInputStream in) throws IOException
		{
			in.readInt(); //-- magic
			version = in.readInt();
			width = in.readInt();
			height = in.readInt();
			in.readInt();
			shaderCount = in.readInt();
			vertexCount = in.readInt();
			texCoordCount = in.readInt();
			triangleCount = in.readInt();
			in.readInt();
			frameCount = in.readInt();
			skinOffset = in.readInt();
			texCoordOffset = in.readInt();
			triangleOffset = in.readInt();
			frameOffset = in.readInt();
			in.readInt();
			in.readInt();
			
			if (shaderCount < 0 || vertexCount < 0 || texCoordCount < 0 || frameCount < 0)
			{
				throw new IOException("Invalid model header counts");
			}
		}
	}
	
	/**
	 * The texture coordinate data.
	 */
	public final static class TexCoords
	{
		//-- texture coordinates
		final Vec2Array texCoords;

		public TexCoords(ByteInputStream in, Md3MorphReader.Header header) throws IOException
		{
			int texCoordCount = header.texCoordCount;
			Vec2 texCoord = new Vec2();
				
			texCoords = new Vec2Array(texCoordCount);
			for (int i=0; i<texCoordCount; i++)
			{
				// Texel positions become 0..1 coordinates with V flipped: at width and height 256,
				// texel (64,64) gives (0.25, 0.75).
				float texU = (float)in.readShort() / header.width;
				float texV = 1f - (float)in.readShort() / header.height;
				texCoord.set(texU, texV);
				texCoords.set(i, texCoord);
			}
		}
	}
	
	/**
	 * The triangle data.
	 */
	public final static class Triangles
	{
		//-- triangle data: vertex-indices
		final int[]	indices;
		final int[]	texIndices; //-- texture coord indices
		
		/**
		 * Each triangle is six shorts: three vertex indices, then three texture indices.
		 */
		public Triangles(ByteInputStream in, int count) throws IOException
		{
			if (count < 0)
			{
				throw new IOException("Invalid triangle count: " + count);
			}
			indices = new int[count*3];
			texIndices = new int[count*3];
			int i = 0;
			for (int t=0; t<count; t++)
			{
				short vertexIA = in.readShort();
				short vertexIB = in.readShort();
				short vertexIC = in.readShort();
				short texIndexA = in.readShort();
				short texIndexB = in.readShort();
				short texIndexC = in.readShort();

				indices[i+0] = vertexIA;
				// B and C are swapped in both arrays, which reverses the winding while keeping
				// each corner paired with its own texture index.
				indices[i+1] = vertexIC;
				indices[i+2] = vertexIB;

				texIndices[i+0] = texIndexA;
				texIndices[i+1] = texIndexC;
				texIndices[i+2] = texIndexB;
				i += 3;
			}
		}
	}
}
