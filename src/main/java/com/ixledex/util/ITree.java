package com.ixledex.util;

/**
 * A node with indexed children, walked by {@link Trees}.
 */
public interface ITree<T>
{
	public int getNumChilds();

	public T getChild(int index);

	public void addChild(T child);
}
