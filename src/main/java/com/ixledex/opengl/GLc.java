/*
 * Caches fixed-function GL state on the Java side so that flush sends only what changed since the
 * previous flush. Setters compare new colour and material values with the cached arrays and raise
 * per-property dirty flags. On the fixed pipeline, flush then loads changed projection and
 * modelview tops, packs active lights into the eight light slots and disables unused slots; on any
 * pipeline it sends dirty colour and material values and clears the flags. onContextLost and
 * unsyncLights reset the caches so the next flush resends state, while the sync methods adopt
 * matrices already current on the device. Each instance has one private object slot plus sixteen
 * slots that can be shared with the context passed to the constructor.
 */
package com.ixledex.opengl;

import com.ixledex.light.ILight;
import com.ixledex.light.Lights;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.memory.BufferPool;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.helper.MatrixStack;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import app.render.LightingParams;

/**
 * GL state cache that skips GL calls whose state is already set.
 */
public final class GLc {

    /**
     * Keys for getObjectByType and setObjectByType: key 0 maps to this instance's own slot, and
     * each key k above zero maps to shared slot k - 1, so the highest listed key, 15, uses index
     * 14 of the sixteen shared slots.
     */
    public static final int TYPE_CONTEXT_VAO = 0;
    public static final int TYPE_TEX_ANISO_MAX = 1;
    public static final int TYPE_TEX_SAMPLES_MAX = 2;
    public static final int TYPE_BATCH_HW = 3;
    public static final int TYPE_SHADER_UNIFORMCOLOR = 4;
    /**
     * Four consecutive keys, 5 to 8, held in an array so a caller can pick one by index.
     */
    public static final int[] TYPE_SHADER_UNIFORMCOLOR_LIGHTING = {5, 6, 7, 8};
    public static final int TYPE_SHADER_VERTEXCOLOR = 9;
    public static final int TYPE_SHADER_DIFFUSE = 10;
    public static final int TYPE_SHADER_DIFFUSE_VERTEXCOLOR = 11;
    public static final int TYPE_SHADER_DIFFUSE_VERTEXCOLOR_ALPHATEST = 12;
    public static final int TYPE_SHADER_DIFFUSE_ALPHATEST = 13;
    public static final int TYPE_SHADER_DIFFUSE_CUBE = 14;
    public static final int TYPE_SHADER_FONT = 15;

    public static boolean android = false;

    /**
     * True when built from another context; objectSlots then belongs to that context, and
     * onContextLost leaves it untouched.
     */
    private final boolean shared;
    /**
     * Reusable buffers sized for one vec4, a 3x3 matrix and a 4x4 matrix; each wrap call
     * overwrites the previous contents, so a returned buffer must be handed to GL before the next
     * wrap of the same size.
     */
    private final FloatBuffer vec4Buffer;
    private final FloatBuffer mat3Buffer;
    private final FloatBuffer mat4Buffer;
    private final MatrixStack projection;
    private final MatrixStack modelview;
    private final byte[] color;
    /**
     * Last global ambient sent to GL; the -1 is a sentinel that makes the first comparison in
     * flush fail unless the lights also report -1.
     */
    private final float[] ambientGlobal;
    private final float[] materialAmbient;
    private final float[] materialDiffuse;
    private final float[] materialSpecular;
    private final float[] materialEmission;
    private float materialShininess;
    /**
     * One cache entry per fixed-function slot, GL_LIGHT0 to GL_LIGHT0 + 7; flush fills them in
     * order, so slot n belongs to the nth accepted light, not to light index n.
     */
    private final LightingParams[] lightStates;
    /**
     * Holds key 0 only; a negative key indexes out of bounds.
     */
    private final Object[] globalObjectSlots;
    private final Object[] objectSlots;
    /**
     * Matrices last loaded into GL, compared by value in flush to skip redundant loads.
     */
    private final Mat4x4 cachedProjection;
    private final Mat4x4 cachedModelview;

    /**
     * Raised by setters only when a value changes, and cleared at the end of flush.
     */
    private boolean colorDirty;
    private boolean materialAmbientDirty;
    private boolean materialDiffuseDirty;
    private boolean materialSpecularDirty;
    private boolean materialEmissionDirty;
    private boolean shininessDirty;

    /**
     * Passing another context shares its object slots, and passing null creates a private set. All
     * dirty flags are raised at the end, so the first flush sends the colour and every material
     * property.
     */
    public GLc(final GLc context) {
        shared = context != null;
        vec4Buffer = MemoryAllocator.newFloatBuffer(4);
        mat3Buffer = MemoryAllocator.newFloatBuffer(9);
        mat4Buffer = MemoryAllocator.newFloatBuffer(16);
        projection = new MatrixStack();
        modelview = new MatrixStack();
        // Both stacks start with an identity entry, so peek in flush has a top from the start.
        final Mat4x4 identity = Mat4x4.identity();
        projection.push(identity);
        modelview.push(identity);
        color = new byte[4];
        setColor(1f, 1f, 1f, 1f);
        ambientGlobal = new float[] {-1, -1, -1, 1};
        materialAmbient = new float[] {.2f, .2f, .2f, 1};
        materialDiffuse = new float[] {.8f, .8f, .8f, 1};
        materialSpecular = new float[] {0, 0, 0, 1};
        materialEmission = new float[] {0, 0, 0, 1};
        materialShininess = 0;
        lightStates = new LightingParams[8];
        for (int i = 0; i < 8; i++) {
            lightStates[i] = new LightingParams();
        }
        globalObjectSlots = new Object[1];
        objectSlots = context != null ? context.objectSlots : new Object[16];
        cachedProjection = new Mat4x4();
        cachedModelview = new Mat4x4();
        setAllDirty(true);
    }

    /**
     * Passes the shared vec4Buffer with array to BufferPool.wrap and returns it; every call reuses
     * the same buffer, so the result must go to GL before the next call.
     */
    private final FloatBuffer wrapVec4(final float[] array) {
        BufferPool.wrap(vec4Buffer, array);
        return vec4Buffer;
    }

    private final void setAllDirty(final boolean dirty) {
        colorDirty = dirty;
        materialAmbientDirty = dirty;
        materialDiffuseDirty = dirty;
        materialSpecularDirty = dirty;
        materialEmissionDirty = dirty;
        shininessDirty = dirty;
    }

    /**
     * Flushes all non synchronized or cached changes to the graphics device.
     *
     * @param gl the GL context.
     * @param lights the lights for this draw cycle.
     */
    public final void flush(final IGL gl, final Lights<?> lights) {
        // Matrices and lights exist only in the fixed pipeline; the colour and material values
        // below are sent whether or not it is supported.
        if (gl.isSupported(GLApiExt.fixedPipeline)) {
            // Count of accepted lights, which is also the index of the next free GL light slot.
            int sLights = 0;
            final Mat4x4 matP = projection.peek();
            // Comparing by value means a matrix equal to the cached one costs no GL call, even
            // when it is a different stack entry.
            if (!cachedProjection.equals(matP)) {
                cachedProjection.set(matP);
                gl.glcLoadProjection(wrapMat4(matP));
            }
            final Mat4x4 matMV = modelview.peek();
            if (!cachedModelview.equals(matMV)) {
                cachedModelview.set(matMV);
                gl.glcLoadModelview(wrapMat4(matMV));
            }

            if (gl.isSupported(GLApiExt.fixedPipeline)) {
                if (lights != null) {
                    final float[] ambient = lights.getAmbientGlobal();
                    // Compare global ambient light with internal cache.
                    if (ambientGlobal[0] != ambient[0]
                        || ambientGlobal[1] != ambient[1]
                        || ambientGlobal[2] != ambient[2]) {
                        // The lights' ambient must hold at most four floats, or arraycopy throws;
                        // only the first three are compared, so a change in the fourth alone is
                        // not sent.
                        System.arraycopy(ambient, 0, ambientGlobal, 0, ambient.length);
                        gl.glcLightModel(2899 /* GL_LIGHT_MODEL_AMBIENT */, wrapVec4(ambientGlobal));
                    }
                    // Filter out the active enabled lights.
                    ILight light;
                    LightingParams state;
                    GLc context;
                    // Stops once eight lights are accepted; inactive lights and lights rejected by
                    // setLightProperties take no slot. Example: with light 0 active, light 1
                    // inactive and light 2 active, light 0 goes to GL_LIGHT0 and light 2 to
                    // GL_LIGHT1.
                    for (int i = 0; i < lights.getNumLights() && sLights < 8; i++) {
                        state = lightStates[sLights];
                        light = lights.getLight(i);
                        // Short-circuit evaluation runs setLightProperties only for active lights,
                        // and its result decides whether the light takes a slot.
                        if (light.isLightActive() && state.model.setLightProperties(light, true)) {
                            final int l = 16384 /* GL_LIGHT0 */ + sLights;
                            sLights++;
                            // Light vectors are derived from the modelview top of the context that
                            // gl reports, which may be a different instance from this one.
                            context = gl.getGLc();
                            // enabled is three-state: null after unsyncLights means unknown and
                            // forces glEnable just as FALSE does.
                            if (state.enabled != Boolean.TRUE) {
                                state.enabled = true;
                                gl.glEnable(l);
                            }
                            // sentModel holds a copy of the values last sent for this slot.
                            // Comparing it with model skips resending a light that has not
                            // changed since the last flush.
                            if (!state.lit || !state.model.equals(state.sentModel)) {
                                // Position and spot direction pass through a matrix built from
                                // this modelview top and are then copied out as float arrays for
                                // GL.
                                final Mat4x4 m = context.getModelview().peek();
                                state.matrix.inverse(m);
                                state.matrix.multiply(state.position, state.direction.set(state.model.positionOrDirection));
                                state.position.get(state.positionValues);
                                state.matrix.transform(state.position, state.direction.set(state.model.spotDirection));
                                state.position.get(state.directionValues);
                                // One pooled four-float buffer is rewrapped for each vector
                                // parameter in turn.
                                final FloatBuffer buffer = BufferPool.useFloatBuffer(4);
                                gl.glcLight(l, 4608 /* GL_AMBIENT */, BufferPool.wrap(buffer, state.model.ambient));
                                gl.glcLight(l, 4609 /* GL_DIFFUSE */, BufferPool.wrap(buffer, state.model.diffuse));
                                gl.glcLight(l, 4610 /* GL_SPECULAR */, BufferPool.wrap(buffer, state.model.specular));
                                gl.glcLight(l, 4611 /* GL_POSITION */, BufferPool.wrap(buffer, state.positionValues));
                                gl.glcLight(l, 4615 /* GL_CONSTANT_ATTENUATION */, state.model.attenuation[0]);
                                gl.glcLight(l, 4616 /* GL_LINEAR_ATTENUATION */, state.model.attenuation[1]);
                                gl.glcLight(l, 4617 /* GL_QUADRATIC_ATTENUATION */, state.model.attenuation[2]);
                                // Non-spot lights get a cutoff of 180, which fixed-function GL
                                // treats as no spotlight, so a slot reused after a spot light does
                                // not keep its cone.
                                if (state.model.getLightType().isSpot()) {
                                    gl.glcLight(l, 4614 /* GL_SPOT_CUTOFF */, state.model.spotCutoff);
                                    gl.glcLight(l, 4612 /* GL_SPOT_DIRECTION */, BufferPool.wrap(buffer, state.directionValues));
                                    gl.glcLight(l, 4613 /* GL_SPOT_EXPONENT */, state.model.spotExponent);
                                } else {
                                    gl.glcLight(l, 4614 /* GL_SPOT_CUTOFF */, 180f);
                                }
                                // Arrays are copied element by element rather than shared, so
                                // later edits to model still show up as differences in the next
                                // comparison.
                                System.arraycopy(state.model.ambient, 0, state.sentModel.ambient, 0, state.model.ambient.length);
                                System.arraycopy(state.model.diffuse, 0, state.sentModel.diffuse, 0, state.model.diffuse.length);
                                System.arraycopy(state.model.specular, 0, state.sentModel.specular, 0, state.model.specular.length);
                                System.arraycopy(state.model.positionOrDirection, 0, state.sentModel.positionOrDirection, 0, state.model.positionOrDirection.length);
                                state.sentModel.spotCutoff = state.model.spotCutoff;
                                System.arraycopy(state.model.spotDirection, 0, state.sentModel.spotDirection, 0, state.model.spotDirection.length);
                                state.sentModel.spotExponent = state.model.spotExponent;
                                System.arraycopy(state.model.attenuation, 0, state.sentModel.attenuation, 0, state.model.attenuation.length);
                                // lit stays true until unsyncLights clears it.
                                state.lit = true;
                            }
                        }
                    }
                }
                // Disable the remaining active lights, if they are not already disabled.
                for (int sL = sLights; sL < 8; sL++) {
                    // Also runs when lights is null, in which case all eight slots are disabled; a
                    // slot already known to be disabled costs no call, while null after
                    // unsyncLights forces glDisable.
                    final LightingParams state = lightStates[sL];
                    if (state.enabled != Boolean.FALSE) {
                        state.enabled = Boolean.FALSE;
                        gl.glDisable(16384 /* GL_LIGHT0 */ + sL);
                    }
                }
            }
        }
        // Send the color and material properties that changed.
        if (colorDirty) {
            // Sends the cached bytes, so several setColor calls between flushes produce a single
            // GL call with the last colour.
            gl.glcColor(color[0], color[1], color[2], color[3]);
        }
        if (materialAmbientDirty) {
            // Each material property applies to front and back faces alike.
            gl.glcMaterial(1032 /* GL_FRONT_AND_BACK */, 4608 /* GL_AMBIENT */, wrapVec4(materialAmbient));
        }
        if (materialDiffuseDirty) {
            // All four components go out, so an alpha set through setMaterialAlpha travels with
            // the diffuse colour.
            gl.glcMaterial(1032 /* GL_FRONT_AND_BACK */, 4609 /* GL_DIFFUSE */, wrapVec4(materialDiffuse));
        }
        if (materialSpecularDirty) {
            gl.glcMaterial(1032 /* GL_FRONT_AND_BACK */, 4610 /* GL_SPECULAR */, wrapVec4(materialSpecular));
        }
        if (materialEmissionDirty) {
            gl.glcMaterial(1032 /* GL_FRONT_AND_BACK */, 5632 /* GL_EMISSION */, wrapVec4(materialEmission));
        }
        if (shininessDirty) {
            gl.glcMaterial(1032 /* GL_FRONT_AND_BACK */, 5633 /* GL_SHININESS */, materialShininess);
        }
        // Clears the flags only; the matrix and light caches were already updated in place above.
        setAllDirty(false);
    }

    public final Color4 getColor(final Color4 color) {
        color.set(this.color);
        return color;
    }

    /**
     * Returns the live array: writing to it changes the cached colour without raising colorDirty,
     * so such a change reaches GL only after a setter later marks the colour dirty.
     */
    public final byte[] getColor() {
        return color;
    }

    /**
     * Alpha is kept as the fourth component of the diffuse array.
     */
    public final float getMaterialAlpha() {
        return materialDiffuse[3];
    }

    /**
     * Copies into the caller's vector and returns it, so the internal array does not escape.
     */
    public final Vec3 getMaterialAmbient(final Vec3 ambient) {
        ambient.set(materialAmbient[0], materialAmbient[1], materialAmbient[2]);
        return ambient;
    }

    public final Vec3 getMaterialDiffuse(final Vec3 diffuse) {
        diffuse.set(materialDiffuse[0], materialDiffuse[1], materialDiffuse[2]);
        return diffuse;
    }

    public final Vec3 getMaterialEmission(final Vec3 emission) {
        emission.set(materialEmission[0], materialEmission[1], materialEmission[2]);
        return emission;
    }

    public final float getMaterialShininess() {
        return materialShininess;
    }

    public final Vec3 getMaterialSpecular(final Vec3 specular) {
        specular.set(materialSpecular[0], materialSpecular[1], materialSpecular[2]);
        return specular;
    }

    public final MatrixStack getModelview() {
        return modelview;
    }

    /**
     * Key 0 reads this instance's slot, and keys 1 to 16 read shared slot key - 1; any other key
     * throws ArrayIndexOutOfBoundsException.
     */
    public final Object getObjectByType(final int type) {
        return type <= 0 ? globalObjectSlots[type] : objectSlots[type - 1];
    }

    public final MatrixStack getProjection() {
        return projection;
    }

    /**
     * Treats everything cached as gone with the context: raises every flag, unsyncs the lights and
     * empties the object slots, except shared slots, which are left to the context that created
     * them.
     */
    public final void onContextLost() {
        setAllDirty(true);
        unsyncLights();
        // NaN never matches a real matrix, so the next flush reloads both matrices.
        Arrays.fill(cachedProjection.m, Float.NaN);
        Arrays.fill(cachedModelview.m, Float.NaN);
        Arrays.fill(globalObjectSlots, null);
        if (!shared) {
            Arrays.fill(objectSlots, null);
        }
    }

    /**
     * Only a real change raises the flag, so repeated identical calls cost nothing at the next
     * flush.
     */
    public final void setColor(final byte r, final byte g, final byte b, final byte a) {
        if (color[0] != r || color[1] != g || color[2] != b || color[3] != a) {
            colorDirty = true;
            color[0] = r;
            color[1] = g;
            color[2] = b;
            color[3] = a;
        }
    }

    /**
     * Each float goes through Color4.floatToByte before the comparison, so two floats that map to
     * the same byte count as no change.
     */
    public final void setColor(final float r, final float g, final float b, final float a) {
        setColor(Color4.floatToByte(r), Color4.floatToByte(g), Color4.floatToByte(b), Color4.floatToByte(a));
    }

    /**
     * Components are taken with Color4.intToByte at indices 0 to 3, used in that order as r, g, b
     * and a.
     */
    public final void setColor(final int rgba) {
        setColor(Color4.intToByte(rgba, 0), Color4.intToByte(rgba, 1), Color4.intToByte(rgba, 2), Color4.intToByte(rgba, 3));
    }

    public final void setColor(final Color4 color) {
        setColor(color.r, color.g, color.b, color.a);
    }

    /**
     * Shares materialDiffuseDirty with setMaterialDiffuse, because both write the one array that
     * flush sends as a single vector.
     */
    public final void setMaterialAlpha(final float a) {
        if (materialDiffuse[3] != a) {
            materialDiffuseDirty = true;
            materialDiffuse[3] = a;
        }

    }

    public final void setMaterialAmbient(final float r, final float g, final float b) {
        if (materialAmbient[0] != r || materialAmbient[1] != g || materialAmbient[2] != b) {
            materialAmbientDirty = true;
            materialAmbient[0] = r;
            materialAmbient[1] = g;
            materialAmbient[2] = b;
        }
    }

    public final void setMaterialDiffuse(final float r, final float g, final float b) {
        if (materialDiffuse[0] != r || materialDiffuse[1] != g || materialDiffuse[2] != b) {
            materialDiffuseDirty = true;
            materialDiffuse[0] = r;
            materialDiffuse[1] = g;
            materialDiffuse[2] = b;
        }
    }

    public final void setMaterialEmission(final float r, final float g, final float b) {
        if (materialEmission[0] != r || materialEmission[1] != g || materialEmission[2] != b) {
            materialEmissionDirty = true;
            materialEmission[0] = r;
            materialEmission[1] = g;
            materialEmission[2] = b;
        }
    }

    /**
     * Clamps to 0..128 before comparing; for example 200 becomes 128, and if 128 is already cached
     * no flag is raised. The |= keeps a flag that was raised earlier, before the next flush.
     */
    public final void setMaterialShininess(float s) {
        s = MathFunc.clamp(s, 0, 128);
        shininessDirty |= materialShininess != s;
        materialShininess = s;
    }

    public final void setMaterialSpecular(final float r, final float g, final float b) {
        if (materialSpecular[0] != r || materialSpecular[1] != g || materialSpecular[2] != b) {
            materialSpecularDirty = true;
            materialSpecular[0] = r;
            materialSpecular[1] = g;
            materialSpecular[2] = b;
        }
    }

    /**
     * Uses the same key mapping as getObjectByType; when the array is shared, a write with a key
     * above zero is seen by every context built from the same source.
     */
    public final void setObjectByType(final int type, final Object object) {
        if (type <= 0) {
            globalObjectSlots[type] = object;
        } else {
            objectSlots[type - 1] = object;
        }
    }

    /**
     * Reads both matrices back from GL into the caches; the rewind after each get returns the
     * position to zero so the buffer can be filled again from its start. Does nothing without the
     * fixed pipeline.
     */
    public final void syncFromContext(final IGL gl) {
        if (gl.isSupported(GLApiExt.fixedPipeline)) {
            gl.glGetFloat(2983 /* GL_PROJECTION_MATRIX */, mat4Buffer);
            mat4Buffer.get(cachedProjection.m);
            ((Buffer) mat4Buffer).rewind();
            gl.glGetFloat(2982 /* GL_MODELVIEW_MATRIX */, mat4Buffer);
            mat4Buffer.get(cachedModelview.m);
            ((Buffer) mat4Buffer).rewind();
            // Passes the caches themselves as the source, so the stacks take the values just read.
            syncFromMatrices(cachedProjection, cachedModelview);
        }
    }

    /**
     * Adopts matrices already current on the device, so the next flush skips reloading them, but
     * forces every light to be resent because light vectors depend on the modelview.
     */
    public final void syncFromMatrices(final Mat4x4 matP, final Mat4x4 matMV) {
        cachedProjection.set(matP);
        projection.set(matP);
        cachedModelview.set(matMV);
        modelview.set(matMV);
        unsyncLights();
    }

    /**
     * Resets only the ambient sentinel and the per-slot flags and leaves sentModel as it is: lit
     * false forces a full resend, and null enabled forces an explicit glEnable or glDisable.
     */
    public final void unsyncLights() {
        ambientGlobal[0] = -1f;
        for (int i = 0; i < 8; i++) {
            final LightingParams lightState = lightStates[i];
            lightState.lit = false;
            lightState.enabled = null;
        }
    }

    /**
     * Packs the upper-left 3x3 block by taking three floats from offsets 0, 4 and 8 of the
     * sixteen-float array; rewinding after the puts makes the buffer readable from its start and
     * ready for the next call.
     */
    public final FloatBuffer wrapMat3(final Mat4x4 matrix) {
        mat3Buffer.put(matrix.m, 0, 3);
        mat3Buffer.put(matrix.m, 4, 3);
        mat3Buffer.put(matrix.m, 8, 3);
        ((Buffer) mat3Buffer).rewind();
        return mat3Buffer;
    }

    /**
     * matrix.m must hold exactly sixteen floats: more would overflow the buffer, and fewer would
     * leave earlier values in the trailing positions.
     */
    public final FloatBuffer wrapMat4(final Mat4x4 matrix) {
        mat4Buffer.put(matrix.m);
        ((Buffer) mat4Buffer).rewind();
        return mat4Buffer;
    }

}
