package com.ixledex.material.graph.compiler;

/**
 * The shader stage in which a value is computed or can be computed.
 * 
 */
public enum ShaderScope
{
	Vertex, Fragment, None, Both;

	/**
	 * The scope both this scope and the other one allow: Both leaves the other scope, two
	 * different stages leave None.
	 */
	public final ShaderScope intersection(ShaderScope scope)
	{
		if (this == scope || scope == Both)
			return this;
		if (this == Both)
			return scope;
		return None;
	}

	/**
	 * The later of both scopes in the pipeline: Fragment comes after Vertex, which comes after
	 * Both and None. A value of the returned scope can be fed with a value of either scope.
	 */
	public final ShaderScope higherScope(ShaderScope scope)
	{
		if (this == Fragment || scope == Fragment)
			return Fragment;
		if (this == Vertex || scope == Vertex)
			return Vertex;
		if (this == Both || scope == Both)
			return Both;
		return None;
	}
}
