/*
 * Graph node that adds a gl_ClipDistance write to the vertex shader. getBlock accepts only the
 * vertex scope, registers the plane index with the compiler, and records the input variable and
 * the clip-plane uniform on a CodeBlock. The node is also that CodeBlock's LazyCode, so the GLSL
 * text comes later from getCode, once the input variable's type is known. getCode builds a dot
 * product of the plane uniform and the input position, wrapped in a conditional block.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.IxleDex;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.PredefinedGLOutput;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

/**
 * Writes the distance to a clipping plane into gl_ClipDistance.
 * 
 */
public class ClippingPlane extends GraphNode implements LazyCode, PredefinedGLOutput
{
	/**
	 * Defaults to 0; it selects both the built-in plane uniform and the gl_ClipDistance element,
	 * so the two always match.
	 */
	private int clipPlaneIndex;

	public ClippingPlane()
	{
		// A null output name: the result goes to gl_ClipDistance, not to an output variable.
		super(null);
		setInputs(new GraphNode.GraphInput[] { new GraphNode.GraphInput("mvPosition") });
	}

	public static boolean isSupported()
	{
		return (IxleDex.get().getGlslVersion() >= 130);
	}

	@Override
	public ShaderScope getBestScope()
	{
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler compiler, ShaderScope scope)
	{
		if (scope != getResultScope())
			throw new WrongShaderScopeException(this);

		ShaderUniform.BuiltIn uniformBuiltIn = ShaderUniform.BuiltIn.clipPlane(clipPlaneIndex);
		compiler.registerClippingPlane(clipPlaneIndex);

		String mvPos = compiler.getInputVariableName(this, 0, false);
		// Passing this defers the text to getCode, which runs after the compiler has resolved the
		// input variable.
		CodeBlock code = new CodeBlock(this);
		code.variables.add(mvPos);
		code.uniforms.put(uniformBuiltIn.name(), null);

		Block block = new Block();
		block.vertex = code;
		return block;
	}

	public final int getClipPlaneIndex()
	{
		return clipPlaneIndex;
	}

	@Override
	public String getCode(Compiler compiler, Block self, ShaderScope scope)
	{
		ShaderUniform.BuiltIn uniformBuiltIn = ShaderUniform.BuiltIn.clipPlane(clipPlaneIndex);
		Variable mvPos = compiler.getInputVariable(this, 0, false);
		String mvPos4;
		// A vec3 input named p becomes vec4(p, 1.0); any other type than vec3 or vec4 is rejected
		// for input 0.
		if (mvPos.type == ShaderType.vec4)
			mvPos4 = mvPos.name;
		else if (mvPos.type == ShaderType.vec3)
			mvPos4 = "vec4(" + mvPos.name + ", 1.0)";
		else
			throw new WrongInputTypeException(this, 0);

		StringBuilder code = new StringBuilder();
		// The line sits between Compiler.CLIP_PLANE_START(index) and the #endif below, so both
		// must stay paired; for index 2 and a vec4 input mv the body is "\tgl_ClipDistance[2] =
		// dot(<uniform>, mv);".
		code.append(Compiler.CLIP_PLANE_START(clipPlaneIndex));
		code.append('\t').append("gl_ClipDistance[").append(clipPlaneIndex).append("]");
		code.append(" = dot(").append(uniformBuiltIn).append(", ").append(mvPos4).append(");\n");
		code.append("#endif\n");
		return code.toString();
	}

	@Override
	public ShaderScope getResultScope()
	{
		return ShaderScope.Vertex;
	}

	public final void setClipPlaneIndex(int clipPlaneIndex)
	{
		this.clipPlaneIndex = clipPlaneIndex;
	}
}
