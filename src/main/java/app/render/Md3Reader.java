package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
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
import com.ixledex.model.reader.md3.Md3Animation;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Loads Quake3 models. Multiple models can be assembled from MD3 models
 * together with texture skins. Each MD3 (sub-) model contains the
 * geometry of a model part and tags for how to connect these pieces.
 * A tag is as a bone connection between different models.<br>
 * The skin additionally defines material properties like which image to use for
 * texturing.
 * <p/>
 * MD3 file format:<br>
 * <ol>
 * <li>Header
 * <li>Frame data (this implementation ignores it)
 * <li>Tag data
 * <li>Mesh data<br>
 * <ol>
 * <li>Mesh header (that is not the same as the model header)
 * <li>Shader data
 * <li>Triangle data
 * <li>Texture coordinate data
 * <li>Vertex posture data
 * </ol>
 * </ol>
 */
public final class Md3Reader
{
	public final ModelReaderSettings settings;
	
	public Md3Reader(ModelReaderSettings settings)
	{
		this.settings = settings;
	}
	
//-----------------------------------------------------------------------------
//  Reader Methods

	static final class Header
	{
		final String	magic; //IDP3
		final int		version; // 15
		
		final int		frameCount;
		final int		tagCount; //named reference points
		final int		surfaceCount; //-- the mesh
		
		Header(ByteInputStream in) throws IOException
		{
			magic = in.readStringNullTerminatedFixedLength(4);
			version = in.readInt();
			
			in.readStringNullTerminatedFixedLength(64); //-- name
			
			in.readInt(); //-- flags
			
			frameCount = in.readInt();
			tagCount = in.readInt();
			surfaceCount = in.readInt();
			in.readInt(); //-- skin count
			
			in.readInt(); //-- frame offset
			in.readInt(); //-- tag offset
			in.readInt(); //-- surface offset
			in.readInt(); //-- file size
			
			if (frameCount < 0 || tagCount < 0 || surfaceCount < 0)
			{
				throw new IOException("Invalid MD3 header: " + frameCount + ", " + tagCount + ", " + surfaceCount);
			}
		}
	}
	
	static final class Tag
	{
		final String		name;
		final Transform		transform;
		
		public Tag(ByteInputStream in) throws IOException
		{
			name = in.readStringNullTerminatedFixedLength(64);
			
			Mat4x4 m = Mat4x4.identity();
			m.m[12] = in.readFloat(); //-- origin
			m.m[13] = in.readFloat();
			m.m[14] = in.readFloat();
			
			for (int i=0; i<3;++i)
			{
				m.m[4*i+0] = in.readFloat(); //-- rotation
				m.m[4*i+1] = in.readFloat();
				m.m[4*i+2] = in.readFloat();
			}
			
			transform = new Transform();
			transform.setMatrix(m);
		}
	}
	
	static final class Surface2
	{
		final String		name;
		
		final int			frameCount;
		final int			shaderCount;
		final int			vertexCount;
		final int			triangleCount;
		
		final int			triangleOffset;
		final int			shaderOffset;
		final int			texCoordOffset;
		final int			vertexOffset;
		
		final int			surfaceSize;
		
		//-- assigned afterwards:
		String[]			shaderNames;
		Vec2Array			texCoords;
		int[]				triangles;
		Vec3Array[]			vertices;
		
		Surface2(ByteInputStream in) throws IOException
		{
			in.readStringNullTerminatedFixedLength(4); //-- magic
			name = in.readStringNullTerminatedFixedLength(64);
			
			in.readInt(); //-- flags
			
			frameCount = in.readInt();
			shaderCount = in.readInt();
			vertexCount = in.readInt();
			triangleCount = in.readInt();
			
			triangleOffset = in.readInt();
			shaderOffset = in.readInt();
			texCoordOffset = in.readInt();
			vertexOffset = in.readInt();
			
			surfaceSize = in.readInt();
			
			if (frameCount < 0 || shaderCount < 0 || vertexCount < 0 || triangleCount < 0
			||  !fits(shaderOffset, 68L * shaderCount, surfaceSize)
			||  !fits(triangleOffset, 12L * triangleCount, surfaceSize)
			||  !fits(texCoordOffset, 8L * vertexCount, surfaceSize)
			||  !fits(vertexOffset, 8L * vertexCount * frameCount, surfaceSize))
			{
				throw new IOException("Invalid MD3 surface: " + name);
			}
		}
		
		private static boolean fits(int offset, long size, int surfaceSize)
		{
			return offset >= 0 && offset + size <= surfaceSize;
		}
	}
	
	private static void checkIndices(int[] indices, int count) throws IOException
	{
		for (int index : indices)
		{
			if (index < 0 || index >= count)
			{
				throw new IOException("Invalid MD3 triangle index: " + index);
			}
		}
	}
	
	private static final Vec2Array readTexCoords(ByteInputStream in, int count) throws IOException
	{
		Vec2 texCoord = new Vec2();
		Vec2Array coordsList = new Vec2Array(count);
		for (int i=0; i<count; i++)
		{
			texCoord.set(in.readFloat(), 1f - in.readFloat());
			coordsList.set(i, texCoord);
		}
		return coordsList;
	}
	
	private static final Vec3Array readVertices(ByteInputStream in, int vertexCount) throws IOException
	{
		Vec3Array frame = new Vec3Array(vertexCount);
		Vec3 v = new Vec3();
		for (int i=0; i<vertexCount; i++)
		{
			v.set(in.readShort(), in.readShort(), in.readShort());
			v.divide(v, 64f);
			frame.set(i, v);
			in.readByte(); //-- normal
			in.readByte();
		}
		return frame;
	}

	private static final int[] readTriangles(ByteInputStream in, int triangleCount) throws IOException
	{
		int[] tris = new int[triangleCount*3];
		int i = 0;
		for (int t=0; t<triangleCount; t++)
		{
			int vertexIA = in.readInt();
			int vertexIB = in.readInt();
			int vertexIC = in.readInt();
			tris[i++] = vertexIA;
			tris[i++] = vertexIC;
			tris[i++] = vertexIB;
		}
		return tris;
	}
	
	private final void applyShader(Model model, Mesh mesh, String textureName)
	{
		Map map = new Map(Map.MapType.Diffuse);
		map.setTexture(model.assets, settings.textureName(textureName));
		MaterialStandard material = new MaterialStandard(ModelReaderSettings.materialName(textureName, true, true));
		material.getSurfaceDefault().getMapList().put(map);
		
		int materialKey = model.indexOfMaterial(material);
		if (materialKey < 0)
		{
			materialKey = model.getNumMaterials();
			model.addMaterial(material);
		}
		else
		{
			//-- material was already loaded
			material.unreferenceAssets();
		}
		
		Array<GeometryData> geometries = mesh.getGeometries();
		for (GeometryData geometry : geometries)
		{
			geometry.setMaterialKey(materialKey);
		}
	}
	
	private final void buildSurface(Model model, Header header, Surface2 surface)
	{
		boolean animated = settings.animated;
		
		LightingMode lightingMode = settings.lighting;
		if (lightingMode == LightingMode.Default)
		{
			//-- auto
			lightingMode = settings.lightingSmoothAngle > 0 
							? LightingMode.SmoothAngle 
							: LightingMode.PerVertex;
		}
		
		Mesh mesh = new Mesh();
		mesh.name = surface.name;
		model.getMeshes().add(mesh);

		GeometryIndexed geometry = null;
		int numTarget = animated && header.frameCount > 1 ? header.frameCount : 1;
		for (int f=0; f<numTarget; f++)
		{
			VertexData vData = new VertexData();
			vData.positions = surface.vertices[f];
			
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
					vData.morph.addFrame(f, vDataMesh);
				}
			}
			else
			{
				int materialKey = -1;
				if (surface.shaderNames.length > 0)
				{
					String textureName = surface.shaderNames[0];
					
					if (textureName.contains("/")) { //-- only shader names with a path
						Map map = new Map(Map.MapType.Diffuse);
						map.setTexture(model.assets, settings.textureName(textureName));
						MaterialStandard material = new MaterialStandard(ModelReaderSettings.materialName(textureName, true, true));
						
						material.getSurfaceDefault().getMapList().put(map);

						materialKey = model.indexOfMaterial(material);
						if (materialKey >= 0) {
							//-- material was already loaded
							material.unreferenceAssets();
						} else {
							materialKey = model.getNumMaterials();
							model.addMaterial(material);
						}
					}
				}
				
				vData.texCoords = surface.texCoords;
				
				geometry = new GeometryIndexed(lightingMode, true);
				geometry.setFaces(surface.triangles, surface.triangles, null, null, true, materialKey);
				
				geometry.fillGeometry(mesh, vData, false);
				
				//-- wrap data, so the morph interface can be used for any mesh
				if (animated && numTarget > 1)
				{
					Array<GeometryData> geometryBases = mesh.getGeometries();
					for (int g=0; g<geometryBases.size(); g++)
					{
						GeometryData geometryBase = geometryBases.get(g);
						vData = geometryBase.getVertices();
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

	public final static void readAnimationConfig(BufferedReader in, Model model, Model buttom) throws IOException
	{
		//-- read animation cycles
		Animation[] animations = new Animation[Md3Animation.values().length];
		int animation_i = 0;
		
		String line;
		int bottom_toTop = 0;
		while ((line = in.readLine()) != null)
		{
			line = line.trim();
			if (line.length() == 0
			||  !Character.isDigit(line.charAt(0)))
			{
				continue;
			}
			
			StringTokenizer st = new StringTokenizer(line);
			int start = Integer.parseInt(st.nextToken());
			int num = Integer.parseInt(st.nextToken());
			int loopingFrames = Integer.parseInt(st.nextToken());
			int fps = Integer.parseInt(st.nextToken());
			st.nextToken();
			String name = st.nextToken();
			
			Animation animation = new Animation();
			animation.name = name;
			animation.start = start;
			animation.end = start+num-1;
			animation.speed = fps;
			animations[animation_i++] = animation;
			
			if (line.indexOf("BOTH") >= 0) //-- full body animation?
			{
				model.addAnimation(animation);
				buttom.addAnimation(animation);
			}
			else if (line.indexOf("TORSO") >= 0)
			{
				model.addAnimation(animation);
			}
			else if (line.indexOf("LEGS") >= 0)
			{
				if (bottom_toTop == 0)
				{
					//-- identify: torso = full body frames
					bottom_toTop = 
						(int)animations[Md3Animation.LEGS_WALKCR.ordinal()].start 
					  - (int)animations[Md3Animation.TORSO_GESTURE.ordinal()].start;
				}
				//-- shift into the torso frame range
				animation.start -= bottom_toTop;
				animation.end -= bottom_toTop;
				buttom.addAnimation(animation);
			}
			
			if (loopingFrames == 0) //-- single frame animation?
			{
				animation.loop = animation.end;
			}
			else if (loopingFrames >= num) //-- full animation
			{
				animation.loop = animation.start;
			}
			else //-- some frames at the end
			{
				animation.loop = animation.end - loopingFrames + 1;
			}
			if (animation.loop == animation.end) 
			{
				animation.loopDuration = 0f;
			}
			else 
			{
				animation.loopDuration = 1;
			}
		}
	}
	
	/**
	 * Load a MD3 model into an already existing model.
	 * To load multiple MD3 models use <code>readModel()</code> on every
	 * model part.
	 * To assemble the model use the attachTag() function to connect model parts.
	 * To apply a skin texture use the loadSkin() function.
	 * @param model The model to fill data, must be an object.
	 * @param stream The MD3 data.
	 * @param tagList Receives the tags per frame of the model, may be null.
	 * @throws IOException 
	 */
	public final void readModel(Model model, Stream stream, HashMap<Model,Tag[][]> tagList) throws IOException
	{
		//-- read all header data -------------------------------------------
		ByteInputStream in = new ByteInputStream(stream, ByteOrder.LITTLE_ENDIAN);
		in.open();
		settings.fireStreamAccess_(stream);
		try
		{
			Header header = new Header(in);
			if (!(header.magic.equals("IDP3") && header.version==15))
			{
				throw new IOException("Invalid MD3 format: " + header.magic + ", " + header.version);
			}
			
			//-- frames data
			Vec3 scalePos   = new Vec3();
			Vec3 translation= new Vec3();
			Vec3 origin     = new Vec3();
			for (int f=0; f<header.frameCount; f++)
			{
				scalePos   .set(in.readFloat(), in.readFloat(), in.readFloat());
				translation.set(in.readFloat(), in.readFloat(), in.readFloat());
				origin     .set(in.readFloat(), in.readFloat(), in.readFloat());
				in.readFloat(); //-- radius
				in.readStringNullTerminatedFixedLength(16); //-- name
			}
		
			//-- tags
			Tag[][] tagFrameList = new Tag[header.frameCount][header.tagCount];
			for (int f=0; f<header.frameCount; f++)
			{
				for (int t=0; t<header.tagCount; t++)
				{
					tagFrameList[f][t] = new Tag(in);
				}
			}
			if (tagList != null) {
				tagList.put(model, tagFrameList);
			}
		
			//-- mesh data
			long offset = in.tell();
			
			for (int s=0; s<header.surfaceCount; s++)
			{
				//-- surface
				in.seek(offset);
				Surface2 surface = new Surface2(in);
			
				//-- shaders
				in.seek(offset + surface.shaderOffset);
				surface.shaderNames = new String[surface.shaderCount];
				for (int t=0; t<surface.shaderCount; t++)
				{
					String textureName = in.readStringNullTerminatedFixedLength(64);
					in.readInt(); //-- index
					
					surface.shaderNames[t] = textureName;
				}

				//-- triangles
				in.seek(offset + surface.triangleOffset);
				surface.triangles = readTriangles(in, surface.triangleCount);
				checkIndices(surface.triangles, surface.vertexCount);
			
				//-- texture coordinates
				in.seek(offset + surface.texCoordOffset);
				surface.texCoords = readTexCoords(in, surface.vertexCount);
			
				//-- vertices
				in.seek(offset + surface.vertexOffset);
			
				//-- read all frames
				int numTarget = settings.animated && header.frameCount > 1 ? header.frameCount : 1;
				if (surface.frameCount < numTarget)
				{
					throw new IOException("Invalid MD3 surface frame count: " + surface.frameCount);
				}
				surface.vertices = new Vec3Array[surface.frameCount];
				for (int f=0; f<surface.frameCount; f++)
				{
					surface.vertices[f] = readVertices(in, surface.vertexCount);
				}
				buildSurface(model, header, surface);
				
				offset += surface.surfaceSize;
			}
		}
		finally
		{
			in.close();
		}
	}
	
	public final void attachTag(Model model, Model childModel, String tagName, HashMap<Model,Tag[][]> tagList) 
	{
		Tag[][] tags = tagList.get(model);
		for (int t=0; t<tags[0].length; t++) // find matching tag
		{
			if (tags[0][t].name.equals(tagName))
			{
				model.addChild(childModel);
				
				//-- attached models are a part of the parent model,
				//   this is necessary to assemble models.
					
				//-- add direct MD3 link animation
				int num_frames;
				if (settings.animated) {
					num_frames = tags.length;
				} else {
					num_frames = 1;
				}
				
				if (childModel.getTransforms() == null)
				{
					//-- create animation vector
					childModel.setTransforms(new KeyFrame<Transform>(num_frames));
				}
				
				for (int f=0; f<num_frames; f++)
				{
					//-- copy transform for this frame
					Transform transform = new Transform();
					transform.set(tags[f][t].transform);
					childModel.getTransforms().insert(f, transform);
				}
				childModel.onAnimationChanged();
				break;
			}
		}
	}

	/**
	 * Update the model, so that the skin is applied.
	 * Use an already loaded material when available.
	 * @param model
	 * @param skinPathName
	 */
	public final void loadSkin(Model model, String skinPathName)
	{
		//-- create texture
		Stream skinStream = new Stream(skinPathName); 
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(skinStream.open()));
			settings.fireStreamAccess_(skinStream);
			String textureName;
			int meshIndex = 0;
			while ((textureName = in.readLine()) != null)
			{
				textureName = textureName.trim();
				if (textureName.length() == 0) continue;
				
				Mesh mesh = model.getMeshes().get(meshIndex);
				applyShader(model, mesh, textureName);
				
				meshIndex++;
			}
		}
		catch (Throwable ex) { //-- e.g. missing file or read error
			skinStream.close();
			return;
		}
		skinStream.close();
	}
	
	public final void applySkinFile(Model model, String skinFilename, String skinExtension) throws IOException
	{
		String textureName;
		
		Stream skinStream = new Stream(skinFilename);
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(skinStream.open()));
			settings.fireStreamAccess_(skinStream);
		
			while ((textureName = in.readLine()) != null)
			{
				textureName = textureName.trim();
				
				int o = textureName.indexOf(",");
				if (o <= 0) {
					continue; //-- nothing to do
				}
			
				String meshName = textureName.substring(0, o).trim();
				for (Mesh mesh : model.getMeshes())
				{
					if (mesh.name.equals(meshName)
					||  mesh.name.replace(skinExtension, "").equals(meshName))
					{
						try {
							textureName = textureName.substring(Math.max(textureName.lastIndexOf("/"), o)+1).trim();
						}
						catch (IndexOutOfBoundsException ex) {}
						
						applyShader(model, mesh, textureName);
						break;
					}
				}
			}
		}
		finally {
			skinStream.close();
		}
	}
	
//-----------------------------------------------------------------------------
//END class MD3
}
