/*
 * Adds tessellation control and evaluation stages to a base `Shader`. `load` refuses at once when
 * GL lacks tessellation support, otherwise it defers to the base class. `createShaderObjects`
 * builds the base objects, then control, then evaluation. If any step fails, it deletes every
 * object created so far and returns null. On success the control and evaluation objects sit
 * between the two base objects.
 */
package com.ixledex.shader;

import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;

public class TesselationShader extends Shader{
  private String tesselationControlCode;
  private String tesselationEvaluationCode;

  public TesselationShader( String name, String vertexCode, String fragmentCode, String tesselationControlCode, String tesselationEvaluationCode ){
    super( name, vertexCode, fragmentCode );
    this.tesselationControlCode = tesselationControlCode;
    this.tesselationEvaluationCode = tesselationEvaluationCode;
  }

  @Override
  int[] createShaderObjects( IGL igl ){
    int[] result = null;
    // Both stage sources are required. If either is null, null is returned before any GL object is
    // created.
    if( ( this.tesselationControlCode==null ) || ( this.tesselationEvaluationCode==null ) ){
      return result;
    }
    int[] baseShaders = super.createShaderObjects(igl);
    if( baseShaders==null ){
      return result;
    }

    // 36488 = GL_TESS_CONTROL_SHADER
    int controlShader = createAndLoadShader( igl, 36488, this.tesselationControlCode );
    int index;
    // `createAndLoadShader` returns 0 on failure, which makes the base objects orphans unless they
    // are deleted here.
    if( controlShader==0 ){
      for( index = 0; index<baseShaders.length; index++ ){
        igl.glDeleteShader(baseShaders[index]);
      }
      return result;
    }

    // 36487 = GL_TESS_EVALUATION_SHADER
    int evaluationShader = createAndLoadShader( igl, 36487, this.tesselationEvaluationCode );
    // Here the control object also exists, so it is deleted along with the base pair.
    if( evaluationShader==0 ){
      for( index = 0; index<baseShaders.length; index++ ){
        igl.glDeleteShader(baseShaders[index]);
      }
      igl.glDeleteShader(controlShader);
      return result;
    }

    // Only the first two base objects are used. The first goes at index 0 and the second at index
    // 3, e.g. [a, b] becomes [a, control, evaluation, b].
    result = new int[4];
    result[0] = baseShaders[0];
    result[1] = controlShader;
    result[2] = evaluationShader;
    result[3] = baseShaders[1];

    return result;
  }

  public final String getTesselationControlCode(){
    return this.tesselationControlCode;
  }

  public final String getTesselationEvaluationCode(){
    return this.tesselationEvaluationCode;
  }

  @Override
  public boolean load( IGL igl ){
    if( !igl.isSupported(GLApiExt.tesselationShader) ){
      return false;
    }
    return super.load(igl);
  }

  public final void setTesselationControlCode( String tesselationControlCode ){
    this.tesselationControlCode = tesselationControlCode;
  }

  public final void setTesselationEvaluationCode( String tesselationEvaluationCode ){
    this.tesselationEvaluationCode = tesselationEvaluationCode;
  }
}
