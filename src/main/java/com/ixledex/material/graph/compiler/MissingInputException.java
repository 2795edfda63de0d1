package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/**
 * Thrown when a required input of a node is not connected.
 * 
 */
public class MissingInputException extends CompilerException
{
	private static final long serialVersionUID = 1L;

	public MissingInputException(GraphNode node, int inputID)
	{
		super("Missing input " + inputID + " (" + node.getInput(inputID).getName() + ") of " + node);
	}
}
