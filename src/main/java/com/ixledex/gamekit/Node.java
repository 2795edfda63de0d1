package com.ixledex.gamekit;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.util.Array;
import com.ixledex.util.ITree;

/**
 * A node of the scene graph: a name, a parent and children, a transform relative to the parent, and
 * visible/active flags that the children inherit.
 * <p>
 * Children are added at once but removed on {@link #synchronize()}, so a walk over the tree that
 * removes nodes still reaches every node.
 */
public abstract class Node<T extends Node<T>> implements ITree<T>, ITransformable {

	private String name;

	private T parent;

	private final Array<T> children = new Array<T>();

	/**
	 * Children removed since the last synchronize; they stay in children until then.
	 */
	private final Array<T> removedChildren = new Array<T>();

	/**
	 * The transform relative to the parent; identity by default.
	 */
	private final Transform transform = new Transform();

	private boolean nodeVisible = true, nodeActive = true;

	@SuppressWarnings("unchecked")
	private final T self() {
		return (T) this;
	}

	@Override
	public final void addChild(T child) {
		final Node<T> node = child;
		if (node.parent != null) {
			node.parent.removeChild(child);
		}
		node.parent = this.self();
		this.removedChildren.remove(child);
		if (!this.children.contains(child)) {
			this.children.add(child);
		}
	}

	@Override
	public final T getChild(int index) {
		return this.children.get(index);
	}

	public final String getName() {
		return this.name;
	}

	@Override
	public final int getNumChilds() {
		return this.children.size();
	}

	public final T getParent() {
		return this.parent;
	}

	/**
	 * Fills out with the transform relative to the parent.
	 */
	@Override
	public final Transform getTransform(Transform out) {
		return out.set(this.transform);
	}

	/**
	 * @return out filled with the matrix from this node to the world, or null when neither this node
	 * nor a parent carries a transform.
	 */
	public final Mat4x4 getWorldMatrix(Mat4x4 out) {
		final Mat4x4 parentMatrix = (this.parent != null) ? this.parent.getWorldMatrix(out) : null;
		if (parentMatrix == null && this.transform.isIdentity()) {
			return null;
		}
		return Transform.multiply(out, parentMatrix, this.transform);
	}

	/**
	 * Fills out with the transform from this node to the world.
	 */
	public final Transform getWorldTransform(Transform out) {
		out.set(this.transform);
		if (this.parent != null) {
			final Transform parentTransform = MemoryAllocator.allocTransform();
			out.multiply(this.parent.getWorldTransform(parentTransform), out);
			MemoryAllocator.free(parentTransform);
		}
		return out;
	}

	/**
	 * @return true when this node and all its parents are active.
	 */
	public final boolean isActive() {
		return this.nodeActive && (this.parent == null || this.parent.isActive());
	}

	public final boolean isNodeVisible() {
		return this.nodeVisible;
	}

	/**
	 * @return true when this node and all its parents are visible.
	 */
	public final boolean isVisible() {
		return this.nodeVisible && (this.parent == null || this.parent.isVisible());
	}

	private final boolean isWorldIdentity() {
		final Node<T> parent = this.parent;
		return this.transform.isIdentity() && (parent == null || parent.isWorldIdentity());
	}

	/**
	 * Called when the inherited active state of this node changed.
	 */
	protected void onActiveChanged() {
	}

	/**
	 * Called when the world transform of this node changed.
	 */
	protected void onTransformChanged() {
	}

	/**
	 * Detaches the child; it leaves the list of children on the next {@link #synchronize()}.
	 */
	public final void removeChild(T child) {
		final Node<T> node = child;
		if (node.parent == this) {
			node.parent = null;
			this.removedChildren.add(child);
		}
	}

	/**
	 * Fires onActiveChanged on this node and on the children whose inherited state follows it.
	 */
	private final void fireActiveChanged() {
		this.onActiveChanged();
		for (int i = 0; i < this.children.size(); i++) {
			final Node<T> child = this.children.get(i);
			if (child.parent == this && child.nodeActive) {
				child.fireActiveChanged();
			}
		}
	}

	/**
	 * Fires onTransformChanged on this node and all its children.
	 */
	private final void fireTransformChanged() {
		this.onTransformChanged();
		for (int i = 0; i < this.children.size(); i++) {
			final Node<T> child = this.children.get(i);
			if (child.parent == this) {
				child.fireTransformChanged();
			}
		}
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setNodeActive(boolean active) {
		if (this.nodeActive != active) {
			final boolean wasActive = this.isActive();
			this.nodeActive = active;
			if (wasActive != this.isActive()) {
				this.fireActiveChanged();
			}
		}
	}

	public final void setNodeVisible(boolean visible) {
		this.nodeVisible = visible;
	}

	/**
	 * Sets the transform relative to the parent.
	 */
	@Override
	public final void setTransform(Transform transform) {
		this.transform.set(transform);
		this.fireTransformChanged();
	}

	/**
	 * Sets the transform relative to the parent so that the transform to the world is the given one.
	 */
	public final void setWorldTransform(Transform transform) {
		final Node<T> parent = this.parent;
		if (parent == null || parent.isWorldIdentity()) {
			this.transform.set(transform);
		} else {
			final Mat4x4 parentMatrix = MemoryAllocator.allocMat();
			final Mat4x4 matrix = MemoryAllocator.allocMat();
			this.parent.getWorldMatrix(parentMatrix);
			parentMatrix.inverse(parentMatrix);
			this.transform.setMatrix(matrix.multiply(parentMatrix, transform.getMatrix(matrix)));
			MemoryAllocator.free(parentMatrix);
			MemoryAllocator.free(matrix);
		}
		this.fireTransformChanged();
	}

	/**
	 * Drops the removed children from this node and all nodes below it.
	 */
	public final void synchronize() {
		for (int i = 0; i < this.removedChildren.size(); i++) {
			final T child = this.removedChildren.get(i);
			if (((Node<T>) child).parent != this) {
				this.children.remove(child);
			}
		}
		this.removedChildren.clear();
		for (int i = 0; i < this.children.size(); i++) {
			this.children.get(i).synchronize();
		}
	}

	/**
	 * Applies transform on top of the transform relative to the parent.
	 */
	@Override
	public final void transform(Transform transform) {
		this.transform.transform(transform);
		this.fireTransformChanged();
	}
}
