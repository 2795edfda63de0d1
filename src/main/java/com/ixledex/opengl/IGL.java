/*
 * Declares the GL entry points the engine calls, plus the state cache that getGLc returns and the
 * glc methods that take fixed-function state. The usual order is to create and compile shaders,
 * attach and link them into a program, and check status through glGetShader and glGetProgram.
 * After that come binding buffers, textures and framebuffers, then issuing draws. Overloads taking
 * an int or long offset address a bound GL buffer, while those taking a Buffer read client memory.
 */
package com.ixledex.opengl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * The GL calls the engine makes, one binding per platform. Single objects are made and deleted one
 * id at a time; queries fill the given buffers from their position.
 * <p>
 * The constants hold the GL values, the ES ones where ES has them (some stand in switch cases).
 */
public interface IGL {

	// data types
	int GL_INT = 0x1404;
	/**
	 * Index types for glDrawElements, for 2-byte and 4-byte indices.
	 */
	int GL_UNSIGNED_SHORT = 0x1403;
	int GL_UNSIGNED_INT = 0x1405;
	int GL_FLOAT = 0x1406;
	/**
	 * FLOAT repeats GL_FLOAT's value, so a single switch can use only one of the two as a case
	 * label; two equal labels do not compile.
	 */
	int FLOAT = 0x1406;
	/**
	 * Half floats take 2 bytes per component, half of GL_FLOAT's 4.
	 */
	int HALF_FLOAT = 0x140B;

	// uniform types
	int GL_FLOAT_VEC2 = 0x8B50;
	/**
	 * These are the values glGetActiveUniform writes into its type buffer, used to pick the
	 * matching glUniform or glUniformMatrix call.
	 */
	int GL_FLOAT_VEC3 = 0x8B51;
	int GL_FLOAT_VEC4 = 0x8B52;
	int GL_FLOAT_MAT3 = 0x8B5B;
	int GL_FLOAT_MAT4 = 0x8B5C;
	/**
	 * Sampler uniforms are set with glUniform(location, int) to a texture unit index. For example,
	 * 2 selects the unit chosen by glActiveTexture(GL_TEXTURE0 + 2).
	 */
	int GL_SAMPLER_2D = 0x8B5E;
	int GL_SAMPLER_3D = 0x8B5F;
	int GL_SAMPLER_CUBE = 0x8B60;

	// shader and program queries
	int GL_COMPILE_STATUS = 0x8B81;
	/**
	 * GL_COMPILE_STATUS and GL_LINK_STATUS are queried with glGetShader and glGetProgram after
	 * compiling or linking. A 0 in the buffer means failure, and the matching info log gives the
	 * reason.
	 */
	int GL_LINK_STATUS = 0x8B82;
	int GL_VALIDATE_STATUS = 0x8B83;
	int GL_ACTIVE_UNIFORMS = 0x8B86;
	/**
	 * The longest active uniform name including its terminator, which sizes the name buffer given
	 * to glGetActiveUniform.
	 */
	int GL_ACTIVE_UNIFORM_MAX_LENGTH = 0x8B87;

	// buffers
	int GL_ELEMENT_ARRAY_BUFFER = 0x8893;
	/**
	 * Usage hint for glBufferData when the data is written once and drawn many times.
	 */
	int GL_STATIC_DRAW = 0x88E4;

	// polygon modes
	int GL_POINT = 0x1B00;
	/**
	 * Modes for glPolygonMode.
	 */
	int GL_LINE = 0x1B01;
	int GL_FILL = 0x1B02;
	/**
	 * Enables polygon offset for polygons drawn in GL_LINE mode, with the factor and units set by
	 * glPolygonOffset.
	 */
	int GL_POLYGON_OFFSET_LINE = 0x2A02;

	// texture formats
	int ALPHA = 0x1906;
	int RGB = 0x1907;
	int RGBA = 0x1908;
	int LUMINANCE = 0x1909;
	int LUMINANCE_ALPHA = 0x190A;
	/**
	 * Float formats use 4 bytes per channel for the 32F ones and 2 for the 16F ones; the ARB and
	 * ATI names are extension constants.
	 */
	int RGBA32F = 0x8814;
	int RGB32F = 0x8815;
	int ALPHA32F_ARB = 0x8816;
	int LUMINANCE32F_ARB = 0x8818;
	int LUMINANCE_ALPHA_FLOAT32_ATI = 0x8819;
	int RGBA16F = 0x881A;
	int RGB16F = 0x881B;
	int ALPHA16F_ARB = 0x881C;
	int LUMINANCE16F_ARB = 0x881E;
	int LUMINANCE_ALPHA_FLOAT16_ATI = 0x881F;

	boolean isSupported(GLApiExt extension);

	/**
	 * @return the state cache of this context.
	 */
	GLc getGLc();

	// fixed-function state, sent by GLc.flush

	void glcColor(byte red, byte green, byte blue, byte alpha);

	void glcLight(int light, int pname, float param);

	void glcLight(int light, int pname, FloatBuffer params);

	void glcLightModel(int pname, float param);

	void glcLightModel(int pname, FloatBuffer params);

	void glcLoadModelview(FloatBuffer matrix);

	void glcLoadProjection(FloatBuffer matrix);

	void glcMaterial(int face, int pname, float param);

	void glcMaterial(int face, int pname, FloatBuffer params);

	// GL

	void glActiveTexture(int texture);

	/**
	 * Fixed-function alpha test: while it is enabled, fragments whose alpha fails func against ref
	 * are discarded.
	 */
	void glAlphaFunc(int func, float ref);

	void glAttachShader(int program, int shader);

	void glBindBuffer(int target, int buffer);

	/**
	 * offset and size are byte values within buffer, which is bound to the indexed slot of target.
	 */
	void glBindBufferRange(int target, int index, int buffer, int offset, int size);

	void glBindFramebuffer(int target, int framebuffer);

	void glBindRenderbuffer(int target, int renderbuffer);

	void glBindTexture(int target, int texture);

	void glBindVertexArray(int array);

	void glBlendEquation(int mode);

	void glBlendFunc(int sfactor, int dfactor);

	/**
	 * @param data null only reserves size bytes.
	 */
	void glBufferData(int target, int size, Buffer data, int usage);

	/**
	 * Sends the remaining elements of data.
	 */
	void glBufferSubData(int target, int offset, Buffer data);

	/**
	 * Call this after all targets are attached; any value other than complete means the
	 * framebuffer cannot be drawn to.
	 */
	int glCheckFramebufferStatus(int target);

	void glClear(int mask);

	void glClearColor(float red, float green, float blue, float alpha);

	void glColorMask(boolean red, boolean green, boolean blue, boolean alpha);

	void glColorPointer(int size, int type, int stride, int offset);

	void glColorPointer(int size, int type, int stride, Buffer pointer);

	void glCompileShader(int shader);

	/**
	 * imageSize is the byte count of the compressed data.
	 */
	void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data);

	int glCreateProgram();

	int glCreateShader(int type);

	void glCullFace(int mode);

	void glDeleteBuffer(int buffer);

	void glDeleteFramebuffer(int framebuffer);

	void glDeleteProgram(int program);

	void glDeleteRenderbuffer(int renderbuffer);

	void glDeleteShader(int shader);

	void glDeleteTexture(int texture);

	void glDeleteVertexArray(int array);

	void glDepthMask(boolean flag);

	void glDisable(int cap);

	void glDisableClientState(int array);

	void glDisableVertexAttribArray(int index);

	void glDispatchCompute(int numGroupsX, int numGroupsY, int numGroupsZ);

	/**
	 * @param buffers the attachment enums, 4 bytes each.
	 */
	void glDrawBuffers(IntBuffer buffers);

	/**
	 * count is the number of indices, not triangles: 3 per triangle, so 10 triangles take 30.
	 */
	void glDrawElements(int mode, int count, int type, int offset);

	void glDrawElements(int mode, int count, int type, Buffer indices);

	/**
	 * Draws the given number of instances; per-instance attributes advance as
	 * glVertexAttribDivisor sets.
	 */
	void glDrawElementsInstanced(int mode, int count, int type, int offset, int instances);

	void glDrawElementsInstanced(int mode, int count, int type, Buffer indices, int instances);

	void glEnable(int cap);

	void glEnableClientState(int array);

	void glEnableVertexAttribArray(int index);

	void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer);

	void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level);

	int glGenBuffer();

	int glGenFramebuffer();

	int glGenRenderbuffer();

	int glGenTexture();

	int glGenVertexArray();

	/**
	 * Builds all mip levels of the texture bound to target from level 0.
	 */
	void glGenerateMipmap(int target);

	void glGetActiveAttrib(int program, int index, int bufSize, IntBuffer length, IntBuffer size, IntBuffer type, ByteBuffer name);

	void glGetActiveUniform(int program, int index, int bufSize, IntBuffer length, IntBuffer size, IntBuffer type, ByteBuffer name);

	int glGetAttribLocation(int program, String name);

	void glGetFloat(int pname, FloatBuffer params);

	/**
	 * Returns the value directly, unlike glGetFloat, which fills a buffer.
	 */
	int glGetInteger(int pname);

	void glGetProgram(int program, int pname, IntBuffer params);

	String glGetProgramInfoLog(int program);

	void glGetShader(int shader, int pname, IntBuffer params);

	String glGetShaderInfoLog(int shader);

	String glGetString(int name);

	int glGetUniformLocation(int program, String name);

	boolean glIsEnabled(int cap);

	boolean glIsTexture(int texture);

	void glLineWidth(float width);

	void glLinkProgram(int program);

	/**
	 * The returned buffer must be released by glUnmapBuffer before GL uses the buffer object
	 * again.
	 */
	ByteBuffer glMapBuffer(int target, int access);

	/**
	 * Needed between glDispatchCompute and any read of what the compute shader wrote.
	 */
	void glMemoryBarrier(int barriers);

	void glNormalPointer(int type, int stride, int offset);

	void glNormalPointer(int type, int stride, Buffer pointer);

	void glPatchParameter(int pname, int value);

	void glPixelStore(int pname, int param);

	void glPointSize(float size);

	void glPolygonMode(int face, int mode);

	void glPolygonOffset(float factor, float units);

	void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels);

	void glRenderbufferStorage(int target, int internalformat, int width, int height);

	/**
	 * With samples 0 this behaves like glRenderbufferStorage.
	 */
	void glRenderbufferStorageMultisample(int target, int samples, int internalformat, int width, int height);

	void glScissor(int x, int y, int width, int height);

	void glShaderSource(int shader, String source);

	void glTexCoordPointer(int size, int type, int stride, int offset);

	void glTexCoordPointer(int size, int type, int stride, Buffer pointer);

	void glTexEnv(int target, int pname, float param);

	void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels);

	void glTexImage2DMultisample(int target, int samples, int internalformat, int width, int height, boolean fixedsamplelocations);

	void glTexImage3D(int target, int level, int internalformat, int width, int height, int depth, int border, int format, int type, Buffer pixels);

	void glTexParameter(int target, int pname, float param);

	void glTexParameter(int target, int pname, int param);

	void glUniform(int location, float x);

	void glUniform(int location, float x, float y);

	void glUniform(int location, float x, float y, float z);

	void glUniform(int location, float x, float y, float z, float w);

	void glUniform(int location, int x);

	void glUniformMatrix3(int location, int count, boolean transpose, FloatBuffer value);

	void glUniformMatrix4(int location, int count, boolean transpose, FloatBuffer value);

	/**
	 * Returns false when the mapped contents were lost and must be uploaded again.
	 */
	boolean glUnmapBuffer(int target);

	void glUseProgram(int program);

	void glValidateProgram(int program);

	/**
	 * A divisor of 0 advances the attribute per vertex; n advances it once every n instances.
	 */
	void glVertexAttribDivisor(int index, int divisor);

	/**
	 * The long offset is a byte offset into the bound array buffer.
	 */
	void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, long offset);

	void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer pointer);

	void glVertexPointer(int size, int type, int stride, int offset);

	void glVertexPointer(int size, int type, int stride, Buffer pointer);

	void glViewport(int x, int y, int width, int height);
}
