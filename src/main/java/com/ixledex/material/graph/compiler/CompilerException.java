package com.ixledex.material.graph.compiler;

/**
 * Thrown when a graph can not be compiled.
 * 
 */
public class CompilerException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public CompilerException(String message)
	{
		super(message);
	}
}
