package com.ixledex.visibility;

/**
 * Int flags that say which bounding volume {@link IBoundable#getVolume(int)} returns: the volume
 * types (one bit each, several may be asked at once), and whether the volume is oriented (in the
 * object's own space, not transformed by its matrix), only for visible or only for non-culled
 * objects, and whether it includes the sub-objects.
 */
public final class VolumeOptions {
	private static final int TYPE_MASK = 0xF;
	private static final int ORIENTED = 0x10;
	private static final int VISIBLE = 0x20;
	private static final int NON_CULLED = 0x40;
	private static final int SUB_OBJECTS = 0x80;

	private VolumeOptions() {
	}

	public static final int axisAligned(final VolumeType type) {
		return type.volumeOptions | SUB_OBJECTS;
	}

	public static final int axisAlignedVisible(final VolumeType type) {
		return type.volumeOptions | SUB_OBJECTS | VISIBLE;
	}

	public static final int oriented(final VolumeType type) {
		return type.volumeOptions | SUB_OBJECTS | ORIENTED;
	}

	public static final int orientedVisible(final VolumeType type) {
		return type.volumeOptions | SUB_OBJECTS | ORIENTED | VISIBLE;
	}

	public static final int orientedVisibleObjectOnly(final VolumeType type) {
		return type.volumeOptions | ORIENTED | VISIBLE;
	}

	/**
	 * With several type bits, the type whose volume is returned: sphere, cylinder, capsule, then
	 * box; DEFAULT without any.
	 */
	public static final VolumeType getType(final int options) {
		if ((options & VolumeType.SPHERE.volumeOptions) != 0) return VolumeType.SPHERE;
		if ((options & VolumeType.CYLINDER.volumeOptions) != 0) return VolumeType.CYLINDER;
		if ((options & VolumeType.CAPSULE.volumeOptions) != 0) return VolumeType.CAPSULE;
		if ((options & VolumeType.BOX.volumeOptions) != 0) return VolumeType.BOX;
		return VolumeType.DEFAULT;
	}

	/**
	 * DEFAULT matches flags without any type bit.
	 */
	public static final boolean isOfType(final int options, final VolumeType type) {
		return type == VolumeType.DEFAULT ? (options & TYPE_MASK) == 0 : (options & type.volumeOptions) != 0;
	}

	/**
	 * Flags without any type bit get the given type's.
	 */
	public static final int withDefaultType(final int options, final VolumeType type) {
		return (options & TYPE_MASK) == 0 ? options | type.volumeOptions : options;
	}

	public static final boolean hasNonCulledFlag(final int options) {
		return (options & NON_CULLED) != 0;
	}

	public static final boolean hasOrientedFlag(final int options) {
		return (options & ORIENTED) != 0;
	}

	public static final boolean hasSubObjectsFlag(final int options) {
		return (options & SUB_OBJECTS) != 0;
	}

	public static final boolean hasVisibleFlag(final int options) {
		return (options & VISIBLE) != 0;
	}

	public static final int withOrientedFlag(final int options) {
		return options | ORIENTED;
	}

	public static final int withoutNonCulledFlag(final int options) {
		return options & ~NON_CULLED;
	}

	public static final int withoutOrientedFlag(final int options) {
		return options & ~ORIENTED;
	}

	public static final int withoutSubObjectsFlag(final int options) {
		return options & ~SUB_OBJECTS;
	}
}
