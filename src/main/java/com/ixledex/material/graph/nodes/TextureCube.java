/*
 * Samples a cubemap in the fragment shader with a vec3 direction and an optional float LOD bias,
 * producing a vec4. getBlock resolves the map's cube texture unit and records the sampler uniform,
 * the inputs read and the output declared. getCode checks input types and emits one statement
 * using the compiler's cube sampling function. Unlike the 2D node it does no channel decoding, and
 * the output name stays color.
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

/**
 * Node for cubemap texture reading
 */
public class TextureCube extends GraphNode implements LazyCode {
	private Map.MapType map;
	private ShaderPrecision precision;

	/**
	 * Create node for cubemap texture reading
	 */
	public TextureCube() {
		super("color");
		// Input 0 is the direction and must be a vec3 when code is generated; input 1 is an
		// optional float bias.
		this.setInputs(new GraphInput("uv"), new GraphInput("(lodBias)"));
		// The default map is Reflect; setMap or the two-argument constructor replaces it.
		this.map = Map.MapType.Reflect;
		this.precision = ShaderPrecision.LOWP;
	}

	/**
	 * Create node for cubemap texture reading
	 * @param map 3D texture input
	 * @param uv UV input
	 */
	public TextureCube(Map.MapType map, GraphNode uv) {
		this();
		this.setMap(map);
		this.connect(0, uv);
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
		// A null unit name means the map cannot be bound as a cube texture, and the node fails
		// with a field error naming map.
		String mapName = compiler.getTexture3DUnit(res, map);
		if (mapName == null) {
			throw new WrongFieldValueException(this, "map");
		}
		CodeBlock fragment = new CodeBlock(this);
		fragment.uniforms.put(mapName, null);
		fragment.variables.add(uv);
		if (lodBiasName != null)
			fragment.variables.add(lodBiasName);
		fragment.declarations.add(out);
		res.fragment = fragment;
		return res;
	}

	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope) {
		Variable uv = compiler.getInputVariable(this, 0, false);
		// Types are checked here rather than in getBlock, so a wrongly typed input is reported
		// only at code generation.
		if (uv.type != ShaderType.vec3)
			throw new WrongInputTypeException(this, 0);
		Variable lodBiasVar = compiler.getInputVariable(this, 1, true);
		if (lodBiasVar != null && lodBiasVar.type != ShaderType.Float)
			throw new WrongInputTypeException(this, 1);
		Variable out = compiler.getOrCreateOutputVariable(this, ShaderType.vec4, precision);
		String diffuseMap = compiler.getTexture3DUnit(block, map);
		// With a bias connected the call reads (unit, dir, bias); without one that argument is
		// simply dropped.
		String lodBias = lodBiasVar != null ? (", " + lodBiasVar) : "";
		String res = "\t" + out.declaration() + " = " +
				compiler.textureCubeFunc() + "(" + diffuseMap + ", " + uv + lodBias + ");\n";
		return res;
	}

	/**
	 * Get input map
	 * @return map input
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
	 * Set map input
	 * @param map map input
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

}
