/*
 * Accumulates lighting from positional and spot lights by drawing a unit quad once per active
 * light with additive blending and depth testing off. The shader reads a normal/position texture
 * on unit 0 and receives the inverse projection. The constructor builds the shader and chooses
 * between per-instance vertex attributes (when instancing is supported) and per-draw uniforms.
 * LightMatrixModel packs each light into 16 floats: view position and linear attenuation, color
 * and shininess, screen rectangle, then spot direction and cosine cutoff. render either uploads
 * all blocks through uploadLights for one instanced draw, or sets four uniforms and draws per
 * light, then restores the default render state.
 */
package com.ixledex.renderer.deferred;

import com.ixledex.IxleDex;
import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.camera.View;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.light.ILight;
import com.ixledex.light.ILightModel;
import com.ixledex.light.LightProperty;
import com.ixledex.light.Lights;
import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.HwVao;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.Shapes;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderState;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.texture.TextureID;
import com.ixledex.visibility.IVolume;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/** Routine to accumulate colors in light buffers given a positional point light and normal-depth map */
public final class AccumPass implements IDestroyable, Batch.IBatchAttributes {

    /** The shader of this instance */
    private final Shader shader;

    /** The unit quad */
    private final Batch quadBatch;

    /** The renderstate attached to this instance */
    private final RenderState renderState;

    /** The inverse projection matrix */
    private final Mat4x4 invProjection = new Mat4x4();

    /** Scratch vector */
    private final Vec4 scratchVec = new Vec4();

    /** Instance buffer */
    private int instanceBuffer;

    /** Instance buffer allocation */
    private int instanceBufferSize;

    /** Instance stride */
    private int instanceStride;

    /** Whether supports instancing */
    private boolean instancing;

    /** Attrib inputs */
    private int lightPosAttrib, lightColorAttrib, windowAttrib, lightSpotAttrib;

    /** Uniform inputs */
    private ShaderUniform<Vec4> lightPosUniform, lightColorUniform, windowUniform, lightSpotUniform;

    /** Uniform inputs */
    private ShaderUniform<Mat4x4> projInvUniform;

    /** The model */
    private final LightMatrixModel lightModel = new LightMatrixModel();

    /** Constructs a new default accumulation pass. */
    public AccumPass(IGL gl) {
        // A single quad is shared by every draw issued from render.
        this.quadBatch = Batch.newPersistent();
        Shapes.createQuadZ(quadBatch, 1f, 1f, 0f, 0f, Vec3.ZERO, false, null);

        final boolean requires130 = IxleDex.get().getGlslVersion() >= 130;
        instancing = gl.isSupported(GLApiExt.instancing);

        // The same defines are prepended to both the vertex and fragment sources; INSTANCED is
        // added only when the extension is supported.
        String proc = "#define SPOT\n";
        if (instancing)
            proc += "#define INSTANCED\n";
        proc += ShaderGenerator.N_DECOMPRESS_DEFINE;
        if (proc.length() > 0)
            proc += "#line 0\n";

        Shader newShader;
        try {
            String vs = (requires130 ? "#version 130\n#define attribute in\n#define varying out\n#line 0\n" : "") +
                            proc + Stream.streamToString(new Stream(
                                    "/com/ixledex/renderer/deferred/lightFactors.vsh"));
            String fs = (requires130 ? "#version 130\n#define varying in\n#define texture2D texture\n#define gl_FragColor fragColor\n"
                + "out vec4 fragColor;\n#line 0\n" : "") + proc + Stream.streamToString(new Stream(
            "/com/ixledex/renderer/deferred/lightFactors.fsh"));

            // On an IOException the shader stays null, so isInitialized returns false and render
            // throws.
            newShader = new Shader("", vs, fs);
        } catch (IOException e) {
            Log.printStack(e);
            newShader = null;
        }

        // Uniforms are registered before loading; the sampler is fixed to texture unit 0. With
        // instancing the four light values come from attributes, so their uniform fields stay null
        // and only projInv is updated per frame.
        if (newShader != null) {
            ShaderState ssh = newShader.getState();
            ShaderUniform<Int> normalPosUniform = new ShaderUniform<Int>("normalPosTex", ShaderType.sampler2D);
            normalPosUniform.setValue(new Int(0));
            projInvUniform = new ShaderUniform<Mat4x4>("projInv", ShaderType.mat4);
            ssh.addUniform(normalPosUniform);
            ssh.addUniform(projInvUniform);
            if (!instancing) {
                lightPosUniform = new ShaderUniform<Vec4>("lightPos", ShaderType.vec4);
                lightSpotUniform = new ShaderUniform<Vec4>("lightSpot", ShaderType.vec4);
                lightColorUniform = new ShaderUniform<Vec4>("lightColor", ShaderType.vec4);
                windowUniform = new ShaderUniform<Vec4>("window", ShaderType.vec4);
                ssh.addUniform(lightPosUniform);
                ssh.addUniform(lightSpotUniform);
                ssh.addUniform(lightColorUniform);
                ssh.addUniform(windowUniform);
            }
        }

        // A failed load also leaves the shader null.
        if (newShader != null && newShader.load(gl)) {
            // shader sources are no longer needed
            newShader.setVertexCode(null);
            newShader.setFragmentCode(null);

            // Attribute locations exist only after linking, and registering this as user
            // attributes lets the batch call bindAttributes for the instance buffer.
            if (instancing) {
                final int p = newShader.getProgram();
                lightPosAttrib = gl.glGetAttribLocation(p, "lightPos");
                lightSpotAttrib = gl.glGetAttribLocation(p, "lightSpot");
                lightColorAttrib = gl.glGetAttribLocation(p, "lightColor");
                windowAttrib = gl.glGetAttribLocation(p, "window");
                quadBatch.setUserAttributes(this);
            }
        } else {
            newShader = null;
        }

        this.shader = newShader;
        renderState = new RenderState();
        // Without depth testing and with additive blending, overlapping lights sum their
        // contributions.
        renderState.depthTest = renderState.depthWrite = false;
        renderState.blending = TextureID.AlphaMode.Additive;
    }

    /** Uploads all the lights to the shader. Returns the number of lights. **/
    private final int uploadLights(IGL gl, Lights<?> lights) {
        // count active positional lights with a screen projection
        final int numLights = lights.getNumLights();
        // The first pass only counts candidates to size the staging buffer. Returning 0 early
        // skips every GL call.
        int cnt = 0;
        for (int i = 0; i < numLights; i++) {
            ILight light = lights.getLight(i);
            if (light.isLightActive() && light.getLightType().isPositional() &&
                    light.getProperty(lightModel, LightProperty.screenProj))
                ++cnt;
        }
        if (cnt == 0)
            return 0;

        // 64 bytes (one mat4) per light
        int bytes = numLights * 64;
        // The staging buffer fits the candidates, but the GPU allocation is sized for all lights
        // so it grows less often; e.g. 10 lights with 3 candidates gives 192 staging bytes and a
        // 640-byte GPU buffer.
        int dataBytes = cnt * 64;
        // Every push needs the pop below, so no return may sit between them.
        BufferPool.push();
        ByteBuffer instanceData = BufferPool.useByteBuffer(dataBytes);
        FloatBuffer ib = instanceData.asFloatBuffer();
        // setLightProperties can reject a light the count accepted, so fewer blocks than counted
        // may be written.
        for (ILight l : lights)
            if (l.isLightActive() && lightModel.setLightProperties(l, true))
                ib.put(lightModel.matrixData);

        // adjust byte count
        int remBytes = ib.position() << 2;
        // When fewer blocks were written, cnt is reduced and the limit trimmed so glBufferSubData
        // uploads only written data.
        if (instanceData.limit() != remBytes) {
            // limit the buffer to the data written
            cnt = remBytes / 64;
            dataBytes = cnt * 64;
            instanceData.limit(remBytes);
        }

        if (cnt > 0) {
            if (instanceBuffer == 0) {
                instanceBuffer = gl.glGenBuffer();
            }

            // 34962 = GL_ARRAY_BUFFER, 35048 = GL_DYNAMIC_DRAW
            gl.glBindBuffer(34962, instanceBuffer);
            instanceStride = 64;
            // The buffer is reallocated with empty storage only when it is too small; the data is
            // always written from offset 0.
            if (instanceBufferSize < dataBytes) {
                gl.glBufferData(34962, bytes, null, 35048);
                instanceBufferSize = bytes;
            }
            gl.glBufferSubData(34962, 0, instanceData);
            gl.glBindBuffer(34962, 0);
        }
        BufferPool.pop();

        // The returned count becomes the instance count for the single draw.
        return cnt;
    }

    /**
     * render reads at offsets 0, 4, 8 and 12, matching the 16-byte attribute offsets used by
     * bindAttributes.
     */
    private static Vec4 readVec4(Vec4 out, float[] buffer, int pos) {
        out.set(buffer[pos], buffer[pos + 1], buffer[pos + 2], buffer[pos + 3]);
        return out;
    }

    @Override
    public final void bindAttributes(IGL gl, HwVao vao) {
        // 34962 = GL_ARRAY_BUFFER
        vao.bindBuffer(gl, 34962, instanceBuffer);
        // A divisor of 1 advances each attribute by one 64-byte block per instance rather than per
        // vertex.
        vao.enableVertexAttribArray(gl, lightPosAttrib, 4, IGL.GL_FLOAT, false, instanceStride, 0L, 1);
        vao.enableVertexAttribArray(gl, lightColorAttrib, 4, IGL.GL_FLOAT, false, instanceStride,
                16L, 1);
        vao.enableVertexAttribArray(gl, windowAttrib, 4, IGL.GL_FLOAT, false, instanceStride,
                32L, 1);
        vao.enableVertexAttribArray(gl, lightSpotAttrib, 4, IGL.GL_FLOAT, false, instanceStride,
                48L, 1);
    }

    @Override
    public final void destroy(IGL gl) {
        // Resetting instanceBufferSize makes any later upload reallocate.
        quadBatch.free();
        quadBatch.destroy(gl);

        if (shader != null)
            shader.unload(gl);

        if (instanceBuffer != 0) {
            gl.glDeleteBuffer(instanceBuffer);
            instanceBuffer = 0;
        }
        instanceBufferSize = 0;
    }

    /** @return true if the pass is initialized properly */
    public final boolean isInitialized() {
        return shader != null;
    }

    /** Renders the accumulation pass, operating onto the specified view using the given renderer. */
    public final void render(View view, Renderer r, Lights<?> lights) {
        // Fails when construction did not produce a shader; isInitialized reports this.
        if (shader == null)
            throw new IllegalStateException();
        PerspectiveProjection perspective = view.projection.getPerspective();
        invProjection.inverse(perspective.getMatrix());
        projInvUniform.setValue(invProjection);

        final IGL gl = r.getCurrentContext().getGL();
        // The pass's state applies to every light draw and is replaced by the default at the end.
        r.setRenderState(renderState);

        if (instancing) {
            int activeLights = uploadLights(gl, lights);
            // When no light qualifies, the draw is issued with zero instances.
            r.render(quadBatch, null, shader, activeLights);
        } else {
            final int numLights = lights.getNumLights();
            for (int i = 0; i < numLights; i++) {
                ILight l = lights.getLight(i);
                // Each accepted light gets its four vec4 values from the packed block, then one
                // single-instance draw.
                if (l.isLightActive() && lightModel.setLightProperties(l, true)) {
                    lightPosUniform.setValue(readVec4(scratchVec, lightModel.matrixData, 0));
                    lightColorUniform.setValue(readVec4(scratchVec, lightModel.matrixData, 4));
                    windowUniform.setValue(readVec4(scratchVec, lightModel.matrixData, 8));
                    lightSpotUniform.setValue(readVec4(scratchVec, lightModel.matrixData, 12));
                    r.render(quadBatch, null, shader, 1);
                }
            }
        }

        r.setRenderState(RenderState.RENDERSTATE_DEFAULT);
    }

    /** A matrix model to write light data into a mat4x4 */
    static final class LightMatrixModel implements ILightModel {

        /**
         * Row layout: position + 1/radius, color + shininess, screen rectangle, spot direction +
         * cosine of cutoff.
         */
        final float[] matrixData = new float[16];

        public LightMatrixModel() {}

        @Override
        public final float getLightIntensityAt(ILight light, IVolume<?> volume) {
            // This model only packs data for AccumPass, so queries it does not serve throw.
            throw new UnsupportedOperationException();
        }

        @Override
        public final int getMaxNumLights() {
            throw new UnsupportedOperationException();
        }

        @Override
        public final boolean setLightProperties(ILight light, boolean modelView) {
            // Returning false makes both render paths skip the light.
            if (!light.getLightType().isPositional()) return false;

            // Non-short-circuit & asks for every property even after one returns false; the result
            // is true only if all seven succeed.
            return light.getProperty(this, LightProperty.positionOrDirectionMv)
                    & light.getProperty(this, LightProperty.linearAttenuation) &
                    light.getProperty(this, LightProperty.color) &
                    light.getProperty(this, LightProperty.shininess) &
                    light.getProperty(this, LightProperty.screenProj) &
                    light.getProperty(this, LightProperty.spotDirectionMv) &
                    light.getProperty(this, LightProperty.spotCutoff);
        }

        private void putVec3(int offset, float x, float y, float z) {
            matrixData[offset + 0] = x;
            matrixData[offset + 1] = y;
            matrixData[offset + 2] = z;
        }

        @Override
        public final boolean setLightProperty(LightProperty type, float value1, float value2, float value3,
                float value4) {
            switch (type) {
            case positionOrDirectionMv:
                // Each vec3 fills the first three floats of its row, leaving the fourth for a
                // scalar.
                putVec3(0, value1, value2, value3);
                break;
            case color:
                putVec3(4, value1, value2, value3);
                break;
            case spotCutoff:
                // Degrees become a cosine; for example, 60 becomes 0.5 and a point light's 180
                // becomes -1.
                value1 = MathFunc.cos(MathFunc.toRadians(value1));
                matrixData[15] = value1;
                break;
            case spotDirectionMv:
                putVec3(12, value1, value2, value3);
                break;
            case linearAttenuation:
                matrixData[3] = value1;
                break;
            case shininess:
                matrixData[7] = value1;
                break;
            case screenProj: {
                // All four rectangle values (x, y, width, height) fill row 2.
                matrixData[8] = value1;
                matrixData[9] = value2;
                matrixData[10] = value3;
                matrixData[11] = value4;
                break;
            }
            default:
                // Only the seven properties requested by setLightProperties are accepted; any
                // other throws.
                throw new IllegalStateException();
            }
            // Every handled property reports success, so the combined result in setLightProperties
            // depends on the lights' getProperty results.
            return true;
        }
    }
}
