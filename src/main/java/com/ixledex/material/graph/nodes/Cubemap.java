/*
 * Fragment-only graph node that samples a cube map. getBlock resolves the optional vector and
 * LOD-bias inputs, the output name and a cube-map texture unit for the chosen map. It then records
 * dependencies on a CodeBlock whose text is deferred to this node's getCode. With no vector
 * connected, it depends on the compiler's vEyeFrag and nEyeFrag blocks, and getCode samples along
 * the eye vector reflected about the normal. getCode checks the input types and emits one
 * assignment of the texture lookup to a vec4 output.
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
 * Maps vectors to colors on a cube map. Takes an optional vector (the eye
 * reflection vector by default) and an optional LOD bias, and one texture.
 * 
 */
public class Cubemap extends GraphNode implements LazyCode
{
	private Map.MapType map;
	private ShaderPrecision precision;

	public Cubemap()
	{
		super("color");
		// Both inputs may stay unconnected; getBlock and getCode treat a null name or variable as
		// absent.
		setInputs(new GraphNode.GraphInput[] { new GraphNode.GraphInput("(vector)"), new GraphNode.GraphInput("(lodBias)") });
		// Defaults to the reflection map sampled at low precision.
		this.map = Map.MapType.Reflect;
		this.precision = ShaderPrecision.LOWP;
	}

	@Override
	public ShaderScope getBestScope()
	{
		return getResultScope();
	}

	@Override
	public final Block getBlock(Compiler compiler, ShaderScope scope)
	{
		if (scope != getResultScope())
			throw new WrongShaderScopeException(this);

		Block block = new Block();
		String vector = compiler.getInputVariableName(this, 0, true);
		String lodBias = compiler.getInputVariableName(this, 1, true);
		String color = compiler.getOutputVariableName(this);
		// A null unit means no cube-map texture is available for the selected map, reported
		// against the field "map".
		String mapUniform = compiler.getTexture3DUnit(block, map);
		if (mapUniform == null)
			throw new WrongFieldValueException(this, "map");

		CodeBlock code = new CodeBlock(this);
		// Without a vector input, the eye-space position and normal blocks become dependencies, so
		// their variables exist when getCode builds the reflection.
		if (vector == null)
		{
			code.dependsOn(compiler, compiler.vEyeFrag);
			code.dependsOn(compiler, compiler.nEyeFrag);
		}
		else
			code.variables.add(vector);
		if (lodBias != null)
			code.variables.add(lodBias);
		code.uniforms.put(mapUniform, null);
		// The output name joins declarations, which CodeBlock hands out as local declarations.
		code.declarations.add(color);
		block.fragment = code;
		return block;
	}

	@Override
	public String getCode(Compiler compiler, Block self, ShaderScope scope)
	{
		Variable vector = compiler.getInputVariable(this, 0, true);
		Variable lodBias = compiler.getInputVariable(this, 1, true);
		// The LOD bias must be a float; it becomes the optional third argument of the lookup.
		if (lodBias != null && lodBias.type != ShaderType.Float)
		{
			throw new WrongInputTypeException(this, 1);
		}
		Variable color = compiler.getOrCreateOutputVariable(this, ShaderType.vec4, precision);
		String vectorVal;
		if (vector == null)
		{
			Variable vEyeFrag = compiler.getVariable(compiler.vEyeFrag);
			Variable nEyeFrag = compiler.getVariable(compiler.nEyeFrag);
			// Builds reflect(normalize(eye), normal) from the string forms of the two resolved
			// variables.
			vectorVal = "reflect(normalize(" + vEyeFrag + "), " + nEyeFrag + ")";
		}
		else if (vector.type == ShaderType.vec3)
		{
			vectorVal = vector.name;
		}
		else
		{
			throw new WrongInputTypeException(this, 0);
		}

		// Looks the unit up again with the block passed in, the same block getBlock registered the
		// uniform for.
		String mapUniform = compiler.getTexture3DUnit(self, map);
		String lodBiasStr = (lodBias != null ? ", " + lodBias : "");

		// With a bias the call has three arguments, without one two; the line declares and assigns
		// the output in one statement.
		return '\t' + color.declaration() + " = " + compiler.textureCubeFunc() + "(" + mapUniform + ", " + vectorVal + lodBiasStr + ");\n";
	}

	public final Map.MapType getMap()
	{
		return map;
	}

	public final ShaderPrecision getPrecision()
	{
		return precision;
	}

	@Override
	public ShaderScope getResultScope()
	{
		return ShaderScope.Fragment;
	}

	public final void setMap(Map.MapType map)
	{
		this.map = map;
	}

	public final void setPrecision(ShaderPrecision precision)
	{
		this.precision = precision;
	}
}
