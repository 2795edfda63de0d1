/*
 * Turns a shader configuration plus per-material parameters into a node graph, compiles it into
 * vertex and fragment code, and caches the result under a feature key. The public
 * generate(AssetManager, ShaderParam) calls buildGraph, which wires nodes and records a
 * ShaderFeature for each enabled part; shaderKey folds those features into a hexadecimal bitmask
 * that is looked up in AssetManager.materials before compiling. The Model and MaterialStandard
 * overloads walk materials and surface types, and each surface type calls back into this generator
 * for its shader. Skydome and signed-distance font shaders are built from small fixed graphs with
 * fixed keys and skip the cache. Two lazily built static int tables translate config enum ordinals
 * into the case numbers the switches use.
 */
package com.ixledex.shader;

import com.ixledex.IxleDex;
import com.ixledex.io.log.Log;
import com.ixledex.material.ISurface;
import com.ixledex.material.ISurfaceType;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.nodes.AlphaTest;
import com.ixledex.material.graph.nodes.BuiltInUniform;
import com.ixledex.material.graph.nodes.ClippingPlane;
import com.ixledex.material.graph.nodes.ConstantFloat;
import com.ixledex.material.graph.nodes.ConstantVec3;
import com.ixledex.material.graph.nodes.Cubemap;
import com.ixledex.material.graph.nodes.CustomUniform;
import com.ixledex.material.graph.nodes.Derivative;
import com.ixledex.material.graph.nodes.FaceSide;
import com.ixledex.material.graph.nodes.FieldConcatenate;
import com.ixledex.material.graph.nodes.FieldGetter;
import com.ixledex.material.graph.nodes.FieldOp;
import com.ixledex.material.graph.nodes.MathFunction;
import com.ixledex.material.graph.nodes.ObjectSpaceNormal;
import com.ixledex.material.graph.nodes.Parallax;
import com.ixledex.material.graph.nodes.PerPixelLighting;
import com.ixledex.material.graph.nodes.PerVertexLighting;
import com.ixledex.material.graph.nodes.PixelNormal;
import com.ixledex.material.graph.nodes.PixelPosition;
import com.ixledex.material.graph.nodes.PixelUv;
import com.ixledex.material.graph.nodes.SignedDistance;
import com.ixledex.material.graph.nodes.Spheremap;
import com.ixledex.material.graph.nodes.TangentSpace;
import com.ixledex.material.graph.nodes.TbnMatrix;
import com.ixledex.material.graph.nodes.Texture2d;
import com.ixledex.material.graph.nodes.TextureCube;
import com.ixledex.material.graph.nodes.ToonLighting;
import com.ixledex.material.graph.nodes.VertexPixelColor;
import com.ixledex.material.graph.nodes.VertexPosition;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureUncompress;
import com.ixledex.util.Array;

/**
 * Holds one ShaderGeneratorConfig that every build reads, so a single instance gives the same
 * global settings (light count, algorithm, mappings, fast mode) to every shader it produces.
 */
public final class ShaderGenerator {
	
	/** Describe shader configuration */
	public final ShaderGeneratorConfig config;
	
	public ShaderGenerator(ShaderGeneratorConfig config) {
		this.config = config;
	}
	
	/** Used to indicate which part was activated.
	 * The key of the shader is the hexadecimal value
	 * of the bitwise OR of each feature. */
	enum ShaderFeature {
		/**
		 * Each constant's ordinal is its bit in the shader key; the highest ordinal is 46 (fast),
		 * which still fits in the 64 bits of a long.
		 */
		uniformColor, vertexColor, alphaTest, diffuseMapTest, opacityMapTest,
		tangentSpace, objectSpace, matTwoSided,
		vertexLighting0, pixelLighting0, toonLighting0,
		vertexLighting1, pixelLighting1, toonLighting1,
		vertexLighting2, pixelLighting2, toonLighting2,
		vertexLighting3, pixelLighting3, toonLighting3,
		clippingPlane0, clippingPlane1, clippingPlane2,
		clippingPlane3, clippingPlane4, clippingPlane5,
		materialAmbiant,
		materialDiffuse,
		materialSpecular,
		materialEmission,
		diffuseMap, diffuse2Map,normalMap, normalMapGenZGr, normalMapGenZAl, opacityMap, specularMap, emissionMap, lightmap,
		sphereReflection, sphereRefraction, cubeReflection, cubeRefraction,
		parallax, mrt, mrtDerivative,
		fast;
		
		/**
		 * Maps a light slot 0..3 to its feature; any other index throws RuntimeException, so a
		 * config.maxNumLights above 4 makes buildGraph throw inside its light loop.
		 */
		public static ShaderFeature vertexLighting(int lightIndex) {
			switch (lightIndex) {
			case 0: return vertexLighting0;
			case 1: return vertexLighting1;
			case 2: return vertexLighting2;
			case 3: return vertexLighting3;
			default: break;
			}
			throw new RuntimeException();
		}
		
		public static ShaderFeature pixelLighting(int lightIndex) {
			switch (lightIndex) {
			case 0: return pixelLighting0;
			case 1: return pixelLighting1;
			case 2: return pixelLighting2;
			case 3: return pixelLighting3;
			default: break;
			}
			throw new RuntimeException();
		}
		
		public static ShaderFeature toonLighting(int lightIndex) {
			switch (lightIndex) {
			case 0: return toonLighting0;
			case 1: return toonLighting1;
			case 2: return toonLighting2;
			case 3: return toonLighting3;
			default: break;
			}
			throw new RuntimeException();
		}
		
		/**
		 * Maps a clip plane 0..5 to its feature; any other index throws, so
		 * config.maxNumClipPlanes above 6 fails once clipping is supported.
		 */
		public static ShaderFeature clippingPlane(int planeIndex) {
			switch (planeIndex) {
			case 0: return clippingPlane0;
			case 1: return clippingPlane1;
			case 2: return clippingPlane2;
			case 3: return clippingPlane3;
			case 4: return clippingPlane4;
			case 5: return clippingPlane5;
			default: break;
			}
			throw new RuntimeException();
		}
	}
	
	/**
	 * Builds the graph in stages that depend on order: lighting model, then UV, normal and
	 * specular inputs, then summed light contributions, then the base color, then texture and
	 * alpha stages, and finally the fragment outputs. Every enabled stage appends its feature to
	 * parts, which the caller needs for the cache key. Duplicate entries, such as matTwoSided
	 * added once per light, do no harm because the key ORs bits.
	 */
	private final MaterialGraph buildGraph(ShaderParam param, Array<ShaderFeature> parts) {
		final boolean mrt = param.mrt;
		final boolean mrtDerivatives = param.mrtDerivatives;
		// Lighting needs a material, a forward pass and a receiving surface; in g-buffer (mrt)
		// mode no light nodes are built.
		final boolean receiveLights = !param.noMaterial && !mrt && param.receiveLight;
		final boolean isTwoSided = !param.noMaterial && param.twoSided;
		final boolean useDiffuseAlpha = param.useDiffuseAlpha;
		final MapList mapList = param.mapList;
		final boolean isFast = config.fast;
		// Only recorded in the key here; the same flag later turns off parallax and the ambient,
		// specular and attenuation terms of each light.
		if (isFast) {parts.add(ShaderFeature.fast);}
		/* Lighting Model */
		final boolean isUnlit, isPerPixelLighting;
		{
			boolean isUnlit_ = true;
			boolean isPerPixelLighting_ = false;
			// With no lights allowed or no light received, both flags keep their defaults, so the
			// surface is unlit and uses the no-lighting color below.
			if (receiveLights && config.maxNumLights > 0) {
				// A LightingAlgo missing from the table maps to 0, which matches no case and so
				// also leaves the surface unlit.
				switch (getLightingAlgoMap()[config.lightingAlgo.ordinal()]) {
				case 1: {// "None"
				}
				break;
				case 2: {// "PerVertex"
					isUnlit_ = false;
				}
				break;
				// Only PerPixel sets isPerPixelLighting. That flag then gates parallax, normal
				// and specular mapping.
				case 3: {// "PerPixel"
					isUnlit_ = false;
					isPerPixelLighting_ = true;
				}	
				break;
				case 4: {// "ToonShading"
					isUnlit_ = false;
				}
				break;
				}
			}
			isUnlit = isUnlit_;
			isPerPixelLighting = isPerPixelLighting_;
		}
		// mapping
		final GraphNode localEye;
		// Not final because the mrt two-sided path later multiplies it by the face side.
		GraphNode localNormal;
		// Stays null unless a specular map is wired; the per-pixel light nodes and the g-buffer
		// output check it.
		GraphNode mat_specular = null;
		GraphNode graphUv;
		{
			final PixelPosition pixelPosition = new PixelPosition();
			final PixelUv pixelUv = new PixelUv();
			graphUv = pixelUv;
			// Normalized pixel position serves as the eye direction for the reflect and refract
			// lookups further on.
			GraphNode fge = MathFunction.normalize.create(pixelPosition);
			GraphNode fgn = new PixelNormal();
			// Normal, parallax and specular maps are only wired for per-pixel lighting or g-buffer
			// output.
			if (!param.noMaterial && mapList != null && (isPerPixelLighting || mrt)) { // mapping is disabled for "PerVertex"
				// Must run before any Texture2d is created, because replacing graphUv makes every
				// later texture sample at the displaced coordinates.
				if (isPerPixelLighting
						&& config.parallaxMapping
						&& mapList.hasActiveMap(Map.MapType.Height)
						&& !isFast) {
					parts.add(ShaderFeature.parallax);
					Parallax parallax = new Parallax();
					parallax.connect(0, pixelUv);
					graphUv = parallax;
				}
				// normal
				if (config.normalMapping && mapList.hasActiveMap(Map.MapType.Normal)) {
					parts.add(ShaderFeature.normalMap);
					Texture2d normalTexture = new Texture2d(Map.MapType.Normal, graphUv);
					TextureUncompress uncompress = TextureUncompress.normal;
					final TextureID nativeTex = mapList.get(Map.MapType.Normal).getTextureID();
					// Without a native texture, or with a format not listed below, the default
					// normal unpacking is kept and no GenZ feature is added.
					if (nativeTex != null) {
						switch (nativeTex.getFormat()) {
						case 34871: // GL_COMPRESSED_LUMINANCE_ALPHA_3DC_ATI
						case 35954: { // GL_COMPRESSED_LUMINANCE_ALPHA_LATC2_EXT
							uncompress = TextureUncompress.normalAl;
							parts.add(ShaderFeature.normalMapGenZAl);
						}
						break;
						case 36285: { // GL_COMPRESSED_RG_RGTC2
							uncompress = TextureUncompress.normalGr;
							parts.add(ShaderFeature.normalMapGenZGr);
						}
						break;
						}
					}
					normalTexture.setTextureUncompress(uncompress);
					// Only the xyz channels are passed on; any alpha in the normal map is ignored
					// here.
					FieldGetter texNormal = new FieldGetter(normalTexture, "xyz");
					// Object-space normal maps together with g-buffer output throw a
					// RuntimeException, so that combination must never be configured.
					if (config.objectSpaceNormapMap) {
						parts.add(ShaderFeature.objectSpace);
						ObjectSpaceNormal objectSpaceNormal = new ObjectSpaceNormal();
						objectSpaceNormal.connect(0, texNormal);
						fgn = objectSpaceNormal;
						// object to world
						if (mrt) {throw new RuntimeException();}
					} else {
						parts.add(ShaderFeature.tangentSpace);
						TangentSpace tangentSpace = new TangentSpace();
						tangentSpace.connect(0, texNormal);
						fgn = tangentSpace;
						// local to world
						if (mrt) {
							// In g-buffer mode the tangent-space normal is multiplied by the TBN
							// matrix and renormalized so the stored normal is in the same space
							// for every surface.
							final TbnMatrix tbn = new TbnMatrix();
							final GraphNode localToWorld = MathFunction.multiply.create(tbn, fgn);
							fgn = MathFunction.normalize.create(localToWorld);
						}
					}
				}
				if (config.specularMapping && mapList.hasActiveMap(Map.MapType.Specular)) {
					parts.add(ShaderFeature.specularMap);
					Texture2d mat_specularTex = new Texture2d(Map.MapType.Specular, graphUv);
					// Only the red channel feeds the specular input, so a single-channel map is
					// enough.
					mat_specular = new FieldGetter(mat_specularTex, "r");
				}
			}
			localEye = fge;
			localNormal = fgn;
		}
		GraphNode output;
		GraphNode lighting = null;
		if (receiveLights) {
			// The light sum starts from the global ambient uniform; each light then adds to it,
			// giving ambient + light0 + light1 and so on.
			BuiltInUniform ambiant_light = new BuiltInUniform();
			ambiant_light.setBuiltIn(ShaderUniform.BuiltIn.globalAmbient);
			lighting = ambiant_light;
			// compute lighting
			for (int lightID = 0; lightID < config.maxNumLights; lightID++) {
				GraphNode lightNode = null;
				// The same table lookup as above, repeated per light; slot lightID also selects
				// the per-light feature bit, so two lights set both slot 0 and slot 1 bits.
				switch (getLightingAlgoMap()[config.lightingAlgo.ordinal()]) {
				case 1: {
					// "None" : no lighting
					lightNode = null;
				}
				break;
				case 2: {
					parts.add(ShaderFeature.vertexLighting(lightID));
					if (isTwoSided) {parts.add(ShaderFeature.matTwoSided);}
					final PerVertexLighting node = new PerVertexLighting();
					node.setTwoSided(isTwoSided);
					node.setLightIndex(lightID);
					// Fast mode keeps only the diffuse term of each light.
					node.setAmbient(!isFast);
					node.setDiffuse(true);
					node.setSpecular(!isFast);
					node.setAttenuateDistance(!isFast);
					node.setAttenuationFunction(config.lightAttenuationFunction);
					node.setAttenuateSpot(!isFast);
					lightNode = node;
				}
				break;
				case 3: {
					parts.add(ShaderFeature.pixelLighting(lightID));
					if (isTwoSided) {parts.add(ShaderFeature.matTwoSided);}
					final PerPixelLighting node = new PerPixelLighting();
					// Input 0 takes the possibly normal-mapped normal and optional input 1 takes
					// the specular map; with no specular map input 1 is left unconnected.
					node.connect(0, localNormal);
					if (mat_specular != null) {
						node.connect(1, mat_specular);
					}
					node.setTwoSided(isTwoSided);
					node.setLightIndex(lightID);
					node.setAmbient(!isFast);
					node.setDiffuse(true);
					node.setSpecular(!isFast);
					node.setAttenuateDistance(!isFast);
					node.setAttenuationFunction(config.lightAttenuationFunction);
					node.setAttenuateSpot(!isFast);
					lightNode = node;
				}
				break;
				case 4: {
					parts.add(ShaderFeature.toonLighting(lightID));
					if (isTwoSided) {parts.add(ShaderFeature.matTwoSided);}
					final ToonLighting node = new ToonLighting();
					// The toon node gets no specular input and no diffuse or specular toggles,
					// unlike the other two lighting nodes.
					node.connect(0, localNormal);
					node.setTwoSided(isTwoSided);
					node.setLightIndex(lightID);
					node.setAmbient(!isFast);
					node.setAttenuateDistance(!isFast);
					node.setAttenuationFunction(config.lightAttenuationFunction);
					node.setAttenuateSpot(!isFast);
					lightNode = node;
				}
				break;
				}
				if (lightNode != null) {
					// Left-leaning chain of add nodes; with lights disabled for this algorithm it
					// stays the bare ambient uniform.
					lighting = MathFunction.add.create(lighting, lightNode);
				}
			}
		}
		// Starts as the lit color; when receiveLights is false this is null until the unlit branch
		// below replaces it.
		GraphNode mat_diffuse = lighting;
		// The alpha chain starts from the material alpha uniform; later stages multiply into it,
		// and the alpha test compares against this exact node.
		GraphNode mat_alpha = new CustomUniform(ShaderUniform.BuiltIn.materialAlpha);
		GraphNode diffuse_alpha_source = mat_alpha;
		// Color taken from noLightingColorSource: texture colors replace it instead of modulating it
		GraphNode noLightingColor = null;
		// Initial value of OutputColor.
		{
			// When lights were requested but isUnlit still holds, mat_diffuse keeps the
			// ambient-only sum and this whole block is skipped.
			if (isUnlit) {
				// useLighting selects the per-vertex color path here; vertex alpha is multiplied
				// into the material alpha.
				if (param.useLighting) {
					parts.add(ShaderFeature.vertexColor);
					final VertexPixelColor vertexColor = new VertexPixelColor();
					final FieldGetter va = new FieldGetter(vertexColor, "a");
					final GraphNode ala = MathFunction.multiply.create(mat_alpha, va);
					final FieldGetter vc = new FieldGetter(vertexColor, "rgb");
					diffuse_alpha_source = ala;
					mat_diffuse = vc;
				} else if (param.noMaterial || param.useVertexColor) {
					parts.add(ShaderFeature.uniformColor);
					final CustomUniform uniformColor = new CustomUniform(ShaderUniform.BuiltIn.uniformColor);
					diffuse_alpha_source = mat_alpha;
					mat_diffuse = uniformColor;
				} else {
					// A NoLightingColorSource missing from the table maps to 0, matches no case,
					// and leaves mat_diffuse as it was; Black and White add no feature bit.
					switch (getNoLightingColorMap()[config.noLightingColorSource.ordinal()]) {
					case 1: { // "Black",
						final ConstantVec3 black = new ConstantVec3(new Vec3(0f, 0f, 0f));
						mat_diffuse = black;
					}
					break;
					case 2: { // "White",
						final ConstantVec3 white = new ConstantVec3(new Vec3(1f, 1f, 1f));
						mat_diffuse = white;
					}
					break;
					case 3: {// "MaterialAmbiant",
						parts.add(ShaderFeature.materialAmbiant);
						final CustomUniform uAmbian = new CustomUniform(ShaderUniform.BuiltIn.materialAmbiant);
						mat_diffuse = uAmbian;
					}
					break;
					case 4: {// "MaterialDiffuse",
						parts.add(ShaderFeature.materialDiffuse);
						final CustomUniform uDiffuse = new CustomUniform(ShaderUniform.BuiltIn.materialDiffuse);
						mat_diffuse = uDiffuse;
					}
					break;
					case 5: {// "MaterialEmission",
						parts.add(ShaderFeature.materialEmission);
						final CustomUniform uEmission = new CustomUniform(ShaderUniform.BuiltIn.materialEmission);
						mat_diffuse = uEmission;
					}
					break;
					case 6: {// "MaterialSpecular",
						parts.add(ShaderFeature.materialSpecular);
						final CustomUniform uSpecular = new CustomUniform(ShaderUniform.BuiltIn.materialSpecular);
						mat_diffuse = uSpecular;
					}
					break;
					}
					diffuse_alpha_source = mat_alpha;
					// Remembers which node is the plain unlit color so the texture stages below
					// can replace it by identity rather than multiply by it.
					noLightingColor = mat_diffuse;
				}
			}
		}

		// This branch covers surfaces with a material and maps; the else-if below covers the
		// no-material case.
		if (mapList != null && !param.noMaterial) {
			 // Lightmap and emission are added before the diffuse texture, so the diffuse map
			 // later multiplies their sum as well.
			 if (!mrt && config.lightmap && mapList.hasActiveMap(Map.MapType.Lightmap)) {
				 parts.add(ShaderFeature.lightmap);
				 final Texture2d lightmapTex = new Texture2d(Map.MapType.Lightmap, graphUv);
				 final FieldGetter lightmap = new FieldGetter(lightmapTex, "rgb");
				 mat_diffuse = MathFunction.add.create(mat_diffuse, lightmap);
			 }
			 if (!mrt && config.emissionMapping && mapList.hasActiveMap(Map.MapType.Emission)) {
				 parts.add(ShaderFeature.emissionMap);
				 final Texture2d mat_emissionTex = new Texture2d(Map.MapType.Emission, graphUv);
				 final FieldGetter mat_emission = new FieldGetter(mat_emissionTex, "rgb");
				 mat_diffuse = MathFunction.add.create(mat_diffuse,  mat_emission);
			 }
			 if (config.diffuseMapping && mapList.hasActiveMap(Map.MapType.Diffuse)) {
				 parts.add(ShaderFeature.diffuseMap);
				 final Texture2d diffuse0Tex = new Texture2d(Map.MapType.Diffuse, graphUv);
				 GraphNode diffuseTex = diffuse0Tex;
				 if (config.diffuse2Mapping && mapList.hasActiveMap(Map.MapType.Diffuse2)) {
					 parts.add(ShaderFeature.diffuse2Map);
					 final Texture2d diffuse2Tex = new Texture2d(Map.MapType.Diffuse2, graphUv);
					 diffuseTex = MathFunction.multiply.create(diffuseTex, diffuse2Tex);
				 }
				 final FieldGetter mat_diffuse2 = new FieldGetter(diffuseTex, "rgb");
				 // If nothing changed the unlit color, the texture replaces it; otherwise it
				 // modulates. For example, with White as the unlit color and a diffuse map, the
				 // output is the texture rgb, but with a lightmap it becomes (White + lightmap) *
				 // texture.
				 mat_diffuse = (mat_diffuse == noLightingColor) ? mat_diffuse2 : MathFunction.multiply.create(mat_diffuse, mat_diffuse2);
				 // alpha
				 final FieldGetter diffuse_alpha = new FieldGetter(diffuseTex, "a");
				 // The diffuse alpha always multiplies into the alpha chain, whichever color
				 // branch was taken.
				 diffuse_alpha_source = MathFunction.multiply.create(diffuse_alpha_source, diffuse_alpha);				 
			 }
			 /* Opacity and alpha testing */
			 if ((!mrt || param.alphaTest) && config.opacityMapping && mapList.hasActiveMap(Map.MapType.Opacity)) {
				 parts.add(ShaderFeature.opacityMap);
				 final Texture2d texOpacity = new Texture2d(Map.MapType.Opacity, graphUv);
				 final FieldGetter alpha = new FieldGetter(texOpacity, "r");
				 diffuse_alpha_source = MathFunction.multiply.create(diffuse_alpha_source, alpha);
			 }
			 if (param.alphaTest) {
				 // Test only when the alpha depends on more than the material alpha
				if (diffuse_alpha_source != mat_alpha) {
					parts.add(ShaderFeature.alphaTest);
					final AlphaTest alphaTest = new AlphaTest();
					// Input 0 is the color and input 1 the alpha it is tested against; the color
					// is not multiplied by alpha here.
					alphaTest.connect(0, mat_diffuse);
					alphaTest.connect(1, diffuse_alpha_source);
					output = alphaTest;
				} else {
					output = mat_diffuse;
				}
			 } else {
				 output = mat_diffuse;
			 }
			 // Refraction is skipped for g-buffer output; the texture target chooses between a
			 // cube-map and a sphere-map lookup, each with its own feature bit.
			 if (!mrt && config.refraction && mapList.hasActiveMap(Map.MapType.Refract)) {
				 final Map map = mapList.get(Map.MapType.Refract);
				 final boolean isCubeMap = map.getTextureID().target == 34067; // GL_TEXTURE_CUBE_MAP
				 final ConstantFloat n1n2 = new ConstantFloat(1.204f);
				 final GraphNode refract = MathFunction.refract2.create(localEye, localNormal, n1n2);
				 final GraphNode refract_mat_diffuse;
				 if (isCubeMap) {
					 parts.add(ShaderFeature.cubeRefraction);
					 Cubemap cubeMap = new Cubemap();
					 cubeMap.connect(0, refract);
					 cubeMap.setMap(Map.MapType.Refract);
					 refract_mat_diffuse = cubeMap;
				 } else {
					 parts.add(ShaderFeature.sphereRefraction);					 
					 Spheremap spheremap = new Spheremap();
					 spheremap.connect(0, refract);
					 spheremap.setMap(Map.MapType.Refract);
					 refract_mat_diffuse = spheremap;
				 }
				 final FieldGetter refractColor = new FieldGetter(refract_mat_diffuse, "rgb");
				 // Refraction modulates the output, or replaces it when the output is still the
				 // plain unlit color.
				 output = (output == noLightingColor) ? refractColor : MathFunction.multiply.create(output, refractColor);
			 }
			 // Reflection is added to the output rather than multiplied, so it brightens the
			 // surface; it also runs in g-buffer mode.
			 if (config.reflection && mapList.hasActiveMap(Map.MapType.Reflect)) {
				 final Map map = mapList.get(Map.MapType.Reflect);
				 final boolean isCubeMap = map.getTextureID().target == 34067; // GL_TEXTURE_CUBE_MAP
				 final GraphNode reflect = MathFunction.reflect.create(localEye, localNormal);
				 final GraphNode reflect_mat_diffuse;
				 if (isCubeMap) {
					 parts.add(ShaderFeature.cubeReflection);
					 Cubemap cubeMap = new Cubemap();
					 cubeMap.connect(0, reflect);
					 cubeMap.setMap(Map.MapType.Reflect);
					 reflect_mat_diffuse = cubeMap;
				 } else {
					 parts.add(ShaderFeature.sphereReflection);					 
					 Spheremap spheremap = new Spheremap();
					 spheremap.connect(0, reflect);
					 spheremap.setMap(Map.MapType.Reflect);
					 reflect_mat_diffuse = spheremap;
				 }
				 final FieldGetter reflectColor = new FieldGetter(reflect_mat_diffuse, "rgb");
				 output = (output == noLightingColor) ? reflectColor : MathFunction.add.create(output, reflectColor);
			 }
		} else if (mapList != null && config.alphaTestNoMaterial && param.alphaTest) {
			FieldGetter baseAlpha = null;
			if (param.useLighting) {
				final VertexPixelColor vertexColor = new VertexPixelColor();
				baseAlpha = new FieldGetter(vertexColor, "a");
			}
			if (config.opacityMapping && mapList.hasActiveMap(Map.MapType.Opacity)) {
				if (param.useLighting) {
					parts.add(ShaderFeature.vertexColor);
				}
				parts.add(ShaderFeature.opacityMapTest);
				final Texture2d texOpacity = new Texture2d(Map.MapType.Opacity, graphUv);
				final FieldGetter opacity = new FieldGetter(texOpacity, "r"); 
				// Without vertex color the texture channel alone is the tested alpha.
				final GraphNode opacityFull = (baseAlpha == null) ? opacity : MathFunction.multiply.create(baseAlpha, opacity);
				final AlphaTest alphaTest = new AlphaTest();
				alphaTest.connect(0, mat_diffuse);
				alphaTest.connect(1, opacityFull);
				output = alphaTest;
			} else if (config.diffuseMapping && useDiffuseAlpha && mapList.hasActiveMap(Map.MapType.Diffuse)) {
				if (param.useLighting) {
					parts.add(ShaderFeature.vertexColor);
				}
				parts.add(ShaderFeature.diffuseMapTest);
				final Texture2d texDiffuse = new Texture2d(Map.MapType.Diffuse, graphUv);
				final FieldGetter diffuseAlpha = new FieldGetter(texDiffuse, "a");
				final GraphNode alpha = (baseAlpha == null) ? diffuseAlpha : MathFunction.multiply.create(baseAlpha, diffuseAlpha);
				final AlphaTest alphaTest = new AlphaTest();
				alphaTest.connect(0, mat_diffuse);
				alphaTest.connect(1, alpha);
				output = alphaTest;
			} else {
				output = mat_diffuse;
			}
		} else {
			// Reached when mapList is null, or for no-material surfaces without this alpha test.
			output = mat_diffuse;
		}
		// Clip-plane nodes are appended before the color outputs, so with clipping on the color
		// entry is not first in this array.
		final Array<GraphNode> fragData = new Array<GraphNode>();
		final MaterialGraph materialGraph = new MaterialGraph();
		
		if (!param.noMaterial && config.maxNumClipPlanes > 0) {
			// When clipping is unsupported only a log line is written and no clip features are
			// added, so the key matches a shader without clipping.
			if (!ClippingPlane.isSupported()) {
				Log.println("Clipping is not available, it requires an OpenGL >= 3.0 context");
			} else {
				VertexPosition vpos = new VertexPosition();
				for (int i = 0; i < config.maxNumClipPlanes; i++) {
					parts.add(ShaderFeature.clippingPlane(i));
					final ClippingPlane clipPlane = new ClippingPlane();
					clipPlane.setClipPlaneIndex(i);
					clipPlane.connect(0, vpos);
					fragData.add(clipPlane);
				}
			}
		}
		
		// The g-buffer gets color (plus specular when mapped), then the encoded normal with
		// eye-space depth, then optional depth derivatives.
		if (mrt) { // mrt = g-buffer
			parts.add(ShaderFeature.mrt);
			if (mat_specular != null) {
				output = new FieldConcatenate(output, mat_specular);
			}
			if (isTwoSided) {
				parts.add(ShaderFeature.matTwoSided);
				// The face-side factor is applied before encoding, so back faces store the flipped
				// normal.
				localNormal = MathFunction.multiply.create(localNormal, new FaceSide());
			}
			// The normal is packed as xy * inversesqrt(8z + 8) + 0.5. For (0,0,1): 8 + 8 = 16,
			// inversesqrt gives 0.25, and the result is (0.5, 0.5); for (1,0,0): inversesqrt(8) is
			// about 0.354, giving about (0.854, 0.5).
			final FieldGetter localNormal_z = new FieldGetter(localNormal, "z");
			final ConstantFloat _8 = new ConstantFloat(8.f);
			final GraphNode multiplied_normal = MathFunction.multiply.create(localNormal_z, _8);
			final GraphNode added = MathFunction.add.create(multiplied_normal, _8);
			final GraphNode inversesqrt = MathFunction.inversesqrt.create(added);
			final GraphNode localNormal_xy = new FieldGetter(localNormal, "xy");
			final GraphNode m2 = MathFunction.multiply.create(localNormal_xy, inversesqrt);
			final ConstantFloat Half = new ConstantFloat(0.5f);
			final GraphNode m3 = MathFunction.add.create(m2, Half);
			final VertexPosition vpos = new VertexPosition();
			vpos.setEyeSpace(true);
			final FieldGetter posZ = new FieldGetter(vpos, "z");
			final FieldConcatenate fragData1 = new FieldConcatenate(m3, posZ);
			fragData.add(output);
			fragData.add(fragData1);
			// Two derivative nodes of the same depth, one on the default axis and one on axis 1,
			// are stored together as a third output.
			if (mrtDerivatives) {
				parts.add(ShaderFeature.mrtDerivative);
				final Derivative d1 = new Derivative();
				d1.connect(0, posZ);
				final Derivative d2 = new Derivative();
				d2.connect(0, posZ);
				d2.setAxis(1);
				final FieldConcatenate fragData2 = new FieldConcatenate(d1, d2);
				fragData.add(fragData2);
			}
		} else {
			// The forward pass writes a single output with rgb from the color chain and alpha from
			// the alpha chain.
			final FieldConcatenate fragData0 = new FieldConcatenate(output, diffuse_alpha_source);
			fragData.add(fragData0);
		}
		
		materialGraph.setFragDatas(fragData.toArray(new GraphNode[fragData.size()]));
		return materialGraph;
	}
	
	/**
	 * Runs the graph compiler and wraps its vertex and fragment code in a Shader named by the key.
	 */
	private final static Shader compileShader(MaterialGraph materialGraph, String _key) {
		com.ixledex.material.graph.compiler.Compiler compiler = new com.ixledex.material.graph.compiler.Compiler(materialGraph);
		compiler.compile();
		return new Shader(_key, compiler.getVertexShaderCode(), compiler.getFragmentShaderCode());
	}
	/** Compute key for each mix of features */
	private final static String shaderKey(Array<ShaderFeature> parts) {
		// Each feature sets the bit at its ordinal; the +1 and -1 cancel. For example,
		// uniformColor (0) plus alphaTest (2) gives 1 | 4 = 5, so the key is "5"; an empty list
		// gives "0".
		long key = 0L;
		for (ShaderFeature part : parts) {
			final long shift = part.ordinal() + 1;
			key |= (1L << (shift - 1));
		}
		return Long.toHexString(key);
	}
	
	public final static Shader generateSkydome() {
		// Three UV components feed the cube lookup; the fixed key "skydome" is not tied to any
		// feature.
		final PixelUv pixelUv = new PixelUv();
		pixelUv.setNumComponents(3);
		final TextureCube cube = new TextureCube(Map.MapType.Diffuse, pixelUv);
		final MaterialGraph mg = new MaterialGraph();
		mg.setFragColor(cube);
		return compileShader(mg, "skydome");
	}
	
	/** To generate separate shader */
	public final MaterialShader generate(AssetManager manager, ShaderParam param) {
		// A null manager is allowed and bypasses caching, but a manager without a material store
		// is rejected.
		if (manager != null && manager.materials == null) {
			throw new IllegalArgumentException("Missing AssetManager.materials");
		}
		final Array<ShaderFeature> parts = new Array<ShaderFeature>();
		// The graph must be built first because building fills parts, and the key comes only from
		// parts; the graph is built even when the cache already holds the shader.
		final MaterialGraph graph = buildGraph(param, parts);
		final String key = shaderKey(parts);
		MaterialShader shader = null;
		if (manager != null) {
			// A hit returns the stored shader, and the graph just built is discarded without being
			// compiled.
			shader = manager.materials.useShader(key);
		}
		if (shader == null) {
			// The new shader is registered, or used directly without a manager, before compiling,
			// then receives the compiled code.
			shader = new MaterialShader(manager, key);
			if (manager != null) { manager.materials.use(shader); }
			else { shader.use(); }
			// new shader
			Shader generatedShader = compileShader(graph, key);
			shader.set(generatedShader.getVertexCode(), generatedShader.getFragmentCode());
		}
		return shader;
	}
	
	/** Generate for each surfaces */
	public final void generate(Model model) {
		// Covers the model and all of its descendants.
		generate(model, true);
	}
	public final void generate(Model model, boolean recursive) {
		// Every material is generated on both branches; the flag only records whether any surface
		// switched shader, so the change callback fires once after the loop.
		boolean materialChanged = false;
		for (int i = 0 ; i < model.getNumMaterials(); i++) {
			final MaterialStandard material = model.getMaterial(i);
			if (!materialChanged) {
				materialChanged |= generate(model.assets, material);
			} else {
				generate(model.assets, material);
			}
		}
		if (materialChanged) {
			model.assets.onMaterialChanged(model, null);
		}
		// Depth-first over children, each using its own assets.
		if (recursive) {
			for (int ichild = 0; ichild < model.getNumChilds(); ichild++) {
				generate(model.getChilds().get(ichild), recursive);	
			}
		}
	}
	
	/** Generate shaders for each surfaces types.
	 * @return true if surface has changed */
	public final boolean generate(AssetManager manager, MaterialStandard material) {
		// Every registered surface type is asked for a shader built from the material's default
		// surface settings; each type calls back into this generator.
		final IxleDex engine = IxleDex.get();
		// material default config
		final SurfaceStandard matDefault = material.getSurfaceDefault();
		boolean dirtyChanged = false;
		for (String surfaceType : engine.getSurfaceTypeNames()) {
			final ISurfaceType type = engine.getSurfaceType(surfaceType);
			final ISurface surface = material.getOrCreateSurface(surfaceType);
			final MaterialShader shader = type.createShader(manager, this, matDefault);
			// A null shader leaves that surface's current shader as it is and does not count as a
			// change.
			if (shader != null) {
				// Change is detected by reference: getting the same cached shader object back does
				// not mark the material dirty.
				dirtyChanged |= (surface.getShader() != shader);
				surface.setShader(shader);
				// Called right after the surface takes the shader, matching the use or useShader
				// step done on the creation path.
				shader.release();
			}
		}
		return dirtyChanged;
	}
	/** Generate the shader for font-engine render */
	public final Shader generateSDFont() {
		// The font texture's alpha feeds the signed-distance node together with the UV; fast mode
		// selects its simplified form.
		final PixelUv pixelUv = new PixelUv();
		final VertexPixelColor vertexColor = new VertexPixelColor();
		final Texture2d fontTex = new Texture2d(Map.MapType.Diffuse, pixelUv);
		fontTex.setPrecision(ShaderPrecision.MEDIUMP);
		FieldGetter tex = new FieldGetter(fontTex, "a");
		final SignedDistance sd = new SignedDistance();
		sd.connect(0, tex);
		sd.connect(1, pixelUv);
		sd.setSimplified(config.fast);
		// The multiply is limited to the alpha field, so vertex rgb passes through and only the
		// alpha is scaled by the distance result.
		final FieldOp texTimesVertex = FieldOp.multiply(vertexColor, sd);
		texTimesVertex.setFields("a");
		final MaterialGraph mg = new MaterialGraph();
		mg.setFragColor(texTimesVertex);
		return compileShader(mg, "sdfont");
	}
	
	/** Compile-time enum maps */
	private static int[] lightingAlgoMap;
	// "None";
	// "PerVertex";
	// "PerPixel";
	// "ToonShading";
	private static int[] getLightingAlgoMap() {
		// Built on first use and cached in the static field; if two threads build it at once, each
		// gets an equal array. Slots of missing constants stay 0, which no switch case matches.
		int[] __map = lightingAlgoMap;
		if (__map == null) {
			__map = new int[ShaderGeneratorConfig.LightingAlgo.values().length];
			try {
				__map[ShaderGeneratorConfig.LightingAlgo.None.ordinal()] = 1;
			} catch (NoSuchFieldError e) { }
			try {
				__map[ShaderGeneratorConfig.LightingAlgo.PerVertex.ordinal()] = 2;
			} catch (NoSuchFieldError e) { }
			try {
				__map[ShaderGeneratorConfig.LightingAlgo.PerPixel.ordinal()] = 3;
			} catch (NoSuchFieldError e) { }
			try {
				__map[ShaderGeneratorConfig.LightingAlgo.ToonShading.ordinal()] = 4;
			} catch (NoSuchFieldError e) { }
			lightingAlgoMap = __map;
		}
		return __map;
	}
	
	/**
	 * Same lazy table for NoLightingColorSource, mapping Black 1, White 2, MaterialAmbiant 3,
	 * MaterialDiffuse 4, MaterialEmission 5 and MaterialSpecular 6.
	 */
	private static int[] noLightingColorMap;
	// "Black",
	// "White",
	// "MaterialAmbiant",
	// "MaterialDiffuse",
	// "MaterialEmission",
	// "MaterialSpecular";
	private static int[] getNoLightingColorMap() {
		int[] __map = noLightingColorMap;
		if (__map == null) {
			__map = new int[ShaderGeneratorConfig.NoLightingColorSource.values().length];
			try {
				__map[ShaderGeneratorConfig.NoLightingColorSource.Black.ordinal()] = 1;
			} catch (NoSuchFieldError e) { }
			try {
				__map[ShaderGeneratorConfig.NoLightingColorSource.MaterialAmbiant.ordinal()] = 3;
			} catch (NoSuchFieldError e) { }
			try {
				__map[ShaderGeneratorConfig.NoLightingColorSource.MaterialDiffuse.ordinal()] = 4;
			} catch (NoSuchFieldError e) { }
			try {
				__map[ShaderGeneratorConfig.NoLightingColorSource.MaterialEmission.ordinal()] = 5;
			} catch (NoSuchFieldError e) { }
			try {
				__map[ShaderGeneratorConfig.NoLightingColorSource.MaterialSpecular.ordinal()] = 6;
			} catch (NoSuchFieldError e) { }
			try {
				__map[ShaderGeneratorConfig.NoLightingColorSource.White.ordinal()] = 2;
			} catch (NoSuchFieldError e) { }
			noLightingColorMap = __map;
		}
		return __map;
	}
	
	/**
	 * Shader source text that rebuilds a three-component normal from two stored channels.
	 */
	public static final String N_DECOMPRESS_DEFINE;
	static {
		// src is mapped from [0,1] to [-1,1], nF = |xy|², and dst = (sqrt(4 − 4nF) · xy, 1 − 2nF).
		// For src (0.5, 0.5), nXy is (0, 0), nF is 0 and dst is (0, 0, 1).
		String str = "";
		str += "#define N_DECOMPRESS(dst,src) \\\n";
		str += "{vec2 nXy = vec2(src) * 2.0 - 1.0; \\\n";
		str += "float nF = dot(nXy, nXy); \\\n";
		str += "dst = vec3(sqrt(nF * -4.0 + 4.0) * nXy, nF * -2.0 + 1.0);}\n";
		str += "#define VZ_DECOMPRESS(src) "+ " src.z\n";
		N_DECOMPRESS_DEFINE = str;
	}
	
}
