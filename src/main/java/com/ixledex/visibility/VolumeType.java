package com.ixledex.visibility;

/**
 * Shapes of bounding volume; each has its bit in the {@link VolumeOptions} flags. DEFAULT has none
 * and leaves the choice to the object.
 */
public enum VolumeType {
	DEFAULT(0),
	BOX(0x1),
	SPHERE(0x2),
	CYLINDER(0x4),
	CAPSULE(0x8);

	/**
	 * The type's bit, which is also the flags asking for this type only.
	 */
	public final int volumeOptions;

	private VolumeType(final int volumeOptions) {
		this.volumeOptions = volumeOptions;
	}
}
