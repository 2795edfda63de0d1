/*
 * A fragment-only node that discards fragments by an alpha value and passes its color input
 * through. getBlock runs first and only records names: the two input names it reads and the output
 * name it declares, with the node itself as the block's lazy code. getCode runs later, once those
 * names resolve to Variables, checks that alpha is a float and emits the test and the copy.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderType;

/**
 * Discards the fragment when the alpha input is below the threshold, else outputs the color
 * input unchanged. The default threshold 0.5 is the one of the fixed pipeline's alpha test.
 */
public class AlphaTest extends GraphNode implements LazyCode {
	/**
	 * Compared with alpha by a strict less-than and written into GLSL in Float's string form, e.g.
	 * 0.5.
	 */
	private float threshold;

	public AlphaTest() {
		super("color");
		setInputs(new GraphInput("color"), new GraphInput("alpha"));
		this.threshold = 0.5f;
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler compiler, ShaderScope scope) {
		// discard only exists in fragment shaders.
		if (scope != getResultScope())
			throw new WrongShaderScopeException(this);
		String color = compiler.getInputVariableName(this, 0, false);
		String alpha = compiler.getInputVariableName(this, 1, false);
		String out = compiler.getOutputVariableName(this);
		CodeBlock fragment = new CodeBlock(this);
		fragment.variables.add(color);
		fragment.variables.add(alpha);
		fragment.declarations.add(out);
		Block block = new Block();
		// Only the fragment part is set, as the scope check above allows no other stage.
		block.fragment = fragment;
		return block;
	}

	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope) {
		Variable color = compiler.getInputVariable(this, 0, false);
		Variable alpha = compiler.getInputVariable(this, 1, false);
		if (alpha.type != ShaderType.Float)
			throw new WrongInputTypeException(this, 1);
		// The output takes whatever type and precision the color input has, so a float, vec3 or
		// vec4 color passes through unchanged.
		Variable out = compiler.getOrCreateOutputVariable(this, color.type, color.precision);
		// With threshold 0.5, alpha a1, vec4 color c1 and output o1, this emits "if (a1 < 0.5)
		// discard;" and then "<precision> vec4 o1 = c1;", so an alpha of exactly 0.5 is kept.
		return "\tif (" + alpha + " < " + threshold + ") discard;\n"
				+ "\t" + out.declaration() + " = " + color + ";\n";
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Fragment;
	}

	public final float getThreshold() {
		return threshold;
	}

	public final void setThreshold(float threshold) {
		this.threshold = threshold;
	}
}
