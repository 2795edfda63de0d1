/*
 * Holds a line drawing's data for rendering and visibility tests. It keeps shape groups in the
 * order they were added, one transform for the whole drawing, one bounding volume per volume type,
 * and two flags that together decide whether the drawing is drawn. The setters return this, so
 * calls can be chained.
 */
package com.ixledex.drawing;

import com.ixledex.math.Transform;
import com.ixledex.util.Array;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeType;

import java.util.EnumMap;

/**
 * A 2D/3D line drawing: groups of shapes placed by the drawing's transform.
 */
public final class Drawing {
	private final String name;

	private final Array<ShapeGroup> groups = new Array<ShapeGroup>();

	private final Transform transform = new Transform();

	/**
	 * Keeps one volume per type. Setting a type again replaces its volume, and a type that was
	 * never set reads as null.
	 */
	private final EnumMap<VolumeType, IVolume<?>> orientedVolumes = new EnumMap<VolumeType, IVolume<?>>(VolumeType.class);

	private boolean visible = true;

	private boolean culled;

	/** Renderer data, the batches of DrawingRenderer. */
	public Object hwData;

	public Drawing(String name) {
		this.name = name;
	}

	public final Drawing addGroup(ShapeGroup group) {
		groups.add(group);
		return this;
	}

	public final Array<ShapeGroup> getGroups() {
		return groups;
	}

	public final String getName() {
		return name;
	}

	public final IVolume<?> getOrientedVolume(VolumeType type) {
		return orientedVolumes.get(type);
	}

	public final Transform getTransform() {
		return transform;
	}

	/**
	 * The drawing is drawn only while it is visible, which starts true, and not culled, which
	 * starts false.
	 */
	public final boolean isVisibleAndNotCulled() {
		return visible && !culled;
	}

	public final Drawing setCulled(boolean culled) {
		this.culled = culled;
		return this;
	}

	public final Drawing setOrientedVolume(VolumeType type, IVolume<?> volume) {
		orientedVolumes.put(type, volume);
		return this;
	}

	public final Drawing setVisible(boolean visible) {
		this.visible = visible;
		return this;
	}
}
