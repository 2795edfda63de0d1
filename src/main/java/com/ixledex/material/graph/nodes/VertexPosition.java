package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderType;

/**
 * The vertex position (vec3) in the vertex shader: in object space, after morphing and skinning,
 * or with eyeSpace set, in model-view space.
 */
public class VertexPosition extends GraphNode {
	private boolean eyeSpace;

	public VertexPosition() {
		super("position");
		setInputs();
		this.eyeSpace = false;
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler compiler, ShaderScope scope) {
		if (scope != getResultScope())
			throw new WrongShaderScopeException(this);
		Variable out = compiler.getOrCreateOutputVariable(this, ShaderType.vec3, Compiler.V_P);
		CodeBlock vertex;
		if (eyeSpace) {
			// The model-view position itself, not the block's variable, which a TBN matrix turns
			// to tangent space.
			Variable position = compiler.vMvVertVar;
			vertex = new CodeBlock("\t" + out.declaration() + " = " + position + ";\n");
			vertex.dependsOn(compiler, compiler.vEyeMvVert);
			vertex.variables.add(position.name);
		} else {
			Variable position = compiler.positionVar;
			vertex = new CodeBlock("\t" + out.declaration() + " = vec3(" + position + ");\n");
			vertex.variables.add(position.name);
		}
		vertex.declarations.add(out.name);
		Block block = new Block();
		block.vertex = vertex;
		return block;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Vertex;
	}

	public final boolean isEyeSpace() {
		return eyeSpace;
	}

	public final void setEyeSpace(boolean eyeSpace) {
		this.eyeSpace = eyeSpace;
	}
}
