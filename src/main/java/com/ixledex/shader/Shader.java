/*
 * Wraps a GLSL program built from vertex and fragment source text and records what the linked
 * program exposes. load creates both shader objects and links them through the inherited program
 * helpers. It then reads active attribute locations into an array indexed by ShaderIn ordinal,
 * sets up samplers and validates. Last, it derives capability bits from the attributes and
 * uniforms that exist. Those bits live in activeCaps, one bit per ShaderCaps ordinal, and isActive
 * tests them.
 */
package com.ixledex.shader;

import com.ixledex.io.log.Log;
import com.ixledex.memory.BufferPool;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

public class Shader extends AbstractShader {
    private String vertexCode, fragmentCode;
    private final int[] attributeLocations;
    /**
     * Bit n is set when the ShaderCaps constant with ordinal n is supported, e.g. ordinal 2 uses
     * mask 4.
     */
    private int activeCaps;

    private final void setCapability(ShaderCaps caps, boolean enable) {
        final int value = 1 << caps.ordinal();
        if (enable)
            activeCaps |= value;
        else
            activeCaps &= ~value;
    }

    /**
     * Returns true when at least one active attribute reports a location other than -1; a program
     * with no active attributes returns false.
     */
    private final boolean loadAttributeLocations(IGL gl) {
        final IntBuffer params = BufferPool.useIntBuffer(4);
        final IntBuffer size = BufferPool.useIntBuffer(1);
        final int program = getProgram();

        // Clears capabilities and locations first, so attributes not found in this pass read as
        // -1; load computes the bits again afterwards.
        this.activeCaps = 0;
        Arrays.fill(attributeLocations, -1);
        gl.glGetProgram(program, 35722, params); // GL_ACTIVE_ATTRIBUTE_MAX_LENGTH

        final int max = params.get(0);
        if (max > 0) {
            // One byte more than the longest name leaves room for the terminator written with the
            // name.
            final ByteBuffer buffer = BufferPool.useByteBuffer(max + 1);

            gl.glGetProgram(program, 35721, params); // GL_ACTIVE_ATTRIBUTES

            final int count = params.get(0);
            boolean rc = false;

            for (int i = 0; i < count; i++) {
                gl.glGetActiveAttrib(program, i, max + 1, params, size, size, buffer);

                // params now holds the name length written by glGetActiveAttrib, so only that many
                // bytes form the name.
                final String name = MemoryAllocator.toString(buffer, 0, params.get(0));
                final int location = gl.glGetAttribLocation(program, name);

                rc |= (location != -1);

                // Only names equal to a ShaderIn constant name are stored; other attributes still
                // count toward the return value.
                for (ShaderIn attr : ShaderIn.values()) {
                    if (attr.name().equals(name)) {
                        attributeLocations[attr.ordinal()] = location;
                        break;
                    }
                }
            }

            return rc;
        }

        return false;
    }

    /**
     * Returns null when either source is missing or fails to compile; on a fragment failure the
     * compiled vertex shader is deleted so no shader object is left behind.
     */
    int[] createShaderObjects(IGL gl) {
        int[] result = null;

        if ((this.vertexCode != null) && (this.fragmentCode != null)) {
            final int vertex = createAndLoadShader(gl, 35633, this.vertexCode); // GL_VERTEX_SHADER

            if (vertex != 0) {
                final int fragment = createAndLoadShader(gl, 35632, this.fragmentCode); // GL_FRAGMENT_SHADER
                if (fragment != 0) result = new int[] { vertex, fragment };
                else gl.glDeleteShader(vertex);
            }
        }
        return result;
    }

    public final int getAttributeLocation(ShaderIn attribute) {
        return this.attributeLocations[attribute.ordinal()];
    }

    public final String getFragmentCode() {
        return this.fragmentCode;
    }

    public final String getVertexCode() {
        return this.vertexCode;
    }

    public boolean isActive(ShaderCaps caps) {
        return (activeCaps & (1 << caps.ordinal())) != 0;
    }

    public boolean load(IGL gl) {
        // Without shader support the current program is neither unloaded nor rebuilt.
        if (!gl.isSupported(GLApiExt.shader)) return false;

        // Drops any previous program, so a second load replaces it.
        unload(gl);

        final int[] shaders = createShaderObjects(gl);

        if (shaders == null) return false;
        // compile and link
        boolean rc = true;
        createAndLinkProgram(gl, shaders);
        int program = getProgram();

        if (program == 0) { rc = false; }
        else {
            boolean attributeLocations = loadAttributeLocations(gl);
            // Sampler setup runs with the program bound because glUniform writes to the program in
            // use.
            bind(gl);
            boolean samplers = initStateAndSamplers(gl);
            unbind(gl);
            // validate only now
            validateProgram(gl);
            // The program is read again after validation, and a result of 0 ends the load with
            // false.
            program = getProgram();

            if (program == 0) { rc = false; }
            else {
                bind(gl);
                // need to refetch attributeLocations if they don't show up the first time around
                if (!attributeLocations) {
                    Log.println(" Workaround: bindAttributes");
                    loadAttributeLocations(gl);
                }
                // fetch samplers again
                if (!samplers) initStateAndSamplers(gl);
                // Uniforms are sent while the program is still bound; the capability checks below
                // only read stored locations.
                sendUniforms(gl);
                // detect capabilities for skinning / morph targets / opacity map
                boolean hasSkinIDs = getAttributeLocation(ShaderIn.skinIDs) >= 0;
                boolean hasSkinWeights = getAttributeLocation(ShaderIn.skinWeights) >= 0;
                boolean hasSkinMatrices = getUniformLocation(ShaderUniform.BuiltIn.skinMatrices) >= 0;

                boolean targetWeights = ((getUniformLocation(ShaderUniform.BuiltIn.targetWeight0) >= 0) || (getUniformLocation(ShaderUniform.BuiltIn.targetWeight1) >= 0)
                    || (getUniformLocation(ShaderUniform.BuiltIn.targetWeight2) >= 0) || (getUniformLocation(ShaderUniform.BuiltIn.targetWeight3) >= 0));

                boolean targetPos = ((getAttributeLocation(ShaderIn.targetPos0) >= 0) || (getAttributeLocation(ShaderIn.targetPos1) >= 0) || (getAttributeLocation(ShaderIn.targetPos2) >= 0) || (getAttributeLocation(ShaderIn.targetPos3) >= 0));

                boolean targetNormals = ((getAttributeLocation(ShaderIn.targetNrm0) >= 0) || (getAttributeLocation(ShaderIn.targetNrm1) >= 0) || (getAttributeLocation(ShaderIn.targetNrm2) >= 0) || (getAttributeLocation(ShaderIn.targetNrm3) >= 0));

                boolean targetTangents = ((getAttributeLocation(ShaderIn.targetTan0) >= 0) || (getAttributeLocation(ShaderIn.targetTan1) >= 0) || (getAttributeLocation(ShaderIn.targetTan2) >= 0) || (getAttributeLocation(ShaderIn.targetTan3) >= 0));

                boolean hasOpacityMap = getUniformLocation(ShaderUniform.BuiltIn.opacityMap) >= 0;

                // Skinning needs the ID and weight attributes and the matrix uniform together;
                // Target needs any of the four weight uniforms plus any target position attribute,
                // and TargetN and TargetT also need any target normal or tangent attribute.
                setCapability(ShaderCaps.Skin, hasSkinIDs && hasSkinWeights && hasSkinMatrices);
                setCapability(ShaderCaps.Target, targetWeights && targetPos);
                setCapability(ShaderCaps.TargetN, targetWeights && targetPos && targetNormals);
                setCapability(ShaderCaps.TargetT, targetWeights && targetPos && targetTangents);
                setCapability(ShaderCaps.OpacityMap, hasOpacityMap);

                unbind(gl);
            }
        }
        return rc;
    }

    public void setFragmentCode(String value) {
        this.fragmentCode = value;
    }

    public void setVertexCode(String value) {
        this.vertexCode = value;
    }

    public Shader(String name, String vertex, String fragment) {
        super(name);
        this.vertexCode = vertex;
        this.fragmentCode = fragment;

        // One slot per ShaderIn constant, each -1 until load reads the program.
        this.attributeLocations = new int[ShaderIn.values().length];
        this.activeCaps = 0;
        Arrays.fill(this.attributeLocations, -1);
    }
}
