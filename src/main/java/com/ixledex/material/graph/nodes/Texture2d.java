/*
 * Samples a 2D texture in the fragment shader at a vec2 UV, with an optional float LOD bias, and
 * yields a vec4. It can also decode normal-map encodings in place. getBlock asks the compiler for
 * the map's texture unit and records the sampler uniform, the inputs it reads and the output it
 * declares. getCode, given a Block, checks the input types and emits the sampling line for the
 * same map. Map, precision and decode mode are plain settings read during generation.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.texture.TextureUncompress;

/**
 * Node for 2D texture reading
 */
public class Texture2d extends GraphNode implements LazyCode {
	private Map.MapType map;
	private ShaderPrecision precision;
	private TextureUncompress textureUncompress;

	/**
	 * Create node for 2D texture reading
	 */
	public Texture2d() {
		// The output starts named color; setTextureUncompress renames it to normal for every
		// decoding mode.
		super("color");
		// Input 0 is the required UV; input 1 is optional, and both generation methods leave the
		// bias out when the compiler returns null for it.
		this.setInputs(new GraphInput("uv"), new GraphInput("(lodBias)"));
		this.map = Map.MapType.Diffuse;
		this.precision = ShaderPrecision.LOWP;
		this.textureUncompress = TextureUncompress.rgba;
	}

	/**
	 * Create node for 2D texture reading
	 * @param map 2D texture input
	 * @param uv UV input
	 */
	public Texture2d(Map.MapType map, GraphNode uv) {
		this();
		this.setMap(map);
		this.connect(0, uv);
	}

	/**
	 * Returns GLSL that rewrites xyz of the named vec4 in place. In normal mode each channel goes
	 * from 0..1 to -1..1, so 0.75 becomes 0.5. normalGr and normalAl take green/red or alpha/red
	 * as x and y and rebuild z = sqrt(1 - x*x - y*y), so x=0.6, y=0 gives z=0.8. For rgba no case
	 * matches and the empty string comes back.
	 */
	protected static final String uncompress(
		TextureUncompress textureUncompress,
		ShaderPrecision precision,
		String str
	) {
		String res = "";
		switch(textureUncompress){
			case normal:
				res = "\t"+str+".xyz = (vec3("+str+") - 0.5) * 2.0;\n";
				break;
			case normalGr:
				res = "\t"+precision+" vec2 nrmXy = "+str+".yx * 2.0 - 1.0;\n"+
					"\t"+str+".xyz = vec3(nrmXy, sqrt(1.0 - dot(nrmXy, nrmXy)));\n";
				break;
			case normalAl:
				res = "\t"+precision+" vec2 nrmXy = "+str+".ar * 2.0 - 1.0;\n"+
					"\t"+str+".xyz = vec3(nrmXy, sqrt(1.0 - dot(nrmXy, nrmXy)));\n";
				break;
		}
		return res;
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public final Block getBlock(Compiler compiler, ShaderScope scope) {
		if (scope != getResultScope())
			throw new WrongShaderScopeException(this);
		Block res = new Block();
		String uv = compiler.getInputVariableName(this, 0, false);
		String lodBiasName = compiler.getInputVariableName(this, 1, true);
		String out = compiler.getOutputVariableName(this);
		// The unit is resolved against the new Block; a null name means the map has no 2D unit,
		// and the node fails with a field error naming map.
		String mapName = compiler.getTexture2DUnit(res, map);
		if (mapName == null) {
			throw new WrongFieldValueException(this, "map");
		}
		CodeBlock fragment = new CodeBlock(this);
		fragment.uniforms.put(mapName, null);
		fragment.variables.add(uv);
		if(lodBiasName != null) {
			fragment.variables.add(lodBiasName);
		}
		fragment.declarations.add(out);
		res.fragment = fragment;
		return res;
	}

	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope) {
		Variable uv = compiler.getInputVariable(this, 0, false);
		if (uv.type != ShaderType.vec2)
			throw new WrongInputTypeException(this, 0);
		Variable lodBiasVar = compiler.getInputVariable(this, 1, true);
		if (lodBiasVar != null && lodBiasVar.type != ShaderType.Float)
			throw new WrongInputTypeException(this, 1);
		Variable out = compiler.getOrCreateOutputVariable(this, ShaderType.vec4, precision);
		String diffuseMap = compiler.getTexture2DUnit(block, map);
		// A connected bias becomes a third argument, as in (unit, uv, bias); otherwise the call
		// keeps two arguments.
		String lodBias = lodBiasVar != null ? (", " + lodBiasVar) : "";
		String res = "\t" + out.declaration() + " = " +
			compiler.texture2DFunc() + "(" + diffuseMap + ", " + uv + lodBias + ");";
		// Decoding code sits in its own braces so the temporary nrmXy stays local and two decoding
		// nodes in one shader do not redeclare it, while the output, declared before the brace,
		// stays visible.
		if (textureUncompress != TextureUncompress.rgba)
			res += " {\n" + uncompress(textureUncompress, precision, out.name) + "\t}\n";
		else
			res += "\n";
		return res;
	}

	/**
	 * Get 2D texture input
	 * @return 2D texture input
	 */
	public final Map.MapType getMap() {
		return this.map;
	}

	/**
	 * Get shader precision
	 * @return shader precision
	 */
	public final ShaderPrecision getPrecision() {
		return this.precision;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Fragment;
	}

	/**
	 * Get texture uncompress mode
	 * @return texture uncompress mode
	 */
	public final TextureUncompress getTextureUncompress() {
		return this.textureUncompress;
	}

	/**
	 * Set 2D texture input
	 * @param map 2D texture input
	 */
	public final void setMap(Map.MapType map) {
		this.map = map;
	}

	/**
	 * Set shader precision
	 * @param precision shader precision
	 */
	public final void setPrecision(ShaderPrecision precision) {
		this.precision = precision;
	}

	/**
	 * Set texture uncompress mode
	 * @param textureUncompress texture uncompress mode
	 */
	public final void setTextureUncompress(TextureUncompress textureUncompress) {
		this.textureUncompress = textureUncompress;
		// A null mode throws NullPointerException here, after the field has already been set.
		switch (textureUncompress) {
			case rgba:
				this.setOutputName("color");
				break;
			case normal:
			case normalGr:
			case normalAl:
				this.setOutputName("normal");
				break;
		}
	}

}
