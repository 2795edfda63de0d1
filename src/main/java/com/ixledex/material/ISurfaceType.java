package com.ixledex.material;

import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.ShaderGenerator;

/**
 * A kind of surface (standard, no material, g-buffer, ...) registered by name with the engine.
 * It builds the surface of its kind from the default surface of a material, and its shader.
 */
public interface ISurfaceType
{
	/**
	 * Returns the shader of this surface type for the given default surface, or null if it can
	 * not be made.
	 */
	MaterialShader createShader(AssetManager assetManager, ShaderGenerator shaderGen, SurfaceStandard surface);

	/**
	 * Returns a new surface of this type, derived from the given surface, which may be null.
	 */
	Surface createSurface(ISurface src);
}
