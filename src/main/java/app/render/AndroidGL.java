/*
 * Implements IGL on Android by forwarding each call to the matching static GLES20 method, adapting
 * NIO buffers and single object names to the array-and-offset forms the Android bindings take.
 * Calls added after ES 2 first ask version(), which parses GL_VERSION once into a cached number,
 * and skip the call, or return 0, null or false, when the context is older. caps() builds the
 * feature table behind isSupported from that same version and the extension string. Both are
 * cached only after a context has answered, so queries made before then fall back to ES 2.0
 * values. Fixed-function and desktop-only entry points have empty bodies.
 */
package app.render;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLES31;
import android.opengl.GLES32;

import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

/**
 * IGL over android.opengl.GLES20; calls that ES 2 lacks go to GLES30/31/32 when the context
 * version has them and do nothing otherwise. Fixed-function and desktop-only calls do nothing.
 */
public final class AndroidGL implements IGL {
	/**
	 * GL enum passed to glGetBufferParameteriv so glMapBuffer can map the buffer's full byte size.
	 */
	private static final int GL_BUFFER_SIZE = 0x8764;
	/**
	 * Access values glMapBuffer compares against to pick map bits; any other access value maps for
	 * both reading and writing.
	 */
	private static final int GL_READ_ONLY = 0x88B8;
	private static final int GL_WRITE_ONLY = 0x88B9;

	/**
	 * Built from the shared GLc in the constructor; getGLc hands out this instance, not the shared
	 * one.
	 */
	private final GLc glc;

	/**
	 * Filled on the first query made while a context is current: the ES version times ten and one
	 * flag per GLApiExt constant.
	 */
	private int version;
	/**
	 * Stays null until GL_VERSION returns a value, so the table is built lazily by the first
	 * isSupported or version-gated call.
	 */
	private boolean[] caps;

	public AndroidGL(final GLc shared) {
		this.glc = new GLc(shared);
	}

	/**
	 * Without a current context GL answers null: the ES 2.0 table without extensions is given then,
	 * and not kept, so a later query on the GL thread reads the real one.
	 */
	private final boolean[] caps() {
		// Read once into a local so the method returns one consistent table even when that table
		// is not cached.
		boolean[] caps = this.caps;
		if (caps == null) {
			final String versionName = GLES20.glGetString(GLES20.GL_VERSION);
			String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
			// A null extension string becomes empty, so every extension check below reads false
			// instead of throwing.
			if (extensions == null) extensions = "";

			// "OpenGL ES 3.2 ..." gives 32.
			int version = 20;
			// Both digit positions are checked before use: "OpenGL ES 3.1 build" gives '3' * 10 +
			// '1' = 31, while a missing prefix, a short string or non-digit characters leave 20.
			if (versionName != null && versionName.startsWith("OpenGL ES ") && versionName.length() >= 13
					&& Character.isDigit(versionName.charAt(10)) && Character.isDigit(versionName.charAt(12))) {
				version = (versionName.charAt(10) - '0') * 10 + (versionName.charAt(12) - '0');
			}
			// 30, 31 and 32 all count as ES 3 for the features gated below.
			final boolean es3 = version >= 30;

			// Sized to the enum, so each GLApiExt constant has a slot indexed by its ordinal.
			caps = new boolean[GLApiExt.values().length];
			for (final GLApiExt cap : GLApiExt.values()) {
				final boolean support;
				switch (cap) {
				case va:
				case vbo:
				case multiTexturing:
				case shader:
				case blendEq:
				case textureCubeMap:
				case textureClampToEdge:
				case fbo:
				// Core in ES 2.0, so reported without checking the extension string.
				case textureHwMipmap:       support = true; break;
				// Features outside ES 2 core are found by a substring match on the extension list.
				case textureCompressedEtc1: support = extensions.contains("GL_OES_compressed_ETC1_RGB8_texture"); break;
				case textureCompressedS3tc: support = extensions.contains("GL_EXT_texture_compression_s3tc"); break;
				case textureFloat:          support = extensions.contains("GL_OES_texture_float"); break;
				case textureAnisotropic:    support = extensions.contains("GL_EXT_texture_filter_anisotropic"); break;
				case shaderDerivative:      support = extensions.contains("GL_OES_standard_derivatives"); break;
				case vao:
				case instancing:
				case mrt:
				case texture3D:
				// Core from ES 3.0 on.
				case ubo:                   support = es3; break;
				// Any constant not listed above reads as unsupported.
				default:                    support = false; break;
				}
				caps[cap.ordinal()] = support;
			}

			// Cached only when GL_VERSION answered; otherwise the version field stays 0 and the
			// next call rebuilds the table.
			if (versionName != null) {
				this.version = version;
				this.caps = caps;
			}
		}
		return caps;
	}

	/**
	 * Every ES 3 gate below calls this, so the first gated call also triggers the capability
	 * query.
	 */
	private final int version() {
		caps();
		// 0 means nothing has been cached yet; 20 is the same fallback caps() used for its
		// uncached table.
		return this.version == 0 ? 20 : this.version;
	}

	/**
	 * Element width in bytes of a typed NIO buffer, used to turn an element count into a byte
	 * count; any other Buffer subclass throws IllegalArgumentException.
	 */
	private static final int bytesPerElement(final Buffer buffer) {
		if (buffer instanceof ByteBuffer) return 1;
		if (buffer instanceof ShortBuffer || buffer instanceof CharBuffer) return 2;
		if (buffer instanceof IntBuffer || buffer instanceof FloatBuffer) return 4;
		if (buffer instanceof LongBuffer || buffer instanceof DoubleBuffer) return 8;
		throw new IllegalArgumentException();
	}

	@Override
	public final boolean isSupported(final GLApiExt extension) {
		// The ordinal indexes the table from caps(); without a current context this answers from
		// the ES 2.0 fallback.
		return caps()[extension.ordinal()];
	}

	@Override
	public final GLc getGLc() {
		// The instance built in the constructor, the same one on every call.
		return this.glc;
	}

	// ES 2 has no fixed-function state: colour, material, lights and matrices reach the shaders as
	// uniforms.

	@Override
	public final void glcColor(final byte red, final byte green, final byte blue, final byte alpha) {
	}

	@Override
	public final void glcLight(final int light, final int pname, final float param) {
	}

	@Override
	public final void glcLight(final int light, final int pname, final FloatBuffer params) {
	}

	@Override
	public final void glcLightModel(final int pname, final float param) {
	}

	@Override
	public final void glcLightModel(final int pname, final FloatBuffer params) {
	}

	@Override
	public final void glcLoadModelview(final FloatBuffer matrix) {
	}

	@Override
	public final void glcLoadProjection(final FloatBuffer matrix) {
	}

	@Override
	public final void glcMaterial(final int face, final int pname, final float param) {
	}

	@Override
	public final void glcMaterial(final int face, final int pname, final FloatBuffer params) {
	}

	@Override
	public final void glActiveTexture(final int texture) {
		GLES20.glActiveTexture(texture);
	}

	/**
	 * ES 2 has no alpha test, so this does nothing.
	 */
	@Override
	public final void glAlphaFunc(final int func, final float ref) {
	}

	@Override
	public final void glAttachShader(final int program, final int shader) {
		GLES20.glAttachShader(program, shader);
	}

	@Override
	public final void glBindBuffer(final int target, final int buffer) {
		GLES20.glBindBuffer(target, buffer);
	}

	@Override
	public final void glBindBufferRange(final int target, final int index, final int buffer, final int offset, final int size) {
		// Below ES 3.0 this does nothing; the same version check guards every GLES30, GLES31 and
		// GLES32 call below.
		if (version() >= 30) GLES30.glBindBufferRange(target, index, buffer, offset, size);
	}

	@Override
	public final void glBindFramebuffer(final int target, final int framebuffer) {
		GLES20.glBindFramebuffer(target, framebuffer);
	}

	@Override
	public final void glBindRenderbuffer(final int target, final int renderbuffer) {
		GLES20.glBindRenderbuffer(target, renderbuffer);
	}

	@Override
	public final void glBindTexture(final int target, final int texture) {
		GLES20.glBindTexture(target, texture);
	}

	@Override
	public final void glBindVertexArray(final int array) {
		if (version() >= 30) GLES30.glBindVertexArray(array);
	}

	@Override
	public final void glBlendEquation(final int mode) {
		GLES20.glBlendEquation(mode);
	}

	@Override
	public final void glBlendFunc(final int sfactor, final int dfactor) {
		GLES20.glBlendFunc(sfactor, dfactor);
	}

	@Override
	public final void glBufferData(final int target, final int size, final Buffer data, final int usage) {
		// size is passed as given, in bytes; unlike glBufferSubData it is not derived from data.
		GLES20.glBufferData(target, size, data, usage);
	}

	@Override
	public final void glBufferSubData(final int target, final int offset, final Buffer data) {
		// The byte size comes from the data's remaining elements: a FloatBuffer with 6 elements
		// remaining gives 6 * 4 = 24 bytes written at offset.
		GLES20.glBufferSubData(target, offset, data.remaining() * bytesPerElement(data), data);
	}

	@Override
	public final int glCheckFramebufferStatus(final int target) {
		return GLES20.glCheckFramebufferStatus(target);
	}

	@Override
	public final void glClear(final int mask) {
		GLES20.glClear(mask);
	}

	@Override
	public final void glClearColor(final float red, final float green, final float blue, final float alpha) {
		GLES20.glClearColor(red, green, blue, alpha);
	}

	@Override
	public final void glColorMask(final boolean red, final boolean green, final boolean blue, final boolean alpha) {
		GLES20.glColorMask(red, green, blue, alpha);
	}

	/**
	 * Fixed-function client arrays: vertex data reaches ES 2 only through glVertexAttribPointer,
	 * so these overloads do nothing.
	 */
	@Override
	public final void glColorPointer(final int size, final int type, final int stride, final int offset) {
	}

	@Override
	public final void glColorPointer(final int size, final int type, final int stride, final Buffer pointer) {
	}

	@Override
	public final void glCompileShader(final int shader) {
		GLES20.glCompileShader(shader);
	}

	@Override
	public final void glCompressedTexImage2D(final int target, final int level, final int internalformat, final int width, final int height, final int border, final int imageSize, final Buffer data) {
		// imageSize is the byte size of data and is passed through unchanged.
		GLES20.glCompressedTexImage2D(target, level, internalformat, width, height, border, imageSize, data);
	}

	@Override
	public final int glCreateProgram() {
		return GLES20.glCreateProgram();
	}

	@Override
	public final int glCreateShader(final int type) {
		return GLES20.glCreateShader(type);
	}

	@Override
	public final void glCullFace(final int mode) {
		GLES20.glCullFace(mode);
	}

	@Override
	public final void glDeleteBuffer(final int buffer) {
		// Android's delete calls take an array and an offset, so the single name is wrapped in a
		// one-element array.
		GLES20.glDeleteBuffers(1, new int[] {buffer}, 0);
	}

	@Override
	public final void glDeleteFramebuffer(final int framebuffer) {
		GLES20.glDeleteFramebuffers(1, new int[] {framebuffer}, 0);
	}

	@Override
	public final void glDeleteProgram(final int program) {
		GLES20.glDeleteProgram(program);
	}

	@Override
	public final void glDeleteRenderbuffer(final int renderbuffer) {
		GLES20.glDeleteRenderbuffers(1, new int[] {renderbuffer}, 0);
	}

	@Override
	public final void glDeleteShader(final int shader) {
		GLES20.glDeleteShader(shader);
	}

	@Override
	public final void glDeleteTexture(final int texture) {
		GLES20.glDeleteTextures(1, new int[] {texture}, 0);
	}

	@Override
	public final void glDeleteVertexArray(final int array) {
		if (version() >= 30) GLES30.glDeleteVertexArrays(1, new int[] {array}, 0);
	}

	@Override
	public final void glDepthMask(final boolean flag) {
		GLES20.glDepthMask(flag);
	}

	@Override
	public final void glDisable(final int cap) {
		GLES20.glDisable(cap);
	}

	/**
	 * Client-state toggles belong to the fixed-function arrays and likewise do nothing.
	 */
	@Override
	public final void glDisableClientState(final int array) {
	}

	@Override
	public final void glDisableVertexAttribArray(final int index) {
		GLES20.glDisableVertexAttribArray(index);
	}

	@Override
	public final void glDispatchCompute(final int numGroupsX, final int numGroupsY, final int numGroupsZ) {
		// Compute dispatch needs ES 3.1.
		if (version() >= 31) GLES31.glDispatchCompute(numGroupsX, numGroupsY, numGroupsZ);
	}

	@Override
	public final void glDrawBuffers(final IntBuffer buffers) {
		// The number of draw buffers is the IntBuffer's remaining elements, counted from its
		// current position.
		if (version() >= 30) GLES30.glDrawBuffers(buffers.remaining(), buffers);
	}

	@Override
	public final void glDrawElements(final int mode, final int count, final int type, final int offset) {
		// Offset form: indices are read from the bound element array buffer at this byte offset.
		GLES20.glDrawElements(mode, count, type, offset);
	}

	@Override
	public final void glDrawElements(final int mode, final int count, final int type, final Buffer indices) {
		// Buffer form: indices come from client memory instead of a bound buffer.
		GLES20.glDrawElements(mode, count, type, indices);
	}

	@Override
	public final void glDrawElementsInstanced(final int mode, final int count, final int type, final int offset, final int instances) {
		// Instanced draws need ES 3.0; below that nothing is drawn.
		if (version() >= 30) GLES30.glDrawElementsInstanced(mode, count, type, offset, instances);
	}

	@Override
	public final void glDrawElementsInstanced(final int mode, final int count, final int type, final Buffer indices, final int instances) {
		if (version() >= 30) GLES30.glDrawElementsInstanced(mode, count, type, indices, instances);
	}

	@Override
	public final void glEnable(final int cap) {
		GLES20.glEnable(cap);
	}

	@Override
	public final void glEnableClientState(final int array) {
	}

	@Override
	public final void glEnableVertexAttribArray(final int index) {
		GLES20.glEnableVertexAttribArray(index);
	}

	@Override
	public final void glFramebufferRenderbuffer(final int target, final int attachment, final int renderbuffertarget, final int renderbuffer) {
		GLES20.glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer);
	}

	@Override
	public final void glFramebufferTexture2D(final int target, final int attachment, final int textarget, final int texture, final int level) {
		GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level);
	}

	@Override
	public final int glGenBuffer() {
		// Android's gen calls fill an array, so one name is read back from a one-element array.
		final int[] id = new int[1];
		GLES20.glGenBuffers(1, id, 0);
		return id[0];
	}

	@Override
	public final int glGenFramebuffer() {
		final int[] id = new int[1];
		GLES20.glGenFramebuffers(1, id, 0);
		return id[0];
	}

	@Override
	public final int glGenRenderbuffer() {
		final int[] id = new int[1];
		GLES20.glGenRenderbuffers(1, id, 0);
		return id[0];
	}

	@Override
	public final int glGenTexture() {
		final int[] id = new int[1];
		GLES20.glGenTextures(1, id, 0);
		return id[0];
	}

	@Override
	public final int glGenVertexArray() {
		final int[] id = new int[1];
		// Before ES 3.0 the array is left untouched and 0 is returned.
		if (version() >= 30) GLES30.glGenVertexArrays(1, id, 0);
		return id[0];
	}

	@Override
	public final void glGenerateMipmap(final int target) {
		GLES20.glGenerateMipmap(target);
	}

	/**
	 * Android takes the name only as an array here, so it is copied into the buffer.
	 */
	@Override
	public final void glGetActiveAttrib(final int program, final int index, final int bufSize, final IntBuffer length, final IntBuffer size, final IntBuffer type, final ByteBuffer name) {
		final int[] values = new int[3];
		// values receives length, size and type in slots 0, 1 and 2, the layout putActive reads
		// back.
		final byte[] bytes = new byte[bufSize];
		GLES20.glGetActiveAttrib(program, index, bufSize, values, 0, values, 1, values, 2, bytes, 0);
		putActive(values, bytes, length, size, type, name);
	}

	@Override
	public final void glGetActiveUniform(final int program, final int index, final int bufSize, final IntBuffer length, final IntBuffer size, final IntBuffer type, final ByteBuffer name) {
		final int[] values = new int[3];
		final byte[] bytes = new byte[bufSize];
		GLES20.glGetActiveUniform(program, index, bufSize, values, 0, values, 1, values, 2, bytes, 0);
		putActive(values, bytes, length, size, type, name);
	}

	private static final void putActive(final int[] values, final byte[] bytes, final IntBuffer length, final IntBuffer size, final IntBuffer type, final ByteBuffer name) {
		// Absolute puts write at each buffer's position without advancing it, so callers find the
		// results where they passed them.
		length.put(length.position(), values[0]);
		size.put(size.position(), values[1]);
		type.put(type.position(), values[2]);
		// Only the length GL reported is copied; name needs that many bytes after its position, or
		// the absolute put throws IndexOutOfBoundsException.
		for (int i = 0; i < values[0]; i++) {
			name.put(name.position() + i, bytes[i]);
		}
	}

	@Override
	public final int glGetAttribLocation(final int program, final String name) {
		return GLES20.glGetAttribLocation(program, name);
	}

	@Override
	public final void glGetFloat(final int pname, final FloatBuffer params) {
		GLES20.glGetFloatv(pname, params);
	}

	@Override
	public final int glGetInteger(final int pname) {
		final int[] value = new int[1];
		GLES20.glGetIntegerv(pname, value, 0);
		return value[0];
	}

	@Override
	public final void glGetProgram(final int program, final int pname, final IntBuffer params) {
		// Through an array: the one value lands at the buffer's position.
		final int[] value = new int[1];
		GLES20.glGetProgramiv(program, pname, value, 0);
		params.put(params.position(), value[0]);
	}

	@Override
	public final String glGetProgramInfoLog(final int program) {
		return GLES20.glGetProgramInfoLog(program);
	}

	@Override
	public final void glGetShader(final int shader, final int pname, final IntBuffer params) {
		// Through an array: the one value lands at the buffer's position.
		final int[] value = new int[1];
		GLES20.glGetShaderiv(shader, pname, value, 0);
		params.put(params.position(), value[0]);
	}

	@Override
	public final String glGetShaderInfoLog(final int shader) {
		return GLES20.glGetShaderInfoLog(shader);
	}

	@Override
	public final String glGetString(final int name) {
		return GLES20.glGetString(name);
	}

	@Override
	public final int glGetUniformLocation(final int program, final String name) {
		return GLES20.glGetUniformLocation(program, name);
	}

	@Override
	public final boolean glIsEnabled(final int cap) {
		return GLES20.glIsEnabled(cap);
	}

	@Override
	public final boolean glIsTexture(final int texture) {
		return GLES20.glIsTexture(texture);
	}

	@Override
	public final void glLineWidth(final float width) {
		GLES20.glLineWidth(width);
	}

	@Override
	public final void glLinkProgram(final int program) {
		GLES20.glLinkProgram(program);
	}

	/**
	 * Maps the whole buffer bound to target; access is GL_READ_ONLY, GL_WRITE_ONLY or
	 * GL_READ_WRITE. Null before ES 3.
	 */
	@Override
	public final ByteBuffer glMapBuffer(final int target, final int access) {
		// Before ES 3.0 callers get null.
		if (version() < 30) return null;
		final int[] size = new int[1];
		// ES 3 maps only ranges, so the buffer's byte size is queried first in order to map all of
		// it.
		GLES30.glGetBufferParameteriv(target, GL_BUFFER_SIZE, size, 0);
		// GL_READ_ONLY gives the read bit, GL_WRITE_ONLY the write bit, and any other access value
		// both.
		final int bits = access == GL_READ_ONLY ? GLES30.GL_MAP_READ_BIT
				: access == GL_WRITE_ONLY ? GLES30.GL_MAP_WRITE_BIT
				: GLES30.GL_MAP_READ_BIT | GLES30.GL_MAP_WRITE_BIT;
		// The range starts at 0 and spans size[0] bytes.
		return (ByteBuffer) GLES30.glMapBufferRange(target, 0, size[0], bits);
	}

	@Override
	public final void glMemoryBarrier(final int barriers) {
		if (version() >= 31) GLES31.glMemoryBarrier(barriers);
	}

	@Override
	public final void glNormalPointer(final int type, final int stride, final int offset) {
	}

	@Override
	public final void glNormalPointer(final int type, final int stride, final Buffer pointer) {
	}

	@Override
	public final void glPatchParameter(final int pname, final int value) {
		// Patch parameters need ES 3.2.
		if (version() >= 32) GLES32.glPatchParameteri(pname, value);
	}

	@Override
	public final void glPixelStore(final int pname, final int param) {
		GLES20.glPixelStorei(pname, param);
	}

	/**
	 * ES sets the point size only in the vertex shader (gl_PointSize).
	 */
	@Override
	public final void glPointSize(final float size) {
	}

	/**
	 * ES draws filled polygons only.
	 */
	@Override
	public final void glPolygonMode(final int face, final int mode) {
	}

	@Override
	public final void glPolygonOffset(final float factor, final float units) {
		GLES20.glPolygonOffset(factor, units);
	}

	@Override
	public final void glReadPixels(final int x, final int y, final int width, final int height, final int format, final int type, final Buffer pixels) {
		GLES20.glReadPixels(x, y, width, height, format, type, pixels);
	}

	@Override
	public final void glRenderbufferStorage(final int target, final int internalformat, final int width, final int height) {
		GLES20.glRenderbufferStorage(target, internalformat, width, height);
	}

	@Override
	public final void glRenderbufferStorageMultisample(final int target, final int samples, final int internalformat, final int width, final int height) {
		// Below ES 3.0 the renderbuffer gets no storage from this call.
		if (version() >= 30) GLES30.glRenderbufferStorageMultisample(target, samples, internalformat, width, height);
	}

	@Override
	public final void glScissor(final int x, final int y, final int width, final int height) {
		GLES20.glScissor(x, y, width, height);
	}

	@Override
	public final void glShaderSource(final int shader, final String source) {
		GLES20.glShaderSource(shader, source);
	}

	/**
	 * Texture coordinate arrays are fixed-function client state too.
	 */
	@Override
	public final void glTexCoordPointer(final int size, final int type, final int stride, final int offset) {
	}

	@Override
	public final void glTexCoordPointer(final int size, final int type, final int stride, final Buffer pointer) {
	}

	/**
	 * Texture environment is fixed-function state with no ES 2 counterpart.
	 */
	@Override
	public final void glTexEnv(final int target, final int pname, final float param) {
	}

	@Override
	public final void glTexImage2D(final int target, final int level, final int internalformat, final int width, final int height, final int border, final int format, final int type, final Buffer pixels) {
		GLES20.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
	}

	@Override
	public final void glTexImage2DMultisample(final int target, final int samples, final int internalformat, final int width, final int height, final boolean fixedsamplelocations) {
		// Multisample 2D textures are created through ES 3.1's immutable storage call, which takes
		// no level, format or pixel arguments.
		if (version() >= 31) GLES31.glTexStorage2DMultisample(target, samples, internalformat, width, height, fixedsamplelocations);
	}

	@Override
	public final void glTexImage3D(final int target, final int level, final int internalformat, final int width, final int height, final int depth, final int border, final int format, final int type, final Buffer pixels) {
		// 3D textures need ES 3.0; below that no image is uploaded.
		if (version() >= 30) GLES30.glTexImage3D(target, level, internalformat, width, height, depth, border, format, type, pixels);
	}

	@Override
	public final void glTexParameter(final int target, final int pname, final float param) {
		GLES20.glTexParameterf(target, pname, param);
	}

	@Override
	public final void glTexParameter(final int target, final int pname, final int param) {
		GLES20.glTexParameteri(target, pname, param);
	}

	@Override
	public final void glUniform(final int location, final float x) {
		GLES20.glUniform1f(location, x);
	}

	@Override
	public final void glUniform(final int location, final float x, final float y) {
		GLES20.glUniform2f(location, x, y);
	}

	@Override
	public final void glUniform(final int location, final float x, final float y, final float z) {
		GLES20.glUniform3f(location, x, y, z);
	}

	@Override
	public final void glUniform(final int location, final float x, final float y, final float z, final float w) {
		GLES20.glUniform4f(location, x, y, z, w);
	}

	@Override
	public final void glUniform(final int location, final int x) {
		GLES20.glUniform1i(location, x);
	}

	@Override
	public final void glUniformMatrix3(final int location, final int count, final boolean transpose, final FloatBuffer value) {
		// Reads count matrices of 9 floats each from value; glUniformMatrix4 reads 16 floats per
		// matrix.
		GLES20.glUniformMatrix3fv(location, count, transpose, value);
	}

	@Override
	public final void glUniformMatrix4(final int location, final int count, final boolean transpose, final FloatBuffer value) {
		GLES20.glUniformMatrix4fv(location, count, transpose, value);
	}

	@Override
	public final boolean glUnmapBuffer(final int target) {
		// Short-circuit: before ES 3.0 no call is made and false is returned.
		return version() >= 30 && GLES30.glUnmapBuffer(target);
	}

	@Override
	public final void glUseProgram(final int program) {
		GLES20.glUseProgram(program);
	}

	@Override
	public final void glValidateProgram(final int program) {
		GLES20.glValidateProgram(program);
	}

	@Override
	public final void glVertexAttribDivisor(final int index, final int divisor) {
		// Below ES 3.0 the call is skipped and no divisor is set.
		if (version() >= 30) GLES30.glVertexAttribDivisor(index, divisor);
	}

	@Override
	public final void glVertexAttribPointer(final int index, final int size, final int type, final boolean normalized, final int stride, final long offset) {
		// The long offset is narrowed to int, the type the GLES20 offset overload takes.
		GLES20.glVertexAttribPointer(index, size, type, normalized, stride, (int) offset);
	}

	@Override
	public final void glVertexAttribPointer(final int index, final int size, final int type, final boolean normalized, final int stride, final Buffer pointer) {
		// Client-memory form: attribute data is read from pointer rather than from a bound buffer.
		GLES20.glVertexAttribPointer(index, size, type, normalized, stride, pointer);
	}

	/**
	 * Fixed-function vertex arrays, empty like the other client pointers.
	 */
	@Override
	public final void glVertexPointer(final int size, final int type, final int stride, final int offset) {
	}

	@Override
	public final void glVertexPointer(final int size, final int type, final int stride, final Buffer pointer) {
	}

	@Override
	public final void glViewport(final int x, final int y, final int width, final int height) {
		GLES20.glViewport(x, y, width, height);
	}
}
