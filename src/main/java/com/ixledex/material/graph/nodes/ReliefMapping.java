package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

/**
 * A node that applies relief mapping to the input uv coordinates.
 * 
 */
public class ReliefMapping extends GraphNode implements LazyCode {
  
  // Heightmap texture
  private Map.MapType heightMap;
  /**
   * Index 0 to 3 selects the r, g, b or a component of the height map.
   */
  private int heightMapChannel;
  
  // If false the offset is divided by the eye z component
  private boolean offsetLimiting;
  
  // If true the output starts at the fully offset uv instead of the input uv
  private boolean upward;
  
  /**
   * If true the sampled height is used as 1.0 minus its value.
   */
  private boolean inverseHeight;
  // If true the offset is scaled down depending on the eye z component
  private boolean depthBias;
  
  // Number of steps for the linear search
  private int linearSteps;
  
  // Number of steps for the binary search
  private int binarySteps;
  
  // Scale of the relief offset. If 0 the input uv is passed through
  private float bumpScale;
  
  // The reference distance for LOD computing. LOD is only computed above 0.01
  private float lodDistance;
  
  // The range of distances between reference and zero displacement strength
  private float lodFadeRange;
  
  // If true the fragment depth is corrected by the relief offset
  private boolean depthCorrection;
  
  /**
   * Defaults give 10 linear and 5 binary steps, a scale of 0.12, and no LOD or depth correction.
   */
  public ReliefMapping() {
    super("uv");
    setInputs(new GraphInput[]{ 
        new GraphInput("uv") });
    heightMap = Map.MapType.Height;
    heightMapChannel = 0;
    
    offsetLimiting = true;
    upward = false;
    inverseHeight = false;
    depthBias = false;
    linearSteps = 10;
    binarySteps = 5;
    bumpScale = 0.12f;
    lodDistance = 0;
    lodFadeRange = 0;
    depthCorrection = false;
  }

  public ShaderScope getBestScope() {
    return getResultScope();
  }
  
  /**
   * @return the binarySteps
   */
  public final int getBinarySteps() {
    return binarySteps;
  }

  public final Block getBlock(Compiler c, ShaderScope scope) {
    if(scope != getResultScope()) {
      throw new WrongShaderScopeException(this);
    }
    
    Block out = new Block();
    
    // We just will use the first input (uv coordinates)
    String uv = c.getInputVariableName(this, 0, false);
    
    String outVar = c.getOutputVariableName(this);

    // A scale of 0 is allowed and means pass-through. The step counts are written as loop bounds
    // and must be at least 1.
    if(bumpScale < 0) {
      throw new WrongFieldValueException(this, "bumpScale");
    }
    if(linearSteps <= 0) {
      throw new WrongFieldValueException(this, "linearSteps");
    }
    if(binarySteps <= 0) {
      throw new WrongFieldValueException(this, "binarySteps");
    }
    if(heightMapChannel < 0 || heightMapChannel > 3) {
      throw new WrongFieldValueException(this, "heightMapChannel");
    }
    // A null name means no 2D texture unit is available for this map type.
    String heightMapName = c.getTexture2DUnit(out, heightMap);
    if(heightMapName == null) {
      throw new WrongFieldValueException(this, "heightMap");
    }
    
    CodeBlock block = new CodeBlock(this);
    // With a zero scale the code is a plain copy, so the eye vector, height map and depth outputs
    // are not requested.
    if(bumpScale != 0) {
      block.dependsOn(c, c.vEyeFrag);
      block.uniforms.put(heightMapName, null);
      if(depthCorrection) {
        block.dependsOn(c, c.vMvFrag);
        block.uniforms.put(ShaderUniform.BuiltIn.projPlanes.name(), null);
        SteepParallax.outputDepth(block);
      }
    }
    block.variables.add(uv);
    block.declarations.add(outVar);
    out.fragment = block;
    return out;
  }
  /**
   * @return Value of bumpScale
   */
  public final float getBumpScale() {
    return bumpScale;
  }
  
  public String getCode(Compiler c, Block block, ShaderScope scope) {
    Variable uvVar = c.getInputVariable(this, 0, false);
    // Only vec2 uv inputs are accepted. The output reuses the input's precision.
    if(uvVar.type != ShaderType.vec2) {
      throw new WrongInputTypeException(this, 0);
    }
    
    Variable out = c.getOrCreateOutputVariable(this, ShaderType.vec2, 
        uvVar.precision);
    
    String code;
    if(bumpScale == 0) {
      code = "\t" + out.declaration() + " = " + uvVar + "; \n";
    } else {
      Variable eye = c.getVariable(c.vEyeFrag);
      Variable mv = null;
      if(depthCorrection) {
        mv = c.getVariable(c.vMvFrag);
      }
      
      String heightMapName = c.getTexture2DUnit(block, heightMap);
      String heightComp;
      switch(heightMapChannel) {
      case 0: heightComp = "r"; break;
      case 1: heightComp = "g"; break;
      case 2: heightComp = "b"; break;
      case 3: heightComp = "a"; break;
      default:
        throw new WrongFieldValueException(this, "heightMapChannel");
      }
      
      String prefix = inverseHeight ? "1.0 - " : "";
      
      // Example: lodDistance 10 and lodFadeRange 5 give a lodFactor of 1 up to distance 10, 0.5 at
      // 12.5, and 0 from 15.
      boolean lodEnabled = lodDistance > 0.01f;
      
      String lodCode = lodEnabled ? "lodFactor * " : "";
      
      StringBuilder codeBuilder = new StringBuilder();
      codeBuilder.append("\t").append(out.declaration()).append("; {\n");
      
      if(lodEnabled) {
        codeBuilder.append("\t").append(ShaderPrecision.HIGHP).append(" float lodFactor = ");
        // Floats use Java's formatting, so 10 is written as 10.0, a valid GLSL float literal.
        codeBuilder.append("1.0 - smoothstep(").append(lodDistance).append(", ");
        codeBuilder.append((lodDistance + lodFadeRange));
        codeBuilder.append(", length(").append(eye).append("));\n");
      }
      
      if(depthCorrection) {
        codeBuilder.append("\t").append(ShaderPrecision.HIGHP).append(" float vertexEyeZ = ");
        codeBuilder.append(mv).append(".z;\n");
      }
      
      // Compute needed parallax values
      codeBuilder.append("\t").append(ShaderPrecision.HIGHP).append(" vec3 EYE = ");
      codeBuilder.append("-normalize(").append(eye).append(");\n");
      
      codeBuilder.append("\t").append(ShaderPrecision.HIGHP).append(" vec2 Deye = ");
      // Example: EYE.xy of (0.6, 0) with scale 0.12 gives (0.072, 0). Without offset limiting and
      // with EYE.z of 0.8, this becomes (0.09, 0).
      codeBuilder.append("EYE.xy * ").append(lodCode).append(bumpScale).append(";\n");
      if(!offsetLimiting) {
        codeBuilder.append("\tDeye /= EYE.z;\n");
      }
      if(depthBias) {
        // bias is 1 when looking straight on (EYE.z of 1), 0.75 at EYE.z of 0.5, and 0 at grazing
        // angles.
        codeBuilder.append("\t").append(ShaderPrecision.HIGHP).append(" float oneMinusEyeZ = (1.0 - EYE.z);\n");
        codeBuilder.append("\t").append(ShaderPrecision.HIGHP).append(" float bias = 1.0 - oneMinusEyeZ * oneMinusEyeZ;\n");
        codeBuilder.append("\tDeye *= bias;\n");
      }

      // Initialize output in case the linear search can't find a nearer texture coordinate
      if(upward) {
        codeBuilder.append("\t\t").append(out).append(" = ").append(uvVar).append(" + Deye;\n");
      } else {
        codeBuilder.append("\t\t").append(out).append(" = ").append(uvVar).append(";\n");
      }
      
      if(lodEnabled) {
        codeBuilder.append("\tif(lodFactor > 0.0) {;\n");
      }
      
      // Linear search step
      codeBuilder.append(SteepParallax.linearSearch(c, linearSteps, 
          heightMapName, heightComp, prefix, out.name, "Deye", false));
      
      // Binary search step
      codeBuilder.append("\t").append(ShaderPrecision.HIGHP).append(" float pointH = 1.0;\n");
      codeBuilder.append("\t").append(ShaderPrecision.HIGHP).append(" float pointD = lowerD;\n");
      codeBuilder.append("\t").append(ShaderPrecision.HIGHP).append(" vec2 pointUv = lowerUv;\n");
    
      // Each iteration halves linearSize, so 5 iterations end with a step of 1/32 of the
      // linear-search step.
      codeBuilder.append("\tfor(int i = 0; i < ").append(binarySteps).append("; i++) {\n\t\t");
      codeBuilder.append("linearSize *= 0.5;\n\t\t");
      codeBuilder.append("pointH = ").append(prefix).append(c.texture2DFunc()).append("(");
      codeBuilder.append(heightMapName).append(", pointUv).").append(heightComp).append(";\n\t\t");
      codeBuilder.append(ShaderPrecision.HIGHP).append(" float deltaD = linearSize;\n\t\t");
      // Select to find up or down
      codeBuilder.append("if(pointD <= pointH) {\n\t\t\tdeltaD = -linearSize;\n\t\t");
      codeBuilder.append("}\n\t\t");
      codeBuilder.append("pointD += deltaD;\n\t\t");
      codeBuilder.append("pointUv += Deye * deltaD;\n\t");
      codeBuilder.append("}\n");
    
      // Final position
      codeBuilder.append("\t").append(out).append(" = pointUv;\n");
      
      if(depthCorrection) {
        // The depth offset uses the final sampled height, scaled by lodFactor when LOD is on.
        codeBuilder.append(SteepParallax.correctDepth("vertexEyeZ", mv.name, "EYE", 
            lodCode + "(1.0 - pointH)", bumpScale));
      }
      // This closes the lodFactor test, so with LOD on, fragments beyond the fade range keep the
      // initial uv.
      if(lodEnabled) {
        codeBuilder.append("\t}\n");
      }
      // Now write depth
      if(depthCorrection) {
        // Written after the LOD block closes, so every fragment writes its depth even when the
        // search is skipped.
        codeBuilder.append(SteepParallax.writeDepth("vertexEyeZ"));
      }
      codeBuilder.append("\t}");
      code = codeBuilder.toString();
    }
    return code;
  }
  /**
   * @return Value of heightMap
   */
  public final Map.MapType getHeightMap() {
    return heightMap;
  }
  /**
   * @return Value of heightMapChannel
   */
  public final int getHeightMapChannel() {
    return heightMapChannel;
  }
  /**
   * @return the linearSteps
   */
  public final int getLinearSteps() {
    return linearSteps;
  }
  /**
   * @return Value of lodDistance
   */
  public final float getLodDistance() {
    return lodDistance;
  }
  /**
   * @return Value of lodFadeRange
   */
  public final float getLodFadeRange() {
    return lodFadeRange;
  }
  public ShaderScope getResultScope() {
    return ShaderScope.Fragment;
  }
  
  /**
   * @return Value of depthBias
   */
  public final boolean isDepthBias() {
    return depthBias;
  }
  /**
   * @return Value of depthCorrection
   */
  public final boolean isDepthCorrection() {
    return depthCorrection;
  }
  /**
   * @return Value of inverseHeight
   */
  public final boolean isInverseHeight() {
    return inverseHeight;
  }
  /**
   * @return True if offset limiting is applied
   */
  public final boolean isOffsetLimiting() {
    return offsetLimiting;
  }
  /**
   * @return True to use upward relief technique, false otherwise.
   */
  public final boolean isUpward() {
    return upward;
  }
  
  /**
   * @param binarySteps Set the number of binary steps to apply
   */
  public final void setBinarySteps(int binarySteps) {
    this.binarySteps = binarySteps;
  }
 
  /**
   * @param bumpScale Set the scale of the relief offset
   */
  public final void setBumpScale(float bumpScale) {
    this.bumpScale = bumpScale;
  }
  
  /**
   * @param depthBias Set value of depthBias
   */
  public final void setDepthBias(boolean depthBias) {
    this.depthBias = depthBias;
  }
  
  /**
   * @param depthCorrection Set value of depthCorrection
   */
  public final void setDepthCorrection(boolean depthCorrection) {
    this.depthCorrection = depthCorrection;
  }

  /**
   * @param heightMap The texture map type used as heightmap texture.
   */
  public final void setHeightMap(Map.MapType heightMap) {
    this.heightMap = heightMap;
  }

  /**
   * @param heightMapChannel Set value of heightMapChannel
   */
  public final void setHeightMapChannel(int heightMapChannel) {
    this.heightMapChannel = heightMapChannel;
  }
  
  /**
   * @param inverseHeight Set value of inverseHeight
   */
  public final void setInverseHeight(boolean inverseHeight) {
    this.inverseHeight = inverseHeight;
  }

  /**
   * @param linearSteps Set the number of linear steps for the linear search
   */
  public final void setLinearSteps(int linearSteps) {
    this.linearSteps = linearSteps;
  }
  /**
   * @param lodDistance Set value of lodDistance
   */
  public final void setLodDistance(float lodDistance) {
    this.lodDistance = lodDistance;
  }
  /**
   * @param lodFadeRange Set value of lodFadeRange
   */
  public final void setLodFadeRange(float lodFadeRange) {
    this.lodFadeRange = lodFadeRange;
  }

  /**
   * @param offsetLimiting Set value of offsetLimiting
   */
  public final void setOffsetLimiting(boolean offsetLimiting) {
    this.offsetLimiting = offsetLimiting;
  }

  /**
   * @param upward Set value of upward
   */
  public final void setUpward(boolean upward) {
    this.upward = upward;
  }
}
