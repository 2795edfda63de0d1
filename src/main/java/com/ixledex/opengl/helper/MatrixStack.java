/*
 * Keeps a stack of 4x4 matrices drawn from a StackGarbager pool; an entry may be null, meaning no
 * matrix is set at that level. push copies the current top into a new entry. The multiply methods
 * combine a matrix into the top in place. pop and set(null) give removed matrices back to the
 * pool.
 */
package com.ixledex.opengl.helper;

import com.ixledex.math.Mat4x4;
import com.ixledex.util.StackGarbager;

public class MatrixStack {
   private final StackGarbager<Mat4x4> matrices = new StackGarbager<Mat4x4>(Mat4x4.class);

   public final void clear() {
      while(!this.matrices.isEmpty()) {
         this.pop();
      }

   }

   public final int depth() {
      return this.matrices.size();
   }

   public final boolean isEmpty() {
      return this.matrices.isEmpty();
   }

   /**
    * A null argument leaves the stack unchanged. A null or missing top is replaced by a pooled
    * copy of the argument instead of being multiplied.
    */
   public final Mat4x4 multiply(Mat4x4 matrix) {
      Mat4x4 top = this.peek();
      if(matrix != null) {
         if(top == null) {
            top = this.matrices.alloc();
            top.set(matrix);
            this.matrices.set(top);
         } else {
            top.multiply(top, matrix);
         }
      }

      return top;
   }

   /**
    * Same as multiply, but a non-null top is combined through multiply3x4.
    */
   public final Mat4x4 multiply3x4(Mat4x4 matrix) {
      Mat4x4 top = this.peek();
      if(matrix != null) {
         if(top == null) {
            top = this.matrices.alloc();
            top.set(matrix);
            this.matrices.set(top);
         } else {
            top.multiply3x4(top, matrix);
         }
      }

      return top;
   }

   public final Mat4x4 peek() {
      Mat4x4 top;
      if(this.matrices.isEmpty()) {
         top = null;
      } else {
         top = this.matrices.peek();
      }

      return top;
   }

   /**
    * Throws on an empty stack. A null entry is removed without freeing, and a non-null one is
    * freed before it is returned.
    */
   public final Mat4x4 pop() {
      if(this.matrices.isEmpty()) {
         throw new IllegalStateException();
      } else {
         Mat4x4 top = this.matrices.pop();
         if(top != null) {
            this.matrices.free(top);
         }

         return top;
      }
   }

   /**
    * An empty stack or a null top pushes null, so the depth grows by one in every case.
    */
   public final Mat4x4 push() {
      Mat4x4 top = this.peek();
      if(top != null) {
         Mat4x4 copy = this.matrices.alloc();
         copy.set(top);
         top = copy;
      } else {
         top = null;
      }

      this.matrices.push(top);
      return top;
   }

   /**
    * Stores a pooled copy, so later changes to the argument do not reach the stack.
    */
   public final void push(Mat4x4 matrix) {
      if(matrix != null) {
         Mat4x4 copy = this.matrices.alloc();
         copy.set(matrix);
         matrix = copy;
      } else {
         matrix = null;
      }

      this.matrices.push(matrix);
   }

   /**
    * Copies the argument into the top, allocating a top if there is none. A null argument frees
    * the top and leaves a null entry in its place.
    */
   public final void set(Mat4x4 matrix) {
      Mat4x4 top = this.peek();
      if(matrix != null) {
         if(top == null) {
            top = this.matrices.alloc();
            this.matrices.set(top);
         }

         top.set(matrix);
      } else if(top != null) {
         this.matrices.set(null);
         this.matrices.free(top);
      }

   }
}
