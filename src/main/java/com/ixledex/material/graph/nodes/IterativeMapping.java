/*
 * Builds fragment-shader GLSL for a graph node that offsets a vec2 texture coordinate by iterating
 * along the view direction, using a height map and a normal map. getBlock checks the fields,
 * reserves both texture units, and records the dependencies. getCode then emits a fixed number of
 * steps; each one samples height and normal at the current point and moves the point along the
 * scaled eye vector by the height error, weighted by the normal's z. A zero bumpScale makes the
 * output a plain copy of the input.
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
import com.ixledex.texture.TextureUncompress;

public class IterativeMapping extends GraphNode implements LazyCode {

    private Map.MapType heightMap;
    private int heightMapChannel;
    /**
     * Normal map sampled on every iteration; its unit must exist even when the scale is zero,
     * because getBlock checks it unconditionally.
     */
    private Map.MapType normalMap;
    /**
     * Decoding applied to each normal sample through Texture2d.uncompress before its z component
     * is used.
     */
    private TextureUncompress normalMapUncompress;
    private boolean upward;
    private boolean inverseHeight;
    /**
     * Exact number of iterations in the emitted loop; there is no early exit, and the value must
     * be positive.
     */
    private int binarySteps;
    private float bumpScale;
    /**
     * Passed with bumpScale to Parallax.scaleBias to remap each sampled height.
     */
    private float bumpBias;
    private float lodDistance;
    private float lodFadeRange;

    /**
     * Declares a single uv input and sets defaults of 4 iterations, a scale of 0.12, a bias of
     * -0.04, no fade, and the standard height and normal maps.
     */
    public IterativeMapping() {
        super("uv");
        this.setInputs(new GraphInput[]{new GraphInput("uv")});

        this.heightMap = Map.MapType.Height;
        this.heightMapChannel = 0;
        this.normalMap = Map.MapType.Normal;
        this.normalMapUncompress = TextureUncompress.normal;
        this.upward = false;
        this.inverseHeight = false;
        this.binarySteps = 4;
        this.bumpScale = 0.12f;
        this.bumpBias = -0.04f;
        this.lodDistance = 0.0f;
        this.lodFadeRange = 0.0f;
    }


    @Override
    public ShaderScope getBestScope() {
        return this.getResultScope();
    }

    public final int getBinarySteps() {
        return this.binarySteps;
    }

    /**
     * Rejects scopes other than fragment and invalid field values, then registers the eye vector
     * and both texture uniforms only when sampling will be emitted.
     */
    @Override
    public final Block getBlock(Compiler compiler, ShaderScope imposedOutputScope) {
        if (imposedOutputScope != getResultScope()) {
            throw new WrongShaderScopeException(this);
        }

        Block block = new Block();
        String uvVar = compiler.getInputVariableName(this, 0, false);
        String outUvVar= compiler.getOutputVariableName(this);

        if (this.bumpScale < 0.0f) {
            throw new WrongFieldValueException(this, "bumpScale");
        }
        if (this.binarySteps <= 0) {
            throw new WrongFieldValueException(this, "binarySteps");
        }
        if ((this.heightMapChannel < 0) || (this.heightMapChannel > 3)) {
            throw new WrongFieldValueException(this, "heightMapChannel");
        }
        String texUnit = compiler.getTexture2DUnit(block, this.heightMap);
        if (texUnit == null) {
            throw new WrongFieldValueException(this, "heightMap");
        }
        String normalUnit = compiler.getTexture2DUnit(block, this.normalMap);
        if (normalUnit == null) {
            throw new WrongFieldValueException(this, "normalMap");
        }

        CodeBlock fragment = new CodeBlock(this);
        if (this.bumpScale != 0.0f) {
            fragment.dependsOn(compiler, compiler.vEyeFrag);
            fragment.uniforms.put(texUnit, null);
            fragment.uniforms.put(normalUnit, null);
        }

        fragment.variables.add(uvVar);
        fragment.declarations.add(outUvVar);

        block.fragment = fragment;

        return block;
    }

    public final float getBumpBias() {
        return this.bumpBias;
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

        String code;
        if (this.bumpScale == 0.0f) {
            code = "\t" + outUv.declaration() + " = " + uv + "; \n";
        } else {
            Variable eye = compiler.getVariable(compiler.vEyeFrag);
            String texUnit = compiler.getTexture2DUnit(block, this.heightMap);
            String normalUnit = compiler.getTexture2DUnit(block, this.normalMap);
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
            String invertHeight = this.inverseHeight ? "1.0 - " : "";

            // Lod is available and active:
            boolean lod = this.lodDistance > 0.01f;
            String lodFactor = lod ? " * lodFactor" : "";
            // A String.format template with one %s for the sample coordinate. It wraps the
            // optional inversion and the channel read in parentheses, then applies the scale and
            // bias term and the fade factor.
            String heightFormat = "((" + invertHeight + compiler.texture2DFunc() + "(" + texUnit + ", %s)." + channel + ")" + Parallax.scaleBias(this.bumpScale, this.bumpBias) + ")" + lodFactor;

            StringBuilder s = new StringBuilder();
            s.append("\t");
            s.append(outUv.declaration());
            s.append("; {\n");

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

            // Unlike interval mapping, EYE here already includes bumpScale and the fade factor, so
            // Deye is just its xy part.
            s.append("\t");
            s.append(ShaderPrecision.HIGHP);
            s.append(" vec3 EYE = -normalize(");
            s.append(eye);
            s.append(") * ");
            s.append(this.bumpScale);
            s.append(lodFactor);
            s.append(";\n\t");
            s.append(ShaderPrecision.HIGHP);
            s.append(" vec2 Deye = EYE.xy;\n");

            // In upward mode, the starting point is moved by the full Deye offset before
            // iterating.
            if (this.upward) {
                s.append("\t");
                s.append(outUv);
                s.append(" = ");
                s.append(uv);
                s.append(" + Deye;\n");
            } else {
                s.append("\t");
                s.append(outUv);
                s.append(" = ");
                s.append(uv);
                s.append(";\n");
            }

            // Iterative code.
            if (lod) {
                s.append("\tif(lodFactor > 0.0) {;\n");
            }
            // uvh carries the coordinate in xy and the accumulated height along the ray in z,
            // starting at 0.
            s.append("\t");
            s.append(ShaderPrecision.HIGHP);
            s.append(" vec3 uvh = vec3(");
            s.append(outUv);

            s.append(", 0.0);\n\tfor(int i = 0; i < ");
            s.append(this.binarySteps);
            s.append("; i++) {\n\t\t");
            s.append(ShaderPrecision.HIGHP);
            s.append(" float h = ");
            s.append(String.format(heightFormat, "uvh.st"));
            s.append(";\n\t\t");
            s.append(ShaderPrecision.HIGHP);
            s.append(" vec4 normal = ");
            s.append(compiler.texture2DFunc());
            s.append("(");
            s.append(normalUnit);
            s.append(", uvh.st);\n");
            // The normal is decoded in place before its z component weights the step.
            s.append(Texture2d.uncompress(this.normalMapUncompress, ShaderPrecision.HIGHP, "normal"));
            // Each step moves by the height error times normal.z. For example, h 0.3, uvh.z 0 and
            // normal.z 0.9 move uvh by 0.27 * EYE, which raises z toward h.
            s.append("\t\tuvh += (h - uvh.z) * normal.z * EYE;\n\t}\n\t");
            // Only the xy part of the final point becomes the output coordinate; the accumulated
            // height is dropped.
            s.append(outUv);
            s.append(" = uvh.st;\n");
            if (lod) {
                s.append("\t}\n");
            }

            s.append("\t}");
            code = s.toString();
        }

        return code;
    }

    public final Map.MapType getHeightMap() {
        return this.heightMap;
    }

    public final int getHeightMapChannel() {
        return this.heightMapChannel;
    }

    public final float getLodDistance() {
        return this.lodDistance;
    }

    public final float getLodFadeRange() {
        return this.lodFadeRange;
    }

    public final Map.MapType getNormalMap() {
        return this.normalMap;
    }

    public final TextureUncompress getNormalMapUncompress() {
        return this.normalMapUncompress;
    }

    @Override
    public ShaderScope getResultScope() {
        return ShaderScope.Fragment;
    }

    public final boolean isInverseHeight() {
        return this.inverseHeight;
    }

    public final boolean isUpward() {
        return this.upward;
    }

    public final void setBinarySteps(int binarySteps) {
        this.binarySteps = binarySteps;
    }

    public final void setBumpBias(float bumpBias) {
        this.bumpBias = bumpBias;
    }

    public final void setBumpScale(float bumpScale) {
        this.bumpScale = bumpScale;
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

    public final void setLodDistance(float lodDistance) {
        this.lodDistance = lodDistance;
    }

    public final void setLodFadeRange(float lodFadeRange) {
        this.lodFadeRange = lodFadeRange;
    }

    public final void setNormalMap(Map.MapType normalMap) {
        this.normalMap = normalMap;
    }

    public final void setNormalMapUncompress(TextureUncompress normalMapUncompress) {
        this.normalMapUncompress = normalMapUncompress;
    }

    public final void setUpward(boolean upward) {
        this.upward = upward;
    }

}
