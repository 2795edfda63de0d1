package com.ixledex.shader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.render.AndroidGL;

import com.ixledex.math.Vec3;
import com.ixledex.opengl.GLLog;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShaderStateTest
{
	private static final String VERTEX = "attribute vec4 vertex; void main() { gl_Position = vertex; }";
	private static final String FRAGMENT = "uniform mediump vec3 colour; void main() { gl_FragColor = vec4(colour, 1.0); }";

	@Test
	public void listLoadsAPendingShaderOnceAndRetriesAFailureOnlyAfterReset()
	{
		final GLLog log = new GLLog(new AndroidGL(null));
		final ShaderList shaders = new ShaderList();
		// no fragment source: the shader fails to load
		final Shader shader = shaders.use(new Shader("tint", VERTEX, null));
		assertSame(shader, shaders.use("tint"));
		assertEquals(2, shader.getRefCount());
		assertTrue(shaders.hasPendingLoading());

		// The list counts no load, drops it from the pending ones and keeps it as failed; each try
		// first unbinds any program.
		assertEquals(0, shaders.load(log.gl));
		assertFalse(shader.isLoaded());
		assertFalse(shaders.hasPendingLoading());
		assertEquals(1, log.of("glUseProgram").size());

		log.calls.clear();
		assertEquals(0, shaders.load(log.gl));
		assertEquals(Collections.emptyList(), log.of("glUseProgram"));

		shaders.resetFailures();
		assertTrue(shaders.hasPendingLoading());
		shaders.load(log.gl);
		assertEquals(1, log.of("glUseProgram").size());
	}

	@Test
	public void uniformIsLookedUpOnceAndSentOnlyWhenItsValueChanges()
	{
		final GLLog log = new GLLog(new AndroidGL(null));
		final Shader shader = new Shader("tint", VERTEX, FRAGMENT);
		// the program's uniforms are looked up as it loads
		shader.load(log.gl);
		log.calls.clear();
		final ShaderState state = shader.getState();
		final ShaderUniform<Vec3> colour = state.setOrAddUniform("colour", new Vec3(1, 0.5f, 0.25f));
		assertEquals(ShaderType.vec3, colour.getType());
		// the name is taken: the one already there is kept
		assertSame(colour, state.addUniform(new ShaderUniform<Vec3>("colour", ShaderType.vec3)));

		shader.sendUniforms(log.gl);
		shader.sendUniforms(log.gl);
		state.setOrAddUniform("colour", new Vec3(1, 0.5f, 0.25f));
		shader.sendUniforms(log.gl);
		state.setOrAddUniform("colour", new Vec3(0, 1, 0));
		shader.sendUniforms(log.gl);

		// colour, the program's only uniform, is at location 0
		assertEquals(Arrays.asList("glUniform(0,1.0,0.5,0.25)", "glUniform(0,0.0,1.0,0.0)"), log.calls);
	}
}
