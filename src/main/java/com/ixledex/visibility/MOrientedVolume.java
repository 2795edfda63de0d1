/*
 * Oriented volume whose internalSet composes the matrix, rather than storing it, when handed
 * another oriented volume.
 */
package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;

public final class MOrientedVolume extends OrientedVolume {

		private final transient Mat4x4 tempMatrix = new Mat4x4();

		@Override
		public final void internalSet(IVolume volume, Mat4x4 matrix) {
			if (volume.getClass() != MOrientedVolume.class && volume.getClass() != OrientedVolume.class) {
				super.internalSet(volume, matrix);
			} else {
				super.internalSet(null, tempMatrix);
				// Sets both fields again, keeping matrix × the given volume's own matrix.
				transform((OrientedVolume) volume, matrix);
			}
		}
	}
