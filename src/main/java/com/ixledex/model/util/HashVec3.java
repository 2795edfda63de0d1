/*
 * Deduplicates Vec3 values into dense indices and returns them as an array in index order.
 */
package com.ixledex.model.util;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class HashVec3 {

   private final HashMap<Vec3, Integer> indices;

   public HashVec3(int initialCapacity) {
      indices = new HashMap<Vec3, Integer>(initialCapacity);
   }

   /**
    * Returns the existing index for an equal vector, otherwise the next free one; adding a, b, a
    * yields 0, 1, 0.
    */
   public final int add(Vec3 v) {
      final Integer index = indices.get(v);
      if (index != null) {
         return index;
      }
      final int num = indices.size();
      indices.put(v.clone(), num);
      return num;
   }

   /**
    * Indices run from 0 to size-1 with no gaps, so every slot of the array is filled.
    */
   public final Vec3Array get() {
      final Vec3Array array = new Vec3Array(indices.size());
      for (Iterator<Map.Entry<Vec3, Integer>> e = indices.entrySet().iterator(); e.hasNext();) {
         final Map.Entry<Vec3, Integer> entry = e.next();
         array.set(entry.getValue(), entry.getKey());
      }
      return array;
   }
}
