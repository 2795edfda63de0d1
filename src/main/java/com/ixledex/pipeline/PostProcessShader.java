/*
 * Turns a post-process effect's source text into a full-screen Shader and caches it per asset
 * manager. getShader first reuses the shader it holds, then one registered in the asset manager
 * under the internal id, and only then builds vertex and fragment source, prefixing GLSL 1.30
 * macros when the reported version is 130 or higher. Source text containing a newline goes through
 * buildFragmentSource's #using directives; single-line text is read through Stream instead. A
 * build failure sets compileFailed so later calls return null without retrying, until destroy
 * clears the flag.
 */
package com.ixledex.pipeline;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderIn;
import com.ixledex.util.Array;

public final class PostProcessShader {

	protected PostProcessShader(String id, String internalId, String code) {
		if (id ==null|| internalId ==null || code ==null) throw new IllegalArgumentException();
		this.id = id; this.internalId = internalId; this.code = code; }
	private final String id, internalId, code;
	private boolean compileFailed;
	private Shader shader;
	/**
	 * Directives become declarations: "#using sampler2D tex" becomes "uniform sampler2D tex;", and
	 * "#using out vec4 col" makes main declare col, run the remaining lines inside a nested block,
	 * then copy col to gl_FragColor.
	 */
	private static final String buildFragmentSource(boolean glsl130, String code) {
		final Array<String> uniformers = new Array<String>(), lines = new Array<String>();
		String outVar = null;
		{ final String parser[] = code.split("\\n|\\r");
		for (String line : parser) {
			line = line.trim();
			if (line.isEmpty()) continue;
			if (line.startsWith("#using ")) {
				if (lines.isEmpty() == false) throw new IllegalStateException("#using must be defined before any glsl code");
				line = line.substring(7).trim();
				if (line.startsWith("out ")) {
					if (line.startsWith("out vec4 ") == false) throw new IllegalArgumentException("Wrong directive '#using "+line+"' [expected: #using out vec4 <variable>]");
					outVar = line.substring(9).trim();
					// Under GLSL 1.30, gl_FragColor is defined as the global fragColor, so a local
					// of that name would shadow the output and the final assignment would never
					// reach it.
					if (outVar.equals("fragColor")) throw new IllegalArgumentException("Wrong directive '#using out vec4 "+outVar+"' [fragColor forbidden]");
					if (outVar.contains(" ")) throw new IllegalArgumentException("Wrong directive '#using out vec4 "+outVar+"' [space not allowed]"); }
				else if (line.startsWith("sampler"))
					uniformers.add("uniform "+line);
				else if (line.equals("vec2 "+ShaderIn.uv))
					uniformers.add("varying "+line);
				else throw new IllegalArgumentException("Wrong directive '#using "+line+"' [input not supported]"); }
			else lines.add(line); } }
		if (outVar == null) throw new IllegalArgumentException("Missing directive '#using out vec4 <variable>'");
		String build = glsl130 ? "#version 130\n" +
			"#define varying in\n"+
			"#define texture2D texture\n"+
			"#define gl_FragColor fragColor\n"+
			"out vec4 fragColor;\n"+"#line 0\n" : "";
		for (String uniform : uniformers) build+=uniform+";\n";
		build+="\nvoid main() {\n"+
			"\tvec4 "+outVar+"; {\n";
		for (String line : lines) build+=line+"\n";
		build+="\t}\n"+
			"\tgl_FragColor = "+outVar+";\n"+
			"}\n";
		return build; }

	protected final void destroy() {
		if (shader != null) { shader.release(); shader = null; }
		compileFailed = false; }
	public final String getCode() { return code; }
	public final String getId() { return this.id; }
	protected final String getInternalId() { return this.internalId; }
	protected final Shader getShader(AssetManager assetManager) {
		if (assetManager == null) throw new IllegalArgumentException();
		if (shader != null) return shader;
		if ((shader = assetManager.shaders.use(internalId)) != null) return shader;
		// Only reached when nothing is cached; the latched failure keeps the source from being
		// rebuilt on every call.
		if (compileFailed) return null;
		final int glslVersion = IxleDex.get().getGlslVersion();
		final String vsh;
		final String fsh;
		try {
			final boolean glsl130 = glslVersion >= 130;
			vsh = (glsl130 ? "#version 130\n"+
				"#define attribute in\n"+
				"#define varying out\n"+
				"#line 0\n" : "")+
				"attribute vec3 "+ShaderIn.vertex+";\n"+
				"varying vec2 uv;\n"+
				"void main() {\n"+
				"\tgl_Position = vec4("+ShaderIn.vertex+", 1.0);\n"+
				"uv = vertex.xy * 0.5 + 0.5;\n"+
				"}\n\n";
			if (code.indexOf('\n') < 0) { // a single line is read through a Stream
				String build = "#line 0\n"+Stream.streamToString(new Stream(code));
				if (build.contains("N_DECOMPRESS") || build.contains("VZ_DECOMPRESS"))
					build = ShaderGenerator.N_DECOMPRESS_DEFINE+build;
				fsh = (glsl130 ? "#version 130\n"+
					"#define varying in\n"+
					"#define texture2D texture\n"+
					"#define gl_FragColor fragColor\n"+
					"out vec4 fragColor;\n"+
					"#line 0\n" : "")+
					build; }
			else fsh = buildFragmentSource(glsl130, code); }
		catch (Throwable err) { Log.printStack(err); compileFailed = true; return null; }
		shader = new Shader(internalId, vsh, fsh); assetManager.shaders.use(shader);
		return shader; }
}
