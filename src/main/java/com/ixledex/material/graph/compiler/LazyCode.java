package com.ixledex.material.graph.compiler;

/**
 * Delivers the code of a {@link CodeBlock} when the shader code is built, once the variables of
 * the inputs are known.
 * 
 */
public interface LazyCode
{
	String getCode(Compiler compiler, Block block, ShaderScope scope);
}
