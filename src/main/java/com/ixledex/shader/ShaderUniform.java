/*
 * Models one named shader uniform: its type, a mutable value object built to match the type, its
 * GL location and a dirty flag. Changing the type or array length replaces the value, and any of
 * these setters calls `resetLocation`, which marks the location for lookup. `updateLocation` must
 * then run against the program before `send` can reach GL, and `send` hands off to
 * `ShaderType.send`. Within this class `dirty` is only ever set to true, on value updates and
 * location changes. Uniforms order by name, and the nested `BuiltIn` enum lists engine-provided
 * uniforms with their type, precision, optional default and array length.
 */
package com.ixledex.shader;

import com.ixledex.IxleDex;
import com.ixledex.material.Map;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Mat4x4Array;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.opengl.IGL;
import com.ixledex.util.IValueCopy;

import java.util.Objects;

public final class ShaderUniform<T extends IValueCopy<T>> implements Cloneable, Comparable<ShaderUniform<?>>{
  /**
   * Holds -2 after a reset, otherwise the result of `glGetUniformLocation`. Only values of zero or
   * more are uploaded.
   */
  int location;
  boolean dirty;
  private boolean needsLocation;
  private String name;
  private ShaderType type;
  /**
   * -1 from the two-argument constructor marks a non-array uniform. Only mat3 and mat4 treat a
   * positive value as an array size.
   */
  private int arrayLength;
  T value;

  public ShaderUniform( String name,ShaderType type ){
    this( name, type, -1 );
  }

  public ShaderUniform( String name, ShaderType type, int arrayLength ){
    this.name = name;
    this.type = type;
    this.arrayLength = arrayLength;
    // The cast is unchecked, so the caller's `T` must match the value class that `createValue`
    // builds for `type`.
    this.value = (T)createValue(type,arrayLength);
    resetLocation();
  }

  /**
   * Both mat3 and mat4 get 4x4 storage, and `ShaderType.send` cuts out the 3x3 part for mat3. An
   * `arrayLength` of zero or less gives a single matrix. Samplers store their texture unit as an
   * `Int`.
   */
  private static final IValueCopy<?> createValue( ShaderType type, int arrayLength ){
    switch( type ){
      case Int:
        return new Int();
      case Float:
        return new Percent();
      case vec2:
        return new Vec2();
      case vec3:
        return new Vec3();
      case vec4:
        return new Vec4();
      case mat3:
      case mat4:
        return arrayLength>0? new Mat4x4Array(arrayLength) : new Mat4x4();
      case sampler2D:
      case sampler3D:
      case samplerCube:
        return new Int();
      case LightMaterial:
        return new LightMaterial();
    }
    throw new IllegalArgumentException();
  }

  // detect from the value's class, not from a declared type
  public static final ShaderType detectType(IValueCopy<?> copy) {
    // Uses `instanceof`, so subclasses match too. An `Int` is always reported as `Int`, never as a
    // sampler.
    if (copy instanceof Int) {
      return ShaderType.Int;
    }
    if (copy instanceof Percent) {
      return ShaderType.Float;
    }
    if (copy instanceof Vec2) {
      return ShaderType.vec2;
    }
    if (copy instanceof Vec3) {
      return ShaderType.vec3;
    }
    if (copy instanceof Vec4) {
      return ShaderType.vec4;
    }
    // Matrices always map to mat4, since mat3 values use the same 4x4 classes. Any unlisted class,
    // including `LightMaterial`, yields null.
    if ((copy instanceof Mat4x4) || (copy instanceof Mat4x4Array)) {
      return ShaderType.mat4;
    }
    return null;
  }

  /**
   * -2 differs from the -1 that GL returns for an unknown name, yet still fails the upload test
   * until `updateLocation` runs. Struct values reset their member locations too.
   */
  final void resetLocation(){
    this.needsLocation = true;
    this.dirty = true;
    this.location = -2;
    if( this.value instanceof ShaderStructValue){
      ((ShaderStructValue)this.value).reset();
    }
  }

  final void send( IGL igl ){
    this.type.send( igl, this );
  }

  /**
   * Queries GL at most once per reset, then sets `dirty` so the value is resent at the new
   * location. Struct values look up their member locations against the same program.
   */
  final void updateLocation( IGL igl, int program ){
    if( this.needsLocation ){
      this.location = igl.glGetUniformLocation(program,this.name);
      this.needsLocation = false;
      this.dirty = true;
      if( this.value instanceof ShaderStructValue ){
        ((ShaderStructValue)this.value).syncLocation(igl,this,program);
      }
    }
  }

  @Override
  public final int compareTo( ShaderUniform<?> uniform ){
    return getName().compareTo(uniform.getName());
  }

  public final int getArrayLength(){
    return this.arrayLength;
  }

  public final String getName(){
    return this.name;
  }

  public final ShaderType getType(){
    return this.type;
  }

  public final T getValue(){
    return this.value;
  }

  /**
   * A new length discards the old value, and the new value starts at its class defaults.
   */
  public final void setArrayLength( int arrayLength ){
    if( this.arrayLength!=arrayLength ){
      this.arrayLength = arrayLength;
      this.value = (T)createValue( this.type, arrayLength );
      resetLocation();
    }
  }

  /**
   * Resets the location even when the name is unchanged.
   */
  public final void setName( String name ){
    this.name = name;
    resetLocation();
  }

  /**
   * Like `setArrayLength`, this replaces the value with a fresh one, so earlier contents are lost.
   */
  public final void setType( ShaderType type ){
    if( this.type!=type ){
      this.type = type;
      this.value = (T)createValue( type, this.arrayLength );
      resetLocation();
    }
  }

  /**
   * Relies on the value classes' `equals`. An equal copy leaves `dirty` untouched, so nothing is
   * resent.
   */
  public final void setValue( T copy ){
    if( !Objects.equals(this.value,copy) ){
      updateValue(copy);
    }
  }

  @Override
  public final String toString(){
    return getName();
  }

  /**
   * Passing the held instance itself skips the copy but still marks dirty. For example, after
   * changing `getValue()` in place, `updateValue(getValue())` schedules the upload.
   */
  public final void updateValue( T copy ){
    if( this.value!=copy ){
      this.value.set(copy);
    }
    this.dirty = true;
  }

  /**
   * Each constant carries its GLSL type, its precision, a default value or null for none, and an
   * array length where -1 means not an array.
   */
  public static enum BuiltIn{
    modelviewMatrix( ShaderType.mat4,Compiler.V_P,null, -1),
    projMatrix( ShaderType.mat4, Compiler.V_P, null, -1 ),
    modelviewProjMatrix(ShaderType.mat4,Compiler.V_P,null, -1),
    normalMatrix(ShaderType.mat3, Compiler.N_P, null, -1),
    modelMatrix( ShaderType.mat4, Compiler.V_P, null, -1 ),
    lightingTwoSided( ShaderType.Int, ShaderPrecision.LOWP, null, -1 ),
    t( ShaderType.Float, ShaderPrecision.MEDIUMP, null, -1 ),
    time(ShaderType.Float, ShaderPrecision.MEDIUMP, null, -1),
    projPlanes(ShaderType.vec3, ShaderPrecision.HIGHP, null, -1),
    /**
     * An array of IxleDex.MAX_NUM_HW_MATRICES mat4 values.
     */
    skinMatrices(ShaderType.mat4, Compiler.V_P,null, IxleDex.MAX_NUM_HW_MATRICES ),
    tbnOrientation( ShaderType.Int, ShaderPrecision.LOWP, null, -1 ),
    targetWeight0( ShaderType.Float,Compiler.W_P,null, -1 ),
    targetWeight1( ShaderType.Float,Compiler.W_P,null, -1 ),
    targetWeight2( ShaderType.Float,Compiler.W_P,null, -1 ),
    targetWeight3( ShaderType.Float,Compiler.W_P,null, -1 ),
    /**
     * Material and ambient colours default to black, alpha to 1 and `uniformColor` to white.
     */
    materialAmbiant( ShaderType.vec3, Compiler.C_P, new Vec3(0.0F, 0.0F, 0.0F), -1 ),
    materialDiffuse( ShaderType.vec3, Compiler.C_P, new Vec3(0.0F, 0.0F, 0.0F), -1 ),
    materialSpecular( ShaderType.vec3, Compiler.C_P, new Vec3(0.0F, 0.0F, 0.0F), -1 ),
    materialEmission( ShaderType.vec3, Compiler.C_P, new Vec3(0.0F, 0.0F, 0.0F), -1 ),
    materialAlpha(ShaderType.Float,Compiler.C_P,new Percent(1.0F), -1),
    globalAmbient( ShaderType.vec3, Compiler.C_P, new Vec3(0.0F, 0.0F, 0.0F), -1 ),
    uniformColor( ShaderType.vec3, Compiler.C_P, new Vec3(1.0F, 1.0F, 1.0F), -1 ),
    lightMaterial0(ShaderType.LightMaterial,null,null, -1),
    lightMaterial1(ShaderType.LightMaterial,null,null, -1),
    lightMaterial2(ShaderType.LightMaterial,null,null, -1),
    lightMaterial3(ShaderType.LightMaterial,null,null, -1),
    clipPlane0( ShaderType.vec4, Compiler.N_P,null, -1 ),
    clipPlane1(ShaderType.vec4,Compiler.N_P,null, -1 ),
    clipPlane2(ShaderType.vec4,Compiler.N_P,null, -1 ),
    clipPlane3(ShaderType.vec4,Compiler.N_P,null, -1 ),
    clipPlane4(ShaderType.vec4,Compiler.N_P,null, -1 ),
    clipPlane5(ShaderType.vec4,Compiler.N_P,null, -1 ),
    // samplers default to the texture unit of their map type
    diffuseMap( ShaderType.sampler2D,ShaderPrecision.NOP,new Int(Map.MapType.Diffuse.ordinal()), -1),
    diffuse2Map( ShaderType.sampler2D, ShaderPrecision.NOP, new Int(Map.MapType.Diffuse2.ordinal()), -1 ),
    normalMap( ShaderType.sampler2D, ShaderPrecision.NOP, new Int(Map.MapType.Normal.ordinal()), -1 ),
    heightMap( ShaderType.sampler2D, ShaderPrecision.NOP, new Int(Map.MapType.Height.ordinal()), -1 ),
    opacityMap( ShaderType.sampler2D, ShaderPrecision.NOP, new Int(Map.MapType.Opacity.ordinal()), -1 ),
    reflectMap( ShaderType.sampler2D, ShaderPrecision.NOP, new Int(Map.MapType.Reflect.ordinal()), -1 ),
    /**
     * Each cubemap sampler defaults to the same map-type unit as its 2D counterpart, e.g.
     * `reflectCubemap` and `reflectMap` both use `Reflect`.
     */
    reflectCubemap( ShaderType.samplerCube, ShaderPrecision.NOP, new Int(Map.MapType.Reflect.ordinal()), -1 ),
    refractMap( ShaderType.sampler2D, ShaderPrecision.NOP, new Int(Map.MapType.Refract.ordinal()), -1 ),
    refractCubemap( ShaderType.samplerCube, ShaderPrecision.NOP, new Int(Map.MapType.Refract.ordinal()), -1 ),
    specularMap( ShaderType.sampler2D, ShaderPrecision.NOP, new Int(Map.MapType.Specular.ordinal()), -1 ),
    emissionMap( ShaderType.sampler2D, ShaderPrecision.NOP, new Int(Map.MapType.Emission.ordinal()), -1 ),
    lightmapMap( ShaderType.sampler2D, ShaderPrecision.NOP, new Int(Map.MapType.Lightmap.ordinal()), -1);

    /**
     * Position in these arrays is the index accepted by `lightMaterial` and `clipPlane`, giving 4
     * lights and 6 clip planes.
     */
    private static final BuiltIn[] lightMaterials = { lightMaterial0, lightMaterial1, lightMaterial2, lightMaterial3 };
    public static final int MAX_NUM_LIGHTS = lightMaterials.length;
    private static final BuiltIn[] clipPlanes = { clipPlane0, clipPlane1, clipPlane2, clipPlane3, clipPlane4, clipPlane5 };
    public static final int MAX_NUM_CLIP_PLANES = clipPlanes.length;

    /**
     * Valid indices are 0 to `MAX_NUM_CLIP_PLANES`-1. Others throw
     * `ArrayIndexOutOfBoundsException`, and `lightMaterial` behaves the same.
     */
    public static final BuiltIn clipPlane( int index ){
      return clipPlanes[index];
    }
    public static final BuiltIn lightMaterial( int index ){
      return lightMaterials[index];
    }

    public final ShaderType type;
    public final ShaderPrecision precision;
    final IValueCopy<?> defaultValue;
    public final int arrayLength;

    BuiltIn( ShaderType type, ShaderPrecision precision, IValueCopy<?> defaultValue, int arrayLength ){
      this.type = type;
      this.precision = precision;
      this.defaultValue = defaultValue;
      this.arrayLength = arrayLength;
    }
  }
}
