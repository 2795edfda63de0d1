package app.render;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.Output;
import com.ixledex.material.graph.compiler.PredefinedGLOutput;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.util.Array;

/**
 * Link statement for the fragment shader. This node outputs the color value(s) of the connected
 * node(s). The used color output variable is registered in the outputs of the fragment block.
 *
 * <p>If IXLEDEX_FRAGCOLOR_DEBUG is defined the color output is overwritten by the value
 * IXLEDEX_FRAGCOLOR_VALUE.
 */
public final class FragmentOutputCode implements LazyCode {

  /** The array of connected nodes to this one. */
  public final GraphNode[] nodes;

  public FragmentOutputCode(GraphNode[] nodes) {
    this.nodes = nodes;
  }

  /**
   * Replaces the outputs of the code block by a new vec4 output: an array for more than one output,
   * else a single color.
   *
   * @return The output variable (vec4).
   */
  public final Output createOutput(
      CodeBlock code, int glslVersion, ShaderPrecision precision, int outputCount) {
    // From GLSL version 130 on, the named outputs are used instead of the built-in gl_FragColor
    // and gl_FragData.
    String colorName = glslVersion >= 130 ? "FragColor" : "gl_FragColor";
    String dataName = glslVersion >= 130 ? "FragData" : "gl_FragData";
    // Clearing first leaves this output as the only one registered on the fragment block.
    code.outputs.clear();

    Output out;

    // Several values need an array output. A single value uses a plain vec4.
    if (outputCount > 1) {
      out = new Output(ShaderType.vec4, precision, this.nodes.length, dataName, null);
    } else {
      out = new Output(ShaderType.vec4, precision, -1, colorName, null);
    }
    code.outputs.add(out);
    return out;
  }

  @Override
  public final String getCode(
      com.ixledex.material.graph.compiler.Compiler compiler,
      Block block,
      ShaderScope scope) {

    Array<String> connections = new Array<>(this.nodes.length);
    // Precision starts at the lowest level and is raised to the highest precision among the
    // inputs.
    ShaderPrecision precision = ShaderPrecision.LOWP;

    /** Get input values. */
    for (int i = 0; i < this.nodes.length; i++) {
      // PredefinedGLOutput nodes add no connection, so they do not count toward the output count.
      if (this.nodes[i] instanceof PredefinedGLOutput) {
        continue;
      }
      Variable var = compiler.getOutputVariable(this.nodes[i]);
      // Every input is converted to vec4 to match the output type.
      connections.add(compiler.impliciteConversion(ShaderType.vec4, var));
      precision = ShaderPrecision.max(precision, var.precision);
    }

    /** Create output variable and set value(s). */
    String code = "";
    String outputCode;
    Output out = createOutput(block.fragment, compiler.getGlslVersion(), precision, connections.size());
    // Each value goes to its own index. For example, three connections write FragData[0] to
    // FragData[2].
    if (connections.size() > 1) {
      for (int i = 0; i < connections.size(); i++) {
        code += "\t" + out.name + "[" + i + "] = " + connections.get(i) + ";\n";
      }
      // The debug override writes only index 0.
      outputCode = out.name + "[0]";
    } else {
      code = "\t" + out.name + " = " + connections.get(0) + ";\n";
      outputCode = out.name;
    }

    // With IXLEDEX_FRAGCOLOR_DEBUG defined, the normal assignments are compiled out and only
    // the first or single output receives IXLEDEX_FRAGCOLOR_VALUE.
    return "#ifdef IXLEDEX_FRAGCOLOR_DEBUG\n\t"
        + outputCode
        + " = IXLEDEX_FRAGCOLOR_VALUE;\n"
        + "#else\n"
        + code
        + "#endif\n";
  }
}
