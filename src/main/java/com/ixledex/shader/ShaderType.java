/*
 * Describes the GLSL uniform types and how to upload a uniform's current value to GL for each one.
 * `send` passes struct values to their own `send`. Every other value is cast to the math class
 * that matches the constant and passed to the matching `glUniform` overload. `sizeInFloats` gives
 * the float count of each type that has one, and `toString` gives the GLSL spelling, lowercasing
 * only `Int` and `Float`.
 */
package com.ixledex.shader;

import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Mat4x4Array;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.util.IValueCopy;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public enum ShaderType{
  Int,
  Float,
  vec2,
  vec3,
  vec4,
  mat3,
  mat4,
  sampler2D,
  sampler3D,
  samplerCube,
  LightMaterial;

  /**
   * Returns true only for `LightMaterial`, the one constant not listed in the switch.
   */
  public final boolean isStruct(){
    switch(this){
      case Int:
      case Float:
      case vec2:
      case vec3:
      case vec4:
      case mat3:
      case mat4:
      case sampler2D:
      case sampler3D:
      case samplerCube:
        return false;
    }
    return true;
  }

  public final boolean isTextureUnit(){
    return this==sampler2D || this==sampler3D || this==samplerCube;
  }

  /**
   * Struct values skip the location check here and upload themselves. Plain values upload only
   * when the location is zero or more, so the -2 placed by `ShaderUniform.resetLocation` or a
   * negative lookup result sends nothing.
   */
  protected final void send( IGL igl, ShaderUniform<?> uniform ){
    IValueCopy value = uniform.getValue();
    if(( value instanceof ShaderStructValue )){
      ((ShaderStructValue)value).send(igl);
    }else{
      int location = uniform.location;
      if( location>=0 ){
        GLc glc = igl.getGLc();
        switch(this){
          // Sampler types upload their `Int` value as an integer, the same way as `Int`.
          case Int:
          case sampler2D:
          case sampler3D:
          case samplerCube:
            igl.glUniform(location, ((Int)value).get() );
            break;
          case Float:
            igl.glUniform( location, ((Percent)value).get() );
            break;
          case vec2:
            Vec2 vector2 = (Vec2)value;
            igl.glUniform(location, vector2.x, vector2.y);
            break;
          case vec3:
            Vec3 vector3 = (Vec3)value;
            igl.glUniform(location, vector3.x, vector3.y, vector3.z);
            break;
          case vec4:
            Vec4 vector4 = (Vec4)value;
            igl.glUniform(location, vector4.x, vector4.y, vector4.z, vector4.w );
            break;
          case mat3:
            // Both mat3 and mat4 values are held as 4x4 matrices, so a mat3 array is repacked to 9
            // floats per element before upload.
            if( value.getClass()==Mat4x4Array.class ){
              Mat4x4Array array = (Mat4x4Array)value;
              int length = array.length;
              // The pooled buffer holds `length` times 9 floats, e.g. 4 matrices need 36. It is
              // filled, then rewound so GL reads from the first float.
              FloatBuffer buffer = BufferPool.useFloatBuffer( length * 9 );
              // copy the upper-left 3x3 part of each 4x4 matrix
              for( int index = 0;index<length;index++ ){
                // Each matrix spans 16 floats in `raw()`, so `index<<4` is `index*16`. For index 2
                // the three 3-float runs start at 32, 36 and 40.
                int offset = index<<4;
                buffer.put( array.raw(),offset,3 );
                buffer.put( array.raw(),offset+4,3 );
                buffer.put( array.raw(),offset+8,3 );
              }
              ((Buffer)buffer).rewind();
              igl.glUniformMatrix3(location, length, false, buffer);
            }else{
              // A single mat3 goes through `wrapMat3` with a count of 1.
              igl.glUniformMatrix3( location, 1, false, glc.wrapMat3((Mat4x4)value) );
            }
            break;
          case mat4:
            if( value.getClass()==Mat4x4Array.class ){
              Mat4x4Array array = (Mat4x4Array)value;
              int length = array.length;
              // `length<<4` is 16 floats per matrix, e.g. 3 matrices give 48, copied in one `put`
              // since no repacking is needed.
              FloatBuffer buffer = BufferPool.useFloatBuffer( length<<4 );
              buffer.put( array.raw() );
              ((Buffer)buffer).rewind();
              igl.glUniformMatrix4( location, length, false, buffer );
            }else{
              igl.glUniformMatrix4( location, 1, false, glc.wrapMat4((Mat4x4)value) );
            }
            break;
        }
      }
    }
  }

  /**
   * Samplers have no case here and fall through to the exception.
   */
  public final int sizeInFloats(){
    switch(this){
      case Int:
      case Float:
        return 1;
      case vec2:
        return 2;
      case vec3:
        return 3;
      case vec4:
        return 4;
      case mat3:
        return 9;
      case mat4:
        return 16;
      case LightMaterial:
        return 24;
    }
    throw new RuntimeException();
  }

  @Override
  public final String toString(){
    switch(this){
      case Float:
        return "float";
      case Int:
        return "int";
    }
    return name();
  }
}
