/*
 * Offsets a vec2 texture coordinate by a steep-parallax linear search through a height map in the
 * fragment shader. getBlock validates the fields, resolves the height-map unit and, only when
 * bumpScale is non-zero, registers the eye vector and the sampler, plus the model-view position,
 * the projPlanes uniform and a gl_FragDepth output when depth correction is on. getCode then emits
 * GLSL that steps the coordinate along the view direction until the sampled height rises above the
 * current depth, or just copies the input when bumpScale is zero. The protected static helpers
 * build the search loop and the depth code as text for use by this node and subclasses.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.Output;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

public class SteepParallax extends GraphNode implements LazyCode {
    private Map.MapType heightMap;
    /**
     * Index 0 to 3 of the colour channel holding the height, mapped to r, g, b or a; any other
     * value is rejected.
     */
    private int heightMapChannel;
    /**
     * When false, the view offset is divided by the eye vector's z, so it grows as the view gets
     * flatter; when true that division is skipped.
     */
    private boolean offsetLimiting;
    /**
     * When true the search starts at the coordinate shifted by the full offset and walks back
     * toward the input; otherwise it starts at the input and walks toward input minus the offset.
     */
    private boolean upward;
    /**
     * Makes every height sample read as 1.0 minus the channel value.
     */
    private boolean inverseHeight;
    /**
     * Number of equal depth slices; with 24, each loop step lowers the depth by 1/24, about
     * 0.0417.
     */
    private int linearSteps;
    /**
     * Must not be negative; zero turns the effect off and the node only copies its input.
     */
    private float bumpScale;
    /**
     * Eye distance at which the offset starts fading; values of 0.01 or less disable the fade.
     */
    private float lodDistance;
    private float lodFadeRange;
    /**
     * Adds code that adjusts eye-space depth by the found height and writes gl_FragDepth.
     */
    private boolean depthCorrection;

    public SteepParallax() {
        super("uv");

        setInputs(new GraphInput[]{new GraphInput("uv")});

        this.heightMap = Map.MapType.Height;
        this.heightMapChannel = 0;
        this.offsetLimiting = true;
        this.upward = false;
        this.inverseHeight = false;
        this.linearSteps = 24;
        this.bumpScale = 0.06f;
        this.lodDistance = 0.0f;
        this.lodFadeRange = 0.0f;
        this.depthCorrection = false;
    }

    /**
     * Builds the search function for the linear search code.
     */
    private static final String buildLinearSearch(final Compiler compiler, final String linearSizeCode, final String heightMap, final String channel,
            final String heightNegationStr, final String uvCode, final String deltaUvCode, final boolean estimate) {
        // The loop lowers depth lowerD from 1.0 by linearSize, which is negative, while moving
        // lowerUv by the same fraction of the uv delta, and stops at the first sample whose height
        // exceeds the depth, leaving lowerUv at the hit. With estimate, the upper variables keep
        // the previous sample, the last one still below the surface. All temporaries are highp so
        // errors do not build up over many steps.
        return new StringBuilder()
        .append('\t').append(ShaderPrecision.HIGHP).append(" float linearSize = ").append(linearSizeCode).append(";\n")
        .append('\t').append(ShaderPrecision.HIGHP).append(" vec2 linearUvSize = ").append(deltaUvCode).append(" * linearSize;\n")
        .append('\t').append(ShaderPrecision.HIGHP).append(" float lowerD = 1.0;\n")
        .append('\t').append(ShaderPrecision.HIGHP).append(" vec2 lowerUv = ").append(uvCode).append(";\n")
        .append('\t').append(ShaderPrecision.HIGHP).append(" float lowerH = ").append(heightNegationStr)
                .append(compiler.texture2DFunc()).append('(').append(heightMap).append(", lowerUv).").append(channel).append(";\n")
        .append(estimate ?
            "\t" + ShaderPrecision.HIGHP + " float upperD = 1.0;\n" +
            "\t" + ShaderPrecision.HIGHP + " vec2 upperUv = " + uvCode + ";\n" +
            "\t" + ShaderPrecision.HIGHP + " float upperH = lowerH;\n" :
                "")
        .append("\twhile(lowerH <= lowerD) {\n")
        .append(estimate ?
            "\t\tupperD = lowerD;\n" +
            "\t\tupperUv = lowerUv;\n" +
            "\t\tupperH = lowerH;\n" :
                "")
        .append("\t\tlowerD += linearSize;\n")
        .append("\t\tlowerUv += linearUvSize;\n")
        .append("\t\tlowerH = ").append(heightNegationStr).append(compiler.texture2DFunc()).append('(')
                .append(heightMap).append(", lowerUv).").append(channel).append(";\n")
        .append("\t}\n")

        .toString();
    }

    /**
     * Generates the code correcting the eye-space depth by the scaled height map value.
     */
    protected static String correctDepth(final String vertexEyeZ, final String vMv, final String vEye, final String heightMapValue, final float bumpScale) {
        // The bumpScale factor is left out when it is exactly 1.0; otherwise it prefixes the
        // height value, so with 0.06 the line reads vertexEyeZ += 0.06 * value * eye.z *
        // normalize(mv).z.
        return "\t" + vertexEyeZ + " += " + (bumpScale != 1.0f ? bumpScale + " * " : "") + heightMapValue +
                            " * " + vEye + ".z * normalize(" + vMv + ").z;\n";
    }

    protected static final String linearSearch(final Compiler compiler, final int numSteps, final String heightMap, final String channel, final String heightNegationStr,
            final String uvCode, final String deltaUvCode, final boolean estimate) {
        // The step is folded into a literal at generation time; with 24 steps it is -1/24 written
        // as a Java float string.
        return buildLinearSearch(compiler, Float.toString(-1.0f / (float) numSteps), heightMap, channel, heightNegationStr, uvCode, deltaUvCode, estimate);
    }

    protected static final String linearSearch(final Compiler compiler, final String numSteps, final String heightMap, final String channel, final String heightNegationStr,
            final String uvCode, final String deltaUvCode, final boolean estimate) {
        new StringBuilder(String.valueOf(numSteps)).append(" - 1");
        // Here the step count is a GLSL expression, so the division is emitted for the shader to
        // evaluate.
        return buildLinearSearch(compiler, "-1.0 / float(" + numSteps + ")", heightMap, channel, heightNegationStr, uvCode, deltaUvCode, estimate);
    }

    /**
     * Adds gl_FragDepth as float output to pCodeBlock
     */
    protected static void outputDepth(final CodeBlock pCodeBlock) {
        pCodeBlock.outputs.add(new Output(ShaderType.Float, ShaderPrecision.HIGHP, -1, "gl_FragDepth", null));
    }

    /**
     * Generates the code writing gl_FragDepth from the eye-space depth using the projection planes
     */
    protected static String writeDepth(final String vertexEyeZ) {
        // Converts the corrected eye-space z to depth using the x and z components of the
        // projPlanes uniform that getBlock registers.
        return "\tgl_FragDepth = projPlanes.z * (" + vertexEyeZ + " + projPlanes.x) / " + vertexEyeZ + ";\n";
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

        // Input and output
        final String uvIn = compiler.getInputVariableName(this, 0, false);
        final String uvOut = compiler.getOutputVariableName(this);

        // These field checks run before the height-map unit is requested from the compiler.
        if(this.bumpScale < 0.0f)
            throw new WrongFieldValueException(this, "bumpScale");

        if(this.linearSteps < 0)
            throw new WrongFieldValueException(this, "linearSteps");

        if(this.heightMapChannel < 0 || this.heightMapChannel > 3)
            throw new WrongFieldValueException(this, "heightMapChannel");

        final String heightMap = compiler.getTexture2DUnit(block, this.heightMap);

        if(heightMap == null)
            throw new WrongFieldValueException(this, "heightMap");

        final CodeBlock fragment = new CodeBlock(this);

        // Dependencies, the sampler and the depth output are registered only for a non-zero scale,
        // matching getCode, which emits a plain copy in that case.
        if(this.bumpScale != 0.0f) {
            fragment.dependsOn(compiler, compiler.vEyeFrag);
            fragment.uniforms.put(heightMap, null);

            if(this.depthCorrection) {
                fragment.dependsOn(compiler, compiler.vMvFrag);
                fragment.uniforms.put(ShaderUniform.BuiltIn.projPlanes.name(), null);

                outputDepth(fragment);
            }
        }

        fragment.variables.add(uvIn);
        fragment.declarations.add(uvOut);

        block.fragment = fragment;

        return block;
    }

    @Override
    public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
        final Variable uvIn = compiler.getInputVariable(this, 0, false);

        if(uvIn.type != ShaderType.vec2)
            throw new WrongInputTypeException(this, 0);

        final Variable uvOut = compiler.getOrCreateOutputVariable(this, ShaderType.vec2, uvIn.precision);

        // A zero scale produces a single copy line with no search, no sampler and no depth write.
        if(bumpScale == 0.0f)
            return "\t" + uvOut.declaration() + " = " + uvIn + "; \n";

        final Variable vEye = compiler.getVariable(compiler.vEyeFrag);
        // vMv is fetched only with depth correction, and the ternary below evaluates correctDepth
        // only in that case, so the null is never dereferenced.
        final Variable vMv = this.depthCorrection ? compiler.getVariable(compiler.vMvFrag) : null;
        final String heightMap = compiler.getTexture2DUnit(block, this.heightMap);
        final String heightChannel;

        // The default branch repeats getBlock's range check on the channel index.
        switch(this.heightMapChannel) {
            case 0: heightChannel = "r"; break;
            case 1: heightChannel = "g"; break;
            case 2: heightChannel = "b"; break;
            case 3: heightChannel = "a"; break;
            default: throw new WrongFieldValueException(this, "heightMapChannel");
        }

        final String heightNegationStr = this.inverseHeight ? "1.0 - " : "";
        // lodFactor is 1 - smoothstep(lodDistance, lodDistance + lodFadeRange, eye distance); with
        // lodDistance 10, range 5 and a distance of 12.5 it is 0.5, halving the offset, and at 15
        // or more it reaches 0.
        final boolean useLodFactor = this.lodDistance > 0.01f;
        final String scaleFactorStr = (useLodFactor ? "lodFactor * " : "");

        // EYE points from the surface toward the viewer, and Deye is its xy scaled by bumpScale
        // and by lodFactor when fading is on. The search starts at the input, or at input plus
        // Deye when upward, and each step moves by Deye times -1/linearSteps, so after 24 steps a
        // search that is not upward reaches input minus Deye. When lodFactor is not positive the
        // search is skipped and the output keeps its start value. gl_FragDepth is written outside
        // that block, so it is set even then.
        return new StringBuilder().append('\t').append(uvOut.declaration()).append("; {\n")

        .append(useLodFactor ?
            "\t" + ShaderPrecision.HIGHP + " float lodFactor = 1.0 - smoothstep(" + this.lodDistance + ", " + (this.lodDistance + this.lodFadeRange) + ", length(" + vEye + "));\n" :
                "")
        .append(this.depthCorrection ?
            "\t" + ShaderPrecision.HIGHP + " float vertexEyeZ = " + vMv + ".z;\n" :
                "")

        .append('\t').append(ShaderPrecision.HIGHP).append(" vec3 EYE = -normalize(").append(vEye).append(");\n")
        .append('\t').append(ShaderPrecision.HIGHP).append(" vec2 Deye = EYE.xy * ").append(scaleFactorStr).append(bumpScale).append(";\n")

        .append(!this.offsetLimiting ?
                "\tDeye /= EYE.z;\n" :
            "")

        .append(this.upward ?
            "\t\t" + uvOut + " = " + uvIn + " + Deye;\n" :
            "\t\t" + uvOut + " = " + uvIn + ";\n")

        .append(useLodFactor ?
            "\tif(lodFactor > 0.0) {;\n" :
                "")

        .append(linearSearch(compiler, linearSteps, heightMap, heightChannel, heightNegationStr, uvOut.name, "Deye", false))

        .append("\t").append(uvOut).append(" = lowerUv;\n")

        .append(this.depthCorrection ?
            SteepParallax.correctDepth("vertexEyeZ", vMv.name, "EYE", scaleFactorStr + "(1.0 - lowerH)", this.bumpScale) :
                "")

        .append(useLodFactor ?
                "\t}\n" :
            "")
        .append(this.depthCorrection ?
            writeDepth("vertexEyeZ") :
                "")
        .append("\t}")

        .toString();
    }

    public final float getBumpScale() { return bumpScale; }
    public final Map.MapType getHeightMap() { return heightMap; }
    public final int getHeightMapChannel() { return heightMapChannel; }
    public final int getLinearSteps() { return linearSteps; }
    public final float getLodDistance() { return lodDistance; }
    public final float getLodFadeRange() { return lodFadeRange; }
    public final boolean isDepthCorrection() { return depthCorrection; }
    public final boolean isInverseHeight() { return inverseHeight; }
    public final boolean isOffsetLimiting() { return offsetLimiting; }
    public final boolean isUpward() { return upward; }

    /**
     * Setters apply no checks; out-of-range values are rejected only when getBlock or getCode
     * runs.
     */
    public final void setBumpScale(final float bumpScale) { this.bumpScale = bumpScale; }
    public final void setDepthCorrection(final boolean depthCorrection) { this.depthCorrection = depthCorrection; }
    public final void setHeightMap(final Map.MapType heightMap) { this.heightMap = heightMap; }
    public final void setHeightMapChannel(final int channel) { this.heightMapChannel = channel; }
    public final void setInverseHeight(final boolean inverseHeight) { this.inverseHeight = inverseHeight; }
    public final void setLinearSteps(final int linearSteps) { this.linearSteps = linearSteps; }
    public final void setLodDistance(final float lodDistance) { this.lodDistance = lodDistance; }
    public final void setLodFadeRange(final float lodFadeRange) { this.lodFadeRange = lodFadeRange; }
    public final void setOffsetLimiting(final boolean offsetLimiting) { this.offsetLimiting = offsetLimiting; }
    public final void setUpward(final boolean upward) { this.upward = upward; }
}
