package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/**
 * Thrown when the value connected to an input of a node has a type the node can not use.
 * 
 */
public class WrongInputTypeException extends CompilerException
{
	private static final long serialVersionUID = 1L;

	public WrongInputTypeException(GraphNode node, int inputID)
	{
		super("Wrong type of input " + inputID + " (" + node.getInput(inputID).getName() + ") of " + node);
	}
}
