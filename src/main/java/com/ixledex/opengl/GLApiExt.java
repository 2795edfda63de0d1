/*
 * Names the OpenGL capabilities the engine tests for and builds a boolean support table for them
 * from a live context. checkOpenGLSupport reads GL_VERSION once through findOpenGLVersion, then
 * reads GL_EXTENSIONS once, and decides each constant from the version number, the core-profile
 * flag and substring matches in the extension string. The result array is indexed by each
 * constant's ordinal, so the declaration order of the constants is also the table layout. Versions
 * are encoded as major times ten plus minor, such as 30 for 3.0, and getGlslVersion maps that code
 * to a shading-language version.
 */
package com.ixledex.opengl;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;

/**
 * Defines the OpenGL extensions known to the engine
 *
 * contains utilities static methods for device extensions detection
 *
 */
public enum GLApiExt {
	fixedPipeline,
	blendEq,
	textureCubeMap,
	textureClamp,
	textureClampToEdge,
	textureClampToBorder,
	textureNpod,
	textureHwMipmap,
	textureCompressedHwMipmap,
	textureLuminanceAlpha,
	textureFloat,
	texture3D,
	textureCompressed,
	textureCompressedS3tc,
	textureCompressed3dc,
	textureCompressedLatc,
	textureCompressedRgtc,
	textureCompressedEtc1,
	textureAlphaToCoverage,
	textureAnisotropic,
	textureLodBias,
	textureParamLodBias,
	multiTexturing,
	va,
	vbo,
	vao,
	vboMap,
	fbo,
	fboMixed,
	targetMultisample,
	ubo,
	mrt,
	instancing,
	shader,
	shaderDerivative,
	shaderCompute,
	tesselationShader,
	queryTimer;

	/**
	 * Reads the first three characters of the version string, so "4.5.0 vendor" gives "4.5",
	 * parsed and scaled by ten to 45. Any Throwable, from a null string, one shorter than three
	 * characters or an unparsable prefix, is logged and the fallback 11 is returned instead.
	 */
	static final private int parseGLVersion(final String glVersion) {
		int version = 11;
		try {
			version = (int) (ParserUtils.parseFloat(glVersion.substring(0, 3).trim()) * 10);
		} catch (Throwable t) {
			Log.printStack(t);
		}
		return version;
	}

	/**
	 * With core true, a version below 30 throws IllegalStateException before the extension string
	 * is read. In core mode fixedPipeline, textureClamp, textureLuminanceAlpha, textureLodBias and
	 * va are always false.
	 */
	static public final boolean[] checkOpenGLSupport(final IGL GL, final boolean core) {
		final int glVersion = findOpenGLVersion(GL);

		Log.printf("OpenGL version: %d\n", glVersion);

		if (core && glVersion < 30) throw new IllegalStateException();

		// 7939 = GL_EXTENSIONS
		final String extensions = GL.glGetString(7939);
		// values() follows declaration order, so caps.length equals the number of constants and
		// each slot is filled exactly once by the loop.
		final GLApiExt[] values = GLApiExt.values();
		final boolean[] caps = new boolean[values.length];

		for (final GLApiExt cap: values) {
			boolean support = false;
			switch (cap) {
			case fixedPipeline:              support = !core;                                        break;
			// Version checks and extension checks are ORed, so a 1.4 context counts as supported
			// even without the extension name.
			case blendEq:                    support = glVersion >= 14 || extensions.contains("GL_EXT_blend_minmax"); break;
			case textureCubeMap:             support = glVersion >= 13;                              break;
			case textureClamp:               support = !core;                                        break;
			case textureClampToEdge:         support = glVersion >= 12;                              break;
			case textureClampToBorder:       support = glVersion >= 14;                              break;
			case textureNpod:                support = extensions.contains("GL_ARB_texture_non_power_of_two");     break;
			case textureHwMipmap:            support = extensions.contains("GL_ARB_framebuffer_object") || extensions.contains("GL_EXT_framebuffer_object"); break;
			// Falls through to the fbo case, so this flag always equals the fbo result.
			case textureCompressedHwMipmap:
			case fbo:                        support = extensions.contains("GL_ARB_framebuffer_object") || extensions.contains("GL_EXT_framebuffer_object"); break;
			case textureLuminanceAlpha:      support = !core;                                        break;
			case textureFloat:               support = extensions.contains("GL_ARB_texture_float");                break;
			case texture3D:                  support = glVersion >= 12;                              break;
			case textureCompressed:          support = extensions.contains("GL_ARB_texture_compression");          break;
			case textureCompressedS3tc:      support = extensions.contains("GL_EXT_texture_compression_s3tc");     break;
			case textureCompressed3dc:       support = extensions.contains("GL_ATI_texture_compression_3dc");      break;
			case textureCompressedLatc:      support = extensions.contains("GL_EXT_texture_compression_latc");     break;
			case textureCompressedRgtc:      support = extensions.contains("GL_ARB_texture_compression_rgtc") || extensions.contains("GL_EXT_texture_compression_rgtc"); break;
			case textureCompressedEtc1:      support = extensions.contains("GL_OES_compressed_ETC1_RGB8_texture"); break;
			case textureAlphaToCoverage:     support = glVersion >= 13;                              break;
			case textureAnisotropic:         support = extensions.contains("GL_EXT_texture_filter_anisotropic"); break;
			case textureLodBias:             support = !core && (glVersion >= 14 || extensions.contains("GL_EXT_texture_lod_bias")); break;
			case textureParamLodBias:        support = glVersion >= 30;                              break;
			case multiTexturing:             support = glVersion >= 13;                              break;
			case va:                         support = !core;                                        break;
			// Falls through, so vbo and vboMap share one test and always get the same value.
			case vbo:
			case vboMap:                     support = extensions.contains("GL_ARB_vertex_buffer_object");         break;
			case vao:                        support = extensions.contains("GL_ARB_vertex_array_object");          break;
			case fboMixed:                   support = extensions.contains("GL_ARB_framebuffer_object") || extensions.contains("GL_EXTX_framebuffer_mixed_formats"); break;
			case targetMultisample:          support = extensions.contains("GL_ARB_texture_multisample") && (extensions.contains("GL_ARB_framebuffer_object") || extensions.contains("GL_EXT_framebuffer_multisample")); break;
			case ubo:                        support = extensions.contains("GL_ARB_uniform_buffer_object");        break;
			case mrt:                        support = extensions.contains("GL_ARB_draw_buffers");                 break;
			case instancing:                 support = extensions.contains("GL_ARB_draw_instanced") && extensions.contains("GL_ARB_instanced_arrays"); break;
			case shader:                     support = extensions.contains("GL_ARB_shader_objects") && extensions.contains("GL_ARB_shading_language_100") && extensions.contains("GL_ARB_vertex_shader") && extensions.contains("GL_ARB_fragment_shader"); break;
			// Reads the already stored shader result; this works only because shader is declared
			// before shaderDerivative and is therefore filled in earlier in the loop.
			case shaderDerivative:           support = caps[shader.ordinal()];                         break;
			case shaderCompute:              support = extensions.contains("GL_ARB_compute_shader") && extensions.contains("GL_ARB_shader_image_load_store") && extensions.contains("GL_ARB_shader_storage_buffer_object"); break;
			case tesselationShader:          support = extensions.contains("GL_ARB_tessellation_shader");          break;
			case queryTimer:                 support = extensions.contains("GL_ARB_timer_query");                  break;
			// Any constant added without a case reaches this branch and makes every call fail with
			// RuntimeException.
			default:                         throw new RuntimeException();
			}
			caps[cap.ordinal()] = support;
		}
		return caps;
	}

	/**
	 * Returns the same major-times-ten-plus-minor code as parseGLVersion, including its fallback
	 * of 11 on a bad string.
	 */
	static public final int findOpenGLVersion(final IGL gl) {
		// 7938 = GL_VERSION
		return parseGLVersion(gl.glGetString(7938));
	}

	/**
	 * Returns -1 when gl reports no shader support. Otherwise 20, 21, 30, 31 and 32 map to 110,
	 * 120, 130, 140 and 150, and 33 or higher is multiplied by ten, so 33 gives 330 and 45 gives
	 * 450. Any other version, such as 22 or the fallback 11, keeps the initial 110.
	 */
	static public final int getGlslVersion(final IGL gl) {
		int version = 110;
		int glVersion = findOpenGLVersion(gl);

		if (!gl.isSupported(shader)) {
			version = -1;
		} else {
			switch (glVersion) {
			case 20:    version = 110;                                                                                  break;
			case 21:    version = 120;                                                                                  break;
			case 30:    version = 130;                                                                                  break;
			case 31:    version = 140;                                                                                  break;
			case 32:    version = 150;                                                                                  break;
			default:    if (glVersion >= 33) version = glVersion * 10;                                                   break;
			}
		}
		return version;
	}
}
