/*
 * Static linear interpolation in one, two and three dimensions, plus spherical interpolation of
 * vectors. The bilinear form does two lerps along t and combines them along s, and the trilinear
 * form does two bilinear passes and lerps them along r. t outside 0..1 extrapolates.
 */
package com.ixledex.math;

public class Interpolator {


	public static final double interpolate(double a, double b, double t) {
		return a + (b - a) * t;
	}

	public static final float interpolate(float a, float b, float t) {
		return a + (b - a) * t;
	}

	public static final int interpolate(int a, int b, float t) {

		// The cast truncates toward zero. From 0 to 10 at t=0.35 gives 3, but from 10 to 0 gives
		// (int)(-3.5)+10=7.
		return (int) (t * (b - a)) + a;
	}

	public static final double interpolateBilinear(double vx0y0, double vx1y0, double vx0y1, double vx1y1, double t,
			double s) {
		// In the corner names, t blends along x and s along y: corners 0,1,2,3 at t=s=0.5 give
		// 1.5.
		return interpolate(interpolate(vx0y0, vx1y0, t), interpolate(vx0y1, vx1y1, t), s);
	}

	public static final float interpolateBilinear(float vx0y0, float vx1y0, float vx0y1, float vx1y1, float t, float s) {
		return interpolate(interpolate(vx0y0, vx1y0, t), interpolate(vx0y1, vx1y1, t), s);
	}

	public static final double interpolateTrilinear(double vx0y0z0, double vx1y0z0, double vx0y1z0, double vx1y1z0,
			double vx0y0z1, double vx1y0z1, double vx0y1z1, double vx1y1z1, double t, double s, double r) {
		return interpolate(
				interpolateBilinear(vx0y0z0, vx1y0z0, vx0y1z0, vx1y1z0, t, s),
				interpolateBilinear(vx0y0z1, vx1y0z1, vx0y1z1, vx1y1z1, t, s), r);
	}

	public static final float interpolateTrilinear(float vx0y0z0, float vx1y0z0, float vx0y1z0, float vx1y1z0,
			float vx0y0z1, float vx1y0z1, float vx0y1z1, float vx1y1z1, float t, float s, float r) {
		return interpolate(
				interpolateBilinear(vx0y0z0, vx1y0z0, vx0y1z0, vx1y1z0, t, s),
				interpolateBilinear(vx0y0z1, vx1y0z1, vx0y1z1, vx1y1z1, t, s), r);
	}

	public static Vec3 sphericalInterpolation(Vec3 newVec, Vec3 q1, Vec3 q2, float slerp) {
		// θ comes from the acos of the dot product, which is the angle between the inputs only for
		// unit vectors. Identical or opposite inputs make sin θ zero, and it is used as the
		// divisor below.
		float slerpTheta = MathFunc.acos(q1.dot(q2));


		// newVec is written before q2 is read, so newVec must not be q2.
		newVec.multiply(q1, MathFunc.sin((1 - slerp) * slerpTheta));
		newVec.addScale(newVec, q2, MathFunc.sin(slerp * slerpTheta));
		newVec.divide(newVec, MathFunc.sin(slerpTheta));

		return newVec;
	}
}
