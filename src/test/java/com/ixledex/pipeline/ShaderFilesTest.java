package com.ixledex.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledex.io.Stream;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.renderer.deferred.ShadowMap;
import com.ixledex.serialize.PipelineIO;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The shader sources the deferred classes and the pipeline files build from the shader files, run
 * through the GLSL reference validator (glslang-tools): without a #version
 * they are GLSL ES 1.00, with the "#version 130" header the classes prepend they are GLSL 1.30.
 */
public class ShaderFilesTest {
	private static final String VALIDATOR = "/usr/bin/glslangValidator";
	private static final String DEFERRED = "/com/ixledex/renderer/deferred/";

	/** The #version 130 headers the deferred classes put first when they need GLSL 1.30. */
	private static final String VERTEX_130 = "#version 130\n#define attribute in\n#define varying out\n#line 0\n";
	private static final String FRAGMENT_130 = "#version 130\n#define varying in\n#define texture2D texture\n"
			+ "#define gl_FragColor fragColor\nout vec4 fragColor;\n#line 0\n";

	/** What the engine compiles: the stage (vert, frag or comp) and the source of each shader. */
	private final List<String[]> sources = new ArrayList<String[]>();

	private static String file(final String path) throws IOException {
		return Stream.streamToString(new Stream(path));
	}

	private void add(final Shader shader) {
		this.sources.add(new String[] { "vert", shader.getVertexCode() });
		this.sources.add(new String[] { "frag", shader.getFragmentCode() });
	}

	/** The validator's complaints about a source, or "" when it passes. */
	private static String validate(final String stage, final String source) throws IOException, InterruptedException {
		final File file = File.createTempFile("shader", "." + stage);
		try {
			// GLSL ES 1.00 and 1.30 have no line continuation, which ShaderGenerator.N_DECOMPRESS_DEFINE
			// uses; the source is checked as a preprocessor that joins such lines reads it.
			Files.write(file.toPath(), source.replace("\\\n", " ").getBytes(StandardCharsets.UTF_8));
			final Process process = new ProcessBuilder(VALIDATOR, file.getPath()).redirectErrorStream(true).start();
			final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			process.waitFor(60, TimeUnit.SECONDS);
			return process.exitValue() == 0 ? "" : out + "\n" + source;
		} finally {
			file.delete();
		}
	}

	/** shadowMap.csh with the pass defines ShadowMap puts under its #version line. */
	private void addComputePass(final String defines) throws IOException {
		final String code = file(DEFERRED + "shadowMap.csh");
		final int line = code.indexOf('\n') + 1;
		this.sources.add(new String[] { "comp", code.substring(0, line) + defines + code.substring(line) });
	}

	/** The defines ShadowMap.init puts before the shadow shader for a filter. */
	private static String shadowDefines(final String filter, final boolean derivative) {
		String code = ShaderGenerator.N_DECOMPRESS_DEFINE + "#define SM_" + filter.toUpperCase() + "\n#define SM_SIZE 1024\n"
				+ "#define SM_PARTITIONTEST\n#define SM_FRUSTUMTEST\n#define SM_BACKGROUNDTEST\n";
		if (derivative) {
			code += "#define SM_PARALLELTEST\n#define SM_DERIVATIVE\n#define SM_DERIVATIVE_ACCURATE\n";
		}
		code += "#define SM_DEPTHSCALE\n";
		if (filter.equals("ssm") || filter.equals("pcf")) {
			code += "#define PCF_SAMPLES 3\n#define PCF_RADIUS 1.0\n#define SM_BIAS 0.006\n#define SM_SCALE 0.999\n";
		} else if (filter.equals("vsm")) {
			code += "#define VSM_MIN_VARIANCE 1.0E-6\n";
		} else if (filter.equals("esm")) {
			code += "#define ESM_EXPONENT 88.0\n";
		} else {
			code += "#define EVSM_EXPONENTS_POS 42.0\n#define EVSM_EXPONENTS_NEG -38.0\n#define EVSM_DERIVATION 1.0E-4\n";
		}
		return code + "#define LIGHT_BLEED 0.2\n" + (derivative ? "" : "#define CAM_ORTHO\n") + "#line 0\n";
	}

	@Test
	public void shaderFilesAndPostProcessShadersPassTheValidator() throws Exception {
		assertTrue("glslangValidator (glslang-tools)", new File(VALIDATOR).canExecute());

		// light accumulation, as AccumPass builds it without and with instancing (GLSL 1.30)
		final String accum = "#define SPOT\n" + ShaderGenerator.N_DECOMPRESS_DEFINE + "#line 0\n";
		final String accumInstanced = "#define SPOT\n#define INSTANCED\n" + ShaderGenerator.N_DECOMPRESS_DEFINE + "#line 0\n";
		this.sources.add(new String[] { "vert", accum + file(DEFERRED + "lightFactors.vsh") });
		this.sources.add(new String[] { "frag", accum + file(DEFERRED + "lightFactors.fsh") });
		this.sources.add(new String[] { "vert", VERTEX_130 + accumInstanced + file(DEFERRED + "lightFactors.vsh") });
		this.sources.add(new String[] { "frag", FRAGMENT_130 + accumInstanced + file(DEFERRED + "lightFactors.fsh") });

		// the blur passes of Filter
		this.sources.add(new String[] { "vert", "#line 0\n" + file(DEFERRED + "screenQuad.vsh") });

		// the shadow shader of ShadowMap per filter, with derivatives (GLSL 1.30) and without
		for (ShadowMap.ShadowFilter filter : ShadowMap.ShadowFilter.values()) {
			final String es = shadowDefines(filter.name(), false), glsl130 = shadowDefines(filter.name(), true);
			this.sources.add(new String[] { "vert", es + file(DEFERRED + "screenQuadWithView.vsh") });
			this.sources.add(new String[] { "frag", es + file(DEFERRED + "shadowMap.fsh") });
			this.sources.add(new String[] { "vert", VERTEX_130 + glsl130 + file(DEFERRED + "screenQuadWithView.vsh") });
			this.sources.add(new String[] { "frag", FRAGMENT_130 + glsl130 + file(DEFERRED + "shadowMap.fsh") });
		}
		// its compute passes, each define put under the #version line as ShadowMap does
		addComputePass("#define PASS_CLEAR\n");
		addComputePass("#define PASS_REDUCTION\n");
		addComputePass("#define PASS_PARTITIONING\n");
		addComputePass("#define PASS_TIGHT_BOX\n#define NUM_PARTITIONS 4\n#define FLOAT_QUANTIZE_MAX 1000\n#define VIEW_ORTHO\n");
		addComputePass("#define PASS_TIGHT_BOX\n#define NUM_PARTITIONS 2\n#define FLOAT_QUANTIZE_MAX 1000\n#define CAM_ORTHO\n");

		// the shadow compositor, as ShadowPipelineComponent builds it
		add(new Shader("", "#line 0\n" + file(DEFERRED + "screenQuadWithView.vsh"),
				ShaderGenerator.N_DECOMPRESS_DEFINE + "#line 0\n" + file("/com/ixledex/gamekit/component/shadow-compositor.fsh")));

		// the post-process shaders of the pipeline files
		final AssetManager assets = AssetManager.create();
		for (String name : new String[] { "deferred", "shadow" }) {
			final Pipeline pipeline = PipelineIO.read(new Stream("/com/ixledex/gamekit/component/" + name + ".pipeline.json")).get();
			for (PostProcessShader shader : pipeline.getPostProcessShaders()) {
				add(shader.getShader(assets));
			}
		}

		final List<String> failures = new ArrayList<String>();
		for (String[] source : this.sources) {
			final String result = validate(source[0], source[1]);
			if (!result.isEmpty()) {
				failures.add(result);
			}
		}
		assertEquals(new ArrayList<String>(), failures);
	}
}
