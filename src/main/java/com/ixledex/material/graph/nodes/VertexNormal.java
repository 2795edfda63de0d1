/*
 * Supplies the vertex normal as a vec3 output in the vertex shader: the model normal, or the
 * eye-space nMvVert variable when eyeSpace is set. It has no inputs and builds its single
 * assignment directly in getBlock rather than deferring code generation. It declares a dependency
 * on the chosen source so the compiler provides that value.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * Node for getting normal in vertex shader
 */
public class VertexNormal extends GraphNode {
	private ShaderPrecision precision;
	private boolean eyeSpace;

	/**
	 * Create node for getting normal in vertex shader
	 */
	public VertexNormal() {
		super("normal");
		// No inputs: the node only reads vertex data the compiler provides.
		this.setInputs();
		this.precision = ShaderPrecision.MEDIUMP;
		this.eyeSpace = false;
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler compiler, ShaderScope scope) {
		if (scope != getResultScope()) {
			throw new WrongShaderScopeException(this);
		}
		Block res = new Block();
		// The output is created at the node's precision, so setPrecision affects only compilations
		// that reach this call afterwards.
		Variable val = compiler.getOrCreateOutputVariable(this, ShaderType.vec3, precision);
		CodeBlock vertex;
		if (eyeSpace) {
			Variable n = compiler.getVariable(compiler.nMvVert);
			// This branch writes the variable's name, while the other branch concatenates the
			// Variable itself and so relies on its string form.
			vertex = new CodeBlock("\t" + val.declaration() + " = " + n.name + ";\n");
			vertex.dependsOn(compiler, compiler.nMvVert);
		} else {
			Variable n = compiler.getVariable(compiler.normal);
			vertex = new CodeBlock("\t" + val.declaration() + " = " + n + ";\n");
			vertex.dependsOn(compiler, compiler.normal);
		}
		vertex.declarations.add(val.name);
		res.vertex = vertex;
		return res;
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
		return ShaderScope.Vertex;
	}

	/**
	 * Check eye-space flag
	 * @return eye-space flag
	 */
	public final boolean isEyeSpace() {
		return this.eyeSpace;
	}

	/**
	 * Set eye-space flag
	 * @param eyeSpace eye-space flag
	 */
	public final void setEyeSpace(boolean eyeSpace) {
		this.eyeSpace = eyeSpace;
	}

	/**
	 * Set shader precision
	 * @param precision shader precision
	 */
	public final void setPrecision(ShaderPrecision precision) {
		this.precision = precision;
	}

}
