package com.ixledex.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.render.AndroidGL;
import app.render.RenderBinder;

import com.ixledex.camera.View;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.opengl.GLLog;
import com.ixledex.opengl.LightModel;
import com.ixledex.shader.LightMaterial;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderUniform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On ES 2 lights reach the shader's light slots (lightMaterial0..3) as uniforms; the
 * fixed-function GL lights are never used (see GLcTest).
 */
@RunWith(RobolectricTestRunner.class)
public class LightSlotsTest
{
	private static Light light(float x, float y, float z)
	{
		final Light light = new Light();
		light.setPositionOrDirection(new Vec4(x, y, z, 1));
		return light;
	}

	@Test
	public void activeLightsFillTheSlotsInOrderInViewSpaceAndASlotLeftOverIsCleared()
	{
		// each slot's fields are uniforms of their own, as the material compiler declares them
		final StringBuilder fragment = new StringBuilder();
		for (int i = 0; i < 4; i++)
			fragment.append("uniform vec4 lightMaterial").append(i).append("_position;\nuniform vec3 lightMaterial").append(i).append("_diffuse;\n");
		fragment.append("void main() { gl_FragColor = vec4(lightMaterial0_diffuse, 1.0); }");
		final GLLog log = new GLLog(new AndroidGL(null));
		final Shader shader = new Shader("lit", "attribute vec4 vertex; void main() { gl_Position = vertex; }", fragment.toString());
		shader.load(log.gl);
		assertNotNull(shader.getUniform(ShaderUniform.BuiltIn.lightMaterial3));

		final Lights<Light> lights = new Lights<Light>();
		final Light off = light(9, 9, 9);
		off.setEnabled(false);
		lights.addLight(off);
		lights.addLight(light(1, 2, 3));
		lights.addLight(light(4, 5, 6));
		final View view = new View();
		view.modelview.getMatrix().setTranslationWorld(new Vec3(0, 0, -10));
		lights.updateToView(view);

		log.calls.clear();
		RenderBinder.applyUniforms(log.gl, null, null, shader, lights, new LightModel(), null);
		shader.sendUniforms(log.gl);

		// the positions, the only four-value uniforms: slots 0 and 1 get the two lights on, slot 2
		// (one of the three lights' slots) finds none left and is cleared, slot 3 keeps the default
		// the load sent
		final List<String> positions = new ArrayList<String>();
		for (String call : log.of("glUniform"))
		{
			if (call.split(",").length == 5)
				positions.add(call);
		}
		assertEquals(Arrays.asList("glUniform(0,1.0,2.0,-7.0,1.0)", "glUniform(2,4.0,5.0,-4.0,1.0)",
			"glUniform(4,1.0,1.0,1.0,1.0)"), positions);
	}

	@Test
	public void aSlotWhoseLightWasRemovedGoesBackToTheDefault()
	{
		final StringBuilder fragment = new StringBuilder();
		for (int i = 0; i < 2; i++)
			fragment.append("uniform vec4 lightMaterial").append(i).append("_position;\nuniform vec3 lightMaterial").append(i).append("_diffuse;\n");
		fragment.append("void main() { gl_FragColor = vec4(lightMaterial0_diffuse + lightMaterial1_diffuse, 1.0); }");
		final GLLog log = new GLLog(new AndroidGL(null));
		final Shader shader = new Shader("lit", "attribute vec4 vertex; void main() { gl_Position = vertex; }", fragment.toString());
		shader.load(log.gl);

		final Lights<Light> lights = new Lights<Light>();
		final Light second = light(4, 5, 6);
		lights.addLight(light(1, 2, 3));
		lights.addLight(second);
		lights.updateToView(new View());
		RenderBinder.applyUniforms(log.gl, null, null, shader, lights, new LightModel(), null);
		shader.sendUniforms(log.gl);

		lights.removeLight(second);
		log.calls.clear();
		RenderBinder.applyUniforms(log.gl, null, null, shader, lights, new LightModel(), null);
		shader.sendUniforms(log.gl);

		// slot 0 keeps its light, slot 1 goes back to black diffuse and the default position (0, 0, 1, 0)
		assertEquals(Arrays.asList("glUniform(3,0.0,0.0,0.0)", "glUniform(2,0.0,0.0,1.0,0.0)"), log.of("glUniform"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aLightMaterialCopiedIntoASentSlotIsSentAgain()
	{
		final GLLog log = new GLLog(new AndroidGL(null));
		final Shader shader = new Shader("lit", "attribute vec4 vertex; void main() { gl_Position = vertex; }",
			"uniform vec4 lightMaterial0_position;\nvoid main() { gl_FragColor = lightMaterial0_position; }");
		shader.load(log.gl);
		shader.sendUniforms(log.gl);

		// a cleared light model puts the position at (1, 1, 1, 1), off the default (0, 0, 1, 0)
		final LightModel cleared = new LightModel();
		cleared.reset();
		final LightMaterial copy = new LightMaterial();
		copy.set(log.gl.getGLc(), cleared);
		log.calls.clear();
		((ShaderUniform<LightMaterial>) shader.getUniform(ShaderUniform.BuiltIn.lightMaterial0)).setValue(copy);
		shader.sendUniforms(log.gl);

		assertEquals(Arrays.asList("glUniform(0,1.0,1.0,1.0,1.0)"), log.of("glUniform"));
	}
}
