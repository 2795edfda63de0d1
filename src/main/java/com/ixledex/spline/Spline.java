package com.ixledex.spline;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

/**
 * Curve through control points keyed by time. Position is blended linearly, by cubic Hermite or by
 * cubic Bezier; the last two also read each control point's tangent.
 */
public final class Spline implements IBoundable {
	
	
	
	/**
	 * Interpolation type of a spline
	 */
	public static enum SplineType
	{
		Linear,
		Hermite,
		Bezier
	}

	

	
	/** Interpolation type */
	private SplineType type;
	
	/**
	 * Keyed by time. Index order is the order that computeOrientation and the index-based
	 * getTransform rely on.
	 */
	private final KeyFrame<ControlPoint> controlPoints;

	
	
	/**
	 * Default: 1
	 */
	private float weight;
	
	
	
	


	public Spline() {
		
		this( SplineType.Linear );
	}
	



	/**
	 * Constructor
	 * @param type
	 */
	public Spline( SplineType type ) {
		
		this.type = type;
		
		this.controlPoints = new KeyFrame<>();
		
		this.weight = 1f;
	}





	/**
	 * Add a control point to the curve
	 * 
	 * @param controlPoint
	 * @param time
	 * @return this, for fluent design
	 */
	public final Spline add(ControlPoint controlPoint, float time) {

		this.controlPoints.insert(time, controlPoint); // store value 
		
		return this;
	}



	/**
	 * Clone this object and return the result
	 */
	@Override
	public final Spline clone() {

		// The clone starts as Linear, and the source type then overwrites that. Each key entry is
		// inserted as its own clone rather than shared.
		Spline result = new Spline();
		
		result.type = this.type;
		result.weight = this.weight;

		for (KeyData<ControlPoint> entry : this.controlPoints) {
			result.controlPoints.insert(entry.clone());
		}

		return result;
	}



	/**
	 * The heading of the curve at the control points 
	 * is computed from the direction toward the next control point.
	 */
	public final void computeOrientation() {

		Vec3 dir = new Vec3();
		Quat rot = new Quat();
		Mat4x4 lookat = new Mat4x4();

		Vec3 pos1 = new Vec3(), pos2 = new Vec3();

		// Set on the last pass of the loop. It stays false only when the loop never runs, which
		// means fewer than two control points.
		boolean lastOriented = false;

		/* Compute orientation by direction toward next control-point */
		for (int i = 0; i < this.controlPoints.size() - 1; i++) {

			ControlPoint cp1 = this.controlPoints.getValueAt(i);
			ControlPoint cp2 = this.controlPoints.getValueAt(i + 1);

			cp1.transform.getPosition(pos1);
			cp2.transform.getPosition(pos2);

			lookat.lookAt(pos1, pos2, Vec3.AXIS_Y);
			lookat.getLookAtRotation(rot);

			cp1.transform.setInverseAxis(false);
			cp1.transform.setRotation(rot);
			cp1.transform.setScale(null);

			// Save tangent
			dir.subtract(pos2, pos1);
			dir.normalize();
			// The last control point gets no tangent here and keeps whatever it already held.
			cp1.setTangent(dir);

			// On the final segment, also orient the last control-point
			if (i == this.controlPoints.size() - 2) {
				
				// On the final segment, the last control point takes that segment's rotation.
				// Because the flag then becomes true, the block after the loop runs only when
				// there are no segments.
				ControlPoint lastCp = this.controlPoints.getValueAt(this.controlPoints.size() - 1);

				lastCp.transform.setInverseAxis(false);
				lastCp.transform.setRotation(rot);
				lastCp.transform.setScale(null);

				lastOriented = true;
			}
		}

		// Handle last control-point
		if (!lastOriented) {
			
			// Reached only with fewer than two control points. In that case rot still holds the
			// value it got from new Quat().
			ControlPoint lastCp = this.controlPoints.getValueAt(this.controlPoints.size() - 1);

			lastCp.transform.setInverseAxis(false);
			lastCp.transform.setRotation(rot);
			lastCp.transform.setScale(null);
		}
	}





	/** See {@link KeyFrame#getValueAt(int)}*/
	public final ControlPoint getControlPoint(int index) {
		
		return this.controlPoints.getValueAt(index);
	}

	/** Get {@link #controlPoints}*/
	public final KeyFrame<ControlPoint> getControlPoints() {
		return controlPoints;
	}

	public final int getNumControlPoints() {
		return this.controlPoints.size();
	}




	/**
	 * Get transform depending on time.
	 */
	public final Transform getTransform(Transform out, float time) {

		// A new KeyRange is allocated on every call.
		KeyRange<ControlPoint> keyRange = new KeyRange<>();

		this.controlPoints.getKeyRange(keyRange, time);

		if (keyRange.isSingleValue()) {
			// With phi 0 the index-based overload reads only cp1, so the -1 for cp2 is never
			// dereferenced.
			this.getTransform(out, keyRange.getSingleValueID(), -1, 0f);
		}
		else {
			this.getTransform(out, keyRange.getPreviousID(), keyRange.getNextID(), keyRange.getT());
		}

		return out;
	}


	/**
	 * Interpolate control-points and return transform.
	 * 
	 */
	public final Transform getTransform(Transform out, int cp1_index, int cp2_index, float phi) {

		// Reset first so out carries nothing over from an earlier use.
		out.setIdentity();

		// Exact endpoints copy a control point unchanged and skip the curve math. cp2_index is
		// read only when phi is not 0, so -1 is allowed with phi 0.
		if (phi == 0f) {
			// Store cp1 as result
			ControlPoint controlPoint1 = this.getControlPoint(cp1_index);

			out.set( controlPoint1.transform );

		}
		else if (phi == 1f) {
			
			// Store cp2 as result
			ControlPoint controlPoint2 = this.getControlPoint(cp2_index);

			out.set(controlPoint2.transform);
		}
		else {
			
			// Interpolate two control-points
			ControlPoint controlPoint1 = this.getControlPoint(cp1_index);
			ControlPoint controlPoint2 = this.getControlPoint(cp2_index);

			
			/* Default: Linear interpolation */
			out.interpolate(controlPoint1.transform, controlPoint2.transform, phi);

			
			/* Use other control-point? */
			switch (this.type) {
			
			
			// Cubic Hermite basis. For phi 0.5 the factors are h1 0.5, h2 0.5, h3 0.125*w and h4
			// -0.125*w.
			case Hermite: {
				
				Vec3 t1 = controlPoint1.tangent;
				Vec3 t2 = controlPoint2.tangent;
				
				// These vectors come from a pool. Both must be freed before leaving the case, as
				// done before break.
				final Vec3 p1 = MemoryAllocator.allocVec3();
				controlPoint1.transform.getPosition(p1);
				
				final Vec3 p2 = MemoryAllocator.allocVec3();
				controlPoint2.transform.getPosition(p2);
				
				// One weight scales both tangents.
				final float w1 = this.weight;
				final float w2 = this.weight;

				// Precompute values
				final float phi2 = phi * phi;
				final float phi3 = phi2 * phi;

				// Precompute interpolation parameters
				final float h1 = 2 * phi3 - 3 * phi2 + 1;
				final float h2 = -2 * phi3 + 3 * phi2;
			    final float h3 = w1 * (phi3 - 2 * phi2 + phi);
			    final float h4 = w2 * (phi3 - phi2);
				
				final float h1_x2 = h1 * p1.x;
				final float h2_x2 = h2 * p2.x;
				final float h3_t1x = h3 * t1.x;
				final float h4_t2x = h4 * t2.x;
				
				float ox = h1_x2 + h3_t1x + h2_x2 + h4_t2x;
				
				final float h1_y2 = h1 * p1.y;
				final float h2_y2 = h2 * p2.y;
				final float h3_t1y = h3 * t1.y;
				final float h4_t2y = h4 * t2.y;
				
				float oy = h1_y2 + h3_t1y + h2_y2 + h4_t2y;
				
				final float h1_z2 = h1 * p1.z;
				final float h2_z2 = h2 * p2.z;
				final float h3_t1z = h3 * t1.z;
				final float h4_t2z = h4 * t2.z;
				
				float oz = h3_t1z + h1_z2 + h2_z2 + h4_t2z;

				// p1's position has already been used, so p1 is reused to hold the result.
				p1.set(ox, oy, oz);
				// Store result
				out.setPosition(p1);

				MemoryAllocator.free(p1);
				MemoryAllocator.free(p2);

				break;
				
			} // END OF CASE Hermite 

			
			// Cubic Bezier with inner points p1 + w*t1 and p2 - w*t2, so the handle at p2 points
			// back along its tangent. For phi 0.5 the basis values are 0.125, 0.375, 0.375 and
			// 0.125, which sum to 1.
			case Bezier: {
				
				// Handles
				Vec3 h1 = controlPoint1.tangent;
				Vec3 h2 = controlPoint2.tangent;
				
				final Vec3 p1 = MemoryAllocator.allocVec3();
				final Vec3 p2 = MemoryAllocator.allocVec3();
				controlPoint1.transform.getPosition(p1);
				controlPoint2.transform.getPosition(p2);
				
				float w1 = this.weight;
				float w2 = -this.weight;
				
				// Precompute values				
				final float phi2 = phi * phi;
				final float phi3 = phi2 * phi;
				
				// Precompute interpolation parameters: Basis function
				final float b1 = -phi3 + 3f * phi2 - 3f * phi + 1f;
				final float b2 = 3f * phi3 - 6f * phi2 + 3f * phi;
		        final float b3 = phi2 * 3f + -3f * phi3;
		        final float b4 = phi3;
								
				// Intermediate computations
				final float c1x = p1.x;
				final float c2x = p1.x + w1 * h1.x;
				final float c3x = p2.x + w2 * h2.x;	
				final float c4x = p2.x;
				final float rx = b3 * c3x + (b1 * c1x + b2 * c2x) + b4 * c4x;
				
				final float c1y = p1.y;			
				final float c2y = p1.y + w1 * h1.y;
				final float c3y = p2.y + w2 * h2.y;			
				final float c4y = p2.y;			
				final float ry = b1 * c1y + b2 * c2y + b3 * c3y + b4 * c4y;
				
				final float c1z = p1.z;				
				final float c2z = p1.z + w1 * h1.z;				
				final float c3z = p2.z + w2 * h2.z;					
				final float c4z = p2.z;				
				final float rz = b2 * c2z + b1 * c1z + b3 * c3z + b4 * c4z;

				p1.set(rx, ry, rz);
				// Store result
				out.setPosition(p1);
				
				MemoryAllocator.free(p1);
				MemoryAllocator.free(p2);
				
				break;
				
			} // END OF CASE Bezier
			
			// Linear keeps the blended transform as it is.
			default:
				break;
			} // END OF SWITCH STATEMENT

		} // END OF IF-ELSE STATEMENT
		
		return out;
	}




	/**
	 * @return {@link #type}
	 */
	public final SplineType getType() {
		return type;
	}



	/**
	 * Get Volume
	 */
	@Override
	public final IVolume<?> getVolume(int type) {

		int num = controlPoints.size();
		// A spline with no control points has no volume.
		if (num == 0)
			return null;

		// A type with no volume bit falls back to BOX, following VolumeOptions.withDefaultType.
		type = VolumeOptions.withDefaultType(type, VolumeType.BOX);

		boolean isBox 		= VolumeOptions.isOfType(type, VolumeType.BOX);
		boolean isSphere 	= VolumeOptions.isOfType(type, VolumeType.SPHERE);
		boolean isCylinder 	= VolumeOptions.isOfType(type, VolumeType.CYLINDER);
		boolean isCapsule 	= VolumeOptions.isOfType(type, VolumeType.CAPSULE);

		
		/* Create box at first... */
		Vec3 v = new Vec3();
		// min and max are widened in place from control-point positions only. A Hermite or Bezier
		// curve between the points can reach outside this box.
		Box box = Box.notInitialized();

		Vec3 min = box.getMin();
		Vec3 max = box.getMax();
		
		
		for (int i = 0; i < num; i++) {

			controlPoints.getValueAt(i).transform.getPosition(v);

			min.min(min, v);
			max.max(max, v);
		}

		
		// If several flags are set, sphere beats cylinder, cylinder beats capsule, and the box is
		// returned only when none of them matched.
		Box b = isBox ? box : null;

		
		/* Sphere ... */
		if (isSphere) {

			box.getSize(v);

			// Half the box diagonal, so the sphere encloses the box. For size (2,2,1) the diagonal
			// is 3 and the radius 1.5.
			float radius = v.magnitude() / 2f;

			box.getCenter(v);

			return new Sphere(v, radius);
		}
		
		/* Cylinder ...*/
		else if (isCylinder) {
			box.getSize(v);

			// Height runs along Y, and the radius is half the XZ diagonal. For size (6,10,8) the
			// radius is 5 and the height 10.
			float height = v.y;
			v.y = 0;

			float radius = v.magnitude() / 2f;

			box.getCenter(v);
			// Moves the center down by half the height, so v becomes the bottom center.
			v.y -= height / 2f;

			return new Cylinder(v, radius, height);
		}
		
		/* Capsule ....*/
		else if (isCapsule) {
			box.getSize(v);

			float height = v.y;
			v.y = 0;

			float radius = v.magnitude() / 2f;

			box.getCenter(v);
			v.y -= height / 2f;

			// The straight part leaves out both caps and is clamped at 0. Height 10 with radius 5
			// gives 0.
			return new Capsule(v, radius, MathFunc.max(height - (radius * 2f), 0));
		}

		return b;
	}



	/**
	 * @return {@link #weight}
	 */
	public final float getWeight() {
		return weight;
	}


	/**
	 * Find index of the specified control-point.
	 * 
	 * @param controlPoint
	 * @return -1 if not found!
	 */
	public final int indexOf( ControlPoint controlPoint ) {

		// Find index of specified control-point
		int result = -1;
		
		for (int i = 0; i < this.controlPoints.size(); i++) {
			
			ControlPoint controlPoint2 = this.controlPoints.getValueAt(i);
			
			// Compares by identity, not by equals.
			if ( controlPoint2 == controlPoint) {
				result = i;
				break;
			}
		}

		return result;
	}



	/**
	 * Set {@link #type}
	 * @param type
	 */
	public final void setType(SplineType type) {
		this.type = type;
	}

	/** Set {@link #weight}*/
	public final void setWeight(float weight) {
		this.weight = weight;
	}

	/**
	 * @return number of control points
	 */
	public final int size() {
		
		return this.controlPoints.size();
	}






}
