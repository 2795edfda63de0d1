/*
 * Holds the parameters of one light in arrays shaped like fixed-function OpenGL light state, and
 * derives a light type and a scalar intensity from them. setLightProperties asks a light for each
 * property, passing this model as the target. setLightProperty writes one property's values into
 * the matching array. getLightIntensityAt reloads every field from the given light before reading
 * them, so calling it overwrites whatever state the model held.
 */
package com.ixledex.opengl;

import com.ixledex.light.ILight;
import com.ixledex.light.ILightModel;
import com.ixledex.light.LightAttenuationFunction;
import com.ixledex.light.LightProperty;
import com.ixledex.light.LightType;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.visibility.IVolume;

import java.util.Arrays;

public class LightModel
      implements ILightModel {
   /**
    * RGBA colour; the property setter writes only the first three slots, so alpha keeps its
    * constructor or reset value.
    */
   public final float[] ambient;
   /**
    * Fixed at construction; it decides which attenuation property is requested and how a distance
    * becomes a factor.
    */
   public final LightAttenuationFunction attenuationFunction;
   /**
    * Three coefficients handed to the attenuation function; the linear property fills only slot 0
    * and zeroes the other two.
    */
   public float[]         attenuation;
   public final float[] diffuse;
   /**
    * Slot 3 is the w component read by getLightType: exactly 1 means positional or spot, and any
    * other value means directional. The plain and model-view variants both write this array.
    */
   public final float[] positionOrDirection;
   public final float[] specular;
   public final float[] spotDirection;
   /**
    * A value of exactly 180 marks a light as not being a spot light in getLightType.
    */
   public float         spotCutoff;
   public float         spotExponent;

   private static void setXYZ(float[] target, float x, float y, float z) {
      target[0] = x;
      target[1] = y;
      target[2] = z;
   }

   public LightModel() {
      // Uses exponential attenuation when none is given.
      this(LightAttenuationFunction.exponential);
   }

   public LightModel(LightAttenuationFunction attenuationFunction) {
      this.attenuationFunction = attenuationFunction;
      this.ambient = new float[]{0.0F, 0.0F, 0.0F, 1.0F};
      this.diffuse = new float[]{1.0F, 1.0F, 1.0F, 1.0F};
      this.specular = new float[]{1.0F, 1.0F, 1.0F, 1.0F};
      // w = 0 here, so a fresh model reports Directional.
      this.positionOrDirection = new float[]{0.0F, 0.0F, 1.0F, 0.0F};
      this.spotCutoff = 180.0F;
      this.spotDirection = new float[]{0.0F, 0.0F, -1.0F, 0.0F};
      this.spotExponent = 0.0F;
      // Constant term 1 with both distance terms zero.
      this.attenuation = new float[]{1.0F, 0.0F, 0.0F};
   }

   @Override
   public boolean equals(Object other) {
      boolean result;
      // The same instance is equal to itself. Otherwise every array is compared element by element
      // and each float with !=, so a NaN field makes a model unequal to an exact copy.
      if(this != other) {
         if(other == null || this.getClass() != other.getClass()) {
            result = false;
            return result;
         }

         LightModel model = (LightModel)other;
         if(!Arrays.equals(this.ambient, model.ambient) || !Arrays.equals(this.diffuse, model.diffuse) || !Arrays.equals(this.specular, model.specular) || !Arrays.equals(this.positionOrDirection, model.positionOrDirection) || this.spotCutoff != model.spotCutoff || !Arrays.equals(this.spotDirection, model.spotDirection) || this.spotExponent != model.spotExponent || !Arrays.equals(this.attenuation, model.attenuation) || this.attenuationFunction != model.attenuationFunction) {
            result = false;
            return result;
         }
      }

      result = true;
      return result;
   }

   @Override
   public float getLightIntensityAt(ILight light, IVolume<?> volume) {
      // Loads the light's non-model-view position and spot direction into this model, replacing
      // its current fields; the boolean result is not checked.
      this.setLightProperties(light, false);
      float attenuationFactor = 1.0F;
      // Directional lights keep a factor of 1 because they have no position to measure a distance
      // from.
      if(this.getLightType() != LightType.Directional) {
         Vec3 lightPosition = MemoryAllocator.allocVec3();
         Vec3 closestPoint = MemoryAllocator.allocVec3();
         lightPosition.set(this.positionOrDirection[0], this.positionOrDirection[1], this.positionOrDirection[2]);
         // limitInVolume writes a point derived from the light position into closestPoint, and the
         // distance to that point drives the attenuation.
         volume.limitInVolume(closestPoint, lightPosition);
         float distance = closestPoint.distance(lightPosition);
         // Both vectors go back to the allocator before the attenuation call, since only the
         // distance is needed from here on.
         MemoryAllocator.free(lightPosition);
         MemoryAllocator.free(closestPoint);
         attenuationFactor = this.attenuationFunction.getAttenuationAt(distance, this.attenuation);
      }

      // The result is the attenuation factor times the Euclidean length of the diffuse RGB.
      // Default white gives sqrt(3) ≈ 1.732, and a factor of 0.5 turns that into about 0.866.
      float red = this.diffuse[0];
      float green = this.diffuse[1];
      float blue = this.diffuse[2];
      return attenuationFactor * MathFunc.sqrt(red * red + green * green + blue * blue);
   }

   public LightType getLightType() {
      // After reset(), w is 1 and the cutoff is 180, so this returns Positional; setting the
      // cutoff to 45 then makes it Spot.
      return this.positionOrDirection[3] != 1.0F?LightType.Directional:(this.spotCutoff != 180.0F?LightType.Spot:LightType.Positional);
   }

   @Override
   public int getMaxNumLights() {
      return ShaderUniform.BuiltIn.MAX_NUM_LIGHTS;
   }

   /**
    * Sets every colour channel to 0, alpha included. Position and spot direction are filled with
    * 1, and attenuation with Float.MAX_VALUE. w = 1 with a cutoff of 180 makes a reset model
    * report Positional.
    */
   public void reset() {
      Arrays.fill(this.ambient, 0.0F);
      Arrays.fill(this.diffuse, 0.0F);
      Arrays.fill(this.specular, 0.0F);
      Arrays.fill(this.positionOrDirection, 1.0F);
      this.spotCutoff = 180.0F;
      Arrays.fill(this.spotDirection, 1.0F);
      this.spotExponent = 0.0F;
      Arrays.fill(this.attenuation, Float.MAX_VALUE);
   }

   @Override
   public boolean setLightProperties(ILight light, boolean modelView) {
      // The non-short-circuit & runs every getProperty call even after one returns false, so all
      // remaining properties are still requested. The result is true only when each request
      // returned true.
      boolean colorsSet = light.getProperty(this, LightProperty.ambient) & true & light.getProperty(this, LightProperty.diffuse);
      boolean specularSet = light.getProperty(this, LightProperty.specular) & colorsSet;
      LightProperty property;
      // The model-view flag selects the Mv variants of position and spot direction.
      if(modelView) {
         property = LightProperty.positionOrDirectionMv;
      } else {
         property = LightProperty.positionOrDirection;
      }

      boolean allSet = light.getProperty(this, property) & specularSet;
      allSet &= light.getProperty(this, LightProperty.spotCutoff);
      LightProperty spotProperty;
      if(modelView) {
         spotProperty = LightProperty.spotDirectionMv;
      } else {
         spotProperty = LightProperty.spotDirection;
      }

      allSet &= light.getProperty(this, spotProperty);
      allSet &= light.getProperty(this, LightProperty.spotExponent);
      // Only the attenuation property that matches this model's function is requested.
      if(this.attenuationFunction == LightAttenuationFunction.linear) {
         property = LightProperty.linearAttenuation;
      } else {
         property = LightProperty.exponentialAttenuation;
      }

      return light.getProperty(this, property) & allSet;
   }

   @Override
   public boolean setLightProperty(LightProperty property, float x, float y, float z, float w) {
      // Each listed property returns true; any property not listed throws IllegalStateException.
      switch(property) {
      case ambient:
         setXYZ(this.ambient, x, y, z);
         break;
      case diffuse:
         setXYZ(this.diffuse, x, y, z);
         break;
      case specular:
         setXYZ(this.specular, x, y, z);
         break;
      case positionOrDirection:
      case positionOrDirectionMv:
         // Position takes all four components because w decides the light type.
         float[] position = this.positionOrDirection;
         position[0] = x;
         position[1] = y;
         position[2] = z;
         position[3] = w;
         break;
      case spotCutoff:
         this.spotCutoff = x;
         break;
      case spotDirection:
      case spotDirectionMv:
         setXYZ(this.spotDirection, x, y, z);
         break;
      case spotExponent:
         this.spotExponent = x;
         break;
      case exponentialAttenuation:
         setXYZ(this.attenuation, x, y, z);
         break;
      case linearAttenuation:
         // Linear attenuation keeps only x; for example (0.5, 9, 9, 9) stores {0.5, 0, 0}.
         setXYZ(this.attenuation, x, 0.0F, 0.0F);
         break;
      default:
         throw new IllegalStateException();
      }

      return true;
   }
}
