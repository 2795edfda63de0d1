package com.ixledex.util;

public interface IVisitor<T>
{
	/**
	 * @return false to skip the children of the visited node.
	 */
	public boolean visit(T value);
}
