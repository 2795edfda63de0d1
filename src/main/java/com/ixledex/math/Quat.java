/*
 * Represents a rotation as a mutable quaternion with vector part x, y, z and scalar part w. It
 * converts rotations to and from rotation matrices, axis-angle pairs, Euler angles and look-at
 * frames. Most rotation methods first form the doubled products (2xx, 2xy, 2zw and so on) and
 * build the nine entries of the 3x3 matrix that getMatrix3x3 writes into indices 0–2, 4–6 and 8–10
 * of a Mat4x4. The axis getters, rotate and the static matrix multiply each use a column or row of
 * that same matrix. Matrix-to-quaternion setters share one trace-based extraction followed by
 * normalize. Operations overwrite this instance or a caller-supplied output object and return it,
 * so the caller owns every buffer and can chain calls.
 */
package com.ixledex.math;

import com.ixledex.memory.MemoryAllocator;
import com.ixledex.util.IData;

/**
 * Results go into this instance or into a caller-supplied Vec3 or Mat4x4; clone is the only method
 * here that creates a new Quat.
 */
public final class Quat implements IData<Quat>
{
    /**
     * x, y and z form the vector part and w the scalar part, so the default (0, 0, 0, 1) is the
     * identity rotation that isIdentity tests for.
     */
    protected float x;
    protected float y;
    protected float z;
    protected float w;
    
    /**
     * Construct new identity {@code Quat}.
     */
    public Quat() {
        this(0.0f, 0.0f, 0.0f, 1.0f);
    }
    
    /**
     * Construct new {@code Quat} on given coordinates.
     * @param x Value of quaternion coordinate.
     * @param y Value of quaternion coordinate.
     * @param z Value of quaternion coordinate.
     * @param w Value of quaternion coordinate.
     */
    public Quat(final float x, final float y, 
                final float z, final float w)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
    
    // ---------- Matrices helpers --------------------------------------------
    
    // result <- matrix * quat
    protected static final void multiply(final Mat4x4 result, 
                                         final Mat4x4 matrix, 
                                         final Quat   quat)
    {
	// Replaces the upper-left 3x3 of result with matrix's 3x3 times quat's rotation matrix. All
	// nine sums are held in locals before any write, so result may be the same object as matrix.
	// Indices 3, 7, 11 and 12–15 of result are never written.
	final float xx = 2.0f * quat.x * quat.x, 
                    yy = 2.0f * quat.y * quat.y, 
                    zz = 2.0f * quat.z * quat.z, 
                    xy = 2.0f * quat.x * quat.y, 
                    xz = 2.0f * quat.x * quat.z,
		    xw = 2.0f * quat.x * quat.w, 
                    yz = 2.0f * quat.y * quat.z, 
                    yw = 2.0f * quat.y * quat.w,
		    zw = 2.0f * quat.z * quat.w;
        
        // rotation matrix components
	final float a1 = 1.0f - yy - zz, b1 =        xy + zw, c1 =       xz - yw;
	final float a2 =       xy - zw, b2 = 1.0f - xx - zz, c2 =       yz + xw;
	final float a3 =       xz + yw, b3 =       yz - xw, c3 = 1.0f - xx - yy;

	// Each entry is a row of matrix (m[r], m[r+4], m[r+8]) dotted with one quaternion column; (a1,
	// b1, c1) equals what getMatrix3x3 stores at m[0..2], (a2, b2, c2) at m[4..6] and (a3, b3, c3)
	// at m[8..10].
	final float x0 = matrix.m[0] * a1 
                   + matrix.m[4] * b1 
                   + matrix.m[8] * c1;
        
	final float y0 = matrix.m[1] * a1 
                   + matrix.m[5] * b1 
                   + matrix.m[9] * c1;
        
	final float z0 = matrix.m[2] * a1 
                   + matrix.m[6] * b1 
                   + matrix.m[10] * c1;
        
	final float x1 = matrix.m[0] * a2 
                   + matrix.m[4] * b2 
                   + matrix.m[8] * c2;
        
	final float y1 = matrix.m[1] * a2 
                   + matrix.m[5] * b2 
                   + matrix.m[9] * c2;
        
	final float z1 = matrix.m[2] * a2 
                   + matrix.m[6] * b2 
                   + matrix.m[10] * c2;

	final float x2 = matrix.m[0] * a3 
                   + matrix.m[4] * b3 
                   + matrix.m[8] * c3;
        
	final float y2 = matrix.m[1] * a3 
                   + matrix.m[5] * b3 
                   + matrix.m[9] * c3;
        
	final float z2 = matrix.m[2] * a3 
                   + matrix.m[6] * b3 
                   + matrix.m[10] * c3;

	result.m[0] = x0; 
        result.m[1] = y0;
        result.m[2] = z0;
        
	result.m[4] = x1; 
        result.m[5] = y1;
        result.m[6] = z1;
        
	result.m[8] = x2; 
        result.m[9] = y2;
        result.m[10] = z2;
    }   
    
    // -------------------- Quat methods ----------------------------------
    
    @Override
    public final Quat clone() {
        return new Quat(x, y, z, w);
    }

    // Conjugates the quaternion.
    public final Quat conjugate() {
        // Negates only the vector part, in place. For a unit quaternion this equals invert, which
        // also divides by the squared length.
        this.x = -this.x;
        this.y = -this.y;
        this.z = -this.z;
        return this;
    }

    // Returns the distance from this quaternion to the given quaternion.
    public final float distance(final Quat quat) {
        // This is the plain 4D distance between component tuples, not an angle. q and -q describe
        // the same rotation, yet they are 2 apart at unit length.
        final float dx = this.x - quat.x;
        final float dy = this.y - quat.y;
        final float dz = this.z - quat.z;
        final float dw = this.w - quat.w;
        return MathFunc.sqrt(dx * dx + dy * dy + dz * dz + dw * dw);
    }

    // Divides quaternion A with given quaternion B and return result in
    // this quaternion.
    public final  Quat divide(final Quat quatA, final Quat quatB) {
        // Computes quatA times the conjugate of quatB, scaled by 1/|quatB|², which is
        // quatA·quatB⁻¹ in multiply's product order. The reciprocal is taken only when the squared
        // length exceeds 1e-3.
        float invQuatB_lengthsqr = quatB.lengthSqr();
        if(invQuatB_lengthsqr > 1e-03f)
            invQuatB_lengthsqr = 1.0f / invQuatB_lengthsqr;
        
        // All four results are computed into locals before assignment, so this may be quatA or
        // quatB.
        final float x = (quatA.x * quatB.w - quatA.y * quatB.z + quatA.z * quatB.y - quatA.w * quatB.x) * invQuatB_lengthsqr;
        final float y = (quatA.x * quatB.z + quatA.y * quatB.w - quatA.z * quatB.x - quatA.w * quatB.y) * invQuatB_lengthsqr;
        final float z = (quatA.y * quatB.x - quatA.x * quatB.y + quatA.z * quatB.w - quatA.w * quatB.z) * invQuatB_lengthsqr;
        final float w = (quatA.x * quatB.x + quatA.y * quatB.y + quatA.z * quatB.z + quatA.w * quatB.w) * invQuatB_lengthsqr;
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    // Returns true if the given quaternion is equal to this quaternion.
    @Override
    public final boolean equals(final Object obj) {
        // Uses primitive != on floats. So 0.0f and -0.0f count as equal, and a NaN component makes
        // a Quat unequal to everything but itself, because the this == obj check runs first. q and
        // -q are unequal although they rotate alike.
        boolean result = true;
        if (this != obj) {
            if (obj == null || getClass() != obj.getClass()) result = false;
            else {
                final Quat quat = (Quat) obj;
                if (this.x != quat.x || this.y != quat.y
                 || this.z != quat.z || this.w != quat.w) {
                    result = false;
                }
            }
        }
        return result;
    }

    // Returns the rotation angle projected on the given axis.
    public final float getAngleProjected(final Vec3 axisNormal) {
        // Multiplies the angle 2·acos(w) by the dot product of the unit vector part with
        // axisNormal. w is used as-is, so the quaternion should be unit length, and axisNormal's
        // length scales the result. Example: (0, 0, 0.7071, 0.7071) gives π/2 on axis (0,0,1) and
        // 0 on (1,0,0). With no vector part the result is 0.
        float result = 0.0f;
        final float imaglength = MathFunc.sqrt(this.x * this.x 
                                             + this.y * this.y 
                                             + this.z * this.z);
        if(imaglength != 0.0f) {
            final float invImaglength = 1.0f / imaglength;
            float x = this.x * invImaglength;
            float y = this.y * invImaglength;
            float z = this.z * invImaglength;
            final float angle = 2.0f * MathFunc.acos(this.w);
            result = (x * axisNormal.x + y * axisNormal.y + z * axisNormal.z) * angle;
        }
        return result;
    }

    /**
     * Writes Euler angles into vec and returns it. y is asin of xz + yw, the entry getMatrix3x3
     * stores at m[8]; x and z come from atan2 of other entries divided by cos(y). Example: 90°
     * about X, (0.7071, 0, 0, 0.7071), gives xx = xw = 1, so y = 0, e = -1, f = 0, x = atan2(1, 0)
     * = π/2, and c = 0, a = 1, z = 0.
     */
    public final Vec3 getAnglesXYZ(final Vec3 vec) {
        final float xx = 2.0f * this.x * this.x;
	final float yy = 2.0f * this.y * this.y;
	final float zz = 2.0f * this.z * this.z;
        final float yz = 2.0f * this.y * this.z;
	final float xz = 2.0f * this.x * this.z;
	final float xy = 2.0f * this.x * this.y;
	final float xw = 2.0f * this.x * this.w;
	final float yw = 2.0f * this.y * this.w;
	final float zw = 2.0f * this.z * this.w;
        
	// Rotation matrix components
	final float a = 1.0f - yy - zz;
	final float b =        xy + zw;
	final float c =        xy - zw;
	final float d = 1.0f - xx - zz;
	final float e =        yz - xw;
	final float f = 1.0f - xx - yy;
        
	final float y = MathFunc.asin(xz + yw); // pitch/y  rotation;
	final float ac = MathFunc.cos(y);
	
        float x, z;

	// Test for gimbal lock (ac == 0) and sharp angle (no gimbal lock required)
	if (MathFunc.abs(ac) > 0.001f) {
            final float acr = 1.0f / ac;
            
            x = MathFunc.atan2(-e * acr, f * acr); // heading/x rotation
            z = MathFunc.atan2(-c * acr, a * acr); // roll/z    rotation
        } 
        else {
            x   = 0.0f;	// heading/x rotation is up to z component
            z   = MathFunc.atan2(b, d); // roll/z rotation
        }
	vec.set(x, y, z);
        return vec;
    }    

    /**
     * z is always 0 here. x is acos of 1 - xx - zz, the y component of the rotated Y axis (see
     * getAxisY), so it is the angle between world Y and its image. y is asin of yw - xz, the
     * negated z component of the rotated X axis. Example: 90° about X gives x = acos(0) = π/2 and
     * y = 0.
     */
    public final Vec3 getAnglesYX(final Vec3 vec) {
        final float xx = 2.0f * this.x * this.x;
	final float zz = 2.0f * this.z * this.z;
        
        final float y = 1.0f - xx - zz;
	final float x = MathFunc.acos(y); // heading/x rotation
	final float z = 0.0f;           // roll/z    rotation
        
        final float yw  = 2.0f * this.y * this.w;
        final float xz  = 2.0f * this.x * this.z;
        
	final float p = xz - yw;
	vec.set(x, MathFunc.asin(-p), z);
        return vec;
    }

    /**
     * Follows the same structure as getAnglesXYZ with different entries and signs: y = asin(yw -
     * xz), x = atan2(e, f) with e = xw + yz, and z = atan2(b, a). Example: 90° about Z, (0, 0,
     * 0.7071, 0.7071), gives zz = zw = 1, so y = 0, b = 1, a = 0, z = π/2, and e = 0, f = 1, x =
     * 0.
     */
    public final Vec3 getAnglesZYX(final Vec3 vec) {
        final float xx = 2.0f * this.x * this.x;
	final float yy = 2.0f * this.y * this.y;
	final float zz = 2.0f * this.z * this.z;
        final float yz = 2.0f * this.y * this.z;
	final float xz = 2.0f * this.x * this.z;
	final float xy = 2.0f * this.x * this.y;
	final float xw = 2.0f * this.x * this.w;
	final float yw = 2.0f * this.y * this.w;
	final float zw = 2.0f * this.z * this.w;
        
        // rotation matrix components
	final float a = 1.0f - yy - zz;
	final float b =        xy + zw;
	final float c =        xy - zw;
	final float d = 1.0f - xx - zz;
	final float e =        xw + yz;
	final float f = 1.0f - xx - yy;
        
	final float y = MathFunc.asin(-(xz - yw)); // pitch/y  rotation;
	final float ac = MathFunc.cos(y);
	
        float x, z;
        
	// test for gimbal lock (ac == 0) and sharp angle (no gimbal lock required)
	if (MathFunc.abs(ac) > 0.001f) {
	    final float acr = 1.0f / ac;
	    x   = MathFunc.atan2(e * acr, f * acr); // heading/x rotation
	    z   = MathFunc.atan2(b * acr, a * acr); // roll/z    rotation
	} 
        else {
	    x   = 0.0f; // heading/x rotation is up to z component
	    z   = MathFunc.atan2(-c, d); // roll/z rotation
	}
	vec.set(x, y, z);
        return vec;
    }

    // Gets the rotation as a axis and angle.
    public final float getAxisAngle(final Vec3 axis) {
        // Returns 2·acos(w) and writes the unit vector part into axis. A zero vector part gives a
        // zero axis and angle 0. Example: (0, 0, 0.5, 0.8660) gives axis (0,0,1) and angle
        // 2·acos(0.866) = π/3.
        float angle = 0.0f;
        final float imaglength = MathFunc.sqrt(this.x * this.x 
                                             + this.y * this.y 
                                             + this.z * this.z);
        if(imaglength == 0.0f)
            axis.setZero();
        else {
            final float invImaglength = 1.0f / imaglength;
            final float x = this.x * invImaglength;
            final float y = this.y * invImaglength;
            final float z = this.z * invImaglength;
            angle = 2.0f * MathFunc.acos(this.w);
            axis.set(x, y, z);
        }
        return angle;
    }

    // Returns axis of rotated vector X (1,0,0) (easy).
    public final Vec3 getAxisX(final Vec3 vec) {
	// Gives the image of (1,0,0), the same values as getMatrix3x3's m[0..2]. Example: 90° about Z,
	// (0, 0, 0.7071, 0.7071), has zz = zw = 1, so vec = (0, 1, 0).
	final float xy = 2.0f * this.x * this.y;
	final float xz = 2.0f * this.x * this.z;
        
	final float yy = 2.0f * this.y * this.y;
	final float zz = 2.0f * this.z * this.z;
        
	final float yw = 2.0f * this.y * this.w;
	final float zw = 2.0f * this.z * this.w;
        
	vec.set(1.0f - yy - zz, xy + zw, xz - yw);
        return vec;
    }

    // Returns axis of rotated vector Y (0,1,0) (easy).
    public final Vec3 getAxisY(final Vec3 vec) {
        // Gives the image of (0,1,0), matching getMatrix3x3's m[4..6].
        final float xx = 2.0f * this.x * this.x;
        final float xy = 2.0f * this.x * this.y;
	final float xw = 2.0f * this.x * this.w;
        
	final float yz = 2.0f * this.y * this.z;
        final float zz = 2.0f * this.z * this.z;
        
	final float zw = 2.0f * this.z * this.w;
        
	vec.set(xy - zw, 1.0f - xx - zz, yz + xw);
        return vec;
    }

    // Returns axis of rotated vector Z (0,0,1) (easy).
    public final Vec3 getAxisZ(final Vec3 vec) {
        // Gives the image of (0,0,1), matching getMatrix3x3's m[8..10].
        final float xx = 2.0f * this.x * this.x;
	final float yy = 2.0f * this.y * this.y;
        
	final float xz = 2.0f * this.x * this.z;
        final float xw = 2.0f * this.x * this.w;
        
	final float yz = 2.0f * this.y * this.z;
        final float yw = 2.0f * this.y * this.w;
        
	vec.set(xz + yw, yz - xw, 1.0f - xx - yy);
        return vec;
    }

    // Get the forward axis of a look-at rotation.
    protected final Vec3 getLookAtForward(final Vec3 vec) {
        // Gives the negated third row (m[2], m[6], m[10]) of the getMatrix3x3 matrix, the
        // transpose's Z column.
        final float xx = 2.0f * this.x * this.x;
	final float yy = 2.0f * this.y * this.y;
	final float xz = 2.0f * this.x * this.z;
	final float xw = 2.0f * this.x * this.w;
	final float yz = 2.0f * this.y * this.z;
	final float yw = 2.0f * this.y * this.w;
        
	vec.set(-(xz - yw), -(yz + xw), -(1.0f - xx - yy)); // forward is -Z
        return vec;
    }

    // Get the left axis of a look-at rotation.
    protected final Vec3 getLookAtLeft(final Vec3 vec) {
        // Gives the negated first row (m[0], m[4], m[8]) of the getMatrix3x3 matrix.
        final float yy = 2.0f * this.y * this.y;
	final float zz = 2.0f * this.z * this.z;
	final float xy = 2.0f * this.x * this.y;
	final float xz = 2.0f * this.x * this.z;
	final float yw = 2.0f * this.y * this.w;
	final float zw = 2.0f * this.z * this.w;
        
	vec.set(-(1.0f - yy - zz), -(xy - zw), -(xz + yw)); // left is -X
        return vec;
    }

    /**
     * Writes the transpose of the getMatrix3x3 matrix with its first and third rows negated. m[0],
     * m[4], m[8] hold minus the rotated X axis, m[1], m[5], m[9] the rotated Y axis, and m[2],
     * m[6], m[10] minus the rotated Z axis. Only these nine entries change; setLookAtMatrix
     * reverses the mapping.
     */
    protected final void getLookAtMatrix(final Mat4x4 lookAt) {
        // extract the rotation
        final float xx = 2.0f * this.x * this.x;
	final float yy = 2.0f * this.y * this.y;
	final float zz = 2.0f * this.z * this.z;
        
	final float xy = 2.0f * this.x * this.y;
	final float xz = 2.0f * this.x * this.z;
	final float xw = 2.0f * this.x * this.w;
        
	final float yz = 2.0f * this.y * this.z;
	final float yw = 2.0f * this.y * this.w;
        final float zw = 2.0f * this.z * this.w;
        
        // negate components of the first and third rows to specify look-at
        lookAt.m[0] = -(1.0f - yy - zz);
        lookAt.m[4] = -(xy + zw);
        lookAt.m[8] = -(xz - yw);
        lookAt.m[1] = xy - zw;
        lookAt.m[5] = 1.0f - xx - zz;
        lookAt.m[9] = yz + xw;
        lookAt.m[2] = -(xz + yw);
        lookAt.m[6] = -(yz - xw);
        lookAt.m[10] = -(1.0f - xx - yy);
    }

    // Get the up axis of a look-at rotation.
    protected final Vec3 getLookAtUp(final Vec3 vec) {
        // Gives the second row (m[1], m[5], m[9]) of the getMatrix3x3 matrix, not negated, unlike
        // forward and left.
        final float xx = 2.0f * this.x * this.x;
	final float zz = 2.0f * this.z * this.z;
	final float xy = 2.0f * this.x * this.y;
	final float xw = 2.0f * this.x * this.w;
	final float yz = 2.0f * this.y * this.z;
	final float zw = 2.0f * this.z * this.w;
        
	vec.set(xy + zw, 1.0f - xx - zz, yz - xw);
        return vec;
    }

    // Gets the homogeneous matrix of this rotation.
    public final Mat4x4 getMatrix(final Mat4x4 mat) {
        // pointer optimization
	final float[] m = mat.m;
        // rotation matrix components
	getMatrix3x3(mat);
        
	// getMatrix3x3 leaves these entries untouched, so they are cleared and m[15] set to 1 to make
	// mat a pure rotation.
	m[3]  = 0.0f;
        m[7]  = 0.0f;
        m[11] = 0.0f;
        
	m[12] = 0.0f;
        m[13] = 0.0f;
        m[14] = 0.0f;
        
	m[15] = 1.0f;
        
        return mat;
    }

    // Gets the rotation matrix (3x3) of this rotation.
    public final void getMatrix3x3(final Mat4x4 mat) {
	// For a unit quaternion, the groups 0–2, 4–6 and 8–10 hold the images of the X, Y and Z axes
	// (compare getAxisX/Y/Z). For a non-unit quaternion the 1 - … diagonal terms make the matrix
	// in general non-orthonormal, so normalize first. Indices 3, 7, 11 and 12–15 are not written.
	final float xx = 2.0f * this.x * this.x;
	final float yy = 2.0f * this.y * this.y;
	final float zz = 2.0f * this.z * this.z;
	
        final float xy = 2.0f * this.x * this.y;
	final float xz = 2.0f * this.x * this.z;
	final float xw = 2.0f * this.x * this.w;
	
        final float yz = 2.0f * this.y * this.z;
	final float yw = 2.0f * this.y * this.w;
	final float zw = 2.0f * this.z * this.w;
	
        // pointer optimization
	final float[] m = mat.m;
	
        // rotation matrix components
	m[0] =        1.0f - yy - zz; m[1] =               xy + zw; m[2] =               xz - yw;
	m[4] =               xy - zw; m[5] =        1.0f - xx - zz; m[6] =               yz + xw;
	m[8] =               xz + yw; m[9] =               yz - xw; m[10] =        1.0f - xx - yy;
    }

    // Get two rotation quaternions from the rotation defined by this
    // quaternion to a rotation around and perpendicular to the given dir axis.
    public final void getTwistDecomposition(final Quat swing, 
					    final Quat twist, 
					    final Vec3 dir)
    {
        // Rotates dir by this, builds swing with setVectorRotation from dir to that image, then
        // sets twist = swing⁻¹·this and normalizes it, so swing·twist gives this rotation up to
        // scale. swing and twist must be distinct from this and from each other: swing is written
        // before this is read again, and twist starts as a copy of swing.
        final Vec3 vec = new Vec3();
	rotate(vec, dir);
	swing.setVectorRotation(dir, vec);
	twist.set(swing);
	twist.invert();
	twist.multiply(twist, this);
	twist.normalize();
    }

    // Returns w component of the quaternion.
    public final float getW() {
        return this.w;
    }

    // Returns x component of the quaternion.
    public final float getX() {
        return this.x;
    }

    // Returns y component of the quaternion.
    public final float getY() {
        return this.y;
    }

    // Returns z component of the quaternion.
    public final float getZ() {
        return this.z;
    }
    
    // Returns a hash code for this element.
    @Override
    public final int hashCode() {
        // Adds the raw bit patterns of the four components into a long, then XORs its upper 32
        // bits into the lower ones.
        final int prime = 31;
        long result = 1;
        result += prime + Float.floatToIntBits(this.x);
        result += prime * result + Float.floatToIntBits(this.y);
        result += prime * result + Float.floatToIntBits(this.z);
        result += prime * result + Float.floatToIntBits(this.w);
        return (int)(result ^ (result >> 32));
    }

    /**
     * Fulfils the IData interpolation by delegating to slerp, so slerp's null rules and possible
     * null return apply.
     */
    @Override
    public final Quat interpolate(final Quat a, final Quat b, final float t) {
        return slerp(a, b, t);
    }

    // Inverts the quaternion.
    public final Quat invert() {
        // Takes the conjugate divided by the squared length, with the reciprocal taken only above
        // 1e-4. Example: (0,0,0,2) has lengthSqr 4 and factor 0.25, giving (0,0,0,0.5).
        float lengthsqr = lengthSqr();
        if(lengthsqr > 1e-04f)
            lengthsqr = 1.0f / lengthsqr;
        this.x *= -lengthsqr;
        this.y *= -lengthsqr;
        this.z *= -lengthsqr;
        this.w *= lengthsqr;
        return this;
    }

    /**
     * The comparison is exact: (0,0,0,-1), the same rotation, and values off by rounding both
     * return false.
     */
    public final boolean isIdentity() {
	return this.x == 0.0f && this.y == 0.0f 
            && this.z == 0.0f && this.w == 1.0f;
    }


    // Returns the length of the quaternion.
    public final float length() {
        return MathFunc.sqrt(this.x * this.x + this.y * this.y
                           + this.z * this.z + this.w * this.w);
    }

    // Returns the length squared of the quaternion.
    public final float lengthSqr() {
        return this.x * this.x + this.y * this.y 
             + this.z * this.z + this.w * this.w;
    }

    // Multiplies quaternion A with given quaternion B and return result in
    // this quaternion.
    public final Quat multiply(final Quat quatA, final Quat quatB) {
	final float x =  quatA.x * quatB.w + quatA.y * quatB.z - quatA.z * quatB.y + quatA.w * quatB.x;
        final float y = -quatA.x * quatB.z + quatA.y * quatB.w + quatA.z * quatB.x + quatA.w * quatB.y;
        final float z =  quatA.x * quatB.y - quatA.y * quatB.x + quatA.z * quatB.w + quatA.w * quatB.z;
        final float w = -quatA.x * quatB.x - quatA.y * quatB.y - quatA.z * quatB.z + quatA.w * quatB.w;
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    // Normalizes the quaternion.
    public final float normalize() {
        // Returns the reciprocal of the old length, not the length, or 0 when the length is 0, in
        // which case the components stay unchanged. Example: (0,0,0,2) becomes (0,0,0,1) and 0.5
        // is returned.
        float length = length();
	if (length != 0.0f) {
            length = 1.0f / length;
            this.x *= length;
            this.y *= length;
            this.z *= length;
            this.w *= length;
        }
        return length;
    }

    // Returns vector rotated by the rotation defined by this quaternion.
    public final Vec3 rotate(final Vec3 res, final Vec3 in) {
        // temp values
        final float xx = 2.0f * this.x * this.x;
	final float yy = 2.0f * this.y * this.y;
	final float zz = 2.0f * this.z * this.z;
        
	final float yz = 2.0f * this.y * this.z;
	final float xz = 2.0f * this.x * this.z;
	
        final float xy = 2.0f * this.x * this.y;
	
        final float xw = 2.0f * this.x * this.w;
	final float yw = 2.0f * this.y * this.w;
	final float zw = 2.0f * this.z * this.w;
        
        // rotation matrix components
	final float a = 1.0f - yy - zz;
	final float b =        xy + zw;
	final float c =        xy - zw;
        
	final float d = 1.0f - xx - zz;
	final float e =        yz - xw;
       
	final float f = 1.0f - xx - yy;
       
	final float g =        xz + yw;
	final float h =        yz + xw;
	final float i =        xz - yw;

	// Multiplies in by the getMatrix3x3 matrix, whose columns are (a, b, i), (c, d, h) and (g, e,
	// f). All three arguments are evaluated before set runs, so res may be in. Example: 90° about
	// Z maps (1,0,0) to (0,1,0).
	res.set(c * in.y + a * in.x + g * in.z, 
                b * in.x + d * in.y + e * in.z, 
                i * in.x + h * in.y + f * in.z);
        return res;
    }

    /**
     * Multiplies in by the transpose of the getMatrix3x3 matrix, which for a unit quaternion is
     * the inverse rotation, without building an inverted Quat. Example: 90° about Z maps (1,0,0)
     * to (0,-1,0). As in rotate, res may be in.
     */
    public final Vec3 rotateTransposed(final Vec3 res, final Vec3 in) {
        // temp values
        final float xx = 2.0f * this.x * this.x;
	final float yy = 2.0f * this.y * this.y;
	final float zz = 2.0f * this.z * this.z;
        
	final float xy = 2.0f * this.x * this.y;
        final float xz = 2.0f * this.x * this.z;
	final float xw = 2.0f * this.x * this.w;
        
        final float yz = 2.0f * this.y * this.z;
	final float yw = 2.0f * this.y * this.w;
	final float zw = 2.0f * this.z * this.w;

        // rotation matrix components
	final float a =        xy + zw;
	final float b = 1.0f - yy - zz;
	final float c =        xy - zw;
        
	final float d = 1.0f - xx - zz;
	final float e =        xz - yw;
	final float f =        yz + xw;

	final float g =        yz - xw;
	final float h = 1.0f - xx - yy;
	final float i =        xz + yw;

	res.set(b * in.x + a * in.y + e * in.z,
                c * in.x + d * in.y + f * in.z,
                i * in.x + g * in.y + h * in.z);
        return res;
    }

    // scale the quaternion.
    public final Quat scale(final float scale) {
        // A factor of -1 yields -q; getMatrix3x3 maps it to the same matrix, because every entry
        // is a product of two components.
        this.x *= scale;
        this.y *= scale;
        this.z *= scale;
        this.w *= scale;
        return this;
    }

    // Sets quaternion elements.
    public final Quat set(final float x, final float y, 
                          final float z, final float w) 
    {
	this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    @Override
    public final Quat set(final Quat quat) {
	this.x = quat.x;
        this.y = quat.y;
        this.z = quat.z;
        this.w = quat.w;
        return this;
    }

    /**
     * Builds the quaternion from half-angle sines and cosines: cy and sy come from hx, cp and sp
     * from hy, and cr and sr from hz. Zero angles give (0,0,0,1). Example: x = π with y = z = 0
     * gives cy = 0, sy = 1, so a = 1, b = c = d = 0, and the result is (1,0,0,0), a half turn
     * about X.
     */
    public final Quat setAnglesXYZ(final float x, final float y, final float z) {
	// half angles
	final float hx = x * 0.5f;
	final float hy = y * 0.5f;
	final float hz = z * 0.5f;
        
	// calculate sin and cos of each components:
	final float cy = MathFunc.cos(hx),
                    cp = MathFunc.cos(hy),
                    cr = MathFunc.cos(hz),
                    sy = MathFunc.sin(hx),
                    sp = MathFunc.sin(hy),
                    sr = MathFunc.sin(hz);
        
	// pitch components:
	final float a = sy * cp, // use x components (hx)
		    b = cy * sp,
	    	    c = sy * sp,
		    d = cy * cp;
        
	// angular rotation slopes:
	final float a2 = a * cr + b * sr, // heading/x
		    b2 = -a * sr + b * cr, // pitch/y
		    c2 = c * cr + d * sr, // bank/z
		    d2 = -c * sr + d * cr; // scalar part

	// assign XYZ:
	this.x = a2;
        this.y = b2;
        this.z = c2;
        this.w = d2;
        
	return this;
    }

    /**
     * Uses the same half-angle approach with the factors combined in another order and with other
     * signs. Example: z = π with x = y = 0 gives cr = 0, sr = 1, so c = 1 and a = b = d = 0, and
     * the result is (0,0,1,0), a half turn about Z.
     */
    public final Quat setAnglesZYX(final float x, final float y, final float z) {
        // half angles
	final float hx = x * 0.5f, hy = y * 0.5f, hz = z * 0.5f;
	// calculate sin and cos of each components:
	final float cr = MathFunc.cos(hz), cp = MathFunc.cos(hy), cy = MathFunc.cos(hx),
		    sr = MathFunc.sin(hz), sp = MathFunc.sin(hy), sy = MathFunc.sin(hx);
	// pitch components:
	final float a = sr * sp, // use z components (hz)
		    b = cr * sp,
		    c = sr * cp,
		    d = cr * cp;
	// angular rotation slopes:
	final float a2 = -a * cy + d * sy, // heading/x
		    b2 = b * cy + c * sy, // pitch/y
		    c2 = -b * sy + c * cy, // bank/z
		    d2 = a * sy + d * cy; // scalar part
	// assign XYZ:
	this.x = a2;
        this.y = b2;
        this.z = c2;
        this.w = d2;
	return this;
    }

    // Sets the quaternion from the given rotation axes.
    @Deprecated
    public final Quat setAxis(final Vec3 xAxis, final Vec3 yAxis, final Vec3 zAxis) {
	// Treats xAxis, yAxis and zAxis as the columns m[0..2], m[4..6] and m[8..10] of a rotation
	// matrix. It runs the same extraction as setRotationMatrix, assigning the fields before
	// normalize.
	final float x1 = xAxis.x, y1 = xAxis.y, z1 = xAxis.z;
	final float x2 = yAxis.x, y2 = yAxis.y, z2 = yAxis.z;
	final float x3 = zAxis.x, y3 = zAxis.y, z3 = zAxis.z;
        
	float t = x1 + y2 + z3;
	float qw, qx, qy, qz;
	if (t > 0.0f) {
            t  = MathFunc.sqrt(t + 1.0f);
            qw = 0.5f * t;
            t  = 0.5f / t;
            qx = (z2 - y3) * t;
            qy = (x3 - z1) * t;
            qz = (y1 - x2) * t;
        } 
        else {
            float larg = MathFunc.max(MathFunc.max(x1, y2), z3);
            if (larg == x1) {
                t  = MathFunc.sqrt((x1 + 1.0f) - y2 - z3); 
                qx = 0.5f * t;
                t  = 0.5f / t;
                qy = (y1 + x2) * t;
                qz = (x3 + z1) * t;
                qw = (z2 - y3) * t;
            }
            else if (larg == y2) {
                t  = MathFunc.sqrt((y2 + 1.0f) - x1 - z3); 
                qy = 0.5f * t;
                t  = 0.5f / t;
                qx = (y1 + x2) * t;
                qz = (z2 + y3) * t;
                qw = (x3 - z1) * t;
            }
            else 
            {
                t  = MathFunc.sqrt((z3 + 1.0f) - x1 - y2); 
                qz = 0.5f * t;
                t  = 0.5f / t;
                qx = (x3 + z1) * t;
                qy = (z2 + y3) * t;
                qw = (y1 - x2) * t;
            }
        }
	x = qx;
        y = qy;
        z = qz;
        w = qw;
        normalize();
	return this;
    }

    // Sets quaternion by given angle in radians and axis.
    public final Quat setAxisAngle(final Vec3 axis, final float angle) 
    {
        // The reciprocal of the axis magnitude is folded into s, so the axis need not be unit
        // length. A zero axis keeps length 0 and yields (0, 0, 0, cos(angle/2)). Example: axis
        // (0,0,2) with angle π gives length 0.5, c = 0 and s = 0.5, so the result is (0,0,1,0).
        float length = axis.magnitude();
        if(length != 0.0f)
            length = 1.0f / length;
        final float d = 0.5f * angle;
        final float c = MathFunc.cos(d);
        final float s = length * MathFunc.sin(d);
        this.x = axis.x * s;
        this.y = axis.y * s;
        this.z = axis.z * s;
        this.w = c;
        return this;
    }

    // Set this quaternion to the the identity quaternion.
    public final Quat setIdentity() {
        this.x = 0.0f;
        this.y = 0.0f;
        this.z = 0.0f;
        this.w = 1.0f;
        return this;
    }

    // Set this quaternion to a rotation specified by the given look-at
    // rotation matrix.
    protected final Quat setLookAtMatrix(final Mat4x4 lookAt) {
        // extract the rotation
        final float xx = -lookAt.m[0];
        // Undoes getLookAtMatrix's negations and transpose, so xx…zz name the same entries that
        // setRotationMatrix reads from a plain rotation matrix, and the branches below match it.
        // For a unit quaternion, a matrix from getLookAtMatrix gives back q or -q.
        final float yx = -lookAt.m[4];
        final float zx = -lookAt.m[8];
        final float xy =  lookAt.m[1];
        final float yy =  lookAt.m[5];
        final float zy =  lookAt.m[9];
        final float xz = -lookAt.m[2];
        final float yz = -lookAt.m[6];
        final float zz = -lookAt.m[10];
        float t = xx + yy + zz;
        float w, x, y, z;
        if(t > 0.0f) {
            t = MathFunc.sqrt(t + 1.0f);
            w = 0.5f * t;
            t = 0.5f / t;
            x = (zy - yz) * t;
            y = (xz - zx) * t;
            z = (yx - xy) * t;
        } 
        else {
            final float larg = MathFunc.max(MathFunc.max(xx, yy), zz);
            if(larg == xx) {
                t = MathFunc.sqrt((xx + 1.0f) - yy - zz);
                x = 0.5f * t;
                t = 0.5f / t;
                y = (yx + xy) * t;
                z = (zx + xz) * t;
                w = (zy - yz) * t;
            } 
            else if(larg == yy) {
                t = MathFunc.sqrt((yy + 1.0f) - xx - zz);
                y = 0.5f * t;
                t = 0.5f / t;
                x = (yx + xy) * t;
                z = (zy + yz) * t;
                w = (xz - zx) * t;
            } 
            else {
                t = MathFunc.sqrt((zz + 1.0f) - xx - yy);
                z = 0.5f * t;
                t = 0.5f / t;
                x = (zx + xz) * t;
                y = (zy + yz) * t;
                w = (yx - xy) * t;
            }
        }

        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        normalize();

        return this;
    }

    // Sets the rotation from an homogeneous matrix.
    public final Quat setRotationMatrix(final Mat4x4 matrix) 
    {
        float t;
        float w, x, y, z;
	
        // Reads only the upper-left 3x3, naming m[0..2] xx, yx, zx, m[4..6] xy, yy, zy and
        // m[8..10] xz, yz, zz. For a getMatrix3x3 matrix of a unit quaternion this recovers q, or
        // -q when w was negative.
        final float xx = matrix.m[0];
        final float yx = matrix.m[1];
        final float zx = matrix.m[2];
	
        final float xy = matrix.m[4];
        final float yy = matrix.m[5];
        final float zy = matrix.m[6];
	
        final float xz = matrix.m[8];
        final float yz = matrix.m[9];
        final float zz = matrix.m[10];
	
        t = xx + yy + zz;
        // With a positive trace, w comes from sqrt(trace + 1)/2, and x, y, z come from differences
        // of mirrored entries times 0.5/t. Example: the identity has trace 3, so t = 2, w = 1, the
        // factor is 0.25, and x = y = z = 0.
        if (t > 0.0f) {
            t = MathFunc.sqrt(t + 1.0f);
            w = 0.5f * t;
            t = 0.5f / t;
            x = (zy - yz) * t;
            y = (xz - zx) * t;
            z = (yx - xy) * t;
        } 
        else {
            // The largest diagonal entry picks which component comes from the square root, keeping
            // its argument as large as possible. Example: diag(1, -1, -1), a half turn about X,
            // has trace -1; xx wins, t = sqrt(4) = 2, x = 1, and y = z = w = 0.
            final float larg = MathFunc.max(MathFunc.max(xx, yy), zz);
            if(larg == xx) {
                t = MathFunc.sqrt((xx + 1.0f) - yy - zz);
                x = 0.5f * t;
                t = 0.5f / t;
                y = (yx + xy) * t;
                z = (zx + xz) * t;
                w = (zy - yz) * t;
            } 
            else if (larg == yy) {
                t = MathFunc.sqrt((yy + 1.0f) - xx - zz);
                y = 0.5f * t;
                t = 0.5f / t;
                x = (yx + xy) * t;
                z = (zy + yz) * t;
                w = (xz - zx) * t;
            } 
            else {
                t = MathFunc.sqrt((zz + 1.0f) - xx - yy);
                z = 0.5f * t;
                t = 0.5f / t;
                x = (zx + xz) * t;
                y = (zy + yz) * t;
                w = (yx - xy) * t;
            }
        }
	
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        normalize();
        
	return this;
    }

    /**
     * Sets a quaternion from an initial and final vectors.
     * @param start first vector.
     * @param end second vector.
     * @return this quaternion.
     */
    public final Quat setVectorRotation(final Vec3 start, final Vec3 end)
    {
        // Starts from identity so that a zero axis, as from a zero start vector, or a zero angle
        // leaves the identity rotation.
        setIdentity();
        // The temporary axis comes from MemoryAllocator and is handed back by free before the
        // single return.
        final Vec3 rotationAxis = MemoryAllocator.allocVec3();
        rotationAxis.cross(start, end);
        
        // Parallel or opposite vectors have a zero cross product, so an axis perpendicular to
        // start is used instead.
        if (rotationAxis.magnitudeSqr() == 0.0f) {
            // The fallback (-y, x, 0), or (0, -z, y) when x and y are both 0, has zero dot product
            // with start. Example: start (0,0,1) gives (0,-1,0).
            if (start.x != 0.0f || start.y != 0.0f)
                rotationAxis.set(-start.y, start.x, 0.0f);
            else
                rotationAxis.set(0.0f, -start.z, start.y);
        }
        if (rotationAxis.normalize() != 0.0f) {
            final float angle = start.angleOriented(end, rotationAxis);
            if (angle != 0.0f) setAxisAngle(rotationAxis, angle);
        }
        MemoryAllocator.free(rotationAxis);
        return this;
    }

    // Do a spherical linear interpolation between two quaternions.
    public final Quat slerp(final Quat from, final Quat to, final float t) 
    {
        // Both inputs null sets this to identity but returns null. A null from copies to; a null
        // to, or t == 0, copies from; t == 1 copies to. Only other cases interpolate.
        Quat result = this;
        if(from == null) {
            if(to == null) {
                setIdentity();
                result = null;
            } 
            else
                result = set(to);
        } 
        else if(to == null || t == 0.0f)
            result = set(from);
        else if(t == 1.0f)
            result = set(to);
        else {
            float cosom;
            float sinom;
            float scale0, scale1;

            // to is copied so it can be negated without touching the caller's object. Each output
            // line reads only its own component, so this may be from or to.
            final float[] tempTo = {to.x, to.y, to.z, to.w};

            cosom = from.x * to.x + from.y * to.y + from.z * to.z + from.w * to.w;
            // A negative dot product means q and -q are on opposite sides, so to is flipped to the
            // same rotation on from's side to blend the shorter way.
            if(cosom < 0.0f) {
                cosom = -cosom;
                tempTo[0] = -to.x;
                tempTo[1] = -to.y;
                tempTo[2] = -to.z;
                tempTo[3] = -to.w;
            }

            // linear interpolation unless the angle is large enough
            scale0 = 1.0f - t;
            scale1 = t;
            // Spherical weights sin((1-t)ω)/sin ω and sin(tω)/sin ω are used only when cos ω is
            // clearly below 1 and sin ω is not tiny. Otherwise the linear weights stay, and the
            // result is not normalized. Example: identity to (0,0,0.7071,0.7071) at t = 0.5 gives
            // ω = π/4 and weights 0.5412 each, so the result is (0,0,0.3827,0.9239), a 45° turn.
            if(1.0f - cosom > 0.0001f) {
                if(cosom > 1.0f)
                    cosom /= cosom;
                final float omega = MathFunc.acos(cosom);
                sinom  = MathFunc.sin(omega);
                if(MathFunc.abs(sinom) > 0.0001f) {
                    scale0 = MathFunc.sin((1.0f - t) * omega) / sinom;
                    scale1 = MathFunc.sin(t * omega) / sinom;
                }
            }

            this.x = from.x * scale0 + tempTo[0] * scale1;
            this.y = from.y * scale0 + tempTo[1] * scale1;
            this.z = from.z * scale0 + tempTo[2] * scale1;
            this.w = from.w * scale0 + tempTo[3] * scale1;
        }
        return result;
    }
    
    @Override
    public final String toString() {
        return "Quat(" + x + ", " + y + ", " + z + ", " + w + ")";
    }
}
