package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.math.Vec3;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * Node with a constant vec3 value, e.g. a color. It is written in the stage of the node that
 * reads it.
 */
public class ConstantVec3 extends GraphNode {
	private final Vec3 value;
	private ShaderPrecision precision;

	public ConstantVec3() {
		this(new Vec3());
	}

	/**
	 * The value is copied.
	 */
	public ConstantVec3(Vec3 value) {
		super("value");
		setInputs();
		this.value = value.clone();
		this.precision = ShaderPrecision.MEDIUMP;
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler compiler, ShaderScope scope) {
		Variable out = compiler.getOrCreateOutputVariable(this, ShaderType.vec3, precision);
		CodeBlock code = new CodeBlock("\t" + out.declaration() + " = vec3(" + value.x + ", " + value.y + ", " + value.z + ");\n");
		code.declarations.add(out.name);
		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}

	public final ShaderPrecision getPrecision() {
		return precision;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Both;
	}

	/**
	 * The returned vector is this node's own value.
	 */
	public final Vec3 getValue() {
		return value;
	}

	public final void setPrecision(ShaderPrecision precision) {
		this.precision = precision;
	}

	/**
	 * The value is copied.
	 */
	public final void setValue(Vec3 value) {
		this.value.set(value);
	}
}
