/*
 * Runs AndroidGL under Robolectric, built with a null argument. The first test creates, compiles
 * and queries a vertex shader, then creates, fills, updates and deletes an array buffer; it passes
 * if nothing throws. The second test checks which GLApiExt features report as supported. It also
 * checks that fixed-function calls go through without error while an ES 3 vertex-array call
 * returns a nonzero name.
 */
package com.ixledex.opengl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.render.AndroidGL;

import com.ixledex.memory.BufferPool;

import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidGLTest
{
	@Test
	public void compilesAShaderAndUploadsABuffer()
	{
		final IGL gl = new AndroidGL(null);

		final int shader = gl.glCreateShader(35633); // GL_VERTEX_SHADER
		assertTrue(shader != 0);
		gl.glShaderSource(shader, "attribute vec4 vertex; void main() { gl_Position = vertex; }");
		gl.glCompileShader(shader);
		// The compile status is written into a pooled one-int buffer but not asserted; the call
		// only has to succeed.
		gl.glGetShader(shader, IGL.GL_COMPILE_STATUS, BufferPool.useIntBuffer(1));

		final FloatBuffer vertices = FloatBuffer.wrap(new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 });
		final int buffer = gl.glGenBuffer();
		gl.glBindBuffer(34962, buffer); // GL_ARRAY_BUFFER
		// Nine floats of 4 bytes each make the 36-byte size.
		gl.glBufferData(34962, 9 * 4, vertices, IGL.GL_STATIC_DRAW);
		// The sub-data at offset 0 rewrites the whole buffer with the same values.
		gl.glBufferSubData(34962, 0, vertices);
		gl.glDeleteBuffer(buffer);
		gl.glDeleteShader(shader);
	}

	@Test
	public void answersTheContextsTableAndDoesNothingForFixedFunction()
	{
		final IGL gl = new AndroidGL(null);

		// GLStateCache needs va, or the renderer draws nothing
		assertTrue(gl.isSupported(GLApiExt.va));
		assertTrue(gl.isSupported(GLApiExt.shader));
		assertFalse(gl.isSupported(GLApiExt.fixedPipeline));
		// the device answers ES 3.0 with float textures and without S3TC
		assertTrue(gl.isSupported(GLApiExt.vao));
		assertTrue(gl.isSupported(GLApiExt.textureFloat));
		assertFalse(gl.isSupported(GLApiExt.textureCompressedS3tc));

		// unguarded fixed-function calls do nothing; ES 3 calls reach the device
		gl.glPolygonMode(1032, IGL.GL_LINE);
		gl.glcColor((byte) 1, (byte) 2, (byte) 3, (byte) 4);
		gl.glcMaterial(1032, 4609, 1.0f);
		gl.glPointSize(4);
		// A nonzero name shows the vertex-array call reached the device rather than being skipped.
		assertTrue(gl.glGenVertexArray() != 0);
	}
}
