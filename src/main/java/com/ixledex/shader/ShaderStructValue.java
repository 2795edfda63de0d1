package com.ixledex.shader;

import com.ixledex.opengl.IGL;

/**
 * Uniform value made of several GLSL uniforms (a struct), which looks up and uploads its members
 * itself.
 */
public interface ShaderStructValue
{
	/**
	 * Forgets the member locations, so that the next {@link #syncLocation} looks them up again.
	 */
	void reset();

	/**
	 * Uploads the members to their locations; the program must be in use.
	 */
	void send(IGL gl);

	/**
	 * Looks up the member locations of the struct uniform parent in program.
	 */
	void syncLocation(IGL gl, ShaderUniform<?> parent, int program);
}
