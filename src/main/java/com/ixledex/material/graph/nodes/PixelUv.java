package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderPrecision;

/**
 * <p>This node just pushes the given vertex uv set to a variable in the
 * fragment shader.</p>
 * 
 */
public class PixelUv extends GraphNode {
  
  // The used set.
  // NOTE: Currently only set 0 and 1 are allowed to be used
  private int uvSet;
  /**
   * Precision applied to the fragment output variable; its type is taken from the source uv
   * variable.
   */
  private ShaderPrecision precision;
  // Number of components to output
  // NOTE: value 2 gives a UV pair while value 3 gives a UVW point
  private int numComponents;

  /**
   * Defaults give a two-component copy of uv set 0 at medium precision.
   */
  public PixelUv() {
    super("uv");
    setInputs(new GraphInput[]{});
    uvSet = 0;
    precision = ShaderPrecision.MEDIUMP;
    numComponents = 2;
  }
  
  public ShaderScope getBestScope() {
    return getResultScope();
  }

  public Block getBlock(Compiler compiler, ShaderScope scope) {
    // The node only produces fragment code, so any other requested scope is rejected.
    if(scope != getResultScope()) {
      throw new WrongShaderScopeException(this);
    }
    
    Block out = new Block();
    CodeBlock block;
    Block uv;
    Variable uvVar;
    Variable outVar;
    // Set 0 supports 2 components (compiler.uv) or 3 (compiler.uv3). Set 1 supports only 2
    // components (compiler.uvSet2). Every other value throws before a block is built.
    switch(uvSet) {
    case 0:
      switch(numComponents) {
      case 2:
        uv = compiler.uv;
        break;
      case 3:
        uv = compiler.uv3;
        break;
      default:
        throw new WrongFieldValueException(this, "numComponents");
      }
      
      uvVar = compiler.getVariable(uv);
      // The output takes the type of the chosen uv variable, e.g. vec2 for 2 components.
      outVar = compiler.getOrCreateOutputVariable(this, uvVar.type, precision);

      block = new CodeBlock("\t" + outVar.declaration() + " = " + uvVar + ";\n");
      block.dependsOn(compiler, uv);
      block.declarations.add(outVar.name);
      break;
   case 1:
      if(numComponents != 2) {
        throw new WrongFieldValueException(this, "numComponents");
      }
    
      uv = compiler.uvSet2;
      uvVar = compiler.getVariable(uv);
      outVar = compiler.getOrCreateOutputVariable(this, uvVar.type, precision);

      block = new CodeBlock("\t" + outVar.declaration() + " = " + uvVar + ";\n");
      block.dependsOn(compiler, uv);
      block.declarations.add(outVar.name);
      break;
    default:
      throw new WrongFieldValueException(this, "uvSet");
    }
    
    out.fragment = block;
    return out;
  }

  /**
   * @return Value of numComponents
   */
  public final int getNumComponents() {
    return numComponents;
  }

  /**
   * @return Value of precision
   */
  public final ShaderPrecision getPrecision() {
    return precision;
  }

  public ShaderScope getResultScope() {
    return ShaderScope.Fragment;
  }

  /**
   * A value between 0 and 1
   * @return the uvSet
   */
  public final int getUvSet() {
    return uvSet;
  }

  /**
   * @param numComponents Set value of numComponents
   */
  public final void setNumComponents(int numComponents) {
    this.numComponents = numComponents;
  }

  /**
   * @param precision Set value of precision
   */
  public final void setPrecision(ShaderPrecision precision) {
    this.precision = precision;
  }

  /**
   * @param uvSet the uvSet to set
   */
  public final void setUvSet(int uvSet) {
    this.uvSet = uvSet;
  }
}
