package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/**
 * Thrown when a field of a node holds a value the node can not compile.
 * 
 */
public class WrongFieldValueException extends CompilerException
{
	private static final long serialVersionUID = 1L;

	public WrongFieldValueException(GraphNode node, String fieldName)
	{
		super("Wrong value of field " + fieldName + " of " + node);
	}
}
