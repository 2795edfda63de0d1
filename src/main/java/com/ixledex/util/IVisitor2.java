package com.ixledex.util;

/**
 * Visitor that carries a value down a tree: the value returned for a node is handed to its children.
 */
public interface IVisitor2<T, U>
{
	public U visit(T value, U data);
}
