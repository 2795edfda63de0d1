/*
 * Static helpers that handle box, sphere, cylinder and capsule volumes alike by first unwrapping
 * an OrientedVolume to its axis-aligned shape, plus an IBoundable that bounds a group of
 * boundables by merging their volumes. Merging skips nulls and delegates to the left operand's
 * concatenate; tests between different shape classes go through box conversion.
 */
package com.ixledex.visibility;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.util.Array;

public class Volumes implements IBoundable {

		/**
		 * Kept by reference when given an Array, so later changes to it change the bound.
		 */
		private final Array<IBoundable> boundables;

		public Volumes(IBoundable[] boundables) {
			this.boundables = Array.of(boundables);
		}

		public Volumes(Array<IBoundable> boundables) {
			this.boundables = boundables;
		}

		public static Box asBox(IVolume<?> volume) {
			volume = Volumes.toAxisAligned(volume);
			// null when the unwrapped volume is of another type or null; the same holds for the
			// other as* methods.
			return volume instanceof Box ? (Box) volume : null;
		}

		public static Capsule asCapsule(IVolume<?> volume) {
			volume = Volumes.toAxisAligned(volume);
			return volume instanceof Capsule ? (Capsule) volume : null;
		}

		public static Cylinder asCylinder(IVolume<?> volume) {
			volume = Volumes.toAxisAligned(volume);
			return volume instanceof Cylinder ? (Cylinder) volume : null;
		}

		public static Sphere asSphere(IVolume<?> volume) {
			volume = Volumes.toAxisAligned(volume);
			return volume instanceof Sphere ? (Sphere) volume : null;
		}

		public static final IVolume<?> concatenate(IVolume a, IVolume b) {
			// A null side is skipped: null a returns b, null b returns a, so folding from null
			// works, and both null gives null.
			if (a != null) {
				if (b == null) {
					b = a;
				} else {
					a = Volumes.toAxisAligned(a);
					b = Volumes.toAxisAligned(b);

					b = a.concatenate(b);
				}
			}
			return b;
		}

		public static IVolume concatenate(IVolume volume, IVolume boundable, Mat4x4 matrix) {
			return concatenate(volume, OrientedVolume.of(boundable, matrix));
		}

		/**
		 * Boxes around the shape: sphere edge 2r, cylinder 2r × height × 2r, capsule height + 2r
		 * on y; e.g. capsule radius 1, height 4 gives 2 × 6 × 2. Any other type, or null, throws.
		 */
		public static Box convertToBox(Box result, IVolume<?> volume) {
			volume = Volumes.toAxisAligned(volume);

			if (volume instanceof Box) {
				result.set((Box) volume);
			} else {
				Vec3 center = MemoryAllocator.allocVec3();
				Vec3 size = MemoryAllocator.allocVec3();

				float d;
				if (volume instanceof Sphere) {
					Sphere sphere = (Sphere) volume;
					d = sphere.getRadius() * 2;
					result.setCenterAndSize(sphere.getCenter(center), size.set(d, d, d));
				} else if (volume instanceof Cylinder) {
					Cylinder cylinder = (Cylinder) volume;
					d = cylinder.getRadius() * 2;
					result.setCenterAndSize(cylinder.getCenter(center), size.set(d, cylinder.getHeight(), d));
				} else if (volume instanceof Capsule) {
					Capsule capsule = (Capsule) volume;
					d = capsule.getRadius() * 2;
					result.setCenterAndSize(capsule.getCenter(center), size.set(d, capsule.getHeight() + d, d));
				} else {
					throw new UnsupportedOperationException();
				}

				MemoryAllocator.free(center);
				MemoryAllocator.free(size);
			}

			return result;
		}

		public static IVolume<?> createVolume(VolumeType type, float size) {
			IVolume<?> volume;

			// e.g. size 4 gives halfSize 2: a box with corners (-2, -2, -2) and (2, 2, 2), and a
			// sphere of radius 2 at the origin.
			float halfSize = size / 2;
			switch (type) {
				case BOX:
				case DEFAULT:
					volume = new Box(new Vec3(-halfSize, -halfSize, -halfSize), new Vec3(halfSize, halfSize, halfSize));
					break;
				case SPHERE:
					volume = new Sphere(Vec3.ZERO, halfSize);
					break;
				case CYLINDER:
					volume = new Cylinder(new Vec3(0, -halfSize, 0), halfSize, size);
					break;
				case CAPSULE:
					volume = new Capsule(new Vec3(0, -halfSize, 0), halfSize, 0);
					break;
				default:
					throw new IllegalArgumentException();
			}

			return volume;
		}

		public static Vec3 getCenter(Vec3 result, IVolume<?> volume) {
			volume = Volumes.toAxisAligned(volume);

			if (volume instanceof Box) {
				return ((Box) volume).getCenter(result);
			}
			if (volume instanceof Sphere) {
				return ((Sphere) volume).getCenter(result);
			}
			if (volume instanceof Cylinder) {
				return ((Cylinder) volume).getCenter(result);
			}
			if (volume instanceof Capsule) {
				return ((Capsule) volume).getCenter(result);
			}

			throw new UnsupportedOperationException();
		}

		public static IVolume<?> getVolume(int volumeFlags, Array<? extends IBoundable> boundables) {
			// With several boundables the flags default to a box and drop the oriented flag; a
			// single one keeps the caller's flags, and an empty array yields null.
			if (boundables.size() > 1) {
				volumeFlags = VolumeOptions.withDefaultType(volumeFlags, VolumeType.BOX);
				volumeFlags = VolumeOptions.withoutOrientedFlag(volumeFlags);
			}
			IVolume<?> volume = null;
			for (int i = 0; i < boundables.size(); i++) {
				volume = Volumes.concatenate(volume, boundables.get(i).getVolume(volumeFlags));
			}
			return volume;
		}

		public static IntersectTest intersectTest(IVolume a, IVolume b) {
			a = Volumes.toAxisAligned(a);
			b = Volumes.toAxisAligned(b);

			// Same class uses that shape's own test; mixed classes compare their boxes from
			// convertToBox, e.g. a sphere against a capsule.
			if (a.getClass() == b.getClass()) {
				return a.intersectTest(b);
			} else {
				return Volumes.convertToBox(Box.empty(), a).intersectTest(Volumes.convertToBox(Box.empty(), b));
			}
		}

		public static Mat4x4 multiply(Mat4x4 result, Mat4x4 matrix, ITransformable boundable) {
			Transform transform = MemoryAllocator.allocTransform();
			Transform current = boundable.getTransform(transform);

			if (current != null && !current.isIdentity()) {
				// result is filled with the transform's matrix and then receives the product,
				// serving as both operand and target; with no transform or an identity one, the
				// incoming matrix is returned.
				matrix = Mat4x4.multiply(result, matrix, current.getMatrix(result));
			}

			MemoryAllocator.free(transform);

			return matrix;
		}

		public static IVolume toAxisAligned(IVolume volume) {
			// Exact-class check, so MOrientedVolume passes through unwrapped.
			return volume != null && volume.getClass() == OrientedVolume.class ? ((OrientedVolume) volume).getAxisAlignedVolume() : volume;
		}

		@Override
		public IVolume<?> getVolume(int volumeFlags) {
			return Volumes.getVolume(volumeFlags, this.boundables);
		}
	}
