package com.ixledex.shader;

import com.ixledex.light.LightAttenuationFunction;

/**
 * Features the {@link ShaderGenerator} may put into the shaders it builds. By default every
 * mapping is on, lighting is per pixel for up to {@link ShaderUniform.BuiltIn#MAX_NUM_LIGHTS}
 * lights, and all clip planes are available.
 */
public final class ShaderGeneratorConfig
{
	public enum LightingAlgo
	{
		None,
		PerVertex,
		PerPixel,
		ToonShading
	}

	/**
	 * Color source of unlit materials.
	 */
	public enum NoLightingColorSource
	{
		Black,
		White,
		MaterialAmbiant,
		MaterialDiffuse,
		MaterialSpecular,
		MaterialEmission
	}

	/** Simplified shaders. */
	public boolean					fast					= false;
	public boolean					diffuseMapping			= true;
	public boolean					diffuse2Mapping			= true;
	public boolean					normalMapping			= true;
	/** Normal maps hold object-space normals instead of tangent-space ones. */
	public boolean					objectSpaceNormapMap	= false;
	public boolean					parallaxMapping			= true;
	public boolean					specularMapping			= true;
	public boolean					emissionMapping			= true;
	public boolean					opacityMapping			= true;
	public boolean					lightmap				= true;
	public boolean					reflection				= true;
	public boolean					refraction				= true;
	/** Alpha test from the maps also for shaders without material. */
	public boolean					alphaTestNoMaterial		= true;

	public int						maxNumLights			= ShaderUniform.BuiltIn.MAX_NUM_LIGHTS;
	public int						maxNumClipPlanes		= ShaderUniform.BuiltIn.MAX_NUM_CLIP_PLANES;

	public LightingAlgo				lightingAlgo			= LightingAlgo.PerPixel;
	public NoLightingColorSource	noLightingColorSource	= NoLightingColorSource.MaterialDiffuse;
	public LightAttenuationFunction	lightAttenuationFunction	= LightAttenuationFunction.exponential;
}
