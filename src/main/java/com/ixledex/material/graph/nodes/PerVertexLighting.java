/*
 * Builds vertex-shader GLSL that lights each vertex for one indexed light and writes the result to
 * a vec3 output. getBlock runs first. It checks the term flags, registers the light, and declares
 * the blocks (normal, face side, half vector, light direction) and the uniforms that the code will
 * read. getCode then fetches those same variables and emits the lighting expression as text, so
 * the flag conditions in both methods must stay in step. The boolean fields, changed through the
 * setters, decide which terms and attenuation steps appear in the emitted code.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.light.LightAttenuationFunction;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.BuiltInStruct;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

/** 
 * A node for computing per-vertex lighting for a light.
 * The optional input enables two sided lighting.
 */
public class PerVertexLighting extends GraphNode implements LazyCode {
  
  // The index of the light source
  private int lightIndex;
  /**
   * Each flag adds one colour term to the summed output, and getBlock rejects the node when all
   * three are false.
   */
  private boolean ambient;
  private boolean diffuse;
  private boolean specular;
  // Used to indicate if the face side must be calculated
  private boolean twoSided;
  // Attenuates the lighting depending on the light distance
  private boolean attenuateDistance;
  // Attenuation function for the attenuateDistance field.
  private LightAttenuationFunction attenuationFunction;
  // Attenuates the lighting depending on the spot cone
  private boolean attenuateSpot;

  /**
   * The defaults give diffuse-only lighting of light 0 with no attenuation. The single input is
   * optional, and when it is connected it takes precedence over the twoSided field in the emitted
   * code.
   */
  public PerVertexLighting() {
    super("color");
    setInputs(new GraphInput[]{ new GraphInput("(twoSided)") });
    lightIndex = 0;
    ambient = false;
    diffuse = true;
    specular = false;
    twoSided = false;
    attenuateDistance = false;
    attenuationFunction = LightAttenuationFunction.exponential;
    attenuateSpot = false;
  }

  /**
   * @return Value of attenuationFunction
   */
  public LightAttenuationFunction getAttenuationFunction() {
    return attenuationFunction;
  }
  
  public ShaderScope getBestScope() {
    return getResultScope();
  }
  
  public Block getBlock(Compiler compiler, ShaderScope scope) {
    // This uses the same type and precision as the call in getCode, so both refer to one output
    // variable.
    Variable out = compiler.getOrCreateOutputVariable(this, ShaderType.vec3, 
        Compiler.C_P);

    // The trailing true marks the input as optional, so a null name here means nothing is
    // connected.
    String twoSidedIn = compiler.getInputVariableName(this, 0, true);
 
    if(!(ambient || diffuse || specular)) {
      throw new WrongFieldValueException(this, "ambient|diffuse|specular");
    }
    compiler.registerLight(lightIndex);
    
    CodeBlock block = new CodeBlock(this);
    block.dependsOn(compiler, compiler.nMvVert);
    block.structures.add(BuiltInStruct.lightMaterialStruct(lightIndex).structCode);
    block.uniforms.put(ShaderUniform.BuiltIn.lightMaterial(lightIndex).name(), null);
    
    // The face side and the input are only needed when a normal-dependent term is present;
    // ambient-only lighting skips them.
    if(diffuse || specular) {
      if(twoSidedIn != null) {
        block.variables.add(twoSidedIn);
      }
      if(twoSided || twoSidedIn != null) {
        block.dependsOn(compiler, compiler.faceSide);
      }
    }
    
    if(specular) {
      block.dependsOn(compiler, compiler.halfVectorsMvVert[lightIndex]);
    }
    
    // Attenuation needs the light direction even without diffuse or specular, because the emitted
    // code takes its length or normalises it.
    if(diffuse || specular || attenuateDistance || attenuateSpot) {
      block.dependsOn(compiler, compiler.lightsDirMvVert[lightIndex]);
    }
    
    block.declarations.add(out.name);
    
    // Only the vertex slot is filled, matching the vertex result scope.
    Block out_block = new Block();
    out_block.vertex = block;
    return out_block;
  }

  public String getCode(Compiler c, Block block, ShaderScope scope) {
    Variable nPos = c.getVariable(c.nMvVert);
    Variable hPos = null;
    if(specular) {
      hPos = c.getVariable(c.halfVectorsMvVert[lightIndex]);
    }
    
    Variable twoSidedIn = null;
    Variable faceSide = null;
    if(diffuse || specular) {
      // Both int and float are accepted because the emitted code wraps the input in float() and
      // uses it as a mix weight.
      twoSidedIn = c.getInputVariable(this, 0, true);
      if(twoSidedIn != null) {
        if(twoSidedIn.type != ShaderType.Int && twoSidedIn.type != ShaderType.Float) {
          throw new WrongInputTypeException(this, 0);
        }
      }
      if(twoSided || twoSidedIn != null) {
        faceSide = c.getVariable(c.faceSide);
      }
    }
    
    Variable lDir = null;
    if(diffuse || specular || attenuateDistance || attenuateSpot) {
      lDir = c.getVariable(c.lightsDirMvVert[lightIndex]);
    }
    Variable out = c.getOrCreateOutputVariable(this, ShaderType.vec3, 
        Compiler.C_P);
    
    // Hardcoded names for light properties
    String lightSpotDir       = "lightMaterial" + lightIndex + "_spotDirection";
    // Uniform member names follow "lightMaterial" + index + "_" + field, so light 2 gives
    // lightMaterial2_ambient.
    String lightAmbientColor  = "lightMaterial" + lightIndex + "_ambient";
    String lightDiffuseColor  = "lightMaterial" + lightIndex + "_diffuse";
    String lightSpecularColor = "lightMaterial" + lightIndex + "_specular";
    String lightShininess     = "lightMaterial" + lightIndex + "_shininess";
    String lightType          = "lightMaterial" + lightIndex + "_position" + ".w";
    String lightPowAtt        = "lightMaterial" + lightIndex + "_attenuation";
    String lightIsSpot        = "lightMaterial" + lightIndex + "_spot";
    String lightSpotRadius    = "lightMaterial" + lightIndex + "_spotCosCutoff";
    String lightSpotInnerCone = "lightMaterial" + lightIndex + "_spotExponent";
    StringBuilder out_code = new StringBuilder();
    // The output is declared before the brace so it outlives the block, while temporaries such as
    // ld_, nForLight and att stay local to the inner block closed at the end.
    out_code.append("\t").append(out.declaration()).append("; {\n");
    
    // Normal used for lighting
    String n = nPos.name;
    
    out_code.append(Compiler.LIGHT_START(lightIndex));
    // Compute the light direction
    if(diffuse || specular || attenuateDistance || attenuateSpot) {
      if(attenuateDistance) {
        out_code.append("\t").append(Compiler.V_P);
        // Dividing by the stored length normalises the direction and also leaves the distance in
        // dist, which only this branch declares.
        out_code.append(" float dist = length(").append(lDir.name).append(");\n\t");
        out_code.append(Compiler.V_P).append(" vec3 ld_ = ");
        out_code.append(lDir.name).append(" / dist;\n");
      } else {
        // Without attenuation the light dir can be calculated easily
        out_code.append("\t").append(Compiler.V_P).append(" vec3 ld_ = ")
        .append("normalize(").append(lDir.name).append(");\n");
      }
    }
    
    // Normal oriented
    if(diffuse || specular) {
      // Normal correction using sign variable and faceSide
      out_code.append("\t").append(Compiler.N_P).append(" vec3 nForLight;\n");
      
      // Checking some options...
      if(twoSidedIn != null) {
        // The input weights the flip. A value of 0 keeps the normal, and 1 multiplies it by the
        // face sign, so with a negative faceSide and input 1.0 the normal is negated.
        out_code.append("\tnForLight = mix(1.0, sign(").append(faceSide.name);
        out_code.append("), float(").append(twoSidedIn.name).append(")) * ").append(n).append(";\n");
      } else if(twoSided) {
        out_code.append("\tnForLight = sign(").append(faceSide.name).append(") * ");
        out_code.append(n).append(";\n");
      } else {
        out_code.append("\tnForLight = ").append(n).append(";\n");
      }
    }
    
    // Used in diffuse lighting calculation
    if(diffuse) {
      out_code.append("\t").append(Compiler.N_P).append(" float nDotL = ");
      // Clamping at 0 drops contributions where the normal faces away from ld_.
      out_code.append("max(dot(").append("nForLight").append(", ld_), 0.0);\n");
    }
    
    // Used in specular lighting calculation
    if(specular) {
      out_code.append("\t").append(Compiler.N_P).append(" float nDotHv = ");
      out_code.append("max(dot(").append("nForLight").append(", ");
      out_code.append("normalize(").append(hPos.name); 
      out_code.append(")), 0.0);\n");
      // Raising the clamped cosine to the shininess narrows the highlight; a cosine of 0.9 with
      // shininess 2 becomes 0.81.
      out_code.append("\tnDotHv = pow(nDotHv, ").append(lightShininess).append(");\n");
    }
    
    // Attenuation
    if(attenuateDistance || attenuateSpot) {
      out_code.append("\t").append(ShaderPrecision.MEDIUMP).append(" float att = 1.0;\n");
      if(attenuateDistance) {
        out_code.append(PerPixelLighting.attenuationCode(lightPowAtt, 
            attenuationFunction));
      }
      // The position w blends the attenuation in: w of 0 yields 1.0, meaning no attenuation, and w
      // of 1 keeps att. With only spot attenuation enabled, att is still 1.0 at this point.
      out_code.append("\tatt = mix(1.0, att, ").append(lightType).append(");\n");
    }
    
    // Spot effect
    if(attenuateSpot) {
      out_code.append("\t").append(ShaderPrecision.MEDIUMP).append(" float spotEffect = ");
      out_code.append("-dot(").append(lightSpotDir).append(", ld_);\n\t");
      out_code.append(ShaderPrecision.MEDIUMP).append(" float attSpotFactor = max(att * ");
      // step returns 0 below the cutoff, so with a cutoff of 0.9 and spotEffect 0.8 the factor is
      // 0. At or above the cutoff, spotEffect raised to the exponent scales att.
      out_code.append("step(").append(lightSpotRadius).append(", spotEffect) ");
      out_code.append("* pow(spotEffect, ").append(lightSpotInnerCone).append("), 0.0);\n");
      // A lightIsSpot of 0 keeps the plain att, and 1 replaces it with the spot factor.
      out_code.append("\tatt = mix(att, attSpotFactor, ").append(lightIsSpot).append(");\n");
    }
     
    out_code.append("\t").append(out.name).append(" = ");
    if(attenuateDistance || attenuateSpot) {
      out_code.append("att").append(" * ");
    }
    // Plus signs are written only after an earlier term. With ambient off and diffuse and specular
    // on, this gives (nDotL * diffuse + nDotHv * specular). When att is present it scales the
    // whole sum, ambient included.
    out_code.append("(\n\t\t").append(ambient ? lightAmbientColor : "");
    if(diffuse) {
      out_code.append(ambient ? " +\n\t\t" : "");
      out_code.append("nDotL * ").append(lightDiffuseColor);
    }
    if(specular) {
      out_code.append(ambient || diffuse ? " +\n\t\t" : "");
      out_code.append("nDotHv * ").append(lightSpecularColor);
    }
    // The #else branch pairs with the conditional opened by LIGHT_START and sets the output to a
    // zero vector.
    out_code.append("\n\t);\n#else\n\t").append(out.name).append(" = ");
    out_code.append(out.type).append("(0.0);\n#endif\n");
    out_code.append("\t}\n");
    return out_code.toString();
  }
  

  /**
   * @return Value of lightIndex
   */
  public final int getLightIndex() {
    return lightIndex;
  }

  public ShaderScope getResultScope() {
    // The output is always produced in the vertex shader, and getBestScope returns this same
    // scope.
    return ShaderScope.Vertex;
  }

  /**
   * @return the ambient
   */
  public final boolean isAmbient() {
    return ambient;
  }

  /**
   * @return the true if lighting param will be attenuated depending on light distance.
   */
  public boolean isAttenuateDistance() {
    return attenuateDistance;
  }

  /**
   * @return the true if lighting param will be attenuated depending on spot evaluation.
   */
  public final boolean isAttenuateSpot() {
    return attenuateSpot;
  }

  /**
   * @return the diffuse
   */
  public final boolean isDiffuse() {
    return diffuse;
  }

  /**
   * @return the specular
   */
  public final boolean isSpecular() {
    return specular;
  }

  /**
   * @return the twoSided
   */
  public final boolean isTwoSided() {
    return twoSided;
  }

  /**
   * @param ambient the ambient to set
   */
  public final void setAmbient(boolean ambient) {
    this.ambient = ambient;
  }
  
  /**
   * @param enable Attenuate distance calculations.
   */
  public void setAttenuateDistance(boolean enable) {
    this.attenuateDistance = enable;
  }

  /**
   * @param enable the true to set spot effect calculations.
   */
  public final void setAttenuateSpot(boolean enable) {
    this.attenuateSpot = enable;
  }

  /**
   * @param attenuationFunction the attenuationFunction to set
   */
  public void setAttenuationFunction(LightAttenuationFunction attenuationFunction) {
    this.attenuationFunction = attenuationFunction;
  }

  /**
   * @param diffuse the diffuse to set
   */
  public final void setDiffuse(boolean diffuse) {
    this.diffuse = diffuse;
  }

  /**
   * @param lightIndex Index of the light source
   */
  public final void setLightIndex(int lightIndex) {
    // The index selects entries of the compiler's per-light arrays and builds the uniform names,
    // so it must lie within those arrays.
    this.lightIndex = lightIndex;
  }

  /**
   * @param specular the specular to set
   */
  public final void setSpecular(boolean specular) {
    this.specular = specular;
  }
  
  /**
   * @param twoSided the twoSided to set
   */
  public final void setTwoSided(boolean twoSided) {
    this.twoSided = twoSided;
  }
}
