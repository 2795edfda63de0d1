/*
 * Builds a standard material that receives light and has a diffuse texture, and generates its
 * shader through ShaderGenerator. It then asks the surface for the variant that fits a skinned
 * triangle lit by one light. The vertex and fragment sources are searched for the defines,
 * attributes and uniforms that variant needs. The variant must also be stored under its name in
 * the AssetManager's shader list and leave that list with loading pending. The generated
 * MaterialShader is set on the surface before the variant is requested from it.
 */
package com.ixledex.shader;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.IxleDex;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.SkinData;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;

import org.junit.Test;

public class ShaderGeneratorTest
{
	/**
	 * Plain substring search; the missing fragment is the assertion message, so a failure names
	 * what the source lacks.
	 */
	private static void assertHas(String source, String... parts)
	{
		for (String part : parts)
		{
			assertTrue(part, source.contains(part));
		}
	}

	@Test
	public void litTexturedSkinnedMaterialGetsItsSources()
	{
		final AssetManager assets = AssetManager.create();
		final SurfaceStandard surface = new MaterialStandard("skin").getSurfaceDefault();
		surface.setReceiveLight(true);
		final Map diffuse = new Map(Map.MapType.Diffuse);
		// The map's texture is what the fragment source is later expected to sample as sampler2D
		// diffuseMap.
		diffuse.setTexture(new Texture(new TextureID("wood", 1, 3553, 4, 4, 1, TextureID.RgbMode.Rgb, TextureID.AlphaMode.No)));
		surface.getMapList().put(diffuse);

		final MaterialShader material = new ShaderGenerator(new ShaderGeneratorConfig()).generate(assets, ShaderParam.standard(surface));
		surface.setShader(material);

		// a skinned triangle picks the skinning variant, with one light
		final VertexData vertices = new VertexData();
		vertices.positions = new Vec3Array(3);
		// Setting skin is what makes the geometry skinned; positions and skin are both sized for
		// the three vertices indexed next.
		vertices.skin = new SkinData(3);
		final GeometryData skinned = new GeometryData(new FaceData(new Faces(new int[] { 0, 1, 2 }), vertices), "skin");
		// The light count 1 is what the expected "#define IXLEDEX_NUM_LIGHTS 1" lines in both
		// sources follow from.
		final Shader shader = surface.getSurfaceShader(skinned, 1, 0);

		// The skinMatrices array length is built from IxleDex.MAX_NUM_HW_MATRICES, so this
		// expected line tracks that constant.
		assertHas(shader.getVertexCode(), "#define IXLEDEX_NUM_LIGHTS 1", "#define IXLEDEX_SKINNING",
			"attribute IXLEDEX_HIGHP vec3 vertex;", "attribute IXLEDEX_MEDIUMP vec3 normal;", "attribute IXLEDEX_MEDIUMP vec2 uv;",
			"attribute IXLEDEX_MEDIUMP vec4 skinIDs;", "attribute IXLEDEX_MEDIUMP vec4 skinWeights;",
			"uniform IXLEDEX_HIGHP mat4 skinMatrices[" + IxleDex.MAX_NUM_HW_MATRICES + "];", "gl_Position");
		assertHas(shader.getFragmentCode(), "#define IXLEDEX_NUM_LIGHTS 1", "sampler2D diffuseMap;",
			"lightMaterial0_diffuse", "gl_FragColor");
		// the variant waits in the assets' shader list for the GL thread to load it
		assertSame(shader, assets.shaders.get(shader.getName()));
		assertTrue(assets.shaders.hasPendingLoading());
	}
}
