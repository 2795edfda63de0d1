/*
 * Names the built-in surface types and registers a factory for each of them with the engine. Each
 * factory builds shader parameters from a SurfaceStandard and asks the shader generator for a
 * shader, and it also derives a new surface from a source surface's maps.
 * MaterialStandard.getOrCreateSurface calls createSurface with its default surface as the source.
 */
package com.ixledex.material;

import com.ixledex.IxleDex;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map.MapType;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderParam;

public final class SurfaceTypes
{
	/** Standard surface definition */
	public static final String SURFACE_DEFAULT = "surface";

	/** Omit material, but still apply a default/basic texture */
	public static final String SURFACE_NO_MATERIAL = "noMaterial";

	/** Multiple Render Targets (no derivatives) */
	public static final String SURFACE_MRT = "mrt";
	/** Multiple Render Targets (with derivatives) */
	public static final String SURFACE_MRT_WT_DERIVATIVES = "mrtWtDerivatives";


	public static void registerDefaultSurfaceTypes(IxleDex engine)
	{
		// The default type and the two MRT types share one class and differ only in the mrt and
		// mrtDerivatives settings copied into the shader parameters.
		engine.addSurfaceType(SURFACE_DEFAULT, new StandardSurfaceType(false, false));
		engine.addSurfaceType(SURFACE_NO_MATERIAL, new NoMaterialSurfaceType());
		engine.addSurfaceType(SURFACE_MRT, new StandardSurfaceType(true, false));
		engine.addSurfaceType(SURFACE_MRT_WT_DERIVATIVES, new StandardSurfaceType(true, true));
	}


	static final class NoMaterialSurfaceType implements ISurfaceType
	{
		@Override
		public final MaterialShader createShader(final AssetManager assetManager, final ShaderGenerator shaderGen, final SurfaceStandard surface)
		{
			final ShaderParam param = ShaderParam.noMaterial(surface);
			MaterialShader shader;
			// Generation errors are logged and become a null shader, so a failed build shows up as
			// null rather than as an exception.
			try {
				shader = shaderGen.generate(assetManager, param);
			}
			catch (final Exception e) {
				Log.printStack(e);
				shader = null;
			}
			return shader;
		}

		@Override
		public final Surface createSurface(final ISurface src)
		{
			final Surface trg = new Surface();
			if (src != null) {
				final MapList srcMaps = src.getMapList();
				final Map diffuse = srcMaps.get(MapType.Diffuse);
				final Map opacity = srcMaps.get(MapType.Opacity);
				final MapList trgMaps = trg.getMapList();
				// The new surface keeps at most one map: a copy of the opacity map if there is
				// one, otherwise a copy of the diffuse map, otherwise none.
				trgMaps.clear();
				if (opacity != null)
					trgMaps.put(opacity.clone());
				else if (diffuse != null)
					trgMaps.put(diffuse.clone());
			}
			return trg;
		}
	}


	static final class StandardSurfaceType implements ISurfaceType
	{
		private final boolean mrt;
		private final boolean mrtDerivatives;


		public StandardSurfaceType(final boolean mrt, final boolean mrtDerivatives)
		{
			this.mrt = mrt;
			this.mrtDerivatives = mrtDerivatives;
		}


		@Override
		public final MaterialShader createShader(final AssetManager assetManager, final ShaderGenerator shaderGen, final SurfaceStandard surface)
		{
			final ShaderParam param = ShaderParam.standard(surface);
			param.mrt = this.mrt;
			param.mrtDerivatives = this.mrtDerivatives;
			MaterialShader shader;
			try {
				shader = shaderGen.generate(assetManager, param);
			}
			catch (final Exception e) {
				Log.printStack(e);
				shader = null;
			}
			return shader;
		}

		@Override
		public final Surface createSurface(final ISurface src)
		{
			final Surface trg = new Surface();
			if (src != null) {
				final MapList srcMaps = src.getMapList();
				final MapList trgMaps = trg.getMapList();
				// Takes the whole source map list, so the derived surface starts with the same
				// maps as its source.
				trgMaps.set(srcMaps);
			}
			return trg;
		}
	}
}
