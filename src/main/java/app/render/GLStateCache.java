/*
 * Keeps a shadow copy of OpenGL state (blending, depth, culling, alpha test, lighting, per-unit
 * textures, clip planes, polygon mode) and issues a GL call only when a requested value differs
 * from that copy. bindApi must run first: it attaches the context, reads extension support, resets
 * the shadow fields and pushes matching values to GL. release restores the defaults through the
 * same setters and then drops the context. Material and colour values go through the context's GLc
 * object, and the surfaceSet flag links setSurface and setMaterial so that setSurface's
 * white-material setup runs once per run of consecutive calls. Without the fixed pipeline,
 * fixed-function enables are skipped, but the lighting, normalize and light-model flags still
 * record the request.
 */
package app.render;

import com.ixledex.IxleDex;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.Surface;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.HwVao;
import com.ixledex.renderer.RenderState.Cull;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureID.AlphaMode;

public final class GLStateCache {
    // OpenGL enum values
    private static final int GL_ONE = 1;
    private static final int GL_GEQUAL = 518;
    private static final int GL_SRC_ALPHA = 770;
    private static final int GL_ONE_MINUS_SRC_ALPHA = 771;
    private static final int GL_FRONT = 1028;
    private static final int GL_BACK = 1029;
    private static final int GL_FRONT_AND_BACK = 1032;
    private static final int GL_CULL_FACE = 2884;
    private static final int GL_LIGHTING = 2896;
    private static final int GL_LIGHT_MODEL_TWO_SIDE = 2898;
    private static final int GL_DEPTH_TEST = 2929;
    private static final int GL_NORMALIZE = 2977;
    private static final int GL_ALPHA_TEST = 3008;
    private static final int GL_BLEND = 3042;
    private static final int GL_TEXTURE_2D = 3553;
    private static final int GL_FILL = IGL.GL_FILL;
    private static final int GL_CLIP_PLANE0 = 12288;
    private static final int GL_FUNC_ADD = 32774;
    private static final int GL_MAX = 32776;
    private static final int GL_SAMPLE_ALPHA_TO_COVERAGE = 32926;
    private static final int GL_TEXTURE0 = 33984;

    /**
     * Null until bindApi and again after release; the methods that issue GL calls dereference it.
     */
    public IGL gl;
    /**
     * Gates setColor, and through it resetColor, applyColor and applyMaterialAlpha; setColorArgb
     * does not check it.
     */
    public boolean colorEnabled;
    public boolean fixedPipeline;

    /**
     * While blending, this alpha is used for the material and for vertex colour in place of the
     * surface's or the colour's own alpha.
     */
    public float alpha;

    /**
     * Alpha last sent to the material; setMaterial compares it with alpha to decide whether a
     * re-upload is needed while blending.
     */
    private float materialAlpha;
    private TextureID.AlphaMode alphaMode;

    /**
     * Target and id recorded for each texture unit, one slot per MapType; the unbound state is
     * GL_TEXTURE_2D with id 0.
     */
    private final int[] textureTargets = new int[MapType.size()];
    private final int[] textureIds = new int[MapType.size()];
    /**
     * One flag per clip plane; the index is added to GL_CLIP_PLANE0, so it must be below
     * MAX_NUM_CLIP_PLANES or the array access throws.
     */
    private final boolean[] clipPlaneEnabled = new boolean[ShaderUniform.BuiltIn.MAX_NUM_CLIP_PLANES];

    /**
     * Surface last applied; setDefaultMaterial clears it to null, so the next setMaterial with any
     * surface uploads again.
     */
    public ISurface surface;
    /**
     * True only right after setSurface; setMaterial and setDefaultMaterial clear it.
     */
    public boolean surfaceSet;

    public IGLApi glApi;

    protected boolean vaSupported;
    protected boolean vboMapSupported;
    protected int polygonMode;
    private boolean multiTexturing;
    /**
     * bindApi sets this to -1, so the first setActiveTexture always issues glActiveTexture.
     */
    private int activeTexture;
    protected HwVao vao;
    protected boolean blending;
    private boolean additiveMax;
    private boolean depthTest;
    private boolean alphaTest;
    private boolean depthWrite;
    private boolean normalize;
    protected boolean lightModelSet;
    protected boolean lighting;
    private boolean alphaToCoverage;
    
      /**
       * Returns the single HwVao kept in object slot 0 of the context's GLc and creates it on
       * first use, falling back to an empty one when alloc returns null. Every cache bound to the
       * same context therefore shares one VAO.
       */
      public static final HwVao getVao(IGL gl) {
        GLc glc = gl.getGLc();
        HwVao vao = (HwVao)glc.getObjectByType(0);
        if (vao == null) {
            vao = HwVao.alloc(gl);
            if (vao == null) vao = HwVao.empty(gl);
            vao.nonCachabled();
            glc.setObjectByType(0, vao);
        }
        return vao;
    }
    
    /**
     * Binds on whichever unit is currently active, so callers select texUnit with setActiveTexture
     * first when multitexturing is available.
     */
    private void bindTextureUnit(int texUnit, int texTarget, int texId) {
        gl.glBindTexture(texTarget, texId);
        textureTargets[texUnit] = texTarget;
        textureIds[texUnit] = texId;
    }
    
    /**
     * Without the blendEq extension nothing is sent and additiveMax keeps its value, so
     * AdditiveMax then gets no max equation.
     */
    private void setBlendEquation(boolean max) {
        if (gl.isSupported(GLApiExt.blendEq)) {
                if (additiveMax != max) {
                        gl.glBlendEquation((max) ? GL_MAX : GL_FUNC_ADD);
                        additiveMax = max;
                }
        }
    }
    
    /**
     * Sends glActiveTexture only when multitexturing is supported; otherwise activeTexture is
     * never updated and unit 0 is the only unit used.
     */
    private void setActiveTexture(int index) {
        if (multiTexturing && activeTexture != index) {
                gl.glActiveTexture(GL_TEXTURE0 + index);
                activeTexture = index;
        }
    }

    /**
     * Restoring the defaults needs gl, so it runs before the references are cleared; because glApi
     * becomes null, bindApi can be called again afterwards.
     */
    public final void release() {
        restoreDefaults();

        vao = null;
        gl = null;
        glApi = null;
    }
    
    protected final void setColor(float r, float g, float b, float alpha) {
        if (colorEnabled) {
            gl.getGLc().setColor(r, g, b, alpha);
        }
    }

    /**
     * Skips the call when the mode already matches; the mode is always applied to both faces.
     */
    protected final void setPolygonMode(int polygonMode) {
            if (this.polygonMode != polygonMode) {
                    this.polygonMode = polygonMode;
                    gl.glPolygonMode(GL_FRONT_AND_BACK,
                            this.polygonMode = polygonMode);
            }
    }

    /**
     * While blending, the cache alpha replaces the colour's alpha; for example, alpha 0.5 with a
     * colour alpha of 1 sends 0.5.
     */
    protected final void applyColor(Color4 color, boolean blending) {
            float alpha = blending ? this.alpha : color.a;
            setColor(color.r, color.g, color.b, alpha);
    }

    public final void bindApi(IGLApi api) {
        if (glApi != null) {
            // A second bind without a release in between throws, because glApi is still set.
            throw new IllegalStateException();
        }

        glApi = api;
        gl = api.getGL();

        vao = getVao(gl);

        alphaMode = AlphaMode.AlphaBlend;
        activeTexture = -1;

        depthTest = depthWrite = true;
        blending = lighting = additiveMax = alphaTest = cullEnabled = lightModelSet = false;
        cullBack = true;

        for (int i = 0, size = MapType.size(); i < size; ++i) {
            textureTargets[i] = GL_TEXTURE_2D;
            textureIds[i] = 0;
        }
        // Unit 0 gets target 0 so that the later unbindAllTextures sees a mismatch and really
        // unbinds it: units above 0 already match and are skipped, then unit 0 gets GL_TEXTURE_2D
        // disabled on the fixed pipeline and glBindTexture(GL_TEXTURE_2D, 0).
        textureTargets[0] = 0;
        polygonMode = GL_FILL;
        normalize = false;

        // Alpha-to-coverage needs both the engine setting and the extension; when it is on,
        // setAlphaTest uses it instead of GL_ALPHA_TEST.
        alphaToCoverage = IxleDex.get().isUseAlphaToCoverage() && gl.isSupported(GLApiExt.textureAlphaToCoverage);
        multiTexturing = gl.isSupported(GLApiExt.multiTexturing);
        fixedPipeline = gl.isSupported(GLApiExt.fixedPipeline);
        vaSupported = gl.isSupported(GLApiExt.va);
        gl.isSupported(GLApiExt.vbo);
        vboMapSupported = gl.isSupported(GLApiExt.vboMap);


        if (fixedPipeline) {
            gl.glDisable(GL_NORMALIZE);
            gl.glDisable(GL_LIGHTING);
            gl.glDisable(GL_ALPHA_TEST);
            // The fixed-pipeline alpha test keeps fragments whose alpha is at least 0.5.
            gl.glAlphaFunc(GL_GEQUAL, 0.5f);
        }

        gl.glDepthMask(true);
        gl.glEnable(GL_DEPTH_TEST);
        // Marking the light model as set first forces disableLightModel to actually send the
        // one-sided value 0 on the fixed pipeline.
        lightModelSet = true; disableLightModel();

        // Loads the non-white default material with alpha 1, since blending is off at this point.
        setDefaultMaterial(false, false);

        gl.glDisable(GL_BLEND);
        gl.glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        if (alphaToCoverage) { gl.glDisable(GL_SAMPLE_ALPHA_TO_COVERAGE); }

        setActiveTexture(0);
        unbindAllTextures();

        gl.glPolygonMode(GL_FRONT_AND_BACK, polygonMode);
        gl.glDisable(GL_CULL_FACE);
        gl.glCullFace(GL_BACK);
    }

    /**
     * Shadow of the GL_CULL_FACE enable and of whether glCullFace is GL_BACK; bindApi initialises
     * both.
     */
    private boolean cullEnabled, cullBack;

    public final void setCull(Cull cull) {
        // BOTH is rejected with IllegalStateException; NONE only disables culling and leaves the
        // recorded face unchanged.
        if (cull == Cull.BOTH) throw new IllegalStateException();

        boolean enabled = cull != Cull.NONE;
        if (cullEnabled != enabled) {
                cullEnabled = enabled;
                if (enabled) gl.glEnable(GL_CULL_FACE);
                else gl.glDisable(GL_CULL_FACE);
        }

        // The face is changed only while culling is on; for example, going from NONE to FRONT
        // enables culling and then switches GL_BACK to GL_FRONT.
        if (enabled) {
                boolean back = cull == Cull.BACK;
                if (cullBack != back) {
                        gl.glCullFace((cullBack = back) ? GL_BACK : GL_FRONT);
                }
        }
    }

    /**
     * Additive and AdditiveMax both blend with GL_ONE, GL_ONE and differ only in the blend
     * equation; any other mode is treated as AlphaBlend.
     */
    public final void setAlphaMode(AlphaMode am) {
        if (am == AlphaMode.Additive || am == AlphaMode.AdditiveMax) {
            if (alphaMode != am) {
                alphaMode = am;
                gl.glBlendFunc(GL_ONE, GL_ONE);
                setBlendEquation(am == AlphaMode.AdditiveMax);
            }
        } else if (alphaMode != AlphaMode.AlphaBlend) {
            alphaMode = AlphaMode.AlphaBlend;
            gl.glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
            setBlendEquation(false);
        }
    }

    /**
     * Binds tex on texUnit only when its target or id differs from the recorded pair; without
     * multitexturing, any unit other than 0 is ignored.
     */
    protected final void bindTextureObject(TextureID tex, int texUnit) {
        if (multiTexturing) {
            int textureTarget = tex.target;
            int textureId = tex.id;

            if (textureTargets[texUnit] != textureTarget || textureIds[texUnit] != textureId) {
                setActiveTexture(texUnit);
                // On the fixed pipeline the texture target must also be enabled before texturing
                // takes effect.
                if (fixedPipeline) gl.glEnable(textureTarget);
                bindTextureUnit(texUnit, textureTarget, textureId);
            }
        } else { 
            if (texUnit == 0) {
                int textureTarget = tex.target;
                int textureId = tex.id;

                if (textureTargets[0] != textureTarget || textureIds[0] != textureId) {
                    if (fixedPipeline) gl.glEnable(textureTarget);
                    bindTextureUnit(0, textureTarget, textureId);
                }
            }
        }
    }

    /**
     * Uses alpha-to-coverage when available, otherwise GL_ALPHA_TEST on the fixed pipeline; when
     * neither is available, the flag stays as it was and nothing is sent.
     */
    public final void setAlphaTest(boolean alphaTest) {
            if (this.alphaTest != alphaTest) {
                        if (alphaToCoverage) {
                                if (this.alphaTest && !alphaTest) {
                        this.alphaTest = false;
                        gl.glDisable(GL_SAMPLE_ALPHA_TO_COVERAGE);
                                } else if (!this.alphaTest && alphaTest) {
                        this.alphaTest = true;
                        gl.glEnable(GL_SAMPLE_ALPHA_TO_COVERAGE);
                                }
                        } else if (fixedPipeline) {
                                if (this.alphaTest && !alphaTest) {
                        this.alphaTest = false;
                        gl.glDisable(GL_ALPHA_TEST);
                                } else if (!this.alphaTest && alphaTest) {
                        this.alphaTest = true;
                        gl.glEnable(GL_ALPHA_TEST);
                                }
                        }
            }
    }

    /**
     * Only the first of consecutive setSurface calls loads the white default material with the
     * cache alpha, sets the colour to white with that alpha and turns off lighting and the
     * two-sided light model; later calls only swap the surface.
     */
    protected final void setSurface(boolean blending, Surface surface) {
        if (!surfaceSet) {
            setDefaultMaterial(blending, true);
            applyMaterialAlpha();
            disableLighting();
            disableLightModel();
        }

        this.surface = surface;
        surfaceSet = true;
    }

    protected final void setMaterial(boolean blending, SurfaceStandard sf) {
        // Re-uploads when the surface has changed or, while blending, when alpha has moved since
        // the last upload; otherwise only the bookkeeping below runs.
        if (surface != sf || blending && alpha != materialAlpha) {

            // Without blending, the alpha comes from the surface; for example, a transparency of
            // 0.25 gives 0.75.
            materialAlpha = blending ? alpha : 1.0f - sf.getTransparency();

            GLc glc = gl.getGLc();
            glc.setMaterialAlpha(materialAlpha);
            glc.setMaterialDiffuse(sf.diffuse.r, sf.diffuse.g, sf.diffuse.b);
            glc.setMaterialAmbient(sf.ambient.r, sf.ambient.g, sf.ambient.b);
            glc.setMaterialSpecular(sf.specular.r, sf.specular.g, sf.specular.b);
            glc.setMaterialShininess(sf.getShininess());
            glc.setMaterialEmission(sf.emission.r, sf.emission.g, sf.emission.b);
        }

        this.surface = sf;
        // Clearing surfaceSet makes the next setSurface redo its white-material setup.
        surfaceSet = false;
    }

    /**
     * For the non-white case, diffuse 0.8, ambient 0.2 and specular 0 match OpenGL's initial
     * material values; shininess is 128 in both cases.
     */
    protected final void setDefaultMaterial(boolean blending, boolean white) {
        materialAlpha = blending ? alpha : 1.0f;

        GLc glc = gl.getGLc();
        glc.setMaterialAlpha(materialAlpha);
        if (white) {
            glc.setMaterialDiffuse(1.0f, 1.0f, 1.0f);
            glc.setMaterialAmbient(1.0f, 1.0f, 1.0f);
            glc.setMaterialSpecular(1.0f, 1.0f, 1.0f);
            glc.setMaterialEmission(0.0f, 0.0f, 0.0f);
            glc.setMaterialShininess(128.0f);

        } else {
            glc.setMaterialDiffuse(0.8f, 0.8f, 0.8f);
            glc.setMaterialAmbient(0.2f, 0.2f, 0.2f);
            glc.setMaterialSpecular(0.0f, 0.0f, 0.0f);
            glc.setMaterialEmission(0.0f, 0.0f, 0.0f);
            glc.setMaterialShininess(128.0f);
        }

        surface = null;
        surfaceSet = false;
    }

    /**
     * Returns false when unbound or released, or when the shared VAO is invalid and plain vertex
     * arrays are not supported either.
     */
    public final boolean isReady() {
        boolean result = (gl == null) || (vao == null)
                || (!vao.isValid() && !vaSupported);
        return !result;
    }

    /**
     * Goes through the caching setters, so only state that differs from the default reaches GL; gl
     * must still be bound.
     */
    public final void restoreDefaults() {
        setPolygonMode(GL_FILL);

        disableBlend();
        setAlphaMode(AlphaMode.AlphaBlend);

        setAlphaTest(false);

        disableLighting();
        setCull(Cull.NONE);

        setDepthTest(true);
        setDepthWrite(true);
        // The following setActiveTexture(0) makes unit 0 active even when no unit needed
        // unbinding.
        unbindAllTextures();
        setActiveTexture(0);
        resetColor();
        setDefaultMaterial(false, false);

        setNormalize(false);

        for (int i = 0; i < clipPlaneEnabled.length; ++i) {
                disableClipPlane(i);
        }
    }
    
    protected final void enableClipPlane(int plane) {
        if (!clipPlaneEnabled[plane]) {
                gl.glEnable(GL_CLIP_PLANE0 + plane);
                clipPlaneEnabled[plane] = true;
        }
    }

    public final void enableBlend() {
        if (!blending) {
                blending = true;
                gl.glEnable(GL_BLEND);
        }
    }

    public final void disableBlend() {
        if (blending) {
                blending = false;
                gl.glDisable(GL_BLEND);
        }
    }

    protected final void resetColor() {
        setColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    protected final void applyMaterialAlpha() {
        setColor(1.0f, 1.0f, 1.0f, alpha);
    }

    public final void setDepthTest(boolean depthTest) {
        if (this.depthTest != depthTest) {
                if ((this.depthTest = depthTest)) gl.glEnable(GL_DEPTH_TEST);
                else gl.glDisable(GL_DEPTH_TEST);
        }
    }

    /**
     * Walks the units from last to first so that, whenever something is unbound, unit 0 is the
     * unit left active.
     */
    protected final void unbindAllTextures() {
        if (multiTexturing) {
            for (int i = MapType.size() - 1; i >= 0; --i) {
                unbindTexture(i);
            }
        } else {
            unbindTexture(0);
        }
    }

    public final void setDepthWrite(boolean depthWrite) {
        if (this.depthWrite != depthWrite) {
                gl.glDepthMask((this.depthWrite = depthWrite));
        }
    }

    protected final void disableClipPlane(int plane) {
        if (clipPlaneEnabled[plane]) {
                gl.glDisable(GL_CLIP_PLANE0 + plane);
                clipPlaneEnabled[plane] = false;
        }
    }

    /**
     * The flag is updated even without the fixed pipeline, where no GL call is made.
     */
    protected final void enableLighting() {
        if (fixedPipeline && !lighting) gl.glEnable(GL_LIGHTING);
        lighting = true;
    }

    protected final void unbindFirstTexture() {
        disableLighting();
        unbindTexture(0);
    }

    protected final void disableLighting() {
        if (fixedPipeline && lighting) gl.glDisable(GL_LIGHTING);
        lighting = false;
    }

    /**
     * Unlike setColor, this ignores colorEnabled and always forwards the packed ARGB colour to
     * GLc.
     */
    protected final void setColorArgb(int argb) {
        gl.getGLc().setColor(argb);
    }

    protected final void setNormalize(boolean normalize) {
            if (fixedPipeline && this.normalize != normalize) {
                    if (normalize) gl.glEnable(GL_NORMALIZE);
                    else gl.glDisable(GL_NORMALIZE);
            }
            this.normalize = normalize;
    }

    /**
     * Sends two-sided lighting (1.0) only on the fixed pipeline, and only when the light model is
     * not already marked as set.
     */
    protected final void enableLightModel() {
        if (fixedPipeline && !lightModelSet) {
            gl.glcLightModel(GL_LIGHT_MODEL_TWO_SIDE, 1.0f);
        }
        lightModelSet = true;
    }

    /**
     * Returns the unit to GL_TEXTURE_2D with id 0 unless it is already in that state; on the fixed
     * pipeline, GL_TEXTURE_2D is also disabled.
     */
    protected final void unbindTexture(int texUnit) {
        if (multiTexturing) {
            if (textureTargets[texUnit] != GL_TEXTURE_2D || textureIds[texUnit] != 0) {
                setActiveTexture(texUnit);
                if (fixedPipeline) gl.glDisable(GL_TEXTURE_2D);
                bindTextureUnit(texUnit, GL_TEXTURE_2D, 0);
            }
        } else {
            if (texUnit == 0) {
                if (textureTargets[0] != GL_TEXTURE_2D || textureIds[0] != 0) {
                    if (fixedPipeline) gl.glDisable(GL_TEXTURE_2D);
                    bindTextureUnit(0, GL_TEXTURE_2D, 0);
                }
            }
        }
    }

    protected final void disableLightModel() {
        if (fixedPipeline && lightModelSet) {
            gl.glcLightModel(GL_LIGHT_MODEL_TWO_SIDE, 0.0f);
        }
        lightModelSet = false;
    }
}
