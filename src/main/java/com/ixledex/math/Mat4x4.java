package com.ixledex.math;

import com.ixledex.camera.Viewport;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.util.IValueCopy;

import java.util.Arrays;

/**
 * A 4 by 4 matrix. The internal representation of the matrix is stored in a transposed
 * row major format. That means the matrix is indexed as follows
 * 
 * <pre>
 *     m[0] m[4] m[8]  m[12]
 * M = m[1] m[5] m[9]  m[13]
 *     m[2] m[6] m[10] m[14]
 *     m[3] m[7] m[11] m[15]
 * </pre>
 * 
 * In order to set a column or row of the matrix this means the following:
 * 
 * To set row n set positions n, n + 4, n + 8, and n + 12. To set column n set
 * positions 4n to 4n + 3.
 */
public final class Mat4x4 implements IValueCopy<Mat4x4>
{
  /**
   * 16 element float array of the matrix cells
   */
  public final float[] m;
  
  /**
   * Create a Mat4x4 with all elements 0.
   */
  public Mat4x4()
  {
    // Java zero-fills the array, so this is the all-zero matrix, not identity.
    m = new float[16];
  }
  
  /**
   * Create Mat4x4 using an array.
   * @param m Float array used directly as the matrix cells.
   * @throws IllegalArgumentException Thrown if array != 16 elements.
   */
  public Mat4x4(float... m) throws IllegalArgumentException
  {
    // This also serves varargs. Sixteen floats are read in column order, so new Mat4x4(1,0,0,0,
    // 0,1,0,0, 0,0,1,0, tx,ty,tz,1) puts the translation in m[12..14].
    if (m == null || m.length != 16)
    {
      throw new IllegalArgumentException();
    }
    // The caller's array becomes the storage itself, not a copy, so later writes through either
    // reference change both. The length check above lets every method assume exactly 16 cells.
    this.m = m;
  }
  
  /**
   * Allocate count number of identity matrices.
   * @param count Number of matrices to allocate
   * @return An array of count size of identity matrices.
   */
  public static final Mat4x4[] allocate(int count)
  {
    // A negative count throws NegativeArraySizeException, and zero gives an empty array. Each slot
    // gets its own instance, so the matrices share no storage.
    Mat4x4[] mat = new Mat4x4[count];
    for (int i = 0; i < count; i++)
    {
      mat[i] = identity();
    }
    return mat;
  }
  
  /**
   * Create an identity matrix.
   */
  public static final Mat4x4 identity()
  {
      Mat4x4 mat = new Mat4x4();
      mat.m[0]  = 1.0f;
      mat.m[5]  = 1.0f;
      mat.m[10] = 1.0f;
      mat.m[15] = 1.0f;
      return mat;
  }
  
  /**
   * Multiply two affine (3 by 4) matrices. A null matrix is treated as identity.
   * @param dst Stores the result of lhv * rhv
   * @param lhv Left hand matrix.
   * @param rhv Right hand matrix.
   * @return The result of lhv * rhv, or null if both matrices are null (dst is then set to identity).
   */
  public static final Mat4x4 multiply(Mat4x4 dst, Mat4x4 lhv, Mat4x4 rhv)
  {
      // dst must not be null on any path. When both inputs are null, dst is set to identity yet
      // null is returned, so callers cannot chain on the result in that case. With a single null
      // input, dst becomes a value copy of the other input.
      if (rhv == null)
      {
        if (lhv == null)
        {
          dst.setIdentity();
          return null;
        }
        return dst.set(lhv);
      }
      if (lhv == null)
      {
        return dst.set(rhv);
      }
      else
      {
        // multiply3x4 reads every input cell before writing, so dst may be the same object as lhv
        // or rhv. It also drops any perspective entries in the bottom rows.
        dst.multiply3x4(lhv, rhv);
      }
      
      return dst;
  }
  
  /**
   * Get the absolute 3x3 matrix.
   */
  public final Mat4x4 abs3x3()
  {
    // This works in place and returns this; the translation column and bottom row are left as they
    // are.
    this.m[0]  = MathFunc.abs(this.m[0]);
    this.m[4]  = MathFunc.abs(this.m[4]);
    this.m[8]  = MathFunc.abs(this.m[8]);
    this.m[1]  = MathFunc.abs(this.m[1]);
    this.m[5]  = MathFunc.abs(this.m[5]);
    this.m[9]  = MathFunc.abs(this.m[9]);
    this.m[2]  = MathFunc.abs(this.m[2]);
    this.m[6]  = MathFunc.abs(this.m[6]);
    this.m[10] = MathFunc.abs(this.m[10]);
    return this;
  }
  
  @Override
  public final Mat4x4 clone()
  {
    // set copies values, so the clone owns a separate array.
    Mat4x4 copy = new Mat4x4();
    copy.set(this);
    
    return copy;
  }
  
  /**
   * Compute and return the determinant of a 4 by 4 matrix.
   * @return The determinant of the matrix.
   */
  public final float determinant()
  {
    // Locals are named column first: m10 is column 1, row 0 (m[4]). That makes m03, m13, m23 and
    // m33 the bottom row.
    float m00 = m[0];
    float m01 = m[1];
    float m02 = m[2];
    float m03 = m[3];
    float m10 = m[4];
    float m11 = m[5];
    float m12 = m[6];
    float m13 = m[7];
    float m20 = m[8];
    float m21 = m[9];
    float m22 = m[10];
    float m23 = m[11];
    float m30 = m[12];
    float m31 = m[13];
    float m32 = m[14];
    float m33 = m[15];
    
    // This is a cofactor expansion along the bottom row. The first product is the upper-left 3x3
    // determinant times m33, so an affine matrix with bottom row 0,0,0,1 gives the same value as
    // determinant3x3().
    return (m00 * (m11 * m22 - m12 * m21)  -  m01 * (m10 * m22 - m12 * m20)   +   (m10 * m21 - m11 * m20) * m02)  *  m33
           + (-m03 * ((m21 * m32 - m22 * m31) * m10  -  (m20 * m32 - m22 * m30) * m11  +  (m20 * m31 - m21 * m30) * m12)
           +  m13 * ((m21 * m32 - m22 * m31) * m00  -  (m20 * m32 - m22 * m30) * m01  +  (m20 * m31 - m21 * m30) * m02)  -
           ((m11 * m32 - m12 * m31) * m00  -  (m32 * m10 - m12 * m30) * m01  +  (m31 * m10 - m30 * m11) * m02) * m23);
  }
  
  /**
   * Compute and return the determinant of a 3 by 3 matrix.
   * @return The determinant of the matrix.
   */
  public final float determinant3x3()
  {
    // Here the local names are array indices (m04 is m[4]), unlike the column/row naming in
    // determinant().
    float m00 = m[0];
    float m01 = m[1];
    float m02 = m[2];
    float m04 = m[4];
    float m05 = m[5];
    float m06 = m[6];
    float m08 = m[8];
    float m09 = m[9];
    float m10 = m[10];
    
    return m00 * (m05 * m10 - m06 * m09)  -  m01 * (m10 * m04 - m06 * m08)  +  (m04 * m09 - m05 * m08) * m02;
  }
  
  /**
   * Given two matrices this will find the 4 value distance between them.
   * @param other Other matrix to calculate the distance between.
   * @return The distance between the two matrices.
   */
  public final float distance(Mat4x4 other)
  {
    float delta;
    float sqrSum = 0.f;
    
    // The result is the square root of the summed squared differences over all 16 cells. Example:
    // identity against the zero matrix gives sqrt(4) = 2.
    for (int i = 0; i < 16; i++)
    {
      delta = m[i] - other.m[i];
      sqrSum += delta * delta;
    }
    
    return MathFunc.sqrt(sqrSum);
  }
  
  @Override
  public final boolean equals(Object other)
  {
    if (this == other)
    {
      return true;
    }
    // The class is final, so the getClass test matches only Mat4x4.
    if (other == null || getClass() != other.getClass())
    {
      return false;
    }
    Mat4x4 rhs = (Mat4x4) other;
    
    boolean equal = true;
    
    // Cells are compared with == and no tolerance; the loop stops at the first mismatch.
    for (int i = 0; i < 16 && equal; i++)
    {
      equal &= m[i] == rhs.m[i];
    }
    
    return equal;
  }
  
  /**
   * Return the Euler angles in XYZ order computed from this matrix. Input matrix
   * must be an orthogonal matrix (ie rotation matrix).
   * @param dst This will store the angles in radians.
   * @return The Euler angles in XYZ order returned in radians.
   */
  public final Vec3 getAnglesXYZ(Vec3 dst)
  {
    Mat4x4 unscaledMatrix = this;
    Vec3   scale          = MemoryAllocator.allocVec3();
    
    getScale3x3(scale);
    // The scale is divided out on a clone, so this matrix is never changed. When the scale is
    // already unit, the original is read directly.
    if (!scale.isUnitVector())
    {
      scale.invert(scale);
      unscaledMatrix = clone().scale3x3(scale);
    }
    // The pooled vector can be freed here because the rest of the method reads only
    // unscaledMatrix.
    MemoryAllocator.free(scale);
    
    float theta;
    float psi;
    float phi;
    
    // setAnglesXYZ stores sin(y) in m[8], so y comes straight back out. asin returns values in
    // [-pi/2, pi/2], so cos(theta) is never negative, and the reciprocal below never flips an
    // atan2 quadrant.
    theta = MathFunc.asin(unscaledMatrix.m[ 8]);
    // Below 0.001 the Y angle is near plus or minus 90 degrees, where X and Z turn about the same
    // axis. X is then fixed at 0 and the whole turn goes into Z. Example: with x = 0 and y = 90
    // degrees, setAnglesXYZ gives m[1] = sin z and m[5] = cos z, so psi = z.
    if (MathFunc.abs(MathFunc.cos(theta)) > 0.001f)
    {
      float recip = 1.f / MathFunc.cos(theta);
      // In setAnglesXYZ, -m[9] = sin x cos y and m[10] = cos x cos y, so phi = x. Likewise, -m[4]
      // and m[0] give z.
      phi = MathFunc.atan2(-unscaledMatrix.m[ 9] * recip, unscaledMatrix.m[10] * recip);
      psi = MathFunc.atan2(-unscaledMatrix.m[ 4] * recip, unscaledMatrix.m[ 0] * recip);
    }
    else
    {
      phi = 0.f;
      psi = MathFunc.atan2(unscaledMatrix.m[1], unscaledMatrix.m[5]);
    }
    // The angles are stored as (x, y, z) = (phi, theta, psi).
    dst.set(phi, theta, psi);
    
    return dst;
  }
  
  /**
   * Return the Euler angles in ZYX order computed from this matrix. Input matrix
   * must be an orthogonal matrix (ie rotation matrix).
   * @param dst This will store the angles in radians.
   * @return The Euler angles in ZYX order returned in radians.
   */
  public final Vec3 getAnglesZYX(Vec3 dst)
  {
    Mat4x4 unscaledMatrix = this;
    Vec3   scale          = MemoryAllocator.allocVec3();
    
    getScale3x3(scale);
    if (!scale.isUnitVector())
    {
      scale.invert(scale);
      unscaledMatrix = clone().scale3x3(scale);
    }
    MemoryAllocator.free(scale);
    
    float theta;
    float psi;
    float phi;
    
    // setAnglesZYX stores -sin(y) in m[2], hence the negation.
    theta = MathFunc.asin(-unscaledMatrix.m[2]);
    // This branch covers Y near plus or minus 90 degrees, where X is set to 0. Example: with x = 0
    // and y = 90 degrees, setAnglesZYX gives m[4] = -sin z and m[5] = cos z, so psi = z.
    if (MathFunc.abs(MathFunc.cos(theta)) > 0.001f)
    {
      float recip = 1.f / MathFunc.cos(theta);
      // m[6] = cos y sin x and m[10] = cos y cos x give phi = x. Likewise, m[1] and m[0] give psi
      // = z.
      phi = MathFunc.atan2(unscaledMatrix.m[ 6] * recip, unscaledMatrix.m[10] * recip);
      psi = MathFunc.atan2(unscaledMatrix.m[ 1] * recip, unscaledMatrix.m[ 0] * recip);
    }
    else
    {
      phi = 0.f;
      psi = MathFunc.atan2(-unscaledMatrix.m[4], unscaledMatrix.m[5]);
    }
    dst.set(phi, theta, psi);
    
    return dst;
  }
  
  /**
   * Get the matrix X axis. If the matrix is scaled or skewed this will not be a unit vector.
   * The X element will be interpreted as the 0'th column in the matrix.
   * @param dst The vector to receive the (scaled) result.
   * @return The (scaled) matrix x axis.
   */
  public final Vec3 getAxisX(Vec3 dst)
  {
    dst.set(m[0], m[1], m[2]);
    return dst;
  }
  
  /**
   * Get the matrix Y axis. If the matrix is scaled or skewed this will not be a unit vector.
   * The Y element will be interpreted as the 1st column in the matrix.
   * @param dst The vector to receive the (scaled) result.
   * @return The (scaled) matrix y axis.
   */
  public final Vec3 getAxisY(Vec3 dst)
  {
    dst.set(m[4], m[5], m[6]);
    return dst;
  }
  
  /**
   * Get the matrix Z axis. If the matrix is scaled or skewed this will not be a unit vector.
   * The Z element will be interpreted as the 2nd column in the matrix.
   * @param dst The vector to receive the (scaled) result.
   * @return The (scaled) matrix z axis.
   */
  public final Vec3 getAxisZ(Vec3 dst)
  {
    dst.set(m[8], m[9], m[10]);
    return dst;
  }
  
  /**
   * Construct a 'forward' vector corresponding to this matrix. If this matrix
   * is passed to lookAt() the Camera will look in the direction of the 'forward'
   * vector.
   * @param dst The vector to receive the result.
   * @return A vector representing the forward direction.
   */
  public final Vec3 getLookAtForward(Vec3 dst)
  {
    // lookAt stores the negated forward axis in the third row (m[2], m[6], m[10]), so negating it
    // again gives forward back.
    dst.set(-m[2], -m[6], -m[10]);
    return dst;
  }
  
  /**
   * Construct a 'left' vector corresponding to this look-at matrix.
   * @param dst The vector to receive the result.
   * @return A vector representing the left direction.
   */
  public final Vec3 getLookAtLeft(Vec3 dst)
  {
    // lookAt stores the negated left axis in the first row, hence the negation here.
    dst.set(-m[0], -m[4], -m[8]);
    return dst;
  }
  
  /**
   * Construct the position of a look-at matrix. If this matrix is passed to the
   * lookAt function this position is the Camera position.
   * @param dst This will receive the eye position for this matrix.
   * @return The eye position of a look-at matrix.
   */
  public final Vec3 getLookAtPosition(Vec3 dst)
  {
    // lookAt stores the translation t = -R * eye, with the axes in the rows of R. Negating t and
    // applying R transposed gives the eye back, which holds only while R is orthonormal.
    dst.set(-m[12], -m[13], -m[14]);
    return transformTransposed(dst, dst);
  }
  
  /**
   * Get the rotation corresponding to this LookAt matrix.
   * @param dst The quaternion to receive the resulting rotation.
   * @return The resulting rotation quaternion.
   */
  public final Quat getLookAtRotation(Quat dst)
  {
    dst.setLookAtMatrix(this);
    return dst;
  }
  
  /**
   * Construct an 'up' vector corresponding to this look-at matrix.
   * @param dst The vector to receive the result.
   * @return A vector representing the up direction.
   */
  public final Vec3 getLookAtUp(Vec3 dst)
  {
    // The up axis is stored unnegated in the second row.
    dst.set(m[1], m[5], m[9]);
    return dst;
  }
  
  /**
   * Returns the far distance of this perspective transformation matrix.
   * @return Far distance of this perspective transformation matrix.
   */
  public final float getPerspectiveFar()
  {
    // For the layout set by setPerspectiveProjection or setFrustumProjection, m[10] = (n + f) / (n
    // - f) and m[14] = 2nf / (n - f). Example: with n = 1 and f = 3, m[10] = -2 and m[14] = -3, so
    // far = -3 / (-2 + 1) = 3.
    return m[14] / (m[10] + 1.f);
  }
  
  /**
   * Returns the near distance of this perspective transformation matrix.
   * @return Near distance of this perspective transformation matrix.
   */
  public final float getPerspectiveNear()
  {
    // In the same example, near = -3 / (-2 - 1) = 1. The result has no meaning for an orthographic
    // matrix, whose m[10] and m[14] have other forms.
    return m[14] / (m[10] - 1.f);
  }
  
  /**
   * Get the unit quaternion rotation component of this matrix, and the scaling component.
   * Input matrix must be an orthogonal matrix (ie rotation matrix) possibly
   * multiplied by a scale component. Matrix must not be further transformed by translation
   * or perspective.
   * @param quat    This quaternion will receive the rotation.
   * @param scale   This vector will receive the scaling.
   */
  public final void getRotationAndScale(Quat quat, Vec3 scale)
  {
    // The work is done on a pooled copy, so this matrix is never changed; the copy is freed at the
    // end.
    Mat4x4 matrix = MemoryAllocator.allocMat();
    matrix.set(this);
    
    getScale3x3(scale);
    
    if (!scale.isUnitVector())
    {
      Vec3 scaleInv = MemoryAllocator.allocVec3();
      
      scaleInv.invert(scale);
      matrix.scale3x3(scaleInv);
      
      MemoryAllocator.free(scaleInv);
    }
    
    // A negative determinant means one axis is mirrored, which no quaternion can express. The X
    // column is negated to make a proper rotation, and the mirror is handed back as a negative X
    // scale below. With a bottom row of 0,0,0,1 the sign equals that of the 3x3 part.
    boolean flippedAxis = matrix.determinant() < 0;
    if (flippedAxis)
    {
      matrix.m[0] = -matrix.m[0];
      matrix.m[1] = -matrix.m[1];
      matrix.m[2] = -matrix.m[2];
    }
    
    // This must run after the flip so the quaternion sees a proper rotation.
    quat.setRotationMatrix(matrix);
    
    if (flippedAxis)
    {
      scale.x = -scale.x;
    }
    
    MemoryAllocator.free(matrix);
  }
  
  /**
   * @param dst The vector to receive the result.
   * @return The (scaled) 3 value axis scale.
   */
  public final Vec3 getScale(Vec3 dst)
  {
    // Each value is the length of one column, including its bottom-row entry. For an affine matrix
    // that entry is 0, so the result equals getScale3x3. Example: identity scaled by (2, 3, 4)
    // gives (2, 3, 4).
    float m00 = m[ 0];
    float m01 = m[ 1];
    float m02 = m[ 2];
    float m03 = m[ 3];
    float m10 = m[ 4];
    float m11 = m[ 5];
    float m12 = m[ 6];
    float m13 = m[ 7];
    float m20 = m[ 8];
    float m21 = m[ 9];
    float m22 = m[10];
    float m23 = m[11];
    
    dst.set(MathFunc.sqrt(m00 * m00 + m01 * m01 + m02 * m02 + m03 * m03),
                 MathFunc.sqrt(m10 * m10 + m11 * m11 + m12 * m12 + m13 * m13),
                 MathFunc.sqrt(m20 * m20 + m21 * m21 + m22 * m22 + m23 * m23));
    return dst;
  }
  
  /**
   * Get the 3 value scale corresponding to this scaling matrix.
   * The scale is assumed to be embedded in the 3x3 sub-matrix of this matrix.
   * @param dst The vector to receive the result.
   * @return The (scaled) 3 value axis scale.
   */
  public final Vec3 getScale3x3(Vec3 dst)
  {
    float m00 = m[ 0];
    float m01 = m[ 1];
    float m02 = m[ 2];
    float m10 = m[ 4];
    float m11 = m[ 5];
    float m12 = m[ 6];
    float m20 = m[ 8];
    float m21 = m[ 9];
    float m22 = m[10];
    
    // These are the column lengths of the upper-left 3x3. Rotation keeps lengths, so a rotation
    // scaled by (2, 3, 4) gives back (2, 3, 4), and a mirrored axis still gives a positive length.
    dst.set(MathFunc.sqrt(m00 * m00 + m01 * m01 + m02 * m02),
                   MathFunc.sqrt(m10 * m10 + m11 * m11 + m12 * m12),
                   MathFunc.sqrt(m20 * m20 + m21 * m21 + m22 * m22));
    return dst;
  }
  
  /**
   * Get the translation component of this matrix in local coordinates. Note that for a perspective
   * transformation matrix you might need to divide by the w-value.
   * @param dst This vector will receive the resulting translation.
   * @return The translation component of this matrix in local coordinates.
   */
  public final Vec3 getTranslationLocal(Vec3 dst)
  {
    dst.set(m[12], m[13], m[14]);
    // The transposed 3x3 is applied to the translation. Example: after setRotationZ(90 degrees)
    // with translation (1, 0, 0), this returns (0, -1, 0).
    return transformTransposed(dst, dst);
  }
  
  /**
   * Get the translation component of this matrix in world coordinates. Note that for a perspective
   * transformation matrix you might need to divide by the w-value.
   * @param dst This vector will receive the resulting translation.
   * @return The translation component of this matrix in world coordinates.
   */
  public final Vec3 getTranslationWorld(Vec3 dst)
  {
    dst.set(m[12], m[13], m[14]);
    return dst;
  }
  
  /**
   * Construct a hashCode for this matrix.
   * @return A hashCode for this matrix.
   */
  @Override
  public final int hashCode()
  {
    return  Arrays.hashCode(m);
  }
  
  /**
   * Calculate the inverse of another matrix.
   * @param mat The matrix to invert.
   * @return this
   */
  public final Mat4x4 inverse(Mat4x4 mat)
  {
      // Only an exact zero is rejected; a nearly singular matrix passes and gives very large
      // entries. The check comes before any write, so this is unchanged when it throws.
      float det = mat.determinant();
      if (det == 0)
      {
          throw new IllegalArgumentException("Determinant is 0");
      }
      
      float recip = 1.f / det;
      
      // Each t is a cofactor divided by the determinant. All 16 are computed from mat before any
      // cell of this is written, so mat may be this for an in-place inverse.
      float t11 = (mat.m[ 5] * (mat.m[10] * mat.m[15] - mat.m[11] * mat.m[14]) +
                   mat.m[ 6] * (mat.m[11] * mat.m[13] - mat.m[ 9] * mat.m[15]) +
                   mat.m[ 7] * (mat.m[ 9] * mat.m[14] - mat.m[10] * mat.m[13])) * recip;
      float t12 = (mat.m[ 9] * (mat.m[ 2] * mat.m[15] - mat.m[ 3] * mat.m[14]) +
                   mat.m[10] * (mat.m[ 3] * mat.m[13] - mat.m[ 1] * mat.m[15]) +
                   mat.m[11] * (mat.m[ 1] * mat.m[14] - mat.m[ 2] * mat.m[13])) * recip;
      float t13 = (mat.m[13] * (mat.m[ 2] * mat.m[ 7] - mat.m[ 3] * mat.m[ 6]) +
                   mat.m[14] * (mat.m[ 3] * mat.m[ 5] - mat.m[ 1] * mat.m[ 7]) +
                   mat.m[15] * (mat.m[ 1] * mat.m[ 6] - mat.m[ 2] * mat.m[ 5])) * recip;
      float t14 = (mat.m[ 1] * (mat.m[ 7] * mat.m[10] - mat.m[ 6] * mat.m[11]) +
                   mat.m[ 2] * (mat.m[ 5] * mat.m[11] - mat.m[ 7] * mat.m[ 9]) +
                   mat.m[ 3] * (mat.m[ 6] * mat.m[ 9] - mat.m[ 5] * mat.m[10])) * recip;
      float t21 = (mat.m[ 6] * (mat.m[ 8] * mat.m[15] - mat.m[11] * mat.m[12]) +
            		    mat.m[ 7] * (mat.m[10] * mat.m[12] - mat.m[ 8] * mat.m[14]) +
            		    mat.m[ 4] * (mat.m[11] * mat.m[14] - mat.m[10] * mat.m[15])) * recip;
      float t22 = (mat.m[10] * (mat.m[ 0] * mat.m[15] - mat.m[ 3] * mat.m[12]) +
            		    mat.m[11] * (mat.m[ 2] * mat.m[12] - mat.m[ 0] * mat.m[14]) +
            		    mat.m[ 8] * (mat.m[ 3] * mat.m[14] - mat.m[ 2] * mat.m[15])) * recip;
      float t23 = (mat.m[14] * (mat.m[ 0] * mat.m[ 7] - mat.m[ 3] * mat.m[ 4]) +
            		    mat.m[15] * (mat.m[ 2] * mat.m[ 4] - mat.m[ 0] * mat.m[ 6]) +
            		    mat.m[12] * (mat.m[ 3] * mat.m[ 6] - mat.m[ 2] * mat.m[ 7])) * recip;
      float t24 = (mat.m[ 2] * (mat.m[ 7] * mat.m[ 8] - mat.m[ 4] * mat.m[11]) +
            		    mat.m[ 3] * (mat.m[ 4] * mat.m[10] - mat.m[ 6] * mat.m[ 8]) +
            		    mat.m[ 0] * (mat.m[ 6] * mat.m[11] - mat.m[ 7] * mat.m[10])) * recip;
      float t31 = (mat.m[ 7] * (mat.m[ 8] * mat.m[13] - mat.m[ 9] * mat.m[12]) +
            		    mat.m[ 4] * (mat.m[ 9] * mat.m[15] - mat.m[11] * mat.m[13]) +
            		    mat.m[ 5] * (mat.m[11] * mat.m[12] - mat.m[ 8] * mat.m[15])) * recip;
      float t32 = (mat.m[11] * (mat.m[ 0] * mat.m[13] - mat.m[ 1] * mat.m[12]) +
            		    mat.m[ 8] * (mat.m[ 1] * mat.m[15] - mat.m[ 3] * mat.m[13]) +
            		    mat.m[ 9] * (mat.m[ 3] * mat.m[12] - mat.m[ 0] * mat.m[15])) * recip;
      float t33 = (mat.m[15] * (mat.m[ 0] * mat.m[ 5] - mat.m[ 1] * mat.m[ 4]) +
            		    mat.m[12] * (mat.m[ 1] * mat.m[ 7] - mat.m[ 3] * mat.m[ 5]) +
            		    mat.m[13] * (mat.m[ 3] * mat.m[ 4] - mat.m[ 0] * mat.m[ 7])) * recip;
      float t34 = (mat.m[ 3] * (mat.m[ 5] * mat.m[ 8] - mat.m[ 4] * mat.m[ 9]) +
            		    mat.m[ 0] * (mat.m[ 7] * mat.m[ 9] - mat.m[ 5] * mat.m[11]) +
            		    mat.m[ 1] * (mat.m[ 4] * mat.m[11] - mat.m[ 7] * mat.m[ 8])) * recip;
      float t41 = (mat.m[ 4] * (mat.m[10] * mat.m[13] - mat.m[ 9] * mat.m[14]) +
            		    mat.m[ 5] * (mat.m[ 8] * mat.m[14] - mat.m[10] * mat.m[12]) +
            		    mat.m[ 6] * (mat.m[ 9] * mat.m[12] - mat.m[ 8] * mat.m[13])) * recip;
      float t42 = (mat.m[ 8] * (mat.m[ 2] * mat.m[13] - mat.m[ 1] * mat.m[14]) +
            		    mat.m[ 9] * (mat.m[ 0] * mat.m[14] - mat.m[ 2] * mat.m[12]) +
            		    mat.m[10] * (mat.m[ 1] * mat.m[12] - mat.m[ 0] * mat.m[13])) * recip;
      float t43 = (mat.m[12] * (mat.m[ 2] * mat.m[ 5] - mat.m[ 1] * mat.m[ 6]) +
            		    mat.m[13] * (mat.m[ 0] * mat.m[ 6] - mat.m[ 2] * mat.m[ 4]) +
            		    mat.m[14] * (mat.m[ 1] * mat.m[ 4] - mat.m[ 0] * mat.m[ 5])) * recip;
      float t44 = (mat.m[ 0] * (mat.m[ 5] * mat.m[10] - mat.m[ 6] * mat.m[ 9]) +
                   mat.m[ 1] * (mat.m[ 6] * mat.m[ 8] - mat.m[ 4] * mat.m[10]) +
                   mat.m[ 2] * (mat.m[ 4] * mat.m[ 9] - mat.m[ 5] * mat.m[ 8])) * recip;
      
      m[ 0] = t11;
      m[ 1] = t12;
      m[ 2] = t13;
      m[ 3] = t14;
      m[ 4] = t21;
      m[ 5] = t22;
      m[ 6] = t23;
      m[ 7] = t24;
      m[ 8] = t31;
      m[ 9] = t32;
      m[10] = t33;
      m[11] = t34;
      m[12] = t41;
      m[13] = t42;
      m[14] = t43;
      m[15] = t44;
      return this;
  }
  
  /**
   * Calculate the inverse of a 3x3 matrix. The 3x3 matrix is assumed to be embedded in the upper
   * left corner of this matrix
   * @param mat The matrix to invert.
   * @return this
   */
  public final Mat4x4 inverse3x3(Mat4x4 mat)
  {
    // Only the upper-left 3x3 of mat is used, and only the same nine cells of this are written.
    // This therefore keeps its own translation and bottom row, which need not match mat's.
    float det = mat.determinant3x3();
    if (det == 0)
    {
      throw new IllegalArgumentException("Determinant is 0");
    }
    
    float recip = 1.f / det;
    // All nine values are computed before writing, so mat may be this.
    float t11 = (mat.m[5] * mat.m[10] - mat.m[6] * mat.m[ 9]) * recip;
    float t12 = (mat.m[9] * mat.m[ 2] - mat.m[10] * mat.m[1]) * recip;
    float t13 = (mat.m[1] * mat.m[ 6] - mat.m[ 2] * mat.m[5]) * recip;
    float t21 = (mat.m[6] * mat.m[ 8] - mat.m[ 4] * mat.m[10]) * recip;
    float t22 = (mat.m[10] * mat.m[ 0] - mat.m[ 8] * mat.m[2]) * recip;
    float t23 = (mat.m[2] * mat.m[ 4] - mat.m[ 0] * mat.m[6]) * recip;
    float t31 = (mat.m[4] * mat.m[ 9] - mat.m[ 5] * mat.m[8]) * recip;
    float t32 = (mat.m[8] * mat.m[ 1] - mat.m[ 9] * mat.m[0]) * recip;
    float t33 = (mat.m[0] * mat.m[ 5] - mat.m[ 1] * mat.m[4]) * recip;
    
    m[0] = t11;
    m[1] = t12;
    m[2] = t13;
    m[4] = t21;
    m[5] = t22;
    m[6] = t23;
    m[8] = t31;
    m[9] = t32;
    m[10] = t33;
    
    return this;
  }
  
  /**
   * Calculate the inverse of another matrix, then transpose that.
   * @param mat The matrix to invert.
   * @return this
   */
  public final Mat4x4 inverseTranspose(Mat4x4 mat)
  {
      // These are the same cofactors as in inverse(Mat4x4); only the write order differs.
      float det = mat.determinant();
      if (det == 0)
      {
          throw new IllegalArgumentException("Determinant is 0");
      }
      
      float recip = 1.f / det;
      
      float t11 = (mat.m[ 5] * (mat.m[10] * mat.m[15] - mat.m[11] * mat.m[14]) +
                   mat.m[ 6] * (mat.m[11] * mat.m[13] - mat.m[ 9] * mat.m[15]) +
                   mat.m[ 7] * (mat.m[ 9] * mat.m[14] - mat.m[10] * mat.m[13])) * recip;
      float t12 = (mat.m[ 9] * (mat.m[ 2] * mat.m[15] - mat.m[ 3] * mat.m[14]) +
                   mat.m[10] * (mat.m[ 3] * mat.m[13] - mat.m[ 1] * mat.m[15]) +
                   mat.m[11] * (mat.m[ 1] * mat.m[14] - mat.m[ 2] * mat.m[13])) * recip;
      float t13 = (mat.m[13] * (mat.m[ 2] * mat.m[ 7] - mat.m[ 3] * mat.m[ 6]) +
                   mat.m[14] * (mat.m[ 3] * mat.m[ 5] - mat.m[ 1] * mat.m[ 7]) +
                   mat.m[15] * (mat.m[ 1] * mat.m[ 6] - mat.m[ 2] * mat.m[ 5])) * recip;
      float t14 = (mat.m[ 1] * (mat.m[ 7] * mat.m[10] - mat.m[ 6] * mat.m[11]) +
                   mat.m[ 2] * (mat.m[ 5] * mat.m[11] - mat.m[ 7] * mat.m[ 9]) +
                   mat.m[ 3] * (mat.m[ 6] * mat.m[ 9] - mat.m[ 5] * mat.m[10])) * recip;
      float t21 = (mat.m[ 6] * (mat.m[ 8] * mat.m[15] - mat.m[11] * mat.m[12]) +
          		    mat.m[ 7] * (mat.m[10] * mat.m[12] - mat.m[ 8] * mat.m[14]) +
          		    mat.m[ 4] * (mat.m[11] * mat.m[14] - mat.m[10] * mat.m[15])) * recip;
      float t22 = (mat.m[10] * (mat.m[ 0] * mat.m[15] - mat.m[ 3] * mat.m[12]) +
          		    mat.m[11] * (mat.m[ 2] * mat.m[12] - mat.m[ 0] * mat.m[14]) +
          		    mat.m[ 8] * (mat.m[ 3] * mat.m[14] - mat.m[ 2] * mat.m[15])) * recip;
      float t23 = (mat.m[14] * (mat.m[ 0] * mat.m[ 7] - mat.m[ 3] * mat.m[ 4]) +
          		    mat.m[15] * (mat.m[ 2] * mat.m[ 4] - mat.m[ 0] * mat.m[ 6]) +
          		    mat.m[12] * (mat.m[ 3] * mat.m[ 6] - mat.m[ 2] * mat.m[ 7])) * recip;
      float t24 = (mat.m[ 2] * (mat.m[ 7] * mat.m[ 8] - mat.m[ 4] * mat.m[11]) +
          		    mat.m[ 3] * (mat.m[ 4] * mat.m[10] - mat.m[ 6] * mat.m[ 8]) +
          		    mat.m[ 0] * (mat.m[ 6] * mat.m[11] - mat.m[ 7] * mat.m[10])) * recip;
      float t31 = (mat.m[ 7] * (mat.m[ 8] * mat.m[13] - mat.m[ 9] * mat.m[12]) +
          		    mat.m[ 4] * (mat.m[ 9] * mat.m[15] - mat.m[11] * mat.m[13]) +
          		    mat.m[ 5] * (mat.m[11] * mat.m[12] - mat.m[ 8] * mat.m[15])) * recip;
      float t32 = (mat.m[11] * (mat.m[ 0] * mat.m[13] - mat.m[ 1] * mat.m[12]) +
          		    mat.m[ 8] * (mat.m[ 1] * mat.m[15] - mat.m[ 3] * mat.m[13]) +
          		    mat.m[ 9] * (mat.m[ 3] * mat.m[12] - mat.m[ 0] * mat.m[15])) * recip;
      float t33 = (mat.m[15] * (mat.m[ 0] * mat.m[ 5] - mat.m[ 1] * mat.m[ 4]) +
          		    mat.m[12] * (mat.m[ 1] * mat.m[ 7] - mat.m[ 3] * mat.m[ 5]) +
          		    mat.m[13] * (mat.m[ 3] * mat.m[ 4] - mat.m[ 0] * mat.m[ 7])) * recip;
      float t34 = (mat.m[ 3] * (mat.m[ 5] * mat.m[ 8] - mat.m[ 4] * mat.m[ 9]) +
          		    mat.m[ 0] * (mat.m[ 7] * mat.m[ 9] - mat.m[ 5] * mat.m[11]) +
          		    mat.m[ 1] * (mat.m[ 4] * mat.m[11] - mat.m[ 7] * mat.m[ 8])) * recip;
      float t41 = (mat.m[ 4] * (mat.m[10] * mat.m[13] - mat.m[ 9] * mat.m[14]) +
          		    mat.m[ 5] * (mat.m[ 8] * mat.m[14] - mat.m[10] * mat.m[12]) +
          		    mat.m[ 6] * (mat.m[ 9] * mat.m[12] - mat.m[ 8] * mat.m[13])) * recip;
      float t42 = (mat.m[ 8] * (mat.m[ 2] * mat.m[13] - mat.m[ 1] * mat.m[14]) +
          		    mat.m[ 9] * (mat.m[ 0] * mat.m[14] - mat.m[ 2] * mat.m[12]) +
          		    mat.m[10] * (mat.m[ 1] * mat.m[12] - mat.m[ 0] * mat.m[13])) * recip;
      float t43 = (mat.m[12] * (mat.m[ 2] * mat.m[ 5] - mat.m[ 1] * mat.m[ 6]) +
          		    mat.m[13] * (mat.m[ 0] * mat.m[ 6] - mat.m[ 2] * mat.m[ 4]) +
          		    mat.m[14] * (mat.m[ 1] * mat.m[ 4] - mat.m[ 0] * mat.m[ 5])) * recip;
      float t44 = (mat.m[ 0] * (mat.m[ 5] * mat.m[10] - mat.m[ 6] * mat.m[ 9]) +
                   mat.m[ 1] * (mat.m[ 6] * mat.m[ 8] - mat.m[ 4] * mat.m[10]) +
                   mat.m[ 2] * (mat.m[ 4] * mat.m[ 9] - mat.m[ 5] * mat.m[ 8])) * recip;
      
      // t21 lands in m[1], where inverse() puts t12, so the result is the transpose of the
      // inverse. That is the matrix that maps plane equations and normals. Every value is read
      // first, so mat may be this, and obliqueClipPlane relies on that.
      m[ 0] = t11;
      m[ 1] = t21;
      m[ 2] = t31;
      m[ 3] = t41;
      m[ 4] = t12;
      m[ 5] = t22;
      m[ 6] = t32;
      m[ 7] = t42;
      m[ 8] = t13;
      m[ 9] = t23;
      m[10] = t33;
      m[11] = t43;
      m[12] = t14;
      m[13] = t24;
      m[14] = t34;
      m[15] = t44;
      
      return this;
  }
  
  /**
   * Check if the matrix is identity.
   * @return True if matrix is identity.
   */
  public final boolean isIdentity()
  {
      // The comparison is exact, so any rounding, such as a rotation by 2 * pi, returns false.
      return m[0] == 1.f && m[4] == 0.f  && m[8 ] == 0.f && m[12] == 0.f &&
           m[1] == 0.f && m[5] == 1.f  && m[9 ] == 0.f && m[13] == 0.f &&
           m[2] == 0.f && m[6] == 0.f  && m[10] == 1.f && m[14] == 0.f &&
           m[3] == 0.f && m[7] == 0.f  && m[11] == 0.f && m[15] == 1.f;
  }
  
  /**
   * Set this matrix to be a "view" matrix for the camera fixed at the specified eye point
   * looking at the specified point. It is the inverse of a Translation matrix by eye, combined with a
   * rotation to 'look' at the target.
   * @param eyePosX  X coordinate of the eye position in world space.
   * @param eyePosY  Y coordinate of the eye position in world space.
   * @param eyePosZ  Z coordinate of the eye position in world space.
   * @param lookAtX  X coordinate of the point the camera looks at.
   * @param lookAtY  Y coordinate of the point the camera looks at.
   * @param lookAtZ  Z coordinate of the point the camera looks at.
   * @param upX      X component of the camera's 'up' direction.
   * @param upY      Y component of the camera's 'up' direction.
   * @param upZ      Z component of the camera's 'up' direction.
   * @return this
   */
  public final Mat4x4 lookAt(float eyePosX, float eyePosY, float eyePosZ,
  													 					 float lookAtX, float lookAtY, float lookAtZ,
  													 					 float  upX   , float  upY   , float  upZ)
  {
  	Vec3 eyePos = MemoryAllocator.allocVec3();
  	Vec3 up			= MemoryAllocator.allocVec3();
  	Vec3 forward= MemoryAllocator.allocVec3();
  	Vec3 left   = MemoryAllocator.allocVec3();
        
  	eyePos.set(eyePosX, eyePosY, eyePosZ);
        
  	up.set(upX, upY, upZ);
  	up.normalize();
        
  	// Eye and target must differ, or the direction has zero length and cannot be normalized.
  	forward.set(lookAtX - eyePosX, lookAtY - eyePosY, lookAtZ - eyePosZ);
  	forward.normalize();
        
  	// up must not be parallel to the view direction, or the cross product is zero. Example: up (0,
  	// 1, 0) and forward (0, 0, -1) give left (-1, 0, 0).
  	left.cross(up, forward);
  	left.normalize();
        
  	// Rebuilding up from forward and left makes the three axes mutually perpendicular even when
  	// the given up was tilted.
  	up.cross(forward, left);
  	up.normalize();
        
  	lookAt(left, up, forward, eyePos);
        
  	// Each pooled vector taken above is freed before returning.
  	MemoryAllocator.free(eyePos);
  	MemoryAllocator.free(up);
  	MemoryAllocator.free(forward);
  	MemoryAllocator.free(left);
        
  	return this;
  }
  
  /**
   * Set this matrix to contain the same information as a look-at matrix.
   * @param quat The rotation of the look-at matrix.
   * @param pos The position of the look-at matrix.
   * @return this
   */
  public final Mat4x4 lookAt(Quat quat, Vec3 pos)
  {
  	quat.getLookAtMatrix(this);
  	// The translation below reads the rotation rows, so it must come after getLookAtMatrix.
  	float x = -pos.x;
  	float y = -pos.y;
  	float z = -pos.z;
        
  	// Translation is the negated position rotated into view space
  	this.m[12] = this.m[0] * x + this.m[4] * y + this.m[8] * z;
  	this.m[13] = this.m[1] * x + this.m[5] * y + this.m[9] * z;
  	this.m[14] = this.m[2] * x + this.m[6] * y + this.m[10] * z;
  	// The bottom row is set explicitly so the result is affine whatever this held before.
  	this.m[3 ] = 0;
  	this.m[7 ] = 0;
  	this.m[11] = 0;
  	this.m[15] = 1;
        
  	return this;
  }
  
  /**
   * Set this matrix to be a "view" matrix for the camera fixed at the specified eye point
   * looking at the specified point. It is the inverse of a Translation matrix by eye, combined
   * with a rotation to 'look' at the target.
   * @param eyePos The vec3 holding the eye's position in world coordinates.
   * @param forward The vec3 holding the point in world coordinates the camera looks at.
   * @param up The vec3 holding the vector in world coordinates that describes the camera's 'up' direction.
   * @return this
   */
  public final Mat4x4 lookAt(Vec3 eyePos, Vec3 forward, Vec3 up)
  {
    Vec3  upUnit  = MemoryAllocator.allocVec3();
    Vec3  fwdUnit = MemoryAllocator.allocVec3();
    Vec3  leftUnit= MemoryAllocator.allocVec3();
      
    upUnit.set(up);
    upUnit.normalize();
      
    // Despite its name, forward is used as a target point: the view direction is forward - eyePos.
    fwdUnit.subtract(forward, eyePos);
    fwdUnit.normalize();
      
    leftUnit.cross(upUnit, fwdUnit);
    leftUnit.normalize();
      
    upUnit.cross(fwdUnit, leftUnit);
    upUnit.normalize();
      
    lookAt(leftUnit, upUnit, fwdUnit, eyePos);
    
    MemoryAllocator.free(upUnit);
    MemoryAllocator.free(fwdUnit);
    MemoryAllocator.free(leftUnit);
    
    return this;
  }
  
  /**
   * Set this matrix to be a "view" matrix for the camera fixed at the specified eye point
   * looking in direction. It is the inverse of a Translation matrix by eye, combined with a
   * rotation to 'look' at direction
   * @param left The unit 'left' axis of the camera.
   * @param up The unit 'up' axis of the camera.
   * @param forward The unit 'forward' axis of the camera.
   * @param pos The eye position.
   * @return this
   */
  public final Mat4x4 lookAt(Vec3 left, Vec3 up, Vec3 forward, Vec3 pos)
  {
  	// Rotation from the camera axes, translation from the eye position
      m[ 0] = -left.x;
      // The axes are stored as rows, so the rotation maps world directions into camera space, and
      // the left and forward rows are negated. Example: left (-1, 0, 0), up (0, 1, 0) and forward
      // (0, 0, -1) give the identity rotation.
      m[ 4] = -left.y;
      m[ 8] = -left.z;
      m[ 3] = 0;
      m[ 1] = up.x;
      m[ 5] = up.y;
      m[ 9] = up.z;
      m[ 7] = 0;
      m[ 2] = -forward.x;
      m[ 6] = -forward.y;
      m[10] = -forward.z;
      m[11] = 0;
      // The translation is -(R * pos). Row 0 is -left, so its entry is left . pos; row 1 is up,
      // giving -up . pos; row 2 is -forward, giving forward . pos. Example: with the identity
      // rotation above and pos (0, 0, 5), m[14] = -5, so the eye maps to the origin.
      m[12] = left.x * pos.x + left.y * pos.y + left.z * pos.z;
      m[13] = -up.x * pos.x + -up.y * pos.y + -up.z * pos.z;
      m[14] = forward.x * pos.x + forward.y * pos.y + forward.z * pos.z;
      m[15] = 1;
      
      return this;
  }
  
  /**
   * @param lhv Left hand matrix.
   * @param rhv Right hand matrix.
   * @return this matrix, with lhv * rhv
   */
  public final Mat4x4 multiply(Mat4x4 lhv, Mat4x4 rhv)
  {
    // this = lhv * rhv in column-major terms. Every product is formed before any cell is written,
    // so either argument may be this.
    float nm0  = rhv.m[ 0] * lhv.m[ 0] + rhv.m[ 1] * lhv.m[ 4] + rhv.m[ 2] * lhv.m[ 8] + rhv.m[ 3] * lhv.m[12];
    float nm1  = rhv.m[ 0] * lhv.m[ 1] + rhv.m[ 1] * lhv.m[ 5] + rhv.m[ 2] * lhv.m[ 9] + rhv.m[ 3] * lhv.m[13];
    float nm2  = rhv.m[ 0] * lhv.m[ 2] + rhv.m[ 1] * lhv.m[ 6] + rhv.m[ 2] * lhv.m[10] + rhv.m[ 3] * lhv.m[14];
    float nm3  = rhv.m[ 0] * lhv.m[ 3] + rhv.m[ 1] * lhv.m[ 7] + rhv.m[ 2] * lhv.m[11] + rhv.m[ 3] * lhv.m[15];
    float nm4  = rhv.m[ 4] * lhv.m[ 0] + rhv.m[ 5] * lhv.m[ 4] + rhv.m[ 6] * lhv.m[ 8] + rhv.m[ 7] * lhv.m[12];
    float nm5  = rhv.m[ 4] * lhv.m[ 1] + rhv.m[ 5] * lhv.m[ 5] + rhv.m[ 6] * lhv.m[ 9] + rhv.m[ 7] * lhv.m[13];
    float nm6  = rhv.m[ 4] * lhv.m[ 2] + rhv.m[ 5] * lhv.m[ 6] + rhv.m[ 6] * lhv.m[10] + rhv.m[ 7] * lhv.m[14];
    float nm7  = rhv.m[ 4] * lhv.m[ 3] + rhv.m[ 5] * lhv.m[ 7] + rhv.m[ 6] * lhv.m[11] + rhv.m[ 7] * lhv.m[15];
    float nm8  = rhv.m[ 8] * lhv.m[ 0] + rhv.m[ 9] * lhv.m[ 4] + rhv.m[10] * lhv.m[ 8] + rhv.m[11] * lhv.m[12];
    float nm9  = rhv.m[ 8] * lhv.m[ 1] + rhv.m[ 9] * lhv.m[ 5] + rhv.m[10] * lhv.m[ 9] + rhv.m[11] * lhv.m[13];
    float nm10 = rhv.m[ 8] * lhv.m[ 2] + rhv.m[ 9] * lhv.m[ 6] + rhv.m[10] * lhv.m[10] + rhv.m[11] * lhv.m[14];
    float nm11 = rhv.m[ 8] * lhv.m[ 3] + rhv.m[ 9] * lhv.m[ 7] + rhv.m[10] * lhv.m[11] + rhv.m[11] * lhv.m[15];
    float nm12 = rhv.m[12] * lhv.m[ 0] + rhv.m[13] * lhv.m[ 4] + rhv.m[14] * lhv.m[ 8] + rhv.m[15] * lhv.m[12];
    float nm13 = rhv.m[12] * lhv.m[ 1] + rhv.m[13] * lhv.m[ 5] + rhv.m[14] * lhv.m[ 9] + rhv.m[15] * lhv.m[13];
    float nm14 = rhv.m[12] * lhv.m[ 2] + rhv.m[13] * lhv.m[ 6] + rhv.m[14] * lhv.m[10] + rhv.m[15] * lhv.m[14];
    float nm15 = rhv.m[12] * lhv.m[ 3] + rhv.m[13] * lhv.m[ 7] + rhv.m[14] * lhv.m[11] + rhv.m[15] * lhv.m[15];
          
    m[ 0] = nm0;
    m[ 1] = nm1;
    m[ 2] = nm2;
    m[ 3] = nm3;
    m[ 4] = nm4;
    m[ 5] = nm5;
    m[ 6] = nm6;
    m[ 7] = nm7;
    m[ 8] = nm8;
    m[ 9] = nm9;
    m[10] = nm10;
    m[11] = nm11;
    m[12] = nm12;
    m[13] = nm13;
    m[14] = nm14;
    m[15] = nm15;
    
    return this;
  }
  
  /**
   * Multiplies this matrix by a vector.
   * @param dst This vector will receive the resulting vector.
   * @param src The input values to be multiplied.
   * @return dst
   */
  public final Vec3 multiply(Vec3 dst, Vec3 src)
  {
    float srcX = src.x;
    float srcY = src.y;
    float srcZ = src.z;
	  
    // src is treated as a point with w = 1: the translation is added, the bottom row is ignored,
    // and there is no divide by w. src is copied to locals first, so dst may be src.
    dst.set(this.m[0] * srcX + this.m[4] * srcY + this.m[8] *  srcZ    + this.m[12], 
                 this.m[1] * srcX + this.m[5] * srcY + this.m[9] *  srcZ    + this.m[13],
  			     this.m[2] * srcX + this.m[6] * srcY + this.m[10] * srcZ + this.m[14]);
    return dst;
  }
  
  /**
   * Multiplies this matrix by a vector.
   * @param dst This vector4 will receive the resulting vector.
   * @param src The input values to be multiplied.
   * @return dst
   */
  public final Vec4 multiply(Vec4 dst, Vec4 src)
  {
    float srcX = src.x;
    float srcY = src.y;
    float srcZ = src.z;
    float srcW = src.w;
    
    dst.set(this.m[0] * srcX + this.m[4] * srcY + this.m[8 ] * srcZ    + this.m[12] * srcW,
                 this.m[1] * srcX + this.m[5] * srcY + this.m[9 ] * srcZ    + this.m[13] * srcW,
                 this.m[2] * srcX + this.m[6] * srcY + this.m[10] * srcZ    + this.m[14] * srcW,
                 this.m[3] * srcX + this.m[7] * srcY + this.m[11] * srcZ    + this.m[15] * srcW);
    return dst;
  }
  
  /**
   * Multiply two 3 by 3 matrices.
   * @param lhv Left hand matrix.
   * @param rhv Right hand matrix.
   * @return The result of lhv * rhv.
   */
  public final Mat4x4 multiply3x3(Mat4x4 lhv, Mat4x4 rhv)
  {
    // The result is lhv * rhv for the upper-left 3x3 only; the translation and bottom row of this
    // stay. All values are formed before writing, so either argument may be this.
    float nm0   = (rhv.m[0] * lhv.m[0] + rhv.m[1] * lhv.m[4] + rhv.m[2] * lhv.m[8]);
    float nm1   = (rhv.m[0] * lhv.m[1] + rhv.m[1] * lhv.m[5] + rhv.m[2] * lhv.m[9]);
    float nm2   = (rhv.m[0] * lhv.m[2] + rhv.m[1] * lhv.m[6] + rhv.m[2] * lhv.m[10]);
    float nm4   = (rhv.m[4] * lhv.m[0] + rhv.m[5] * lhv.m[4] + rhv.m[6] * lhv.m[8]);
    float nm5   = (rhv.m[4] * lhv.m[1] + rhv.m[5] * lhv.m[5] + rhv.m[6] * lhv.m[9]);
    float nm6   = (rhv.m[4] * lhv.m[2] + rhv.m[5] * lhv.m[6] + rhv.m[6] * lhv.m[10]);
    float nm8   = (rhv.m[8] * lhv.m[0] + rhv.m[9] * lhv.m[4] + rhv.m[10] * lhv.m[8]);
    float nm9   = (rhv.m[8] * lhv.m[1] + rhv.m[9] * lhv.m[5] + rhv.m[10] * lhv.m[9]);
    float nm10  = (rhv.m[8] * lhv.m[2] + rhv.m[9] * lhv.m[6] + rhv.m[10] * lhv.m[10]);
    
    this.m[ 0] = nm0;
    this.m[ 1] = nm1;
    this.m[ 2] = nm2;
    
    this.m[ 4] = nm4;
    this.m[ 5] = nm5;
    this.m[ 6] = nm6;
    
    this.m[ 8] = nm8;
    this.m[ 9] = nm9;
    this.m[10] = nm10;
    
    return this;
  }
  
  /**
   * Multiply two 3 by 4 matrices.
   * @param lhv Left hand matrix.
   * @param rhv Right hand matrix.
   * @return The result of lhv * rhv.
   */
  public final Mat4x4 multiply3x4(Mat4x4 lhv, Mat4x4 rhv)
  {
    float nm0   = (rhv.m[0] * lhv.m[0] + rhv.m[1] * lhv.m[4] + rhv.m[2] * lhv.m[8]);
    float nm1   = (rhv.m[0] * lhv.m[1] + rhv.m[1] * lhv.m[5] + rhv.m[2] * lhv.m[9]);
    float nm2   = (rhv.m[0] * lhv.m[2] + rhv.m[1] * lhv.m[6] + rhv.m[2] * lhv.m[10]);
    float nm4   = (rhv.m[4] * lhv.m[0] + rhv.m[5] * lhv.m[4] + rhv.m[6] * lhv.m[8]);
    float nm5   = (rhv.m[4] * lhv.m[1] + rhv.m[5] * lhv.m[5] + rhv.m[6] * lhv.m[9]);
    float nm6   = (rhv.m[4] * lhv.m[2] + rhv.m[5] * lhv.m[6] + rhv.m[6] * lhv.m[10]);
    float nm8   = (rhv.m[8] * lhv.m[0] + rhv.m[9] * lhv.m[4] + rhv.m[10] * lhv.m[8]);
    float nm9   = (rhv.m[8] * lhv.m[1] + rhv.m[9] * lhv.m[5] + rhv.m[10] * lhv.m[9]);
    float nm10  = (rhv.m[8] * lhv.m[2] + rhv.m[9] * lhv.m[6] + rhv.m[10] * lhv.m[10]);
    // This composes affine transforms: the new translation is lhv's 3x3 applied to rhv's
    // translation, plus lhv's translation. Example: lhv translating by (1, 0, 0) and rhv
    // translating by (0, 2, 0) give (1, 2, 0). The bottom row of rhv is never read.
    float nm12  = (rhv.m[12] * lhv.m[0] + rhv.m[13] * lhv.m[4] + rhv.m[14] * lhv.m[ 8] + lhv.m[12]);
    float nm13  = (rhv.m[12] * lhv.m[1] + rhv.m[13] * lhv.m[5] + rhv.m[14] * lhv.m[ 9] + lhv.m[13]);
    float nm14  = (rhv.m[12] * lhv.m[2] + rhv.m[13] * lhv.m[6] + rhv.m[14] * lhv.m[10] + lhv.m[14]);
    
    this.m[ 0] = nm0;
    this.m[ 1] = nm1;
    this.m[ 2] = nm2;
    // The bottom row is forced to 0,0,0,1, so the result is affine whatever the inputs held.
    this.m[ 3] = 0;
    
    this.m[ 4] = nm4;
    this.m[ 5] = nm5;
    this.m[ 6] = nm6;
    this.m[ 7] = 0;
    
    this.m[ 8] = nm8;
    this.m[ 9] = nm9;
    this.m[10] = nm10;
    this.m[11] = 0;
    
    this.m[12] = nm12;
    this.m[13] = nm13;
    this.m[14] = nm14;
    this.m[15] = 1;

    return this;
  }
  
  /**
   * Multiply this matrix by a vector, and then divide by w to get result in 3 dimensions.
   * @param dst This vector will receive the resulting vector.
   * @param src The input values to be multiplied.
   * @return dst
   */
  public final Vec3 multiplyDivW(Vec3 dst, Vec3 src)
  {
    float srcX = src.x;
    float srcY = src.y;
    float srcZ = src.z;
    
    float x = this.m[0] * srcX + this.m[4] * srcY + this.m[8] *  srcZ    + this.m[12];
    float y = this.m[1] * srcX + this.m[5] * srcY + this.m[9] *  srcZ    + this.m[13];
    float z = this.m[2] * srcX + this.m[6] * srcY + this.m[10] * srcZ    + this.m[14];
    float w = this.m[3] * srcX + this.m[7] * srcY + this.m[11] * srcZ    + this.m[15];
    
    // This is float division, so w = 0 yields infinite or NaN components rather than an exception.
    float f = 1 / w;
    
    dst.set(x * f, y * f, z * f);
        
    return dst;
  }
  
  /**
   * Multiply source position by the matrix using the inverse lookAt matrix operation.
   * @param dst This vector will receive the transformed coordinate. In all cases
   * the transformed position can be read from this Vec3.
   * @param src The input position to be transformed.
   * @return dst
   */
  public final Vec3 multiplyInverseLookAt(Vec3 dst, Vec3 src)
  {
    // This undoes v' = R v + t by computing R transposed times (v' - t), which is valid while R is
    // orthonormal.
    dst.set(src.x - this.m[12], src.y - this.m[13], src.z - this.m[14]);
    return transformInverseLookAt(dst, dst);
  }
  
  /**
   * Multiply this projection matrix by a modelview matrix. Resulting matrix is projection * modelview.
   * @param proj Left hand matrix
   * @param mv Right hand matrix.
   * @return this = proj * modelview
   */
  public final Mat4x4 multiplyProjectionModelview(Mat4x4 proj, Mat4x4 mv)
  {
    // Terms are left out for cells assumed to be zero: proj[1], proj[3], proj[4] and proj[7], plus
    // an mv bottom row of 0,0,0,1. The matrices built by setFrustumProjection,
    // setPerspectiveProjection and setOrthographicProjection meet this. The third row of proj is
    // used in full, so a projection whose third row was replaced by obliqueClipPlane still
    // multiplies correctly. All values are read before writing, so this may be proj or mv.
    float nmA0 =   mv.m[ 0] * proj.m[ 0] + mv.m[ 2] * proj.m[ 8];
    float nmA1 =   mv.m[ 1] * proj.m[ 5] + mv.m[ 2] * proj.m[ 9];
    float nmA2 =   mv.m[ 0] * proj.m[ 2] + mv.m[ 1] * proj.m[ 6] + mv.m[ 2] * proj.m[10];
    float nmA3 =   mv.m[ 2] * proj.m[11];
    
    float nmB0 =   mv.m[ 4] * proj.m[ 0] + mv.m[ 6] * proj.m[ 8];
    float nmB1 =   mv.m[ 5] * proj.m[ 5] + mv.m[ 6] * proj.m[ 9];
    float nmB2 =   mv.m[ 4] * proj.m[ 2] + mv.m[ 5] * proj.m[ 6] + mv.m[6] * proj.m[10];
    float nmB3 =   mv.m[ 6] * proj.m[11];
    
    float nmC0 =   mv.m[ 8] * proj.m[ 0] + mv.m[10] * proj.m[ 8];
    float nmC1 =   mv.m[ 9] * proj.m[ 5] + mv.m[10] * proj.m[ 9];
    float nmC2 =   mv.m[ 8] * proj.m[ 2] + mv.m[ 9] * proj.m[ 6] + mv.m[10] * proj.m[10];
    float nmC3 =   mv.m[10] * proj.m[11];
    
    float nmD0 =   mv.m[12] * proj.m[ 0] + mv.m[14] * proj.m[ 8] + proj.m[12];
    float nmD1 =   mv.m[13] * proj.m[ 5] + mv.m[14] * proj.m[ 9] + proj.m[13];
    float nmD2 =   mv.m[12] * proj.m[ 2] + mv.m[13] * proj.m[ 6] + mv.m[14] * proj.m[10] + proj.m[14];
    float nmD3 =   mv.m[14] * proj.m[11] + proj.m[15];
    
    m[0] = nmA0;
    m[1] = nmA1;
    m[2] = nmA2;
    m[3] = nmA3;
    
    m[4] = nmB0;
    m[5] = nmB1;
    m[6] = nmB2;
    m[7] = nmB3;
    
    m[ 8] = nmC0;
    m[ 9] = nmC1;
    m[10] = nmC2;
    m[11] = nmC3;
    
    m[12] = nmD0;
    m[13] = nmD1;
    m[14] = nmD2;
    m[15] = nmD3;

    return this;
  }
  
  /**
   * Multiplies a vector with the transpose of this matrix.
   * @param dst Where to store the result vector.
   * @param src The vector to be transformed.
   * @return dst
   */
  public final Vec4 multiplyTransposed(Vec4 dst, Vec4 src)
  {
    float srcX = src.x;
    float srcY = src.y;
    float srcZ = src.z;
    float srcW = src.w;
    
    // Each output is a column of this dotted with src, which is the transposed matrix times src.
    float nmA0 =    m[ 0] * srcX +    m[ 1] * srcY +    m[2] * srcZ +    m[ 3] * srcW;
    float nmA1 =    m[ 4] * srcX +    m[ 5] * srcY +    m[6] * srcZ +    m[ 7] * srcW;
    float nmA2 =    m[ 8] * srcX +    m[ 9] * srcY +    m[10] * srcZ +    m[ 11] * srcW;
    float nmA3 =    srcX * m[ 12] +   srcY * m[ 13] +   m[14] * srcZ +   m[15] * srcW;
    
    dst.set(nmA0, nmA1, nmA2, nmA3);
    
    return dst;
  }
  
  /**
   * Sets this matrix to the projection matrix modified to use the given plane as oblique
   * near clipping plane. The input plane must be normalized (plane.normalize()).
   * @param proj    The perspective projection matrix.
   * @param mv      The modelview matrix.
   * @param plane   The clipping plane in world coordinates.
   */
  public final void obliqueClipPlane(Mat4x4 proj, Mat4x4 mv, Plane plane)
  {
    Mat4x4 tmp = MemoryAllocator.allocMat();
    Vec3 pnormal = MemoryAllocator.allocVec3();
    // q and viewAdj are created with new rather than taken from the pool, so they stay valid after
    // the pooled objects are freed below.
    Vec4 q       = new Vec4();
    
    // invert & transpose the modelview to get from world -> camera coordinates
    tmp.inverseTranspose(mv);
    // get the plane equation in camera space (pNormal = Normal.xyz, distance = D)
    q.set(plane.getNormal(), plane.getD());
    // A plane (n, d) transforms with the inverse transpose of the point transform, which is the
    // matrix computed just above.
    tmp.multiply(q, q);
    
    // get pNormal as a Vec3
    pnormal.set(q);
    if (q.w <= 0 && q.z <= 0)
    {
      float distance = q.w / pnormal.normalize();
      
      // corner point of the clip space in the direction of the plane normal
      Vec4 viewAdj = new Vec4();
      // Each sign is 0 when its component is exactly 0.
      float signX = pnormal.x > 0 ? 1.f : (pnormal.x < 0 ? -1.f : 0.f);
      float signY = pnormal.y > 0 ? 1.f : (pnormal.y < 0 ? -1.f : 0.f);
      viewAdj.set(signX, signY, 1.f, 1.f);
      
      // compute the inverse projection matrix (going from clip -> cam)
      tmp.inverse(proj);
      // transform viewadj into cam space
      tmp.multiply(viewAdj, viewAdj);
      
      // create our new 'clipping plane D' vector
      q.set(pnormal.x, pnormal.y, pnormal.z, distance);
      q.multiply(q, 2.f / q.dot(viewAdj));
      
      // subtract the fourth row of the projection matrix
      viewAdj.set(proj.m[3], proj.m[7], proj.m[11], proj.m[15]);
      // proj.m[3], m[7], m[11] and m[15] form the fourth row of proj in this layout. The resulting
      // q replaces the third row at the end.
      q.subtract(q, viewAdj);
    }
    else
    {
      // compute the new projection
      tmp.multiplyProjectionModelview(proj, mv);
      // invert & transpose to get proj clip coords -> cam coords
      tmp.inverseTranspose(tmp);
      // transform the clipping plane from clip coords to camera coords
      q.set(plane.getNormal(), plane.getD());
      tmp.multiply(q, q);

      // z is kept from before the division because the sign test below still needs it.
      float z = q.z;
      // Skipping the division when z is 0 avoids dividing by zero; q is then left unscaled.
      if (z != 0) {
          q.divide(q,  MathFunc.abs(z));
      }
      
      // get the right near clip plane
      q.w -= 1.f;

      // check if the plane is backwards; if it is (znear < 0) multiply by -1
      if (z < 0) {
          q.multiply(q, -1);
      }
      
      // finally transpose the plane back to get cam clip coords -> proj clip coords
      proj.multiplyTransposed(q, q);
    }
    
    // Only the pooled objects are freed here, after the last use of tmp.
    MemoryAllocator.free(pnormal);
    MemoryAllocator.free(tmp);
    
    set(proj);
    
    // replace the third row vector
    this.m[ 2] = q.x;
    // Only the third row differs from proj; that row produces clip-space z.
    this.m[ 6] = q.y;
    this.m[10] = q.z;
    this.m[14] = q.w;
  }
  
  /**
   * Rotate this matrix by a quaternion.
   * @param quat The quaternion to rotate by.
   * @return this
   */
  public final Mat4x4 rotate(Quat quat)
  {
      Quat.multiply(this, this, quat);
      
      return this;
  }
  
  /**
   * Scale this matrix by the 3 scaling factors horizontal, vertical and Z-axis.
   * @param vec The factors to scale by.
   * @return this * [xScale,yScale,zScale]
   */
  public final Mat4x4 scale(Vec3 vec)
  {
    // This equals this * diag(x, y, z, 1). Each of the first three columns, bottom-row entry
    // included, is multiplied by one factor, and the translation column is not touched. scale3x3
    // differs only in leaving the bottom row alone.
    this.m[ 0] *= vec.x;
    this.m[ 4] *= vec.y;
    this.m[ 8] *= vec.z;
    this.m[ 1] *= vec.x;
    this.m[ 5] *= vec.y;
    this.m[ 9] *= vec.z;
    this.m[ 2] *= vec.x;
    this.m[ 6] *= vec.y;
    this.m[10] *= vec.z;
    this.m[ 3] *= vec.x;
    this.m[ 7] *= vec.y;
    this.m[11] *= vec.z;
    return this;
  }
  
  /**
   * Scale the 3x3 sub-matrix of this matrix with the input 3 value vector.
   * The scaling is assumed to be embedded in the 3x3 sub-matrix of this matrix.
   * @param vec The scaling factors.
   * @return this * [xScale,yScale,zScale]
   */
  public final Mat4x4 scale3x3(Vec3 vec)
  {
      this.m[ 0] *= vec.x;
      this.m[ 4] *= vec.y;
      this.m[ 8] *= vec.z;
      this.m[ 1] *= vec.x;
      this.m[ 5] *= vec.y;
      this.m[ 9] *= vec.z;
      this.m[ 2] *= vec.x;
      this.m[ 6] *= vec.y;
      this.m[10] *= vec.z;
      
      return this;
  }
  
  /**
   * Set a matrix value value from the input src.
   * @param src Source matrix.
   * @return this matrix
   */
  @Override
  public final Mat4x4 set(Mat4x4 src)
  {
  	// Values are copied and the arrays stay separate; src may be this.
  	System.arraycopy(src.m, 0, this.m, 0, src.m.length);
        
  	return this;
  }
  
  /**
   * Set the 3x3 sub-matrix of this matrix from the source matrix.
   * @param src Source matrix.
   * @return this matrix
   */
  public final Mat4x4 set3x3(Mat4x4 src)
  {
      this.m[ 0] = src.m[ 0];
      this.m[ 4] = src.m[ 4];
      this.m[ 8] = src.m[ 8];
      this.m[ 1] = src.m[ 1];
      this.m[ 5] = src.m[ 5];
      this.m[ 9] = src.m[ 9];
      this.m[ 2] = src.m[ 2];
      this.m[ 6] = src.m[ 6];
      this.m[10] = src.m[10];
      
      return this;
  }
  
  /**
   * Set the 3x3 sub-matrix of this matrix to be a rotation matrix of the specified rotation angles.
   * Input angles are in radians.
   * @param x The rotation around the X-axis in radians.
   * @param y The rotation around the Y-axis in radians.
   * @param z The rotation around the Z-axis in radians.
   * @return this matrix
   */
  public final Mat4x4 setAnglesXYZ(float x, float y, float z)
  {
      float cosx = MathFunc.cos(x);
      float cosy = MathFunc.cos(y);
      float cosz = MathFunc.cos(z);
      float sinx = MathFunc.sin(x);
      float siny = MathFunc.sin(y);
      float sinz = MathFunc.sin(z);
      // This builds Rx * Ry * Rz in the upper-left 3x3 only. getAnglesXYZ reads sin(y) back from
      // m[8].
      float cosxsiny = cosx * siny;
      float sinxsiny = sinx * siny;
      
      m[ 0] = cosy * cosz;
      m[ 4] = -cosy * sinz;
      m[ 8] = siny;
      m[ 1] = sinxsiny * cosz + cosx * sinz;
      m[ 5] = -sinxsiny * sinz + cosx * cosz;
      m[ 9] = -sinx * cosy;
      m[ 2] = -cosxsiny * cosz + sinx * sinz;
      m[ 6] = cosz * sinx + sinz * cosxsiny;
      m[10] = cosx * cosy;
      
      return this;
  }
  
  /**
   * Set the 3x3 sub-matrix of this matrix to be a rotation matrix of the specified rotation angles.
   * Input angles are in radians.
   * @param x The rotation around the X-axis in radians.
   * @param y The rotation around the Y-axis in radians.
   * @param z The rotation around the Z-axis in radians.
   * @return this matrix
   */
  public final Mat4x4 setAnglesZYX(float x, float y, float z)
  {
      // The local names are swapped: cosx and sinx hold the Z angle, and cosz and sinz hold the X
      // angle. The result is Rz * Ry * Rx, and getAnglesZYX reads -sin(y) back from m[2].
      float cosx = MathFunc.cos(z);
      float cosy = MathFunc.cos(y);
      float cosz = MathFunc.cos(x);
      float sinx = MathFunc.sin(z);
      float siny = MathFunc.sin(y);
      float sinz = MathFunc.sin(x);
      float sinxsiny = sinx * siny;
      float cosxsiny = cosx * siny;
      
      m[ 0] = cosx * cosy;
      m[ 4] = -sinx * cosz + cosxsiny * sinz;
      m[ 8] = cosxsiny * cosz + sinx * sinz;
      m[ 1] = sinx * cosy;
      m[ 5] = cosx * cosz + sinxsiny * sinz;
      m[ 9] = -cosx * sinz + sinxsiny * cosz;
      m[ 2] = -siny;
      m[ 6] = cosy * sinz;
      m[10] = cosy * cosz;
      
      return this;
  }
  
  /**
   * Set the 3x3 sub-matrix of this matrix to a rotation matrix, which rotates around the provided
   * rotation vector by the specified angle. This rotation is calculated as if the rotation
   * axis was located in the world origin.
   * @param  rotation Vector holding the rotation axis (doesn't have to be normalized)
   * @param  angle    The rotation angle in radians.
   * @return this matrix
   */
  public final Mat4x4 setAxisAngle(Vec3 rotation, float angle)
  {
      float scale = rotation.magnitudeSqr();
      // A zero axis leaves scale at 0, so x, y and z are 0 and the 3x3 becomes cos(angle) times
      // identity. That is identity only when cos(angle) is 1.
      if (scale != 0)
      {
          scale = 1 / MathFunc.sqrt(scale);
      }
      float x = scale * rotation.x;
      float y = scale * rotation.y;
      float z = scale * rotation.z;
      float cos = MathFunc.cos(angle);
      float sin = MathFunc.sin(angle);
      
      // This is the rotation about a unit axis: cos on the diagonal, plus (1 - cos) times the axis
      // outer product, plus sin times the cross-product terms. Example: axis (0, 0, 1) reduces it
      // to setRotationZ. Only the 3x3 is written.
      m[ 0] = x * x * (1 - cos) + cos;
      m[ 1] = y * x * (1 - cos) + z * sin;
      m[ 2] = x * z * (1 - cos) - y * sin;
      m[ 4] = x * y * (1 - cos) - z * sin;
      m[ 5] = y * y * (1 - cos) + cos;
      m[ 6] = y * z * (1 - cos) + x * sin;
      m[ 8] = x * z * (1 - cos) + y * sin;
      m[ 9] = y * z * (1 - cos) - x * sin;
      m[10] = z * z * (1 - cos) + cos;
      
      return this;
  }
  
  /**
   * Creates a matrix for a perspective-view frustum.
   * @param left The X coordinate of the left clip plane of the view frustum.
   * @param right The X coordinate of the right clip plane of the view frustum.
   * @param bottom The Y coordinate of the bottom clip plane of the view frustum.
   * @param top The Y coordinate of the top clip plane of the view frustum.
   * @param near The distance to the near clip plane.
   * @param far The distance to the far clip plane.
   * @return this
   */
  public final Mat4x4 setFrustumProjection(float left,   float right,
                                           float bottom, float top,
                                           float near,   float far)
  {
      // near must differ from far, right from left and top from bottom, or entries become
      // infinite. Example: left = -1, right = 1, bottom = -1, top = 1, near = 1, far = 3 give
      // m[10] = -2 and m[14] = -3. A point at eye z = -1 then maps to depth -1, and one at z = -3
      // maps to +1.
      float fn = 1.f    / (near  - far);
      
      m[ 0] = near * 2.f / (right - left);
      m[ 1] = 0;
      m[ 2] = 0;
      m[ 3] = 0;
      m[ 4] = 0;
      m[ 5] = near * 2.f / (top - bottom);
      m[ 6] = 0;
      m[ 7] = 0;
      m[ 8] = (right + left) / (right - left);
      m[ 9] = (top + bottom) / (top - bottom);
      m[10] = (far + near) * fn;
      // This sets clip w to the negated eye-space z, which produces the perspective divide. m[15]
      // = 0, so the translation does not add to w.
      m[11] = -1;
      m[12] = 0;
      m[13] = 0;
      m[14] = fn * (near * 2.f * far);
      m[15] = 0;
      
      return this;
  }
  
  /**
   * Create an identity matrix.
   * @return this
   */
  public final Mat4x4 setIdentity()
  {
      m[ 0] = 1;
      m[ 4] = 0;
      m[ 8] = 0;
      m[12] = 0;
      m[ 1] = 0;
      m[ 5] = 1;
      m[ 9] = 0;
      m[13] = 0;
      m[ 2] = 0;
      m[ 6] = 0;
      m[10] = 1;
      m[14] = 0;
      m[ 3] = 0;
      m[ 7] = 0;
      m[11] = 0;
      m[15] = 1;
      return this;
  }
  
  /**
   * Create an identity 3x3 matrix
   * @return this.
   */
  public final Mat4x4 setIdentity3x3()
  {
      // Only the 3x3 is reset; the translation and bottom row stay.
      m[ 0] = 1;
      m[ 4] = 0;
      m[ 8] = 0;
      m[ 1] = 0;
      m[ 5] = 1;
      m[ 9] = 0;
      m[ 2] = 0;
      m[ 6] = 0;
      m[10] = 1;
      return this;
  }
  
  /**
   * Compute a orthographic projection matrix.
   * @param left The left X ortho plane.
   * @param right The right X ortho plane.
   * @param bottom The bottom Y ortho plane.
   * @param top The top Y ortho plane.
   * @param near The near Z ortho plane.
   * @param far The far Z ortho plane.
   * @return this
   */
  public final Mat4x4 setOrthographicProjection(float left, float right,
                                                float bottom, float top,
                                                float near, float far)
  {
      // This maps left..right to -1..1. Example: with left = 0 and right = 800, m[0] = 0.0025 and
      // m[12] = -1, so x = 0 gives -1 and x = 800 gives 1.
      float recipRL = 1.f / (right - left);
      float recipTB = 1.f / (top - bottom);
      float recipNF = 1.f / (near - far);
      m[ 0] = 2 * recipRL;
      m[ 1] = 0;
      m[ 2] = 0;
      m[ 3] = 0;
      m[ 4] = 0;
      m[ 5] = 2 * recipTB;
      m[ 6] = 0;
      m[ 7] = 0;
      m[ 8] = 0;
      m[ 9] = 0;
      m[10] = 2 * recipNF;
      m[11] = 0;
      m[12] = -recipRL * (right + left);
      m[13] = -recipTB * (top + bottom);
      m[14] = recipNF * (far + near);
      m[15] = 1;
      
      return this;
  }
  
  /**
   * Computation of the perspective matrix, similar to gluPerspective().
   * @param fov The field of view in the Y dimension (degrees).
   * @param aspect The view aspect ratio (x/y).
   * @param near The distance to the near clipping plane.
   * @param far The distance to the far cliping plane.
   * @return this
   */
  public final Mat4x4 setPerspectiveProjection(float fov, float aspect, float near, float far)
  {
  	// half the field of view, in radians
  	fov    *= 0.008726646f;
  	// 0.008726646 is pi / 360, which converts degrees to radians and halves the angle. Example:
  	// fov = 90 gives a half angle of 45 degrees, so cot = 1 and m[0] = 1 / aspect. fov must lie
  	// strictly between 0 and 180 and aspect must not be 0, or entries become infinite or zero.
  	float recipNF = 1.f / (near - far);
  	double f    = MathFunc.sin(fov);
  	float cot  = (float)(MathFunc.cos(fov) / f);
        
  	m[ 0] =  cot / aspect;
  	m[ 1] =  0;
  	m[ 2] =  0;
  	m[ 3] =  0;
  	m[ 4] =  0;
  	m[ 5] =  cot;
  	m[ 6] =  0;
  	m[ 7] =  0;
  	m[ 8] =  0;
  	m[ 9] =  0;
  	// These are the same depth terms as in setFrustumProjection, so getPerspectiveNear and
  	// getPerspectiveFar read near and far back.
  	m[10] =  recipNF * (near + far);
  	m[11] =  -1;
  	m[12] =  0;
  	m[13] =  0;
  	m[14] =  recipNF * (2.f * near * far);
  	m[15] =  0;
        
  	return this;
  }
  
  /**
   * Create a matrix that defines a particular 'picking' region of view. Replaces the existing
   * values. Similar to gluPickMatrix(). Leaves the matrix unchanged if the region size is not positive.
   * @param x X coordinate of center of picking region.
   * @param y Y coordinate of center of picking region.
   * @param deltaX Width of the picking region.
   * @param deltaY Height of the picking region.
   * @param viewport The currently configured viewport.
   * @return this.
   */
  public final Mat4x4 setPickMatrix(float x, float y, float deltaX, float deltaY, Viewport viewport)
  {
    if (deltaX <= 0 || deltaY <= 0) return this;
    // Translate and scale the picked region to the entire window
    float tmpA = viewport.width / deltaX;
    float tmpB = viewport.height / deltaY;
    // Example: a viewport (0, 0, 800, 600) and a 10 by 10 region centred at (400, 300) give scales
    // 80 and 60 with offsets 0, since the region sits at the viewport centre.
    float tmpC = (viewport.width + 2.f * (viewport.x - x)) / deltaX;
    float tmpD = (viewport.height + 2.f * (viewport.y - y)) / deltaY;
    
    // All 16 cells are replaced.
    m[  0] = tmpA;
    m[  1] = 0.f;
    m[  2] = 0.f;
    m[  3] = 0.f;
    
    m[  4] = 0.f;
    m[  5] = tmpB;
    m[  6] = 0.f;
    m[  7] = 0.f;
    
    m[  8] = 0.f;
    m[  9] = 0.f;
    m[ 10] = 1.f;
    m[ 11] = 0.f;
    
    m[ 12] = tmpC;
    m[ 13] = tmpD;
    m[ 14] = 0.f;
    m[ 15] = 1.f;
    
    return this;
  }
  
  /**
   * Build a rotation matrix from the input quaternion.
   * @param quat The Quaternion to get the rotation matrix from.
   * @return this
   */
  public final Mat4x4 setRotation(Quat quat)
  {
      quat.getMatrix3x3(this);
      
      return this;
  }
  
  /**
   * Build a rotation matrix from the three axes (right, up, forward).
   * @param right The X axis.
   * @param up The Y axis.
   * @param forward The Z axis.
   * @return this
   */
  public final Mat4x4 setRotation(Vec3 right, Vec3 up, Vec3 forward)
  {
      // The arguments become columns 0, 1 and 2; the translation and bottom row are not changed.
      m[ 0] = right.x;
      m[ 4] = up.x;
      m[ 8] = forward.x;
      m[ 1] = right.y;
      m[ 5] = up.y;
      m[ 9] = forward.y;
      m[ 2] = right.z;
      m[ 6] = up.z;
      m[10] = forward.z;
      
      return this;
  }
  
  /**
   * Build a matrix that describes a rotation about the x axis.
   * @return this
   */
  public final Mat4x4 setRotationX(float angle)
  {
      float sintheta = MathFunc.sin(angle);
      float costheta = MathFunc.cos(angle);
      
      // Only the 3x3 is written; the translation and bottom row stay. At 90 degrees the Y axis
      // maps to +Z (m[6] = 1).
      m[ 0] = 1;
      m[ 4] = 0;
      m[ 8] = 0;
      m[ 1] = 0;
      m[ 5] = costheta;
      m[ 9] = -sintheta;
      m[ 2] = 0;
      m[ 6] = sintheta;
      m[10] = costheta;
      
      return this;
  }
  
  /**
   * Build a matrix that describes a rotation about the y axis.
   * @param angle The rotation angle in radians.
   * @return this
   */
  public final Mat4x4 setRotationY(float angle)
  {
      float sintheta = MathFunc.sin(angle);
      float costheta = MathFunc.cos(angle);
      
      // Only the 3x3 is written. At 90 degrees the Z axis maps to +X (m[8] = 1).
      m[ 0] = costheta;
      m[ 4] = 0;
      m[ 8] = sintheta;
      m[ 1] = 0;
      m[ 5] = 1;
      m[ 9] = 0;
      m[ 2] = -sintheta;
      m[ 6] = 0;
      m[10] = costheta;
      
      return this;
  }
  
  /**
   * Build a matrix that describes a rotation about the z axis.
   * @return this
   */
  public final Mat4x4 setRotationZ(float angle)
  {
      float sintheta = MathFunc.sin(angle);
      float costheta = MathFunc.cos(angle);
      
      // Only the 3x3 is written. At 90 degrees the X axis maps to +Y (m[1] = 1).
      m[ 0] = costheta;
      m[ 4] = -sintheta;
      m[ 8] = 0;
      m[ 1] = sintheta;
      m[ 5] = costheta;
      m[ 9] = 0;
      m[ 2] = 0;
      m[ 6] = 0;
      m[10] = 1;
      
      return this;
  }
  
  /**
   * Set the translation components of this matrix to the value of the input Vec3.
   * @param translation The Vec3 describing the new translation of this matrix.
   * @return this
   */
  public final Mat4x4 setTranslationWorld(Vec3 translation)
  {
    // This replaces the translation rather than adding to it.
    m[12] = translation.x;
    m[13] = translation.y;
    m[14] = translation.z;
    
    return this;
  }
  
  @Override
  public final String toString()
  {
      // The output goes row by row across the column-major array, so the text shows the usual math
      // layout. String.format uses the default locale, so the decimal separator may be a comma.
      return String.format("Mat4x4(\n\t%.4f\t%.4f\t%.4f\t%.4f\n\t" +
                                  "%.4f\t%.4f\t%.4f\t%.4f\n\t" +
                                  "%.4f\t%.4f\t%.4f\t%.4f\n\t" +
                                  "%.4f\t%.4f\t%.4f\t%.4f\n)",
                                  m[ 0], m[ 4], m[ 8], m[12],
                                  m[ 1], m[ 5], m[ 9], m[13],
                                  m[ 2], m[ 6], m[10], m[14],
                                  m[ 3], m[ 7], m[11], m[15]);
  }
        
  /**
   * Return the trace of this matrix. This is simply the sum of all diagonal components.
   * @return The sum of all of the diagonal components of this matrix.
   */
  public final float trace()
  {
      // m[15] is included, so an affine matrix gives the 3x3 trace plus 1, and identity gives 4.
      return m[0] + m[5] + m[10] + m[15];
  }
  
  /**
   * Get the trace of the 3x3 sub matrix.
   * @return The sum of all of the diagonal components of the 3x3 sub-matrix.
   */
  public final float trace3x3()
  {
    return m[0] + m[5] + m[10];
  }
  
  /**
   * Transform the specified Vector by this matrix without the translation components.
   * @param dst The resulting vector3.
   * @param src The 3-vector to be rotated.
   * @return dst
   */
  public final Vec3 transform(Vec3 dst, Vec3 src)
  {
    float srcX = src.x;
    float srcY = src.y;
    float srcZ = src.z;
    
    // This transforms directions only: the translation is ignored, as with w = 0. src is copied to
    // locals first, so dst may be src.
    dst.set(srcX * this.m[0] + srcY * this.m[4] + srcZ * this.m[8],
  				             srcX * this.m[1] + srcY * this.m[5] + srcZ * this.m[9],
  				             srcX * this.m[2] + srcY * this.m[6] + srcZ * this.m[10]);
    return dst;
  }
  
  /**
   * Transform a vector using an "inverse" LookAt transformation. Same as
   * transformTransposed(Vec3, Vec3).
   * @param dst The resulting 3-vector.
   * @param src The 3-vector to be transformed using the inverse lookAt transformation.
   * @return dst
   */
  public final Vec3 transformInverseLookAt(Vec3 dst, Vec3 src)
  {
      return transformTransposed(dst, src);
  }
  
  /**
   * Applies the transpose of this matrix to a source vector.
   * @param dst The resulting 3-vector.
   * @param src The 3-vector to be rotated by this (translation properties excluded).
   * @return dst
   */
  public final Vec3 transformTransposed(Vec3 dst, Vec3 src)
  {
    float srcX = src.x;
    float srcY = src.y;
    float srcZ = src.z;
    
    // This multiplies by the transposed 3x3, which is the inverse only when that 3x3 is
    // orthonormal.
    dst.set(srcX * this.m[0] + srcY * this.m[1] + srcZ * this.m[2],
  				          srcX * this.m[4] + srcY * this.m[5] + srcZ * this.m[6],
  				          srcX * this.m[8] + srcY * this.m[9] + srcZ * this.m[10]);
    return dst;
  }
  
  /**
   * Translate along the local axes.
   * @param vec The translation factors.
   * @return this * [xOffset,yOffset,zOffset]
   */
  public final Mat4x4 translateLocal(Vec3 vec)
  {
    float x = vec.x;
    float y = vec.y;
    float z = vec.z;
    
    // The offset goes through the 3x3 first, so it follows the local axes. Example: after
    // setRotationZ(90 degrees), translating by (1, 0, 0) adds (0, 1, 0) to the translation.
    m[12] += m[0] * x + m[4] * y + m[8] * z;
    m[13] += m[1] * x + m[5] * y + m[9] * z;
    m[14] += m[2] * x + m[6] * y + m[10] * z;
    
      return this;
  }
  
  /**
   * Translate along the world axes.
   * @param vec The translation factors.
   * @return this + [xOffset,yOffset,zOffset]
   */
  public final Mat4x4 translateWorld(Vec3 vec)
  {
    // The offset is added directly in world axes, whatever the rotation or scale.
    m[12] += vec.x;
    m[13] += vec.y;
    m[14] += vec.z;
    
    return this;
  }
  
  /**
   * In place transposition of the matrix.
   * @return this
   */
  public final Mat4x4 transpose()
  {
      // The six off-diagonal pairs are swapped; the diagonal stays.
      float temp = this.m[4];
      this.m[ 4] = this.m[1];
      this.m[ 1] = temp;
      temp = this.m[ 8];
      this.m[ 8] = this.m[2];
      this.m[ 2] = temp;
      temp = this.m[ 9];
      this.m[ 9] = this.m[6];
      this.m[ 6] = temp;
      temp = this.m[12];
      this.m[12] = this.m[3];
      this.m[ 3] = temp;
      temp = this.m[13];
      this.m[13] = this.m[7];
      this.m[ 7] = temp;
      temp = this.m[14];
      this.m[14] = this.m[11];
      this.m[11] = temp;
      
      return this;
  }
  
  /**
   * Set this matrix to the input matrix transposed.
   * @param mat The matrix to transpose.
   * @return this
   */
  public final Mat4x4 transpose(Mat4x4 mat)
  {
      // All cells are read first, so mat may be this.
      float m00 = mat.m[0];
      float m01 = mat.m[1];
      float m02 = mat.m[2];
      float m03 = mat.m[3];
      float m10 = mat.m[4];
      float m11 = mat.m[5];
      float m12 = mat.m[6];
      float m13 = mat.m[7];
      float m20 = mat.m[8];
      float m21 = mat.m[9];
      float m22 = mat.m[10];
      float m23 = mat.m[11];
      float m30 = mat.m[12];
      float m31 = mat.m[13];
      float m32 = mat.m[14];
      float m33 = mat.m[15];
      m[0] = m00;
      m[1] = m10;
      m[2] = m20;
      m[3] = m30;
      m[4] = m01;
      m[5] = m11;
      m[6] = m21;
      m[7] = m31;
      m[8] = m02;
      m[9] = m12;
      m[10] = m22;
      m[11] = m32;
      m[12] = m03;
      m[13] = m13;
      m[14] = m23;
      m[15] = m33;
      
      return this;
  }
  
  /**
   * Calculate the transpose of the 3x3 matrix in place.
   * @return this
   */
  public final Mat4x4 transpose3x3()
  {
    // Only the three 3x3 pairs are swapped; the translation and bottom row stay.
    float temp = m[ 4];
    m[ 4] = m[1];
    m[ 1] = temp;
    
    temp = m[ 8];
    m[ 8] = m[2];
    m[ 2] = temp;
    
    temp = m[ 9];
    m[ 9] = m[6];
    m[ 6] = temp;
    return this;
  }
  
  /**
   * Calculate the transpose of the 3x3 matrix.
   * @param mat The matrix to transpose.
   * @return this
   */
  public final Mat4x4 transpose3x3(Mat4x4 mat)
  {
    // All nine cells are read first, so mat may be this. Only the 3x3 of this is written.
    float m00 = mat.m[0];
    float m01 = mat.m[1];
    float m02 = mat.m[2];
    float m10 = mat.m[4];
    float m11 = mat.m[5];
    float m12 = mat.m[6];
    float m20 = mat.m[8];
    float m21 = mat.m[9];
    float m22 = mat.m[10];
    
    m[0] = m00;
    m[1] = m10;
    m[2] = m20;
    m[4] = m01;
    m[5] = m11;
    m[6] = m21;
    m[8] = m02;
    m[9] = m12;
    m[10] = m22;
    
    return this;
  }
  
  /**
   * Removes the scaling component from this matrix. Assumes the matrix is an
   * orthogonal matrix (ie rotation) possibly multiplied by a scaling component. Does not
   * remove other non-rotation components such as translation or perspective transformations.
   * @return Unscaled matrix.
   */
  public final Mat4x4 unscale()
  {
    Vec3 tmp = MemoryAllocator.allocVec3();
    
    // This uses four-component column lengths and scale(), which also rescales the bottom-row
    // entries, so an affine matrix keeps its zeros there. The translation is not divided.
    getScale(tmp);
    if (!tmp.isUnitVector())
    {
      tmp.invert(tmp);
      scale(tmp);
    }
    
    MemoryAllocator.free(tmp);
    return this;
  }
  
  /**
   * Removes the scaling component from this matrix (using the 3x3 matrix within
   * this matrix). Assumes the matrix is an orthogonal matrix (ie rotation) possibly
   * multiplied by a scaling component. Does not remove other non-rotation components
   * such as translation or perspective transformations.
   * @return Unscaled matrix.
   */
  public final Mat4x4 unscale3x3()
  {
    Vec3 tmp = MemoryAllocator.allocVec3();
    
    // The 3x3 variant leaves the bottom row and translation untouched.
    getScale3x3(tmp);
    if (!tmp.isUnitVector())
    {
      tmp.invert(tmp);
      scale3x3(tmp);
    }
    
    MemoryAllocator.free(tmp);
    return this;
  }
}
