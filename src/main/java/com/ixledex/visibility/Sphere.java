/*
 * Bounding sphere held as a center vector and a radius. The constructor keeps center.clone(),
 * setters write into that one vector, and getCenter() returns it directly. Most methods returning
 * Sphere overwrite this and return it; clone and concatenate build new spheres. Plane and frustum
 * tests compare the signed center distance with the radius, and scratch objects from
 * MemoryAllocator are freed before returning.
 */
package com.ixledex.visibility;

import com.ixledex.math.Circle;
import com.ixledex.math.Interpolator;
import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;

public final class Sphere implements IVolume<Sphere> {

		private final Vec3 center;

		private float radius;

		public Sphere(Vec3 center, float radius) {
			this.center = center.clone();
			this.radius = radius;
		}

		public static Sphere empty() {
			return new Sphere(Vec3.ZERO, 0);
		}

		public static Sphere max() {
			return new Sphere(Vec3.ZERO, Float.MAX_VALUE);
		}

		@Override
		public final Sphere addScale(Sphere a, Sphere b, float scale) {
			this.center.addScale(a.center, b.center, scale);
			// Radius is a.radius + b.radius * scale, e.g. 2 + 4 * 0.5 = 4.
			this.radius = a.radius + b.radius * scale;

			return this;
		}

		@Override
		public final Sphere clone() {
			return new Sphere(this.center, this.radius);
		}

		@Override
		public final Sphere concatenate(Sphere sphere) {
			Vec3 temp = MemoryAllocator.allocVec3();
			temp.subtract(sphere.center, this.center);

			Sphere result = Sphere.empty();
			float distance = temp.magnitude();
			// One sphere holds the other when the center distance is at most the radius
			// difference, and the larger is copied; e.g. radii 5 and 1 with centers 3 apart: 3 <=
			// 4 keeps the radius-5 sphere. Distance 0 always lands here.
			if (distance <= MathFunc.abs(this.radius - sphere.radius)) {
				if (sphere.radius < this.radius) {
					result.set(this);
				} else {
					result.set(sphere);
				}
			} else {
				// The enclosing diameter spans both far sides; e.g. centers 4 apart, radii 1 and
				// 3: radius (4 + 1 + 3) / 2 = 4, centered 4 - 1 = 3 from this.center toward the
				// other. temp is never zero length here.
				float radius = (distance + this.radius + sphere.radius) * 0.5f;
				temp.magnitude(radius - this.radius);
				result.center.add(this.center, temp);
				result.radius = radius;
			}

			MemoryAllocator.free(temp);

			return result;
		}

		@Override
		public final float distanceToPlane(Plane plane, boolean reverse) {
			// e.g. center 5 in front of the plane with radius 2 gives 7, or 3 with reverse.
			float result = plane.distance(this.center);
			if (reverse) {
				return result - this.radius;
			}
			return result + this.radius;
		}

		public final Vec3 getCenter() {
			return this.center;
		}

		public final Vec3 getCenter(Vec3 result) {
			result.set(this.center);
			return result;
		}

		public final float getRadius() {
			return this.radius;
		}

		@Override
		public final float getVolume() {
			return this.radius * this.radius * this.radius * (float) (4 * Math.PI / 3);
		}

		@Override
		public final boolean insideFrustum(Frustum frustum) {
			for (int i = 0; i < Frustum.NUM_PLANES; i++) {
				float distance = frustum.getPlane(i).distance(this.center);
				if (distance + this.radius <= 0) {
					return false;
				}
			}

			return true;
		}

		@Override
		public final Sphere interpolate(Sphere a, Sphere b, float amount) {
			this.center.interpolate(a.center, b.center, amount);
			this.radius = Interpolator.interpolate(a.radius, b.radius, amount);

			return this;
		}

		@Override
		public final IntersectTest intersectTest(Plane plane) {
			float distance = plane.distance(this.center);

			// e.g. radius 2 at distance -2 is Outside, at 1 Intersect, at 3 Inside.
			return this.radius + distance <= 0 ? IntersectTest.Outside : distance - this.radius < 0 ? IntersectTest.Intersect : IntersectTest.Inside;
		}

		@Override
		public final IntersectTest intersectTest(Frustum frustum) {
			IntersectTest result = IntersectTest.Inside;

			for (int i = 0; i < Frustum.NUM_PLANES; i++) {
				float d = frustum.getPlane(i).distance(this.center);
				if (this.radius + d <= 0) {
					result = IntersectTest.Outside;
					break;
				} else if (d - this.radius < 0) {
					result = IntersectTest.Intersect;
				}
			}

			return result;
		}

		@Override
		public final IntersectTest intersectTest(Sphere sphere) {
			float distance = this.center.distance(sphere.center);

			// e.g. radii 5 and 1: distance 7 is Outside, 3 Inside (one holds the other, whichever
			// it is), 5 Intersect.
			return distance > this.radius + sphere.radius ? IntersectTest.Outside : distance < MathFunc.max(this.radius, sphere.radius) - MathFunc.min(this.radius, sphere.radius) ? IntersectTest.Inside : IntersectTest.Intersect;
		}

		public final Circle intersection(Sphere sphere) {
			float r1 = this.radius;
			float r2 = sphere.radius;
			float d = this.center.distance(sphere.center);

			// Radius of the circle where both surfaces meet; the centers must differ, since d is a
			// divisor. e.g. r1 = r2 = 5, d = 6: sqrt(16 · 144) / 12 = 4.
			float r = MathFunc.sqrt((r1 + (r2 + d)) * ((-d + r2 - r1) * (-d - r2 + r1) * (-d + r2 + r1))) / (d * 2);

			Vec3 n = new Vec3();
			n.subtract(sphere.center, this.center);
			n.normalize();

			Vec3 c = new Vec3();
			// The circle's center lies along n at (d² - r2² + r1²) / (2d) from this.center, which
			// is 3 in the example above.
			c.addScale(this.center, n, (d * d - r2 * r2 + r1 * r1) / (d * 2));

			return new Circle(c, r, n);
		}

		public final Vec3[] intersection(Line line) {
			Vec3 translated = new Vec3();
			translated.subtract(this.center, line.getOrigin());
			float dot = line.getDirection().dot(translated);
			// Solves |origin + t·dir - center| = radius, taking dir as unit length, so t = dot ±
			// sqrt(det); e.g. origin 0, dir (1, 0, 0), center (5, 0, 0), radius 3: dot 5, det 9, t
			// = 8 and 2.
			float det = dot * dot - translated.dot(translated) + this.radius * this.radius;
			if (det < 0) {
				return new Vec3[0];
			}

			det = MathFunc.sqrt(det);
			// det exactly zero is a tangent and gives one point; otherwise the larger t comes
			// first.
			if (det > 0) {
				return new Vec3[]{new Vec3().addScale(line.getOrigin(), line.getDirection(), dot + det), new Vec3().addScale(line.getOrigin(), line.getDirection(), dot - det)};
			}

			return new Vec3[]{new Vec3().addScale(line.getOrigin(), line.getDirection(), dot)};
		}

		@Override
		public final Vec3 limitInVolume(Vec3 result, Vec3 point) {
			Vec3 vector = MemoryAllocator.allocVec3();
			vector.set(this.center);
			vector.subtract(point, vector);
			// Points outside are pulled onto the surface along the ray from the center, e.g.
			// center at origin, radius 2, point (4, 0, 0) gives (2, 0, 0); points inside are
			// copied as is.
			if (vector.magnitudeSqr() > this.radius * this.radius) {
				vector.magnitude(this.radius);
				result.add(this.center, vector);
			} else {
				result.set(point);
			}
			MemoryAllocator.free(vector);

			return result;
		}

		public final Sphere set(Vec3 center, float radius) {
			this.center.set(center);
			this.radius = radius;

			return this;
		}

		@Override
		public final Sphere set(Sphere sphere) {
			this.center.set(sphere.center);
			this.radius = sphere.radius;

			return this;
		}

		public final void setCenter(Vec3 center) {
			this.center.set(center);
		}

		public final void setRadius(float radius) {
			this.radius = radius;
		}

		@Override
		public final Sphere subtract(Sphere a, Sphere b) {
			this.center.subtract(a.center, b.center);
			this.radius = a.radius - b.radius;

			return this;
		}

		@Override
		public final String toString() {
			return "Sphere(" + this.center.x + ", " + this.center.y + ", " + this.center.z + "; " + this.radius + ")";
		}

		@Override
		public final Sphere transform(Sphere source, Mat4x4 sourceTransform) {
			Vec3 temp = MemoryAllocator.allocVec3();
			Mat4x4 matrix = MemoryAllocator.allocMat();

			// Radius is read before the center is written, so source may be this.
			float radius = source.radius;
			temp.set(radius, radius, radius);

			sourceTransform.multiply(this.center, source.center);
			matrix.set(sourceTransform);
			matrix.abs3x3();
			matrix.transform(temp, temp);
			this.radius = MathFunc.max(temp.x, MathFunc.max(temp.y, temp.z));

			MemoryAllocator.free(temp);
			MemoryAllocator.free(matrix);

			return this;
		}
	}
