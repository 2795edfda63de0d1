package com.ixledex.camera;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Rectangle;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

/**
 * Perspective projection with a vertical field of view; the aspect ratio follows the viewport.
 */
public final class PerspectiveProjection {
	private final Viewport viewport;
	private final Mat4x4 matrix = new Mat4x4();
	/**
	 * Vertical field of view in degrees.
	 */
	private float fovY = 45.0f;
	private float zNear = 0.1f;
	private float zFar = 1000.0f;

	public PerspectiveProjection(final Viewport viewport) {
		this.viewport = viewport;
	}

	/**
	 * width / height of the viewport, 1 while it has no height.
	 */
	private final float getAspect() {
		return this.viewport.height > 0 ? (float) this.viewport.width / this.viewport.height : 1.0f;
	}

	/**
	 * Fits the near and far planes around the volume as seen by the camera. zOffset moves the near
	 * plane and, the other way, the far plane: a negative offset leaves a margin around the volume.
	 * When the camera is at or in the volume the near plane is zNear; it never goes below zNearMin,
	 * and the far plane never below zFar. Without a volume the planes are zNear and zFar.
	 */
	public final void adjust(final ICamera camera, final IBoundable volume, final float zNear, final float zNearMin, final float zFar, final float zOffset) {
		final Box box = volume == null ? null : Volumes.asBox(volume.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX)));
		float near = zNear;
		float far = zFar;

		if (box != null) {
			final Mat4x4 lookAt = MemoryAllocator.allocMat();
			final Vec3 center = MemoryAllocator.allocVec3();
			final Vec3 size = MemoryAllocator.allocVec3();

			camera.getLookAt(lookAt).multiply(center, box.getCenter(center));
			final float radius = box.getSize(size).magnitude() / 2.0f;
			final float distance = -center.z;

			near = distance - radius + zOffset;
			if (near < zNearMin) {
				near = zNear;
			}
			far = MathFunc.max(distance + radius - zOffset, zFar);

			MemoryAllocator.free(lookAt);
			MemoryAllocator.free(center);
			MemoryAllocator.free(size);
		}

		this.zNear = MathFunc.max(near, zNearMin);
		this.zFar = far;
	}

	/**
	 * @param depth a depth-buffer value, 0 at the near plane and 1 at the far plane.
	 * @return the eye-space z at that depth, negative in front of the camera.
	 */
	public final float depthToZ(final float depth) {
		final float[] m = getMatrix().m;
		return m[14] / (1.0f - 2.0f * depth - m[10]);
	}

	public final float getFovXInRadians() {
		return 2.0f * MathFunc.atan(MathFunc.tan(getFovYInRadians() / 2.0f) * getAspect());
	}

	public final float getFovYInRadians() {
		return MathFunc.toRadians(this.fovY);
	}

	public final Mat4x4 getMatrix() {
		return this.matrix.setPerspectiveProjection(this.fovY, getAspect(), this.zNear, this.zFar);
	}

	/**
	 * @param z an eye-space z.
	 * @return width and height of the visible plane at z; signed like z.
	 */
	public final Vec2 getPlaneSize(final float z) {
		final float height = 2.0f * z * MathFunc.tan(getFovYInRadians() / 2.0f);
		return new Vec2(height * getAspect(), height);
	}

	public final float getZNear() {
		return this.zNear;
	}

	/**
	 * Bounds, in normalized device coordinates, the projection of a sphere given in eye space. A
	 * sphere that reaches the near plane covers the whole screen.
	 *
	 * @return false when the sphere is wholly behind the camera.
	 */
	public final boolean projectSphereInNDC(final Rectangle out, final Vec3 center, final float radius) {
		final float distance = -center.z;
		if (distance + radius <= 0) {
			return false;
		}

		if (distance - radius <= this.zNear) {
			out.x = -1;
			out.y = -1;
			out.width = 2;
			out.height = 2;
		} else {
			final float[] m = getMatrix().m;
			// The tangents from the eye to the sphere, per axis: direction angle plus and minus the
			// half angle the sphere covers.
			float angle = MathFunc.atan2(center.x, distance);
			float halfAngle = MathFunc.asin(radius / MathFunc.sqrt(center.x * center.x + distance * distance));
			final float x1 = MathFunc.tan(angle - halfAngle);
			final float x2 = MathFunc.tan(angle + halfAngle);
			angle = MathFunc.atan2(center.y, distance);
			halfAngle = MathFunc.asin(radius / MathFunc.sqrt(center.y * center.y + distance * distance));
			final float y1 = MathFunc.tan(angle - halfAngle);
			final float y2 = MathFunc.tan(angle + halfAngle);

			out.x = m[0] * x1 - m[8];
			out.y = m[5] * y1 - m[9];
			out.width = m[0] * (x2 - x1);
			out.height = m[5] * (y2 - y1);
		}
		return true;
	}

	public final PerspectiveProjection set(final PerspectiveProjection projection) {
		this.fovY = projection.fovY;
		this.zNear = projection.zNear;
		this.zFar = projection.zFar;
		return this;
	}
}
