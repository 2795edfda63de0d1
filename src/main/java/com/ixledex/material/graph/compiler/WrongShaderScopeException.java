package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/**
 * Thrown when a node is asked for code in a shader stage where it can not run.
 * 
 */
public class WrongShaderScopeException extends CompilerException
{
	private static final long serialVersionUID = 1L;

	public WrongShaderScopeException(GraphNode node)
	{
		super("Wrong shader scope for " + node);
	}
}
