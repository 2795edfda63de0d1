/*
 * Builds a shader graph node that applies one of six three-argument GLSL functions (clamp, mix,
 * refract, faceforward, smoothstep, or a written-out refract variant) to inputs a, b and c.
 * setFunction picks the function and renames the inputs to match it. getBlock registers the input
 * names as used variables and the output name as a declaration. getCode then checks the input
 * types for the chosen function and emits one assignment statement, or a scoped block for
 * refract2.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

public final class MathFunction3 extends GraphNode implements LazyCode {

	/**
	 * Chosen function; it must be set through setFunction before the node is compiled, because
	 * getBlock and getCode switch on it.
	 */
	private MathFunction function;
	
	public MathFunction3() {
		super(null);
		setInputs(new GraphInput("a"), new GraphInput("b"), new GraphInput("c"));
	}
	
	/**
	 * Accepts exactly the six functions this node can emit; every other MathFunction value is
	 * rejected.
	 */
	protected static final boolean checkFunction(MathFunction function) {
		switch(function) {
		
		case clamp:
		case mix:
		case refract:
		case refract2:
		case faceforward:
		case smoothstep:
			return true;
		
		default:
			return false;
		
		}
	}
	
	@Override
	public final ShaderScope getBestScope() {
		return ShaderScope.Vertex;
	}
	
	@Override
	public final Block getBlock(Compiler compiler, ShaderScope scope) {
		
		// Rechecks the field because it can only be set through setFunction, and a node that was
		// never configured must not compile.
		if(!checkFunction(function))
			throw new WrongFieldValueException(this, "function");
		
		String a = compiler.getInputVariableName(this, 0, false);
		String b = compiler.getInputVariableName(this, 1, false);
		String c = compiler.getInputVariableName(this, 2, false);
		
		String d = compiler.getOutputVariableName(this);
		
		CodeBlock codeBlock = new CodeBlock(this);
		
		codeBlock.variables.add(a);
		codeBlock.variables.add(b);
		codeBlock.variables.add(c);
		
		codeBlock.declarations.add(d);
		
		Block block = new Block();
		
		Compiler.assignCodeWithScope(this, block, codeBlock, scope);
		
		return block;
		
	}
	
	@Override
	public final String getCode(Compiler compiler, Block block, ShaderScope scope) {
		
		Variable a = compiler.getInputVariable(this, 0, false);
		Variable b = compiler.getInputVariable(this, 1, false);
		Variable c = compiler.getInputVariable(this, 2, false);
		
		ShaderType at = a.type;
		ShaderType bt = b.type;
		ShaderType ct = c.type;
		
		ShaderType type = null;
		
		// The first pass picks the result type: a's type for clamp, mix, refract, refract2 and
		// faceforward, and c's type for smoothstep. That input must be a generic type.
		switch(function) {
		
		case clamp:
		case mix:
		
			if(!compiler.isGenType(a))
				throw new WrongInputTypeException(this, 0);
			
			type = a.type;
			
			break;
		
		case refract:
		case refract2:
		case faceforward:
				
			if(!compiler.isGenType(a))
				throw new WrongInputTypeException(this, 0);
			
			type = a.type;
			
			break;
		
		case smoothstep:
		
			if(!compiler.isGenType(c))
				throw new WrongInputTypeException(this, 2);
			
			type = c.type;
			
			break;
		
		default:
			
			throw new WrongFieldValueException(this, "function");
		
		}
		
		// The second pass checks the other inputs against that type. For clamp with a vec3, b may
		// be float or vec3, but c must match b. For mix, c may be float or a's type. For refract,
		// eta must be float. For smoothstep, the edges may be float or match x.
		switch(function) {
		
		case clamp:
		
			if(bt == ShaderType.Float) {}
			else if(bt != at)
				throw new WrongInputTypeException(this, 1);
			
			if(ct != bt)
				throw new WrongInputTypeException(this, 2);
			
			break;
		
		case mix:
			
			if(bt != at)
				throw new WrongInputTypeException(this, 1);
			
			if(ct == ShaderType.Float) {}
			else if(ct != at)
				throw new WrongInputTypeException(this, 2);
			
			break;
		
		case refract:
		case refract2:
			
			if(bt != at)
				throw new WrongInputTypeException(this, 1);
			
			if(ct != ShaderType.Float)
				throw new WrongInputTypeException(this, 2);
			
			break;
			
		case faceforward:
			
			if(bt != type)
				throw new WrongInputTypeException(this, 1);
			
			if(ct != type)
				throw new WrongInputTypeException(this, 2);
			
			break;
		
		case smoothstep:
			
			if(at == ShaderType.Float) {}
			else if(at != ct)
				throw new WrongInputTypeException(this, 0);
			
			if(bt != at)
				throw new WrongInputTypeException(this, 1);
			
			break;
			
		default:
			break;
		
		}
		
		// The output takes the highest precision of the three inputs. With a lowp, b mediump and c
		// highp, the result is highp.
		ShaderPrecision precision = ShaderPrecision.max(b.precision, c.precision);
		precision = ShaderPrecision.max(a.precision, precision);
		
		Variable result = compiler.getOrCreateOutputVariable(this, type, precision);
		
		// Here a is the incident vector, b the normal and c eta, following the input names that
		// setFunction assigns.
		if(function == MathFunction.refract2) {
			
			// Refraction written out, using abs(k) instead of returning zero on total internal reflection.
			
			return "\t" + result.declaration() + "; {\n" +
				   "\t" + b.precision + " float nDotI = dot(" + b + ", " + a + ");\n" +
			   	   "\t" + c.precision + " float etaNDotI = " + c + " * nDotI;\n" +
			   	   "\t" + result.precision + " float k = 1.0 - " + c + " * " + c + " + etaNDotI * etaNDotI;\n" +
			   	   "\t" + result + " = " + c + " * " + a + " - (etaNDotI + sqrt(abs" + "(k))) * " + b + ";\n\t}\n";
			
		}
		else return "\t" + result.declaration() + " = " + function + "(" + a + ", " + b + ", " + c + ");\n";
		
	}
	
	public final MathFunction getFunction() {
		return function;
	}
	
	@Override
	public final ShaderScope getResultScope() {
		return ShaderScope.Both;
	}
	
	/**
	 * Rejects unsupported functions with IllegalArgumentException before changing any state.
	 */
	public final void setFunction(MathFunction function) {
		
		if(!checkFunction(function))
			throw new IllegalArgumentException();
		
		this.function = function;
		
		// The node is named after the function only on the first call. Switching functions later
		// keeps the earlier name.
		if(getName() == null)
			setName(function.name());
		
		// Clamp falls to the default, which clears all three input names.
		switch(function) {
		
		case refract:
		case refract2:
			setInputNames("I", "N", "eta");
			break;
		
		case faceforward:
			setInputNames("n", "i", "nref");
			break;
		
		case mix:
			setInputNames(null, null, "a");
			break;
		
		case smoothstep:
			setInputNames("edge0", "edge1", "x");
			break;
		
		default:
			setInputNames(null, null, null);
		
		}
		
	}
	
	/**
	 * Assumes the constructor has created three inputs; indexes 0 to 2 follow the a, b, c order.
	 */
	protected final void setInputNames(String a, String b, String c) {
		getInput(0).setName(a);
		getInput(1).setName(b);
		getInput(2).setName(c);
	}
	
}
