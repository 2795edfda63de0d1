package app.render;

import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.Surface;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.shader.ShaderCaps;
import com.ixledex.texture.TextureID;

/**
 * Applies surface and material state to the GL state cache before rendering.
 */
public final class SurfaceStateSetter {
	final Renderer renderer;

	public SurfaceStateSetter(Renderer renderer) {
		this.renderer = renderer;
	}

	/** Applies default material state and binds the diffuse maps of the given list. */
	private final void applyMapList (MapList maplist) {
		GLStateCache cache = renderer.glStateCache;
		// Global alpha below 1 makes even opaque materials translucent.
		boolean translucent = renderer.glStateCache.alpha < 1;

		RenderState rs = renderer.renderState;
		if (rs != null) {
			cache.applyColor(rs.color, translucent);
		} else {
			cache.applyMaterialAlpha();
			cache.setAlphaTest(false);
		}
		cache.disableLighting();
		cache.disableLightModel();
		cache.setDefaultMaterial(translucent, false);
		// useNormals follows the cache's lighting flag as left by the calls above.
		this.renderer.useNormals = cache.lighting;
		bindDiffuseMap(maplist);
	}

	/** Binds the diffuse textures of the given list when no shader is active. */
	private final void bindDiffuseMap (MapList maplist) {
		GLStateCache cache = renderer.glStateCache;
		// Only bind textures when no shader is active
		if (renderer.shader == null) {
			// If the list has no active diffuse map, the texture units keep their previous
			// bindings.
			if (maplist != null && renderer.hasUv) {
				if (maplist.hasActiveMap(Map.MapType.Diffuse)) {
					renderer.useUv = true;
					if (maplist.hasActiveMap(Map.MapType.Diffuse2)) {
						// The second diffuse map goes to unit 1 and the main one to unit 0.
						cache.bindTextureObject(maplist.get(Map.MapType.Diffuse2).getTextureID(), 1);
					}
					Map textureMap = maplist.get(Map.MapType.Diffuse);
					cache.bindTextureObject(textureMap.getTextureID(), 0);
					renderer.uTile = textureMap.uTile;
					renderer.vTile = textureMap.vTile;
					renderer.uOffset = textureMap.uOffset;
					renderer.vOffset = textureMap.vOffset;
				}
			} else {
				cache.unbindTexture(0);
			}
		}
	}

	/**
	 * Apply the current surface to the shapes.
	 */
	@SuppressWarnings("unused")
	public final void applySurface () {
		// With color writes off, as in depth-only passes, no surface state is applied.
		if (renderer.glStateCache.colorEnabled) {
			ISurface baseSurface = renderer.surface;
			if (baseSurface == null) applyMapList(null);
			else if (!renderer.surfaceIsDefault) {
				SurfaceStandard surface = (SurfaceStandard)baseSurface;
				GLStateCache cache  = renderer.glStateCache;
				boolean modelSpaceTransparentPass = renderer.glStateCache.alpha < 1;
				boolean hasShader = renderer.shader != null;

				MapList maplist = surface.getMapList();

				// Lighting
				if (surface.isReceiveLight()) {
					cache.enableLighting();
					if (surface.isTwoSided()) cache.enableLightModel();
					else cache.disableLightModel();
				}
				else cache.disableLighting();

				// Note: alpha and alpha mode
				{
					boolean opMap = hasShader && renderer.shader.isActive(ShaderCaps.OpacityMap);
					boolean blendRequired = surface.hasAlpha() || modelSpaceTransparentPass;
					TextureID.AlphaMode textureAlphaMode = surface.getMapAlphaMode(opMap);

					// case1: blending required and not yet activated
					// case2: alpha-blend mode required and not yet activated
					if (!cache.blending && (blendRequired || textureAlphaMode == TextureID.AlphaMode.AlphaBlend)) {
						if (renderer.pass != Renderer.Pass.Transparent) {
							enableBlending();
						}
						// Alpha is the global alpha in a translucent pass, else 1 - transparency.
						// For example, transparency 0.25 gives 0.75.
						cache.setColor(1, 1, 1, modelSpaceTransparentPass ? renderer.glStateCache.alpha : 1 - surface.getTransparency());
					}
					// Alpha testing is used only without a shader and without blending.
					cache.setAlphaTest(!hasShader && !blendRequired && textureAlphaMode == TextureID.AlphaMode.AlphaTest);
				}

				cache.setMaterial(modelSpaceTransparentPass, surface);

				renderer.useNormals = cache.lighting;
				bindDiffuseMap(maplist);
			}
			else if (renderer.surfaceIsDefault) {
				Surface surface = (Surface)baseSurface;
				GLStateCache cache  = renderer.glStateCache;
				boolean modelSpaceTransparentPass = renderer.glStateCache.alpha < 1;
				boolean hasShader = renderer.shader != null;

				if (hasShader) {
					TextureID.AlphaMode alphaMode = surface.getAlphaMode();

					// case1: blending required and not yet activated
					// case2: alpha-blend mode required and not yet activated
					if (!cache.blending && alphaMode.isBlend()) {
						// Only enable blending outside the transparent pass
						if (renderer.pass != Renderer.Pass.Transparent) {
							enableBlending();
						}
					}
					cache.setAlphaTest(alphaMode == TextureID.AlphaMode.AlphaTest);
					cache.setAlphaMode(alphaMode);
					cache.setSurface(modelSpaceTransparentPass, surface);

					// Set default
					renderer.uTile = 1.0f;
					renderer.vTile = 1.0f;
					renderer.uOffset = 0.0f;
					renderer.vOffset = 0.0f;
					renderer.useUv = true;
					renderer.useNormals = true;
				}
				else {
					applyMapList(surface.getMapList());
				}
			}
		}
	}

	/**
	 * Returns whether the current surface should be rendered in the current pass.
	 */
	public final boolean shouldRender () {
		boolean render = false;
		// Without color writes, only the All and Opaque passes render.
		if (!renderer.glStateCache.colorEnabled) {
			// Allow render when forced all or forced opaque pass, but not transparent pass
			render = renderer.pass == Renderer.Pass.All || renderer.pass == Renderer.Pass.Opaque;
		}
		else {
			// There is always global alpha, so opaque surfaces are translucent if global alpha is not 1
			boolean translucent = renderer.glStateCache.alpha < 1;
			boolean hasSurface = renderer.surface != null && renderer.surfaceIsDefault;
			ISurface surface = renderer.surface;
			boolean isTransparent = translucent;
			float alpha = 1.0f;

			if (hasSurface) {
				if (!renderer.surfaceIsDefault) return render;
				Surface s = (Surface)surface;
				TextureID.AlphaMode alphaMode = s.getAlphaMode();
				isTransparent |= alphaMode.isBlend();
				if (translucent) {
					alpha = renderer.glStateCache.alpha;
				}
			}
			else {
				// Non-default surfaces land here, and s may be null, in which case only global
				// alpha decides.
				SurfaceStandard s = (SurfaceStandard)surface;
				boolean opacityMap = renderer.shader != null && renderer.shader.isActive(ShaderCaps.OpacityMap);
				isTransparent |= s != null && (s.hasAlpha() || s.getMapAlphaMode(opacityMap) == TextureID.AlphaMode.AlphaBlend);
				if (translucent) {
					alpha = renderer.glStateCache.alpha;
				}
				else {
					// Transparency 1 gives alpha 0, so the surface is never rendered.
					if (s != null) alpha = 1 - s.getTransparency();
				}
			}

			// Transparent surfaces in the opaque pass are counted and left for the transparent
			// pass.
			if (renderer.pass == Renderer.Pass.Opaque && isTransparent) {
				++renderer.transparentBatchCount;
			}
			else if (renderer.pass == Renderer.Pass.Transparent && !isTransparent) {
				// Opaque surfaces are not rendered in the transparent pass
			}
			else if (alpha > 0) {
				render = true;
			}
		}
		return render;
	}

	public final void enableBlending () {
		GLStateCache cache = renderer.glStateCache;
		cache.enableBlend();
		// Depth writes are turned off so blended surfaces do not hide what is drawn behind them.
		cache.setDepthWrite(false);
	}

	public final void setupDepthOnly () {
		GLStateCache cache = renderer.glStateCache;
		// Blending off, depth writes on, color reset to white
		cache.disableBlend();
		cache.setDepthWrite(true);
		cache.resetColor();
	}

}
