/*
 * Builds a lit standard material with diffuse and normal maps and runs the shader generator over
 * it for GLSL ES 1.00. It then checks the default surface's four-light shader text and compiles
 * each surface type's vertex and fragment shader with glslangValidator through Glslang.
 */
package com.ixledex.material;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixledex.IxleDex;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.shader.ShaderIn;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;

import org.junit.Test;

public class StandardMaterialTest
{
	private static Map map(Map.MapType type)
	{
		// Puts a 4 by 4 texture, named after the map type, into a map of that type, so the surface
		// has a texture to sample for that map.
		final Map map = new Map(type);
		// 3553 = GL_TEXTURE_2D
		map.setTexture(new Texture(new TextureID(type.name(), 1, 3553, 4, 4, 1, TextureID.RgbMode.values()[0], TextureID.AlphaMode.No)));
		return map;
	}

	@Test
	public void litNormalMappedMaterialCompilesForEverySurfaceType() throws Exception
	{
		// The version is set before generate runs, so the sources come out as GLSL ES 1.00, which
		// glslangValidator assumes when there is no #version line.
		IxleDex.get().setGlslVersion(100);
		final MaterialStandard material = new MaterialStandard("brick");
		final SurfaceStandard surface = material.getSurfaceDefault();
		surface.setReceiveLight(true);
		surface.getMapList().put(map(Map.MapType.Diffuse));
		surface.getMapList().put(map(Map.MapType.Normal));
		new ShaderGenerator(new ShaderGeneratorConfig()).generate(AssetManager.create(), material);

		// the default surface is lit per pixel in tangent space
		final MaterialShader lit = surface.getShader();
		assertNotNull(lit);
		assertTrue(lit.isInputActive(ShaderIn.tangent));
		// Four lights are asked for, so the define and the fourth slot's lightMaterial3 uniform
		// show that the count reached both stages.
		final Shader fourLights = surface.getSurfaceShader(null, 4, 0);
		assertTrue(fourLights.getVertexCode().contains("#define IXLEDEX_NUM_LIGHTS 4"));
		assertTrue(fourLights.getFragmentCode().contains("lightMaterial3_diffuse"));
		assertTrue(fourLights.getFragmentCode().contains("texture2D(normalMap, "));

		for (String type : IxleDex.get().getSurfaceTypeNames())
		{
			final ISurface each = material.getSurface(type);
			assertNotNull(type, each.getShader());
			final Shader shader = each.getSurfaceShader(null, 4, 0);
			Glslang.assertCompiles(shader.getVertexCode(), shader.getFragmentCode());
		}
	}
}
