/*
 * Finds which objects cover a screen rectangle by drawing each object in its own flat colour and
 * reading the pixels back. Subclasses draw through renderObjects and call getColorId to get each
 * object's colour. processPicking clears the scissored rectangle, renders, and reads colours, plus
 * depths for point picks. It then maps the colours back to objects and calls pickMissed or
 * processPicked. Ids restart on every pick, and the object map is emptied once the pixels are
 * read.
 */
package com.ixledex.opengl.helper;

import com.ixledex.math.Area;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public abstract class Picker {
   /**
    * Filled by getColorId during renderObjects, and searched by value when the pixels are read
    * back.
    */
   private final HashMap<Object, Integer> colorIdsByObject = new HashMap<Object, Integer>();
   private boolean clearDepth = true;
   private int idCounter;
   private int pickAccuracy = 1;
   private int backgroundColor;

   // spreads the counter bits over the high bits of each color channel; skips ids matching the clear color
   private final int nextColorId() {
      // Counter 1 gives 0x000010, 16 gives 0x001000 and 256 gives 0x100000. Up to 4095, only the
      // upper four bits of each byte are used, which is what the Android mask in processPicking
      // keeps.
      int counter = 1 + this.idCounter;
      this.idCounter = counter;
      int colorId = (counter & 0xf) << 4 | (counter & 240) << 8 | (counter & 3840) << 12;
      // Past 4095, the extra counter bits fill lower bits of the channels, so those ids no longer
      // survive the 0xf0f0f0 mask.
      if(this.idCounter > 4095) {
         colorId = colorId | (counter & 4096) >>> 9 | (counter & 8192) >>> 2 | (counter & 16384) << 5;
      }

      if(this.idCounter > '\u7fff') {
         colorId |= (counter & '\u8000') >>> 5;
      }

      if(this.idCounter > '\uffff') {
         colorId |= (counter & 14680064) >>> 5 | (counter & 458752) >>> 16 | (counter & 1572864) >>> 11;
      }

      // The background is compared at several masks; a match recurses and uses up the next counter
      // value.
      if(colorId == (this.backgroundColor & 0xf0f0f0) || colorId == (this.backgroundColor & 0xf8f8f8) || colorId == (this.backgroundColor & 0xf8fcf8) || colorId == (this.backgroundColor & 0xffffff)) {
         colorId = this.nextColorId();
      }

      return colorId;
   }

   /**
    * Linear scan over all assigned ids; returns null when no object holds that id.
    */
   private final Object findObjectByColorId(int colorId) {
      for(Map.Entry<Object, Integer> entry : this.colorIdsByObject.entrySet()) {
         if(entry.getValue().intValue() == colorId) {
            return entry.getKey();
         }
      }

      return null;
   }

   /**
    * The same object keeps the same id until the map is cleared at the end of a pick.
    */
   public final int getColorId(Object object) {
      int colorId;
      Integer known = this.colorIdsByObject.get(object);
      if(known != null) {
         colorId = known.intValue();
      } else {
         colorId = this.nextColorId();
         this.colorIdsByObject.put(object, Integer.valueOf(colorId));
      }

      return colorId;
   }

   public final int getPickAccuracy() {
      return this.pickAccuracy;
   }

   public abstract boolean pickEvent(IGLApi api, PickingEvent event, Area area);

   public abstract void pickMissed(IGLApi api, PickingEvent event, Area area);

   public abstract void processPicked(IGLApi api, PickingEvent event, Area area, Object nearest, HashSet<Object> picked);

   public final void processPicking(IGLApi api, SceneView view, PickingEvent event, Area area) {
      IGL gl = api.getGL();
      GLc glc = gl.getGLc();
      if(this.pickEvent(api, event, area)) {
         int x = area.x;
         int y = area.y;
         int width = area.width;
         int height = area.height;
         // A zero or negative size becomes pickAccuracy pixels centred on the point. With accuracy
         // 5, x = 100 becomes a span of 5 starting at 98.
         if(width <= 0) {
            width = this.pickAccuracy;
            x -= width / 2;
         }

         if(height <= 0) {
            height = this.pickAccuracy;
            y -= height / 2;
         }

         // GL_DITHER
         boolean ditherEnabled = gl.glIsEnabled(3024);
         // Dithering and multisampling are turned off so pixels keep the exact id colours; each is
         // turned back on afterwards only if it was on before.
         if(ditherEnabled) {
            gl.glDisable(3024);
         }

         // GL_MULTISAMPLE
         boolean multisampleEnabled = gl.glIsEnabled(32925);
         if(multisampleEnabled) {
            gl.glDisable(32925);
         }

         // GL_SCISSOR_TEST
         gl.glEnable(3089);
         // The scissor limits both the clear and the id render to the pick rectangle.
         gl.glScissor(x, y, width, height);
         FloatBuffer clearColor = BufferPool.useFloatBuffer(16);
         // GL_COLOR_CLEAR_VALUE
         gl.glGetFloat(3106, clearColor);
         // The clear colour is captured so nextColorId can avoid ids equal to the background.
         this.backgroundColor = Color4.floatToInt(clearColor.get(0), clearColor.get(1), clearColor.get(2), 0.0F);
         // 16640 clears colour and depth buffers, 16384 only colour.
         gl.glClear(this.clearDepth?16640:16384);
         HashSet<Object> picked = new HashSet<Object>();
         // Ids restart at 1 for every pick.
         this.idCounter = 0;

         boolean areaPick;
         Object nearest;
         try {
            this.renderObjects(api, view);
            // Area and Drag picks collect every object in the rectangle and skip reading depths.
            if(event != PickingEvent.Area && event != PickingEvent.Drag) {
               areaPick = false;
            } else {
               areaPick = true;
            }

            BufferPool.push();
            // Four bytes per RGBA pixel; a 3x3 rectangle needs 36 bytes.
            ByteBuffer colors = BufferPool.useByteBuffer(width * height << 2);
            // GL_UNSIGNED_BYTE
            gl.glReadPixels(x, y, width, height, IGL.RGBA, 5121, colors);
            FloatBuffer depths = null;
            if(!areaPick) {
               depths = BufferPool.useFloatBuffer(width * height);
               // GL_DEPTH_COMPONENT
               gl.glReadPixels(x, y, width, height, 6402, IGL.GL_FLOAT, depths);
            }

            float nearestDepth = Float.MAX_VALUE;
            nearest = null;

            for(int row = 0; row < height; ++row) {
               for(int column = 0; column < width; ++column) {
                  int index = row * width + column;
                  float depth;
                  if(areaPick) {
                     depth = 0.0F;
                  } else {
                     depth = depths.get(index);
                  }

                  // A point pick considers a pixel only when its depth is below the value carried
                  // over from earlier pixels. That value becomes the pixel's depth on a hit and
                  // stays the same otherwise.
                  if(areaPick || depth < nearestDepth) {
                     int offset = index * 4;
                     // The first byte goes to the low byte and the third to the high byte, giving
                     // the same int form the ids use.
                     int colorId = (colors.get(offset + 2) & 255) << 16 | (colors.get(offset + 1) & 255) << 8 | colors.get(offset) & 255;
                     // On Android, the lower four bits of each channel are dropped, so only ids up
                     // to 4095 can match.
                     if(GLc.android) {
                        colorId &= 0xf0f0f0;
                     }

                     Object found = this.findObjectByColorId(colorId);
                     if(found != null) {
                        picked.add(found);
                        nearest = found;
                     } else {
                        depth = nearestDepth;
                     }
                  } else {
                     depth = nearestDepth;
                  }

                  nearestDepth = depth;
               }
            }

            BufferPool.pop();
            this.colorIdsByObject.clear();
         } finally {
            // Runs even if rendering throws. It clears colour and depth again, resets the colour
            // to white, disables the scissor and restores multisampling and dithering.
            gl.glClear(16640);
            glc.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            gl.glDisable(3089);
            if(multisampleEnabled) {
               gl.glEnable(32925);
            }

            if(ditherEnabled) {
               gl.glEnable(3024);
            }
         }

         // nearest stays null when no pixel mapped to an object, which is reported as a miss.
         if(nearest == null) {
            this.pickMissed(api, event, area);
         } else {
            if(!areaPick && !picked.contains(nearest)) {
               picked.add(nearest);
            }

            this.processPicked(api, event, area, nearest, picked);
         }
      }

   }

   public abstract void renderObjects(IGLApi api, SceneView view);

   public final void setPickAccuracy(int accuracy) {
      // Values below 1 become 1, so 0 or -3 gives a one-pixel pick.
      this.pickAccuracy = MathFunc.max(accuracy, 1);
   }
}
