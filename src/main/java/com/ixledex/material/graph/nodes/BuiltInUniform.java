package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.shader.ShaderUniform;

/**
 * Reads one of the engine's built-in uniforms (matrices, global ambient, material colors, ...)
 * into the node's output, with the uniform's own type and precision.
 */
public class BuiltInUniform extends GraphNode {
	private ShaderUniform.BuiltIn builtIn;

	public BuiltInUniform() {
		super(null);
		setInputs();
		this.builtIn = null;
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler compiler, ShaderScope scope) {
		// A structure (the light materials) has no single value to copy.
		if (builtIn == null || builtIn.type.isStruct())
			throw new WrongFieldValueException(this, "builtIn");
		Variable output = compiler.getOrCreateOutputVariable(this, builtIn.type, builtIn.precision);
		CodeBlock code = new CodeBlock("\t" + output.declaration() + " = " + builtIn + ";\n");
		// The compiler declares the uniform after the built-in of that name.
		code.uniforms.put(builtIn.name(), null);
		code.declarations.add(output.name);
		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}

	public final ShaderUniform.BuiltIn getBuiltIn() {
		return builtIn;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Both;
	}

	public final void setBuiltIn(ShaderUniform.BuiltIn builtIn) {
		this.builtIn = builtIn;
	}
}
