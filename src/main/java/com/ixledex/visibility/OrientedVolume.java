/*
 * Pairs a bounding shape in local space with a 4x4 matrix, so the shape can be placed without
 * changing it. For a Box, plane distance and frustum checks work directly: each plane normal is
 * taken into local space with the transposed matrix, the box corner furthest along it is chosen,
 * and that corner is mapped back to world space. Other queries run on an axis-aligned copy,
 * rebuilt in a per-type cache on each call. The of factories return the input unchanged for null
 * or identity matrices and fold a plain oriented volume into a single matrix.
 */
package com.ixledex.visibility;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;

public class OrientedVolume implements IVolume<OrientedVolume> {

		/**
		 * One reusable axis-aligned copy per wrapped class, created on first need;
		 * getAxisAlignedVolume overwrites and returns the same instance, so a kept result changes
		 * on the next call.
		 */
		private transient Box boxCache;
		private transient Sphere sphereCache;
		private transient Cylinder cylinderCache;
		private transient Capsule capsuleCache;

		/**
		 * When matrix is null, queries go straight to this shape.
		 */
		private IVolume volume;

		private Mat4x4 matrix;

		OrientedVolume() {
		}

		private OrientedVolume(IVolume volume, Mat4x4 matrix) {
			this.volume = volume;
			this.matrix = matrix;
		}

		public static IVolume of(IVolume volume, ITransformable boundable) {
			return of(volume, boundable != null ? boundable.getTransform(new Transform()) : null);
		}

		public static IVolume of(IVolume volume, Mat4x4 matrix) {
			if (volume != null && matrix != null && !matrix.isIdentity()) {
				// An oriented volume of exactly this class is not nested: matrix M over one
				// holding N gives a single wrapper with M × N around the inner shape.
				if (volume.getClass() == OrientedVolume.class) {
					Mat4x4 sourceTransform = Mat4x4.multiply(new Mat4x4(), matrix, ((OrientedVolume) volume).matrix);
					volume = new OrientedVolume(((OrientedVolume) volume).volume, sourceTransform);
				} else {
					volume = new OrientedVolume(volume, matrix.clone());
				}
			}

			return volume;
		}

		public static IVolume of(IVolume volume, Transform source) {
			return of(volume, source != null ? source.getMatrix(new Mat4x4()) : null);
		}

		/**
		 * Like interpolate and subtract, always throws UnsupportedOperationException.
		 */
		@Override
		public final OrientedVolume addScale(OrientedVolume a, OrientedVolume b, float scale) {
			throw new UnsupportedOperationException();
		}

		@Override
		public final OrientedVolume clone() {
			// The wrapped shape is shared by reference; only the matrix is cloned.
			return new OrientedVolume(volume, matrix != null ? matrix.clone() : null);
		}

		@Override
		public final IVolume<?> concatenate(OrientedVolume b) {
			return getAxisAlignedVolume().concatenate(b.getAxisAlignedVolume());
		}

		@Override
		public final float distanceToPlane(Plane plane, boolean reverse) {
			float result;
			if (matrix == null) {
				result = volume.distanceToPlane(plane, reverse);
			} else if (volume.getClass() != Box.class) {
				result = getAxisAlignedVolume().distanceToPlane(plane, reverse);
			} else {
				Box box = (Box) volume;

				Vec3 temp = MemoryAllocator.allocVec3();

				box.getCenter(temp);
				float tx = temp.x;
				float ty = temp.y;
				float tz = temp.z;

				box.getSize(temp);
				temp.multiply(0.5f);
				float hx = temp.x;
				float hy = temp.y;
				float hz = temp.z;

				// pick the box corner that lies furthest along the plane normal in local space
				matrix.transformTransposed(temp, plane.getNormal());
				// Each half extent takes the sign of the local normal component, giving the corner
				// furthest along the normal; e.g. local normal (0.5, -0.8, 0) with half size (1,
				// 2, 3) picks offset (1, -2, 3).
				if (!(temp.x >= 0)) {
					hx = -hx;
				}
				if (!(temp.y >= 0)) {
					hy = -hy;
				}
				if (!(temp.z >= 0)) {
					hz = -hz;
				}
				// reverse picks the opposite corner, the least far along the normal, so the
				// smallest signed distance is returned instead of the largest.
				if (reverse) {
					temp.set(tx - hx, ty - hy, tz - hz);
				} else {
					temp.set(tx + hx, ty + hy, tz + hz);
				}
				matrix.multiply(temp, temp);
				result = plane.distance(temp);

				MemoryAllocator.free(temp);
			}
			return result;
		}

		/**
		 * With a matrix set, copies the wrapped shape into the cache of its class and transforms
		 * that copy in place; any class other than Box, Sphere, Cylinder or Capsule throws
		 * IllegalStateException.
		 */
		public IVolume getAxisAlignedVolume() {
			IVolume aligned;

			if (matrix == null) {
				aligned = volume;
			} else {
				Class c = volume.getClass();
				if (c == Box.class) {
					if (boxCache == null) {
						boxCache = Box.empty();
					}
					aligned = boxCache;
				} else if (c == Sphere.class) {
					if (sphereCache == null) {
						sphereCache = Sphere.empty();
					}
					aligned = sphereCache;
				} else if (c == Cylinder.class) {
					if (cylinderCache == null) {
						cylinderCache = Cylinder.empty();
					}
					aligned = cylinderCache;
				} else if (c == Capsule.class) {
					if (capsuleCache == null) {
						capsuleCache = Capsule.empty();
					}
					aligned = capsuleCache;
				} else {
					throw new IllegalStateException();
				}

				aligned.set(volume);
				aligned.transform(aligned, matrix);
			}

			return aligned;
		}

		@Override
		public final float getVolume() {
			return getAxisAlignedVolume().getVolume();
		}

		@Override
		public final boolean insideFrustum(Frustum frustum) {
			boolean result;

			if (matrix == null) {
				result = volume.insideFrustum(frustum);
			} else if (volume.getClass() != Box.class) {
				result = getAxisAlignedVolume().insideFrustum(frustum);
			} else {
				Box box = (Box) volume;

				Vec3 temp = MemoryAllocator.allocVec3();

				box.getCenter(temp);
				float tx = temp.x;
				float ty = temp.y;
				float tz = temp.z;

				box.getSize(temp);
				temp.multiply(0.5f);
				float hx = temp.x;
				float hy = temp.y;
				float hz = temp.z;

				result = true;
				// The loop ends on the first plane for which even the corner furthest along its
				// normal has distance at or below zero, meaning the whole box lies on the outer
				// side; touching counts as outside.
				for (int i = 0; i < Frustum.NUM_PLANES; i++) {
					Plane plane = frustum.getPlane(i);

					// temp first holds the local normal and is then overwritten with the chosen
					// local corner.
					matrix.transformTransposed(temp, plane.getNormal());
					temp.set(tx + (temp.x >= 0 ? hx : -hx),
							ty + (temp.y >= 0 ? hy : -hy),
							tz + (temp.z >= 0 ? hz : -hz));
					matrix.multiply(temp, temp);

					if (plane.distance(temp) <= 0) {
						result = false;
						break;
					}
				}

				MemoryAllocator.free(temp);
			}

			return result;
		}

		/**
		 * Stores both references as given, with no composition; MOrientedVolume overrides it.
		 */
		void internalSet(IVolume volume, Mat4x4 sourceTransform) {
			this.volume = volume;
			this.matrix = sourceTransform;
		}

		@Override
		public final OrientedVolume interpolate(OrientedVolume a, OrientedVolume b, float amount) {
			throw new UnsupportedOperationException();
		}

		@Override
		public final IntersectTest intersectTest(Plane plane) {
			return getAxisAlignedVolume().intersectTest(plane);
		}

		@Override
		public final IntersectTest intersectTest(Frustum frustum) {
			return getAxisAlignedVolume().intersectTest(frustum);
		}

		@Override
		public IntersectTest intersectTest(OrientedVolume other) {
			return getAxisAlignedVolume().intersectTest(other.getAxisAlignedVolume());
		}

		@Override
		public final Vec3 limitInVolume(Vec3 result, Vec3 point) {
			return getAxisAlignedVolume().limitInVolume(result, point);
		}

		@Override
		public final OrientedVolume set(OrientedVolume source) {
			// Copies references: afterwards this and source share one wrapped shape and one matrix
			// instance.
			this.volume = source.volume;
			this.matrix = source.matrix;

			return this;
		}

		@Override
		public OrientedVolume subtract(OrientedVolume a, OrientedVolume b) {
			throw new UnsupportedOperationException();
		}

		@Override
		public final String toString() {
			return "OrientedVolume(" + this.matrix + ", " + this.volume + ")";
		}

		@Override
		public final OrientedVolume transform(OrientedVolume source, Mat4x4 sourceTransform) {
			// The wrapped shape is shared with source by reference.
			this.volume = source.volume;
			// The product sourceTransform × source.matrix is written into a new matrix, as
			// this.matrix may be shared with another volume or a caller.
			this.matrix = Mat4x4.multiply(new Mat4x4(), sourceTransform, source.matrix);

			return this;
		}
	}
