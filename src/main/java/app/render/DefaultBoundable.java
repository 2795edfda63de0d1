/*
 * Gives a fixed box of size one at the origin as the bounding volume; it is built once and
 * returned on every call.
 */
package app.render;

import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

/**
 * Boundable described by a unit box centered at the origin.
 */
public final class DefaultBoundable implements IBoundable {

	private Box bounds;

	public DefaultBoundable() {
		this.bounds = Box.empty().setCenterAndSize(Vec3.ZERO, Vec3.ONE);
	}

	@Override
	public final IVolume<?> getVolume(int volumeOptions) {
		volumeOptions = VolumeOptions.withDefaultType(volumeOptions, VolumeType.BOX);
		// Only checked when assertions are enabled; otherwise the same box is returned for any
		// requested type.
		assert (VolumeOptions.isOfType(volumeOptions, VolumeType.BOX));
		return this.bounds;
	}
}
