/*
 * Turns a float mask into a smoothed float coverage value in the fragment shader, using a vec2 uv
 * input to measure how fast coordinates change across pixels. getBlock rejects any scope but
 * Fragment, registers both inputs and the output, and requests the GL_OES_standard_derivatives
 * extension unless simplified is set. getCode checks the input types and emits the GLSL, reading
 * the current field values each time it runs.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderType;

public class SignedDistance extends GraphNode implements LazyCode {
    /**
     * Negated and used as the x scale of the derivative offset; with the default 256 and a
     * derivative of 0.001 the lower smoothstep edge becomes max(0.5 - 0.256, 0.0) = 0.244.
     */
    private int factorOut;
    /**
     * Used as the y scale without negation; the default -6 with the same derivative gives an upper
     * edge of 0.5 - 0.006 = 0.494.
     */
    private int factorIn;
    /**
     * When true, only the fixed rangeStart..rangeEnd smoothstep is emitted and no extension is
     * requested.
     */
    private boolean simplified;
    /**
     * Fixed smoothstep edges, used alone when simplified and as the #else fallback when the
     * derivative extension is not defined.
     */
    private float rangeStart;
    private float rangeEnd;

    public SignedDistance() {
        super("mask");

        setInputs(new GraphInput[]{new GraphInput("mask"), new GraphInput("uv")});

        this.factorOut = 256;
        this.factorIn = -6;
        this.simplified = false;
        this.rangeStart = 0.1f;
        this.rangeEnd = 0.45f;
    }

    @Override
    public ShaderScope getResultScope() {
        return ShaderScope.Fragment;
    }

    @Override
    public ShaderScope getBestScope() {
        return this.getResultScope();
    }

    @Override
    public final Block getBlock(final Compiler compiler, final ShaderScope scope) {
        if(scope != getResultScope())
            throw new WrongShaderScopeException(this);

        final Block block = new Block();
        final String resultIn = compiler.getInputVariableName(this, 0, false);
        final String uvIn = compiler.getInputVariableName(this, 1, false);
        final String resultOut = compiler.getOutputVariableName(this);

        final CodeBlock fragment = new CodeBlock(this);
        fragment.variables.add(resultIn);
        fragment.variables.add(uvIn);
        fragment.declarations.add(resultOut);

        // The extension is requested exactly when getCode will emit the derivative branch, so both
        // methods must test the same flag.
        if(!simplified)
            fragment.extensions.add("GL_OES_standard_derivatives");

        block.fragment = fragment;

        return block;
    }

    @Override
    public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
        final Variable resultIn = compiler.getInputVariable(this, 0, false);
        if(resultIn.type != ShaderType.Float)
            throw new WrongInputTypeException(this, 0);

        final Variable uvIn = compiler.getInputVariable(this, 1, false);
        if(uvIn.type != ShaderType.vec2)
            throw new WrongInputTypeException(this, 1);

        // The output takes the mask input's precision rather than a configured one.
        final Variable resultOut = compiler.getOrCreateOutputVariable(this, ShaderType.Float, resultIn.precision);

        // The braces after the declaration keep the temporaries derivative and startEnd local.
        // When not simplified, the derivative path sits under #ifdef and the fixed-range
        // assignment that follows becomes its #else branch, closed by #endif, so the result is
        // assigned whether or not the extension is available.
        return new StringBuilder().append('\t').append(resultOut.declaration()).append("; {\n")

        .append(!simplified ?
                "#ifdef GL_OES_standard_derivatives\n" +
                "\t" + Compiler.UV_P + " float derivative = abs(dFdx(" + uvIn + ".x));\n" +
                "\t" + resultIn.precision + " vec2 startEnd = vec2(" + (float) -factorOut + ", " + (float) factorIn + ");\n" +
                "\tstartEnd = max(0.5 + derivative * startEnd, 0.0);\n" +
                "\t" + resultOut.name + " = smoothstep(startEnd.x, startEnd.y, " + resultIn + ");\n" +
                "#else\n" :
            "")

        .append("\t").append(resultOut.name).append(" = smoothstep(").append(rangeStart).append(", ")
                .append(rangeEnd).append(", ").append(resultIn).append(");\n")

        .append(!simplified ?
                "#endif\n" :
            "")
        .append("\t}\n")

        .toString();
    }

    public final int getFactorIn() { return factorIn; }
    public final int getFactorOut() { return factorOut; }
    public final float getRangeEnd() { return rangeEnd; }
    public final float getRangeStart() { return rangeStart; }
    public final boolean isSimplified() { return simplified; }

    /**
     * Setters apply no checks; the values go into the generated code as given.
     */
    public final void setFactorIn(final int factorIn) { this.factorIn = factorIn; }
    public final void setFactorOut(final int factorOut) { this.factorOut = factorOut; }
    public final void setRangeEnd(final float rangeEnd) { this.rangeEnd = rangeEnd; }
    public final void setRangeStart(final float rangeStart) { this.rangeStart = rangeStart; }
    public final void setSimplified(final boolean simplified) { this.simplified = simplified; }
}
