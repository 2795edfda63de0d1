package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;

/**
 * GLSL built-in functions and arithmetic operators a math node computes. The name of each
 * constant is the name of the GLSL function it calls, except for the four operators and
 * refract2, which the nodes write out themselves.
 */
public enum MathFunction
{
	// one argument
	cos, sin, tan, acos, asin, atan, sqrt, inversesqrt, exp, exp2, log, log2, abs, sign, floor, ceil, fract, length, normalize,
	// two arguments (atan also takes two)
	add, subtract, multiply, divide, pow, min, max, mod, step, dot, cross, distance, reflect,
	// three arguments
	clamp, mix, refract, refract2, faceforward, smoothstep;

	/**
	 * Creates the node that applies this function to the given inputs: a {@link MathFunction1},
	 * {@link MathFunction2} or {@link MathFunction3} after the number of inputs.
	 * 
	 * @throws IllegalArgumentException
	 *             Thrown if this function does not take that number of arguments.
	 */
	public final GraphNode create(GraphNode... inputs)
	{
		GraphNode node;
		switch (inputs.length)
		{
		case 1:
			MathFunction1 f1 = new MathFunction1();
			f1.setFunction(this);
			node = f1;
			break;
		case 2:
			MathFunction2 f2 = new MathFunction2();
			f2.setFunction(this);
			node = f2;
			break;
		case 3:
			MathFunction3 f3 = new MathFunction3();
			f3.setFunction(this);
			node = f3;
			break;
		default:
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < inputs.length; i++)
			node.connect(i, inputs[i]);
		return node;
	}
}
