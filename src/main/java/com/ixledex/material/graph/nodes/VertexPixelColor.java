/*
 * Builds a block in two stages. The vertex part copies the color attribute into a varying, and the
 * fragment part copies that varying into the node's output. So the output exists only in the
 * fragment scope, and asking for any other scope throws.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.Varying;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderIn;

/**
 * The vertex color attribute, interpolated into the fragment shader.
 */
public class VertexPixelColor extends GraphNode {

	public VertexPixelColor() {
		super("color");
		setInputs();
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler compiler, ShaderScope scope) {
		if (scope != getResultScope())
			throw new WrongShaderScopeException(this);
		ShaderIn color = ShaderIn.color;
		// Every node of this kind shares the one varying of the color attribute.
		Varying varying = compiler.getVarying(color, color.type, color.precision, -1);
		Variable out = compiler.getOrCreateOutputVariable(this, varying.type, varying.precision);
		CodeBlock vertex = new CodeBlock("\t" + varying.name + " = " + color.name() + ";\n");
		// The vertex stage lists the attribute it reads and the varying it writes, so both are
		// declared in the vertex shader.
		vertex.attributes.put(color.name(), null);
		vertex.varyings.add(varying.name);
		CodeBlock fragment = new CodeBlock("\t" + out.declaration() + " = " + varying.name + ";\n");
		// The fragment stage reads the varying as a variable and declares only out, whose type and
		// precision follow the varying's.
		fragment.variables.add(varying.name);
		fragment.declarations.add(out.name);
		Block block = new Block();
		block.vertex = vertex;
		block.fragment = fragment;
		return block;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Fragment;
	}
}
