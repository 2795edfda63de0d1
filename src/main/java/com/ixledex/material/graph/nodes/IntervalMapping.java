/*
 * Builds the fragment-shader code for a graph node that shifts a vec2 texture coordinate using a
 * height map, so the surface looks raised or sunken. The compiler calls getBlock first: it checks
 * the fields, reserves the height-map texture unit, and records the node's dependencies. It then
 * calls getCode, which emits GLSL in this order: an optional distance fade, the view offset, a
 * linear search from SteepParallax, interval-mapping refinement, and optional depth correction. A
 * bumpScale of zero skips all of this, and the output is a plain copy of the input coordinate.
 */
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

public class IntervalMapping extends GraphNode implements LazyCode {

    /**
     * Texture map sampled for height; getBlock fails if the compiler has no 2D texture unit for
     * it.
     */
    private Map.MapType heightMap;
    /**
     * Colour channel of the height map, from 0 to 3, mapped to r, g, b or a in getCode.
     */
    private int heightMapChannel;
    /**
     * When false, the emitted offset is divided by EYE.z, so it grows as the view becomes more
     * grazing.
     */
    private boolean offsetLimiting;
    /**
     * When true, the search starts at uv + Deye instead of at the input uv.
     */
    private boolean upward;
    private boolean inverseHeight;
    /**
     * Number of linear-search steps handed to SteepParallax.linearSearch; it must be positive.
     */
    private int linearSteps;
    /**
     * Upper bound on refinement iterations in the emitted interval-mapping loop; it must be
     * positive.
     */
    private int binarySteps;
    /**
     * Length of the view offset in texture space; negative values are rejected, and zero turns the
     * node into a pass-through.
     */
    private float bumpScale;
    /**
     * Eye distance at which the effect starts to fade; the fade is only emitted when this exceeds
     * 0.01.
     */
    private float lodDistance;
    /**
     * Distance beyond lodDistance over which the effect fades out completely.
     */
    private float lodFadeRange;
    private boolean depthCorrection;

    /**
     * Declares one input named uv and sets the defaults: 10 linear steps, 3 refinement steps, a
     * scale of 0.12, no fade and no depth correction.
     */
    public IntervalMapping() {
        super("uv");
        this.setInputs(new GraphInput[]{new GraphInput("uv")});

        this.heightMap = Map.MapType.Height;
        this.heightMapChannel = 0;
        this.offsetLimiting = true;
        this.upward = false;
        this.inverseHeight = false;
        this.linearSteps = 10;
        this.binarySteps = 3;
        this.bumpScale = 0.12f;
        this.lodDistance = 0.0f;
        this.lodFadeRange = 0.0f;
        this.depthCorrection = false;
    }

    /**
     * Emits highp GLSL that solves for the depth where two lines cross, then moves pointDVar by
     * scaleFactor * (pointD - 1.0). The lines are the view ray and the segment through the
     * lowerH/lowerD and upperH/upperD samples; those names must already exist in the surrounding
     * shader code.
     */
    protected static final String intervalMappingIntersection(String pointDVar, String scaleFactor) {
        StringBuilder s = new StringBuilder();

        s.append("\t\t");
        s.append(ShaderPrecision.HIGHP);
        s.append(" float dH = (lowerH - upperH);\n");
        s.append("\t\t");
        s.append(ShaderPrecision.HIGHP);
        s.append(" float dD = (upperD - lowerD);\n");
        s.append("\t\t");
        s.append(ShaderPrecision.HIGHP);
        s.append(" float pointD = (dD * lowerH + dH * lowerD) / (dD + dH);\n");
        s.append("\t\t");
        s.append(pointDVar);
        s.append(" += ");
        s.append(scaleFactor);
        s.append(" * (pointD - 1.0);\n");

        return s.toString();
    }

    @Override
    public ShaderScope getBestScope() {
        return this.getResultScope();
    }

    public final int getBinarySteps() {
        return this.binarySteps;
    }

    /**
     * Validates the fields before any code is generated, so a bad setting fails at compile time
     * rather than producing broken GLSL.
     */
    @Override
    public final Block getBlock(Compiler compiler, ShaderScope imposedOutputScope) {
        // Only fragment scope is allowed, because the code samples textures per fragment and may
        // write depth.
        if (imposedOutputScope != getResultScope()) {
            throw new WrongShaderScopeException(this);
        }

        Block block = new Block();
        String uvVar = compiler.getInputVariableName(this, 0, false);
        String outUvVar= compiler.getOutputVariableName(this);

        if (this.bumpScale < 0.0f) {
            throw new WrongFieldValueException(this, "bumpScale");
        }
        if (this.linearSteps <= 0) {
            throw new WrongFieldValueException(this, "linearSteps");
        }
        if (this.binarySteps <= 0) {
            throw new WrongFieldValueException(this, "binarySteps");
        }
        // The same 0 to 3 range is checked again by the switch in getCode, which throws the same
        // exception.
        if ((this.heightMapChannel < 0) || (this.heightMapChannel > 3)) {
            throw new WrongFieldValueException(this, "heightMapChannel");
        }
        String texUnit = compiler.getTexture2DUnit(block, this.heightMap);
        if (texUnit == null) {
            throw new WrongFieldValueException(this, "heightMap");
        }

        CodeBlock fragment = new CodeBlock(this);
        // The eye vector and the texture uniform are requested only when getCode will actually
        // sample; with a zero scale the emitted code reads nothing but the input uv.
        if (this.bumpScale != 0.0f) {
            fragment.dependsOn(compiler, compiler.vEyeFrag);
            fragment.uniforms.put(texUnit, null);
            // Depth correction also needs the vMvFrag variable, the projPlanes built-in uniform,
            // and a depth output that SteepParallax.outputDepth sets up on the fragment.
            if (this.depthCorrection) {
                fragment.dependsOn(compiler, compiler.vMvFrag);
                fragment.uniforms.put(ShaderUniform.BuiltIn.projPlanes.name(), null);
                SteepParallax.outputDepth(fragment);
            }
        }

        // Records the input uv as a variable the fragment reads, and the output uv as one it
        // declares.
        fragment.variables.add(uvVar);
        fragment.declarations.add(outUvVar);

        block.fragment = fragment;

        return block;
    }

    public final float getBumpScale() {
        return this.bumpScale;
    }

    @Override
    public String getCode(Compiler compiler, Block block, ShaderScope imposedOutputScope) {
        Variable uv = compiler.getInputVariable(this, 0, false);
        if (uv.type != ShaderType.vec2) {
            throw new WrongInputTypeException(this, 0);
        }
        Variable outUv = compiler.getOrCreateOutputVariable(this, ShaderType.vec2, uv.precision);

        StringBuilder s = new StringBuilder();
        // A zero scale yields only a declaration with an assignment, with no braces or texture
        // reads.
        if (this.bumpScale == 0.0) {
            // Uses the texture coordinate.
            s.append("\t");
            s.append(outUv.declaration());
            s.append(" = ");
            s.append(uv);
            s.append("; \n");
        } else {
            // Creates the height map's uv with a linear search refined by interval mapping.
            Variable eye = compiler.getVariable(compiler.vEyeFrag);
            // Only needed when depth correction is on; its .z component seeds vertexEyeZ below.
            Variable projPlanes = this.depthCorrection ? compiler.getVariable(compiler.vMvFrag) : null;
            String texUnit = compiler.getTexture2DUnit(block, this.heightMap);
            String channel;
            switch (this.heightMapChannel) {
                case 0:
                    channel = "r";
                    break;
                case 1:
                    channel = "g";
                    break;
                case 2:
                    channel = "b";
                    break;
                case 3:
                    channel = "a";
                    break;
                default:
                    throw new WrongFieldValueException(this, "heightMapChannel");
            }
            // Prefixes each height read with "1.0 - ", so a height of 0.2 is read as 0.8.
            String invertHeight = this.inverseHeight ? "1.0 - " : "";

            // Set up lod.
            boolean lod = this.lodDistance > 0.01f;
            String lodFactor = lod ? "lodFactor * " : "";

            // Declare the output and open its block.
            s.append("\t");
            s.append(outUv.declaration());
            // The opening brace scopes the helper variables that follow; the closing "\t}" at the
            // end must stay paired with it.
            s.append("; {\n");

            // Compute the lod factor.
            if (lod) {
                s.append("\t");
                s.append(ShaderPrecision.HIGHP);
                s.append(" float lodFactor = 1.0 - smoothstep(");
                s.append(this.lodDistance);
                s.append(", ");
                s.append(this.lodDistance + this.lodFadeRange);
                s.append(", length(");
                s.append(eye);
                s.append("));\n");
            }

            // Set up depth correction.
            if (this.depthCorrection) {
                s.append("\t");
                s.append(ShaderPrecision.HIGHP);
                s.append(" float vertexEyeZ = ");
                s.append(projPlanes);
                s.append(".z;\n");
            }

            // Eye direction in texture space:
            s.append("\t");
            s.append(ShaderPrecision.HIGHP);
            s.append(" vec3 EYE = -normalize(");
            s.append(eye);
            s.append(");\n\t");
            s.append(ShaderPrecision.HIGHP);
            s.append(" vec2 Deye = EYE.xy * ");
            s.append(lodFactor);
            s.append(this.bumpScale);
            s.append(";\n");

            // Without offset limiting, the offset grows with the view angle.
            if (!this.offsetLimiting) {
                s.append("\tDeye /= EYE.z;\n");
            }

            // Set up the entry point.
            if (this.upward) {
                s.append("\t\t");
                s.append(outUv);
                s.append(" = ");
                s.append(uv);
                s.append(" + Deye;\n");
            } else {
                s.append("\t\t");
                s.append(outUv);
                s.append(" = ");
                s.append(uv);
                s.append(";\n");
            }

            // Skip the search when the lod factor is zero.
            if (lod) {
                s.append("\tif(lodFactor > 0.0) {;\n");
            }

            // Linear search.
            s.append(SteepParallax.linearSearch(compiler, this.linearSteps, texUnit, channel, invertHeight, outUv.name, "Deye", true));

            // Interval mapping.
            String format = this.getIntervalMappingFormat(this.binarySteps, invertHeight + compiler.texture2DFunc() + "(" + texUnit + ", pointUv)." + channel, outUv.name, String.valueOf(ShaderPrecision.HIGHP));
            s.append(format);

            if (this.depthCorrection) {
                // Correct depth.
                String eyeZCalc = lodFactor + "(1.0 - pointD)";
                // The eye-space depth shift uses (1.0 - pointD), scaled by the fade factor when
                // fading is on, so the corrected depth follows the refined intersection.
                s.append(SteepParallax.correctDepth("vertexEyeZ", projPlanes.name, "EYE", eyeZCalc, this.bumpScale));
            }

            // Close lod block.
            if (lod) {
                s.append("\t}\n");
            }

            // Write the corrected depth.
            if (this.depthCorrection) {
                // The depth write is emitted after the fade block closes, so it runs even when the
                // search was skipped.
                s.append(SteepParallax.writeDepth("vertexEyeZ"));
            }

            // Close out uvs block.
            s.append("\t}");
        }

        return s.toString();
    }

    public final Map.MapType getHeightMap() {
        return this.heightMap;
    }

    public final int getHeightMapChannel() {
        return this.heightMapChannel;
    }

    public final int getLinearSteps() {
        return this.linearSteps;
    }

    public final float getLodDistance() {
        return this.lodDistance;
    }

    public final float getLodFadeRange() {
        return this.lodFadeRange;
    }

    @Override
    public ShaderScope getResultScope() {
        return ShaderScope.Fragment;
    }

    /**
     * Emits the refinement loop. Each step intersects the view ray with the segment between the
     * current lower and upper samples, samples the height there, and replaces whichever bound lies
     * on the same side. It relies on lowerH, upperH, lowerD, upperD, lowerUv and upperUv already
     * being declared by the preceding linear-search code, and uvName must hold the search's entry
     * coordinate.
     */
    private String getIntervalMappingFormat(int n, String varName, String uvName, String precision) {
        StringBuilder s = new StringBuilder();
        s.append("\t");
        s.append(precision);
        s.append(" float aView = -Deye.y;\n");
        s.append("\t");
        s.append(precision);
        s.append(" float bView = Deye.x;\n");
        s.append("\t");
        s.append(precision);
        s.append(" float slopeView = -bView / aView;\n");
        s.append("\t");
        s.append(precision);
        s.append(" vec2 vecForIntersect = vec2(bView, -aView);\n");
        s.append("\t");
        s.append(precision);
        s.append(" float pointH = 1.0;\n");
        s.append("\t");
        s.append(precision);
        s.append(" float pointD = 0.0;\n");
        s.append("\t");
        s.append(precision);
        s.append(" float pointErr = 1.0;\n");
        s.append("\t");
        s.append(precision);
        s.append(" vec2 pointUv = ");
        s.append(uvName);
        s.append(";\n");
        // The loop stops after n iterations or once the gap between the ray depth and the sampled
        // height drops to 0.01 or less.
        s.append("\tfor(int i = 0; (i < ");
        s.append(n);
        s.append(") && (pointErr > 0.01); i++) {\n");
        s.append("\t\t");
        s.append(precision);
        s.append(" float dH = (lowerH - upperH);\n");
        s.append("\t\t");
        s.append(precision);
        s.append(" float dD = (upperD - lowerD);\n");
        // For example, lowerH 0.6, upperH 0.3, lowerD 0.5 and upperD 0.6 give dH 0.3 and dD 0.1,
        // so pointD = (0.06 + 0.15) / 0.4 = 0.525, which lies between the two depths.
        s.append("\t\tpointD = (dD * lowerH + dH * lowerD) / (dD + dH);\n");
        s.append("\t\tpointUv = ");
        s.append(uvName);
        s.append(" + Deye * (pointD - 1.0);\n");
        s.append("\t\tpointH = ");
        s.append(varName);
        s.append(";\n");
        // If the ray is still above the surface at pointD, the point becomes the new lower bound;
        // otherwise it becomes the upper bound, and the error is the absolute difference in either
        // case.
        s.append("\t\tif(pointD < pointH) {\n");
        s.append("\t\t\tlowerH = pointH;\n");
        s.append("\t\t\tlowerD = pointD;\n");
        s.append("\t\t\tpointErr = (pointH - pointD);\n");
        s.append("\t\t\tlowerUv = pointUv;\n");
        s.append("\t\t}\n");
        s.append("\t\telse {\n");
        s.append("\t\t\tupperH = pointH;\n");
        s.append("\t\t\tupperD = pointD;\n");
        s.append("\t\t\tpointErr = (pointD - pointH);\n");
        s.append("\t\t\tupperUv = pointUv;\n");
        s.append("\t\t}\n");
        s.append("\t}\n");
        // The output coordinate takes the last sampled point, even if the error threshold was
        // never reached.
        s.append("\t");
        s.append(uvName);
        s.append(" = pointUv;\n");

        return s.toString();
    }

    public final boolean isDepthCorrection() {
        return this.depthCorrection;
    }

    public final boolean isInverseHeight() {
        return this.inverseHeight;
    }

    public final boolean isOffsetLimiting() {
        return this.offsetLimiting;
    }

    public final boolean isUpward() {
        return this.upward;
    }

    public final void setBinarySteps(int binarySteps) {
        this.binarySteps = binarySteps;
    }

    public final void setBumpScale(float bumpScale) {
        this.bumpScale = bumpScale;
    }

    public final void setDepthCorrection(boolean depthCorrection) {
        this.depthCorrection = depthCorrection;
    }

    public final void setHeightMap(Map.MapType heightMap) {
        this.heightMap = heightMap;
    }

    public final void setHeightMapChannel(int heightMapChannel) {
        this.heightMapChannel = heightMapChannel;
    }

    public final void setInverseHeight(boolean inverseHeight) {
        this.inverseHeight = inverseHeight;
    }

    public final void setLinearSteps(int linearSteps) {
        this.linearSteps = linearSteps;
    }

    public final void setLodDistance(float lodDistance) {
        this.lodDistance = lodDistance;
    }

    public final void setLodFadeRange(float lodFadeRange) {
        this.lodFadeRange = lodFadeRange;
    }

    public final void setOffsetLimiting(boolean offsetLimiting) {
        this.offsetLimiting = offsetLimiting;
    }

    public final void setUpward(boolean upward) {
        this.upward = upward;
    }
}
