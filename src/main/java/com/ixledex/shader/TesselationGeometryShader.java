/*
 * Adds an optional geometry stage after the tessellation pipeline. The compiled geometry object is
 * appended to the objects from `TesselationShader`, or that list is returned unchanged when no
 * geometry source is set.
 */
package com.ixledex.shader;

import com.ixledex.opengl.IGL;

import java.util.Arrays;

public class TesselationGeometryShader extends TesselationShader{
  private String geometryCode;

  public TesselationGeometryShader( String name, String vertexCode, String fragmentCode, String tesselationControlCode, String tesselationEvaluationCode, String geometryCode ){
    super( name, vertexCode, fragmentCode, tesselationControlCode, tesselationEvaluationCode );
    this.geometryCode = geometryCode;
  }

  @Override
  final int[] createShaderObjects(IGL igl){
    int[] result = super.createShaderObjects(igl);
    // A null result means an earlier stage failed, and it is passed through as-is.
    if( ( result!=null ) && ( this.geometryCode!=null ) ){
      // 36313 = GL_GEOMETRY_SHADER
      int geometryShader = createAndLoadShader(igl,36313,this.geometryCode);
      // A result of 0 means the geometry stage failed. Every object already created is deleted and
      // null is returned, so nothing leaks.
      if( geometryShader==0 ){
        for( int index = 0, len = result.length; index<len; index++ ){
          igl.glDeleteShader(result[index]);
        }
        return null;
      }

      // The geometry object goes last, e.g. 4 tessellation-pipeline objects become 5.
      result = Arrays.copyOf(result, result.length + 1);
      result[(result.length - 1)] = geometryShader;
    }
    return result;
  }

  public final String getGeometryCode(){
    return this.geometryCode;
  }

  public final void setGeometryCode( String geometryCode ){
    this.geometryCode = geometryCode;
  }
}
