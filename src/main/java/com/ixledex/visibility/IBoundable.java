package com.ixledex.visibility;

/**
 * Something with a bounding volume.
 */
public interface IBoundable {

	/**
	 * @param volumeOptions flags built with {@link VolumeOptions}.
	 * @return the volume, or null when there is none under these options.
	 */
	IVolume<?> getVolume(int volumeOptions);
}
