/*
 * Axis-aligned box given by a min and a max corner, used for visibility tests against spheres,
 * planes, other boxes and frustums, and for blending, merging and transforming bounds. Plane tests
 * evaluate a*x + b*y + c*z + d at one corner chosen per axis by the sign of the normal: max where
 * a component is non-negative gives the corner furthest along the normal, min gives the nearest. A
 * value at or below zero counts as outside a plane. Mutating methods write into this box and
 * return it for chaining, and scratch objects from MemoryAllocator are freed before returning.
 */
package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;

public final class Box implements IVolume<Box>
{
   private final Vec3 min;
   private final Vec3 max;

   /**
    * Both corners are cloned, so later changes to the arguments do not move the box.
    */
   public Box(
         Vec3 pMin,
         Vec3 pMax)
   {
      min = pMin.clone();
      max = pMax.clone();
   }

   public static Box empty()
   {
      return new Box(Vec3.ZERO, Vec3.ZERO);
   }

   public static Box max()
   {
      return new Box(Vec3.MIN_VALUE, Vec3.MAX_VALUE);
   }

   /**
    * Corners are inverted relative to max(): min starts at MAX_VALUE and max at MIN_VALUE.
    */
   public static Box notInitialized()
   {
      return new Box(Vec3.MAX_VALUE, Vec3.MIN_VALUE);
   }

   @Override
   public final Box addScale(
         Box pLeft,
         Box pRight,
         float pFactor)
   {
      min.addScale(pLeft.min, pRight.min, pFactor);
      max.addScale(pLeft.max, pRight.max, pFactor);

      return this;
   }

   @Override
   public final Box clone()
   {
      return new Box(min, max);
   }

   /**
    * Squared distance from the sphere center to the nearest point of the box: per axis, only how
    * far the center lies below min or above max counts. Example: unit box, center (3, 0.5, 0.5),
    * radius 2 gives dist2 4, equal to 4, so touching counts as a collision.
    */
   public final boolean collideWith(
         Sphere pSphere)
   {
      Vec3 center = MemoryAllocator.allocVec3();
      pSphere.getCenter(center);
      float cX = center.x;
      float cY = center.y;
      float cZ = center.z;
      MemoryAllocator.free(center);

      float radius = pSphere.getRadius();
      float dist2;

      float tmp;
      if ((tmp = cX - min.x) < 0.0f)
      {
         dist2 = tmp * tmp;
      }
      else if ((tmp = cX - max.x) > 0.0f)
      {
         dist2 = tmp * tmp;
      }
      else
      {
         dist2 = 0;
      }

      if ((tmp = cY - min.y) < 0.0f)
      {
         dist2 += tmp * tmp;
      }
      else if ((tmp = cY - max.y) > 0.0f)
      {
         dist2 += tmp * tmp;
      }

      if ((tmp = cZ - min.z) < 0.0f)
      {
         dist2 += tmp * tmp;
      }
      else if ((tmp = cZ - max.z) > 0.0f)
      {
         dist2 += tmp * tmp;
      }

      return dist2 <= radius * radius;
   }

   /**
    * Returns a new box, leaving this and pVolume unchanged.
    */
   @Override
   public final Box concatenate(
         Box pVolume)
   {
      Box concat = empty();
      concat.min.min(min, pVolume.min);
      concat.max.max(max, pVolume.max);

      return concat;
   }

   /**
    * pMinimal picks the corner lowest along the normal, otherwise the highest; the plane equation
    * at that corner is returned without dividing by the normal's length. Example: plane (1, 0, 0,
    * -2) and the unit box give -2 minimal and -1 maximal.
    */
   @Override
   public final float distanceToPlane(
         Plane pPlane,
         boolean pMinimal)
   {
      float a = pPlane.getA();
      float b = pPlane.getB();
      float c = pPlane.getC();
      float d = pPlane.getD();

      float x;
      float y;
      float z;

      if (pMinimal)
      {
         x = ((a >= 0.0f) ? min : max).x;
         y = ((b >= 0.0f) ? min : max).y;
         z = ((c >= 0.0f) ? min : max).z;
      }
      else
      {
         x = ((a >= 0.0f) ? max : min).x;
         y = ((b >= 0.0f) ? max : min).y;
         z = ((c >= 0.0f) ? max : min).z;
      }

      return (a * x) + (b * y) + (c * z) + d;
   }

   /**
    * Writes into the caller's vector and returns it, so no vector is allocated.
    */
   public final Vec3 getCenter(
         Vec3 pCenter)
   {
      pCenter.add(max, min);
      pCenter.multiply(0.5f);

      return pCenter;
   }

   /**
    * Returns the box's own corner, not a copy, so writing to it moves the box.
    */
   public final Vec3 getMax()
   {
      return max;
   }

   public final Vec3 getMin()
   {
      return min;
   }

   public final Vec3 getSize(
         Vec3 pSize)
   {
      pSize.subtract(max, min);

      return pSize;
   }

   @Override
   public final float getVolume()
   {
      return (max.x - min.x) * (max.y - min.y) * (max.z - min.z);
   }

   /**
    * Checks the furthest corner against each plane and stops at the first plane that leaves it at
    * or below zero, so a box just touching a plane from outside is rejected.
    */
   @Override
   public final boolean insideFrustum(
         Frustum pFrustum)
   {
      Plane plane;
      float x;
      float y;
      float z;
      float a;
      float b;
      float c;
      float d;

      for (int i = 0; i < Frustum.NUM_PLANES; i++)
      {
         plane = pFrustum.getPlane(i);

         a = plane.getA();
         b = plane.getB();
         c = plane.getC();
         d = plane.getD();

         x = ((a >= 0.0f) ? max : min).x;
         y = ((b >= 0.0f) ? max : min).y;
         z = ((c >= 0.0f) ? max : min).z;

         if (((a * x) + (b * y) + (c * z) + d) <= 0.0f)
         {
            return false;
         }
      }

      return true;
   }

   @Override
   public final Box interpolate(
         Box pTargetA,
         Box pTargetB,
         float pInterpolation)
   {
      min.interpolate(pTargetA.min, pTargetB.min, pInterpolation);
      max.interpolate(pTargetA.max, pTargetB.max, pInterpolation);

      return this;
   }

   /**
    * If even the furthest corner is on or behind the plane, the whole box is Outside; otherwise
    * the nearest corner below zero means the plane cuts the box. Example: plane (1, 0, 0, -0.5)
    * and the unit box give 0.5 and -0.5, so Intersect.
    */
   @Override
   public final IntersectTest intersectTest(
         Plane pPlane)
   {
      float a = pPlane.getA();
      float b = pPlane.getB();
      float c = pPlane.getC();
      float d = pPlane.getD();

      float x = ((a >= 0.0f) ? max : min).x;
      float y = ((b >= 0.0f) ? max : min).y;
      float z = ((c >= 0.0f) ? max : min).z;

      if (((a * x) + (b * y) + (c * z) + d) <= 0.0f)
      {
         return IntersectTest.Outside;
      }

      x = ((a >= 0.0f) ? min : max).x;
      y = ((b >= 0.0f) ? min : max).y;
      z = ((c >= 0.0f) ? min : max).z;

      if (((a * x) + (b * y) + (c * z) + d) < 0.0f)
      {
         return IntersectTest.Intersect;
      }

      return IntersectTest.Inside;
   }

   @Override
   public final IntersectTest intersectTest(
         Box pBox)
   {
      // Containment is tested first: a box inside pBox overlaps it too.
      if ((min.x >= pBox.min.x) && (max.x <= pBox.max.x) &&
            (min.y >= pBox.min.y) && (max.y <= pBox.max.y) &&
            (min.z >= pBox.min.z) && (max.z <= pBox.max.z))
      {
         return IntersectTest.Inside;
      }

      // Comparisons are inclusive, so boxes that only share a face count as Intersect.
      if ((min.x <= pBox.max.x) && (max.x >= pBox.min.x) &&
            (min.y <= pBox.max.y) && (max.y >= pBox.min.y) &&
            (min.z <= pBox.max.z) && (max.z >= pBox.min.z))
      {
         return IntersectTest.Intersect;
      }

      return IntersectTest.Outside;
   }

   @Override
   public final IntersectTest intersectTest(
         Frustum pFrustum)
   {
      // Starts as Inside and drops to Intersect for any straddled plane; an Outside plane ends the
      // loop at once because no later plane can undo it.
      IntersectTest intersectTest = IntersectTest.Inside;

      float a;
      float b;
      float c;
      float d;
      float x;
      float y;
      float z;

      Plane plane;

      for (int i = 0; i < Frustum.NUM_PLANES; i++)
      {
         plane = pFrustum.getPlane(i);

         a = plane.getA();
         b = plane.getB();
         c = plane.getC();
         d = plane.getD();

         x = ((a >= 0.0f) ? max : min).x;
         y = ((b >= 0.0f) ? max : min).y;
         z = ((c >= 0.0f) ? max : min).z;

         if (((a * x) + (b * y) + (c * z) + d) <= 0.0f)
         {
            intersectTest = IntersectTest.Outside;
            break;
         }

         x = ((a >= 0.0f) ? min : max).x;
         y = ((b >= 0.0f) ? min : max).y;
         z = ((c >= 0.0f) ? min : max).z;

         if (((a * x) + (b * y) + (c * z) + d) < 0.0f)
         {
            intersectTest = IntersectTest.Intersect;
         }
      }

      return intersectTest;
   }

   /**
    * Clamps each coordinate of pSrc into [min, max]; copying first lets pDest be pSrc. Example:
    * (5, -2, 0.5) against the unit box gives (1, 0, 0.5).
    */
   @Override
   public final Vec3 limitInVolume(
         Vec3 pDest,
         Vec3 pSrc)
   {
      pDest.set(pSrc);

      float v;
      float vmin;
      float vmax;

      v = pDest.x;
      vmax = max.x;
      vmin = min.x;
      if (v > vmax)
      {
         pDest.x = vmax;
      }
      else if (v < vmin)
      {
         pDest.x = vmin;
      }

      v = pDest.y;
      vmax = max.y;
      vmin = min.y;
      if (v > vmax)
      {
         pDest.y = vmax;
      }
      else if (v < vmin)
      {
         pDest.y = vmin;
      }

      v = pDest.z;
      vmax = max.z;
      vmin = min.z;
      if (v > vmax)
      {
         pDest.z = vmax;
      }
      else if (v < vmin)
      {
         pDest.z = vmin;
      }

      return pDest;
   }

   @Override
   public final Box set(
         Box pSrc)
   {
      min.set(pSrc.min);
      max.set(pSrc.max);

      return this;
   }

   /**
    * Example: center (0, 0, 0) and size (2, 4, 6) give min (-1, -2, -3) and max (1, 2, 3).
    */
   public final Box setCenterAndSize(
         Vec3 pCenter,
         Vec3 pSize)
   {
      max.addScale(pCenter, pSize, 0.5f);
      min.addScale(pCenter, pSize, -0.5f);

      return this;
   }

   public final void setMax(
         Vec3 pMax)
   {
      max.set(pMax);
   }

   public final void setMin(
         Vec3 pMin)
   {
      min.set(pMin);
   }

   @Override
   public final Box subtract(
         Box pLeft,
         Box pRight)
   {
      min.subtract(pLeft.min, pRight.min);
      max.subtract(pLeft.max, pRight.max);

      return this;
   }

   @Override
   public final String toString()
   {
      return "Box(" + min.x + ", " + min.y + ", " + min.z + "; " + max.x + ", " + max.y + ", " + max.z + ")";
   }

   /**
    * Center and half size are read from pPrototype before either corner is written, so pPrototype
    * may be this box. The center goes through the full matrix, while the half size goes through a
    * copy whose 3x3 part is made absolute, so each new half extent sums the magnitudes of the
    * rotated axes and the box encloses the transformed prototype.
    */
   @Override
   public final Box transform(
         Box pPrototype,
         Mat4x4 pMatrix)
   {
      Vec3 center = MemoryAllocator.allocVec3();
      Vec3 size = MemoryAllocator.allocVec3();
      
      Mat4x4 matrix = MemoryAllocator.allocMat();

      pPrototype.getCenter(center);
      pPrototype.getSize(size);
      size.multiply(0.5f);	
      pMatrix.multiply(center, center);
      matrix.set(pMatrix);
      matrix.abs3x3();	
      matrix.transform(size, size);
      
      min.subtract(center, size);
      max.add(center, size);
      
      MemoryAllocator.free(center);
      MemoryAllocator.free(size);
      
      MemoryAllocator.free(matrix);

      return this;
   }
}
