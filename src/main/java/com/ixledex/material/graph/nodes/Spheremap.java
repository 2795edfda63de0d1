/*
 * Samples a 2D texture as a sphere map in the fragment shader and returns a vec4 colour. Both
 * inputs are optional: without a vector input the node reflects the compiler's fragment eye vector
 * about its eye-space normal, which getBlock registers as dependencies, and a connected float
 * lodBias becomes the third argument of the texture lookup. getBlock resolves the texture unit for
 * the configured map type and fails if there is none; getCode resolves it again from the same
 * block to name the sampler in the emitted code.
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

public class Spheremap extends GraphNode implements LazyCode {
    /**
     * Selects which texture of the material is sampled; defaults to the reflection map.
     */
    private Map.MapType map;
    /**
     * Applies to the vec4 result only; the reflection temporaries use the precision of their
     * sources.
     */
    private ShaderPrecision precision;

    public Spheremap() {
        super("color");

        setInputs(new GraphInput[]{new GraphInput("(vector)"), new GraphInput("(lodBias)")});

        this.map = Map.MapType.Reflect;
        this.precision = ShaderPrecision.LOWP;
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
        // Passing true lets an unconnected input come back as null, which the checks below rely
        // on.
        final String reflectIn = compiler.getInputVariableName(this, 0, true);
        final String lodBiasIn = compiler.getInputVariableName(this, 1, true);
        final String resultOut = compiler.getOutputVariableName(this);
        final String mapUnit = compiler.getTexture2DUnit(block, map);

        if(mapUnit == null)
            throw new WrongFieldValueException(this, "map");

        final CodeBlock fragment = new CodeBlock(this);

        if(reflectIn == null) {
            fragment.dependsOn(compiler, compiler.vEyeFrag);
            fragment.dependsOn(compiler, compiler.nEyeFrag);
        } else
            fragment.variables.add(reflectIn);

        if(lodBiasIn != null)
            fragment.variables.add(lodBiasIn);

        // The sampler is registered as a uniform by name, with no value attached here.
        fragment.uniforms.put(mapUnit, null);
        fragment.declarations.add(resultOut);

        block.fragment = fragment;

        return block;
    }

    @Override
    public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
        final Variable reflectIn = compiler.getInputVariable(this, 0, true);
        final Variable lodBiasIn = compiler.getInputVariable(this, 1, true);

        if(lodBiasIn != null && lodBiasIn.type != ShaderType.Float)
            throw new WrongInputTypeException(this, 1);

        final Variable resultOut = compiler.getOrCreateOutputVariable(this, ShaderType.vec4, precision);
        final ShaderPrecision reflectPrecision;
        final String reflectName;

        if(reflectIn == null) {
            final Variable eyeVar = compiler.getVariable(compiler.vEyeFrag);
            final Variable normalVar = compiler.getVariable(compiler.nEyeFrag);
            // The computed reflection takes the higher of the eye and normal precisions so neither
            // source is degraded.
            reflectPrecision = ShaderPrecision.max(eyeVar.precision, normalVar.precision);

            reflectName = "reflect(" + eyeVar + ", " + normalVar + ")";
        } else {
            // The vector input is type-checked only on this branch; the fallback is built from the
            // compiler's own eye and normal variables.
            if(reflectIn.type != ShaderType.vec3)
                throw new WrongInputTypeException(this, 0);

            reflectPrecision = reflectIn.precision;
            reflectName = reflectIn.name;
        }

        final String mapUnit = compiler.getTexture2DUnit(block, map);
        final String lodBiasName = lodBiasIn != null ? ", " + lodBiasIn : "";

        // Adding 1 to z and dividing xy by twice the vector's length maps the reflection into
        // texture space: (0,0,1) becomes (0,0,2) with length 2, giving uv (0.5, 0.5), while
        // (1,0,0) becomes (1,0,1) with length about 1.414, giving x of about 0.854.
        return new StringBuilder()
                .append("\t").append(resultOut.declaration()).append("; {\n")
                .append("\t").append(reflectPrecision).append(" vec3 reflected = ").append(reflectName).append(";\n")
                .append("\treflected.z += 1.0;\n")
                .append("\t").append(reflectPrecision).append(" vec2 reflectUv = reflected.xy / (2.0 * length(reflected)) + 0.5;\n")
                .append("\t").append(resultOut).append(" = ").append(compiler.texture2DFunc()).append('(')
                .append(mapUnit).append(", ").append("reflectUv").append(lodBiasName).append(");\n")
                .append('\t').append("}\n")
                .toString();
    }

    public final Map.MapType getMap() { return map; }
    public final ShaderPrecision getPrecision() { return precision; }

    public final void setMap(final Map.MapType map) { this.map = map; }
    public final void setPrecision(final ShaderPrecision precision) { this.precision = precision; }
}
