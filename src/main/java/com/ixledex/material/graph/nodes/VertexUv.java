/*
 * Emits vertex-stage shader code that copies a texture coordinate into this node's output
 * variable. getBlock rejects any scope but the fixed vertex result scope, then branches on uvSet
 * and numComponents: set 0 with two components reads the compiler's uvVar, set 0 with three
 * components declares a vec3 attribute under the ShaderIn.uv name, and set 1 with two components
 * reads uvSet2Var. Every other combination throws WrongFieldValueException naming the bad field.
 * The setters accept any value, and validation happens only when getBlock runs.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Attribute;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

public class VertexUv extends GraphNode {

	private int uvSet;
	private ShaderPrecision precision;
	private int numComponents;

	/**
	 * The defaults (first UV set, medium precision, two components) select the branch that reads
	 * the compiler's uvVar.
	 */
	public VertexUv() {
		super("uv");
		// The node has no inputs, because its value comes straight from vertex data.
		setInputs(new GraphNode.GraphInput[0]);
		uvSet = 0;
		precision = ShaderPrecision.MEDIUMP;
		numComponents = 2;
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(com.ixledex.material.graph.compiler.Compiler compiler, ShaderScope scope) {

		// Only the vertex scope is accepted, so a request for any other stage throws instead of
		// generating code.
		if (scope != getResultScope())
			throw new WrongShaderScopeException(this);

		Block block = new Block();
		CodeBlock cb;
		Variable res;

		switch (uvSet) {

		case 0:
			switch (numComponents) {

			case 2:
				res = compiler.uvVar;
				// The output takes the source variable's type but this node's own precision.
				Variable out = compiler.getOrCreateOutputVariable(this, res.type, precision);
				cb = new CodeBlock("\t" + out.declaration() + " = " + res + ";\n");
				// Records which variable the code reads and which output it declares in the code
				// block's lists.
				cb.variables.add(res.name);
				cb.declarations.add(out.name);
				block.vertex = cb;
				break;

			case 3:
				// Three components are read through a new vec3 attribute rather than a compiler
				// variable; it reuses the name and precision of ShaderIn.uv.
				Attribute fAttrib = new Attribute(ShaderType.vec3, ShaderIn.uv.precision, -1, ShaderIn.uv.name(), null);
				// The attribute is registered both on the block and, further down, in the code
				// block's attribute map.
				block.userAttributes.add(fAttrib);
				out = compiler.getOrCreateOutputVariable(this, fAttrib.type, precision);
				cb = new CodeBlock("\t" + out.declaration() + " = " + fAttrib.name + ";\n");
				cb.attributes.put(fAttrib.name, null);
				cb.declarations.add(out.name);
				block.vertex = cb;
				break;

			default:
				throw new WrongFieldValueException(this, "numComponents");
			}

			break;

		case 1:
			// The second UV set supports only two components, so 3 throws here even though set 0
			// accepts it.
			if (numComponents == 2) {

				res = compiler.uvSet2Var;
				Variable out = compiler.getOrCreateOutputVariable(this, res.type, precision);
				cb = new CodeBlock("\t" + out.declaration() + " = " + res + ";\n");
				cb.variables.add(res.name);
				cb.declarations.add(out.name);
				block.vertex = cb;
			} else
				throw new WrongFieldValueException(this, "numComponents");
			break;

		default:
			throw new WrongFieldValueException(this, "uvSet");
		}

		return block;
	}

	public final int getNumComponents() {
		return numComponents;
	}

	public final ShaderPrecision getPrecision() {
		return precision;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Vertex;
	}

	public final int getUvSet() {
		return uvSet;
	}

	public final void setNumComponents(int numComponents) {
		this.numComponents = numComponents;
	}

	public final void setPrecision(ShaderPrecision precision) {
		this.precision = precision;
	}

	public final void setUvSet(int uvSet) {
		this.uvSet = uvSet;
	}

}
