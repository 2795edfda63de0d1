package com.ixledex.util;

import app.render.TreeContainsFilter;

/**
 * Tree node holding a value and its child nodes. Nodes keep no link to their parent: the parent
 * is searched from the node the call is made on.
 */
public class Tree<V> implements ITree<Tree<V>>
{
	private final V value;
	private final Array<Tree<V>> childs = new Array<Tree<V>>(0);

	public Tree(V value)
	{
		this.value = value;
	}

	public final V get()
	{
		return value;
	}

	public final V getValue()
	{
		return value;
	}

	public final Array<Tree<V>> getChilds()
	{
		return childs;
	}

	@Override
	public final int getNumChilds()
	{
		return childs.size();
	}

	@Override
	public final Tree<V> getChild(int index)
	{
		return childs.get(index);
	}

	@Override
	public final void addChild(Tree<V> child)
	{
		childs.add(child);
	}

	/**
	 * Adds a new child node holding the value and returns it.
	 */
	public final Tree<V> connect(V child)
	{
		final Tree<V> node = new Tree<V>(child);
		childs.add(node);
		return node;
	}

	/**
	 * Moves the node holding child (found by identity below this node) under the node holding parent.
	 * Returns false when either is missing, or when parent lies in child's own subtree.
	 */
	public final boolean reconnect(V parent, V child)
	{
		final Tree<V> childNode = Trees.findValue(this, child);
		if (childNode == null || childNode == this)
		{
			return false;
		}
		final Tree<V> parentNode = Trees.findValue(this, parent);
		if (parentNode == null || Trees.findValue(childNode, parent) == parentNode)
		{
			return false;
		}
		removeNode(childNode);
		parentNode.addChild(childNode);
		return true;
	}

	/**
	 * Detaches the node, with its subtree, from its parent below this node. Returns false when no
	 * parent is found.
	 */
	public final boolean removeNode(Tree<V> node)
	{
		final Tree<V> parent = Trees.find(this, new TreeContainsFilter<V>(node));
		return parent != null && parent.childs.remove(node);
	}

	/**
	 * The nodes from root down to this node, both included; empty when this node is not below root.
	 */
	public final Array<Tree<V>> getPathTo(Tree<V> root)
	{
		return Trees.pathFrom(root, this);
	}
}
