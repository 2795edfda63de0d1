/*
 * Generates GLSL blur shaders as text in the constructor and runs them as a separable filter over
 * render targets. A channel type is picked from the component count. A horizontal fragment shader
 * is then compiled, plus a vertical one when there is more than one tap, both against one
 * screen-quad vertex shader. If loading fails, the shader fields stay null and isInitialized
 * reports false. blur draws a quad through the first shader into tmp and the second into result,
 * or straight into result for one tap; the first pass can read multisampled input, run caller code
 * on each sample or combine samples in log space.
 */
package com.ixledex.renderer.deferred;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.Shapes;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.texture.TextureLoader;

import java.io.IOException;

public final class Filter implements IDestroyable {
    public static final String VERTEX_GL3_PREPENDER = "#version 130\n" +
        "#define attribute in\n" +
        "#define varying out\n" +
        "#line 0\n";

    /**
     * Fragment counterpart: varying inputs become in, texture2D maps to texture, and writes to
     * gl_FragColor land in the declared out vec4 variable.
     */
    public static final String FRAGMENT_GL3_PREPENDER = "#version 130\n" +
        "#define varying in\n" +
        "#define texture2D texture\n" +
        "#define gl_FragColor fragColor\n" +
        "out vec4 fragColor;\n" +
        "#line 0\n";

    /** Type of the filter kernel. */
    public enum Kernel {
        /**
         * Equal weight 1/filterSize for every tap.
         */
        box,
        /**
         * Weights taken from the MathFunc.pascal row; the constructor forces an odd tap count so
         * there is a centre tap.
         */
        gaussian,
    }

    /**
     * Filled with the target size on each blur call and handed to both size uniforms.
     */
    private final Vec2 sizeVec = new Vec2();
    /**
     * Sample count clamped to 1 through the driver maximum; above 1 the first pass reads a
     * sampler2DMS through texelFetch and averages the samples.
     */
    private final int samples;
    private final Kernel kernel;
    /**
     * Taps per axis after the odd-size adjustment; 1 means a single pass that only copies or
     * resolves samples.
     */
    private final int filterSize;
    private final Batch quad;
    /**
     * Drives both the texel step uvStep and the conversion from uv to texel coordinates in
     * texelFetch.
     */
    private ShaderUniform<Vec2> textureSizeUniform;

    private ShaderUniform<Vec2> secondTextureSizeUniform;
    /**
     * These shader fields stay null unless every load succeeds; isInitialized and isRequireTmpRT
     * read them.
     */
    private Shader firstShader;
    private Shader secondShader;
    private Framebuffer framebuffer;

    public Filter(IGL gl, Filter.Kernel kernel, int filterSize, int samples, int componentSize) {
        this(gl, kernel, filterSize, samples, componentSize, null);
    }

    public Filter(IGL gl, Filter.Kernel kernel, int filterSize, int samples, int componentSize, String extraBlurCode) {
        this(gl, kernel, filterSize, samples, componentSize, false, extraBlurCode);
    }

    public Filter(IGL gl, Filter.Kernel kernel, int filterSize, int samples, int componentSize, boolean useLinearFiltering, String extraBlurCode) {
        // The adjustment runs first because every generated loop and weight uses the final size,
        // e.g. a gaussian asked for 4 taps gets 5.
        if (kernel == Kernel.gaussian) {
            //  Filter size must be odd for gaussian.
            if ((filterSize & 1) == 0)
                filterSize++;
        }
        // With one tap there is nothing to combine in log space, so the plain accumulation path is
        // used.
        if (filterSize == 1)
            useLinearFiltering = false;
        this.samples = MathFunc.clamp(samples, 1, TextureLoader.getMaxSamples(gl));
        this.kernel = kernel;
        this.filterSize = filterSize;
        this.quad = Batch.newPersistent();
        // A 2 by 2 quad starting at (-1, -1), drawn once per pass.
        Shapes.createQuadZ(
            this.quad,
            2,
            2,
            0,
            0,
            new Vec3(-1, -1, 0),
            false,
            null);

        ShaderType fragChannel;
        // Component counts 1 to 4 choose the GLSL type for blur, samples and output padding; any
        // other count throws.
        switch (componentSize) {
            case 1:
                fragChannel = ShaderType.Float;
                break;
            case 2:
                fragChannel = ShaderType.vec2;
                break;
            case 3:
                fragChannel = ShaderType.vec3;
                break;
            case 4:
                fragChannel = ShaderType.vec4;
                break;
            default:
                throw new IllegalArgumentException();
        }
        // sampler2DMS and texelFetch need GLSL 1.30, so multisampling forces the 1.30 prependers
        // even when the reported version is lower.
        boolean gl3 =
            ((this.samples > 1) || (IxleDex.get().getGlslVersion() >= 130));
        String vertSource = null;
        String fragSource = null;
        try {
            vertSource =
                (gl3 ? (VERTEX_GL3_PREPENDER) : "") + "#line 0\n" +
                    Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/screenQuad.vsh"));
            fragSource =
                (gl3 ? (FRAGMENT_GL3_PREPENDER) : "") +
                    buildShaderSource(fragChannel, extraBlurCode, true, useLinearFiltering);
        } catch (IOException e) {
            // Returning here leaves firstShader null, so blur later throws IllegalStateException.
            Log.printStack(e);
            return;
        }
        Shader firstShader = new Shader(null, vertSource, fragSource);
        // The uniform is registered before load so it is bound when the program links.
        this.textureSizeUniform = new ShaderUniform<>("textureSize", ShaderType.vec2);
        firstShader.getState().addUniform(this.textureSizeUniform);
        if (!firstShader.load(gl)) {
            firstShader.unload(gl);
            return;
        }
        // Source text is cleared after a successful load; vertSource stays in the local for the
        // second shader.
        firstShader.setVertexCode(null);
        firstShader.setFragmentCode(null);

        // A single tap needs no vertical pass, hence no second shader and no tmp target.
        boolean isTwoPass = filterSize > 1;
        Shader secondShader = null;
        if (isTwoPass) {
            // Same vertex code, but buildShaderSource with firstPass false steps along y, reads a
            // plain sampler2D and drops extraBlurCode.
            secondShader = new Shader(null, vertSource,
                (gl3 ? (FRAGMENT_GL3_PREPENDER) : "") + buildShaderSource(fragChannel, extraBlurCode, false, useLinearFiltering));
            this.secondTextureSizeUniform = new ShaderUniform<>("textureSize", ShaderType.vec2);
            secondShader.getState().addUniform(this.secondTextureSizeUniform);
            // On failure both programs are unloaded and the fields keep their null values.
            if (!secondShader.load(gl)) {
                firstShader.unload(gl);
                secondShader.unload(gl);
                return;
            }
            firstShader.setVertexCode(null);
            secondShader.setFragmentCode(null);
        }

        this.firstShader = firstShader;
        if (isTwoPass)
            this.secondShader = secondShader;
        // Created last, so a non-null framebuffer means the shaders loaded.
        this.framebuffer = new Framebuffer();
    }

    /**
     * Formats an offset as a GLSL multiplier. In integer mode the value is truncated, e.g. 2.0
     * gives "2 * "; otherwise the float literal is kept, e.g. 1.2 gives "1.2 * ". A multiplier of
     * 0 yields an empty prefix.
     */
    private static String scalePrefix(float multiplier, boolean integerOffsetsUsed) {
        if (multiplier == 0)
            return "";
        if (integerOffsetsUsed)
            return ((int) multiplier) + " * ";
        return multiplier + " * ";
    }

    /**
     * Emits statements accumulating into blur for one sample index, null meaning a plain texture
     * read. Each tap goes through replaceSample so extra code and channel narrowing apply to every
     * fetch.
     */
    private final String buildBlurCode(ShaderType fragChannel, String extraBlurCode, String sampleIndex, boolean useLinearFiltering) {
        String result = "";
        if (this.filterSize == 1) {
            result += replaceSample(sampleExpr("vUv", sampleIndex), "\tblur += #SAMPLE#;\n", fragChannel, extraBlurCode);
        } else {
            switch (this.kernel) {
                case box:
                    // Starts at the leftmost tap so taps sit centred on vUv; for 3 taps the start
                    // is vUv - 1.0 * uvStep, giving offsets -1, 0, +1.
                    result += "\tvec2 blurUv = vUv - " + (0.5f * (this.filterSize - 1)) + " * uvStep;\n";
                    // Log-space path: samples are combined as log of the weighted sum of their
                    // exponentials instead of a plain sum.
                    if (useLinearFiltering) {
                        float weight = 1f / this.filterSize;
                        result
                            += "\tfloat weight = " + weight + ";\n";
                        result
                            += replaceSample(sampleExpr("blurUv", sampleIndex), "\t" + fragChannel + " sample1 = #SAMPLE#;\n", fragChannel, extraBlurCode);
                        result += "\tblurUv += uvStep;\n";
                        result
                            += replaceSample(sampleExpr("blurUv", sampleIndex), "\t" + fragChannel + " sample2 = #SAMPLE#;\n", fragChannel, extraBlurCode);
                        result += "\tblurUv += uvStep;\n";
                        // The first two taps seed blur, each weighted by 1/filterSize.
                        result += "\tblur = " + logSumExp("weight", "sample1", "weight", "sample2") + ";\n";
                        for (int i = 2; i < this.filterSize; i++) {
                            // Later taps keep weight 1.0 on the running blur, so the result stays
                            // log(sum of weight * exp(sample)).
                            result += replaceSample(sampleExpr("blurUv", sampleIndex), "\tblur = " + logSumExp("1.0", "blur", "weight", "#SAMPLE#") + ";\n", fragChannel, extraBlurCode);
                            result += "\tblurUv += uvStep;\n";
                        }
                    } else {
                        for (int i = 0; i < this.filterSize; i++) {
                            result += replaceSample(sampleExpr("blurUv", sampleIndex), "\tblur += #SAMPLE#;\n", fragChannel, extraBlurCode);
                            result += "\tblurUv += uvStep;\n";
                        }
                        float weight = 1f / this.filterSize;
                        // The plain sum is scaled afterwards, e.g. 3 taps times 0.33333334.
                        result += "\tblur *= " + weight + ";\n";
                    }
                    break;
                case gaussian:
                    // Taps from the centre to one edge. For filterSize 5 this is 3, and the loop
                    // below reads pascal entries 2, 1, 0, so offset 0 gets the middle entry; with
                    // a row 1 4 6 4 1 the weights are 6/16, 4/16, 1/16.
                    int cRadius = (1 + ((this.filterSize - 1) / 2));
                    float[] resultOffsets = new float[cRadius];
                    float[] resultWeights = new float[cRadius];
                    int[] pascal = MathFunc.pascal(this.filterSize);
                    int pascalLen = MathFunc.sum(pascal);
                    int resultIndex = 0;
                    for (int i = cRadius - 1; i >= 0; i--) {
                        float resultWeight = pascal[i] / (float) pascalLen;
                        resultOffsets[resultIndex] = resultIndex;
                        resultWeights[resultIndex++] = resultWeight;
                    }
                    int haloSize = (this.filterSize - 1) / 2;

                    // Merged taps rely on hardware interpolation of raw texels, which does not
                    // match weighting values after extra code or in log space, so those modes keep
                    // whole-texel offsets.
                    boolean integerOffsetsUsed = useLinearFiltering || (null != extraBlurCode);

                    final float[] radius;

                    // Reduce radius
                    if (!integerOffsetsUsed) {
                        // Compress taps
                        int c = haloSize / 2;
                        cRadius = c + (haloSize % 2) + 1;
                        radius = new float[cRadius];
                        final float[] newResultWeights = new float[cRadius];
                        radius[0] = resultOffsets[0];
                        newResultWeights[0] = resultWeights[0];
                        for (int i = 1; i < cRadius; i++) {
                            int t = (i - 1) * 2 + 1;
                            // An odd tap left without a partner is copied unchanged.
                            if ((t + 1) >= resultOffsets.length) {
                                //  No need to compress.
                                radius[i] = resultOffsets[t];
                                newResultWeights[i] = resultWeights[t];
                            } else {
                                float w0 = resultWeights[t];
                                float w1 = resultWeights[t + 1];
                                float o0 = resultOffsets[t];
                                float o1 = resultOffsets[t + 1];
                                float totalWeight = w0 + w1;
                                // Weighted average of the two offsets; with weights 4/16 and 1/16
                                // at offsets 1 and 2 the merged tap sits at 1.2 with weight 5/16.
                                float offset = (o0 * w0 + o1 * w1) / totalWeight;
                                radius[i] = offset;
                                newResultWeights[i] = totalWeight;
                            }
                        }
                        resultWeights = newResultWeights;
                    } else {
                        radius = resultOffsets;
                    }

                    if (useLinearFiltering) {
                        //  Build radius array and weights array
                        int precalcSize = (radius.length * 2) - 1;
                        float[] radius2 = new float[precalcSize];
                        float[] weights2 = new float[precalcSize];
                        int i2 = 0;
                        for (int i = radius.length - 1; i > 0; i--) {
                            radius2[i2] = -radius[i];
                            weights2[i2++] = resultWeights[i];
                        }
                        System.arraycopy(radius, 0, radius2, radius.length - 1, radius.length);
                        System.arraycopy(resultWeights, 0, weights2, radius.length - 1, radius.length);

                        // The first two taps seed the log-space chain with their own weights; the
                        // rest fold in with 1.0 on blur.
                        result += replaceSample(sampleExpr("vUv + " + scalePrefix(radius2[0], integerOffsetsUsed) + "uvStep", sampleIndex), "\t" + fragChannel + " sample1 = #SAMPLE#;\n", fragChannel, extraBlurCode);
                        result += replaceSample(sampleExpr("vUv + " + scalePrefix(radius2[1], integerOffsetsUsed) + "uvStep", sampleIndex), "\t" + fragChannel + " sample2 = #SAMPLE#;\n", fragChannel, extraBlurCode);
                        result
                            += "\tblur = " + logSumExp(Float.toString(weights2[0]), "sample1", Float.toString(weights2[1]), "sample2") + ";\n";
                        for (int i = 2; i < precalcSize; i++) {
                            result += replaceSample(sampleExpr("vUv + " + scalePrefix(radius2[i], integerOffsetsUsed) + "uvStep", sampleIndex), "\tblur = " + logSumExp("1.0", "blur", Float.toString(weights2[i]), "#SAMPLE#") + ";\n", fragChannel, extraBlurCode);
                        }
                    } else {
                        // Plain path reads taps symmetrically: negative offsets from the edge
                        // inward, the centre, then positive offsets outward, each times its
                        // weight.
                        for (int i = radius.length - 1; i > 0; i--) {
                            result +=
                                replaceSample(sampleExpr("vUv - " + scalePrefix(radius[i], integerOffsetsUsed) + "uvStep", sampleIndex), "\tblur += #SAMPLE# * " + resultWeights[i] + ";\n", fragChannel, extraBlurCode);
                        }
                        result +=
                            replaceSample(sampleExpr("vUv", sampleIndex), "\tblur += #SAMPLE# * " + resultWeights[0] + ";\n", fragChannel, extraBlurCode);
                        for (int i = 1; i < radius.length; i++) {
                            result +=
                                replaceSample(sampleExpr("vUv + " + scalePrefix(radius[i], integerOffsetsUsed) + "uvStep", sampleIndex), "\tblur += #SAMPLE# * " + resultWeights[i] + ";\n", fragChannel, extraBlurCode);
                        }
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * Assembles one complete fragment shader; the first pass steps along x and may read
     * multisampled input, the second steps along y from the plain tmp texture.
     */
    private final String buildShaderSource(ShaderType fragChannel, String extraBlurCode, boolean firstPass, boolean useLinearFiltering) {
        String outputStatement;
        switch (fragChannel) {
            case Float:
                // blur is padded with zeros to the vec4 the fragment output needs.
                outputStatement = "vec4(blur, 0.0, 0.0, 0.0)";
                break;
            case vec2:
                outputStatement = "vec4(blur, 0.0, 0.0)";
                break;
            case vec3:
                outputStatement = "vec4(blur, 0.0)";
                break;
            default:
                outputStatement = "blur";
                break;
        }
        // Only a multisampled first pass declares a sampler2DMS and enables the extension; every
        // other pass uses sampler2D with a highp default for GLSL ES.
        String source =
            (((firstPass) && (this.samples > 1)) ?
                "#extension GL_ARB_texture_multisample : enable\n" +
                    "uniform sampler2DMS srcImage;\n" :
                "#ifdef GL_ES\nprecision highp float;\n#endif\nuniform sampler2D srcImage;\n");
        source += "uniform vec2 textureSize;\n" +
            "varying vec2 vUv;\n" +
            "void main() {\n" +
            (firstPass ? "\tvec2 uvStep = vec2(1.0 / textureSize.x, 0.0);\n" :
                "\tvec2 uvStep = vec2(0.0, 1.0 / textureSize.y);\n");
        if ((firstPass) && (this.samples > 1)) {
            // For one tap each sample index is unrolled with a literal index, then the sum is
            // averaged over samples.
            if (this.filterSize == 1) {
                source +=
                    "\t" + fragChannel + " blur = " + fragChannel + "(0.0);\n";
                for (int i = 0; i < this.samples; i++)
                    source +=
                        buildBlurCode(fragChannel, (firstPass ? extraBlurCode : null), Integer.toString(i), useLinearFiltering);
                source += "\tblur *= " + (1f / this.samples) + ";\n" +
                    "\tgl_FragColor = " + outputStatement + ";\n" +
                    "}\n";
            } else {
                // With more taps the tap code sits inside a GLSL loop over sampleId, then the
                // total is divided by the sample count.
                source += "\t" + fragChannel + " blur = " + fragChannel + "(0.0);\n" +
                    "for(int sampleId = 0; sampleId < " + this.samples + "; sampleId++) {\n" +
                    buildBlurCode(fragChannel, (firstPass ? extraBlurCode : null), "sampleId", useLinearFiltering) +
                    "} blur *= " + (1f / this.samples) + ";\n" +
                    "\tgl_FragColor = " + outputStatement + ";\n" +
                    "}\n";
            }
        } else {
            // Without multisampling the tap code runs once and extraBlurCode is passed only for
            // the first pass.
            source += "\t" + fragChannel + " blur = " + fragChannel + "(0.0);\n" +
                buildBlurCode(fragChannel, (firstPass ? extraBlurCode : null), null, useLinearFiltering) +
                "\tgl_FragColor = " + outputStatement + ";\n" +
                "}\n";
        }
        return source;
    }

    /**
     * texelFetch needs integer texel coordinates, so uv is scaled by textureSize and truncated: uv
     * 0.5 on width 640 fetches texel 320.
     */
    private static String sampleExpr(String uvExpr, String sampleIndex) {
        if (sampleIndex != null)
            return "texelFetch(srcImage, ivec2((" + uvExpr + ") * textureSize), " + sampleIndex + ")";
        else
            return "texture2D(srcImage, " + uvExpr + ")";
    }

    /**
     * Extra code is pasted inside its own block so each tap can declare blurSample again; only the
     * first #SAMPLE# and first #OUT# in it are replaced, and the template then reads blurSample.
     */
    private static final String replaceSample(String sampleExpr, String codeTemplate, ShaderType fragChannel, String extraBlurCode) {
        if (null != extraBlurCode)
            return ("\t{\n\t") + fragChannel + " blurSample;\n\t" +
                (extraBlurCode.replaceFirst("#SAMPLE#", sampleExpr)
                    .replaceFirst("#OUT#", "blurSample")) + "\n" +
                codeTemplate.replace("#SAMPLE#", "blurSample") +
                "\t}\n";
        else {
            // For one to three channels the fetched value is wrapped in a constructor of the
            // channel type to narrow it; vec4 is used as fetched.
            switch (fragChannel) {
                case Float:
                case vec2:
                case vec3:
                    return codeTemplate.replace("#SAMPLE#", fragChannel + ("(" + sampleExpr + ")"));
                default:
                    return codeTemplate.replace("#SAMPLE#", sampleExpr);
            }
        }
    }

    /**
     * Produces log(wA * exp(a) + wB * exp(b)) rewritten as a + log(wA + wB * exp(b - a)), so only
     * the difference of the samples is exponentiated.
     */
    private static final String logSumExp(String weightA, String sampleA, String weightB, String sampleB) {
        return "(" + sampleA + " + log(" + weightA + " + (" + weightB + " * exp(" + sampleB + " - " + sampleA + "))))";
    }

    /**
     * Input and result must match in size; tmp is checked only when a second pass exists, and any
     * mismatch throws IllegalArgumentException.
     */
    public final void blur(IGLApi api, RenderTarget input, RenderTarget tmp, RenderTarget result) {
        IGL gl = api.getGL();
        int filterWidth = input.getWidth();
        int filterHeight = input.getHeight();
        if ((filterWidth != result.getWidth()) || (filterHeight != result.getHeight()))
            throw new IllegalArgumentException();
        if ((!isRequireTmpRT()) || (filterWidth == tmp.getWidth()) && (filterHeight == tmp.getHeight())) {
            if (!this.isInitialized())
                throw new IllegalStateException();
            Renderer renderer = IxleDex.get().getRenderer();
            renderer.start(api);
            // Depth test and writes are off while the quads draw, and the default state is
            // restored at the end.
            renderer.setRenderState(RenderState.RENDERSTATE_DEPTH_NOTEST_NOWRITE);
            // Both passes read the same width and height through this vector.
            this.textureSizeUniform.setValue(this.sizeVec.set((float) filterWidth, (float) filterHeight));
            if (this.secondShader == null) {
                // Single pass: input is filtered straight into result.
                this.framebuffer.attach(gl, result, GLEnums.Attachment.Color0);
                if (!this.framebuffer.init(gl, filterWidth, filterHeight))
                    throw new IllegalStateException();
                this.framebuffer.start(gl);
                gl.glViewport(0, 0, filterWidth, filterHeight);
                input.getTexture().bind(gl);
                renderer.render(this.quad, null, this.firstShader, 1);
                input.getTexture().unbind(gl);
                this.framebuffer.dettach(gl, GLEnums.Attachment.Color0);
                this.framebuffer.end(gl);
            } else {
                this.secondTextureSizeUniform.setValue(this.sizeVec);
                // Horizontal pass writes input into tmp; the vertical pass below then reads tmp
                // into result.
                this.framebuffer.attach(gl, tmp, GLEnums.Attachment.Color0);
                if (!this.framebuffer.init(gl, filterWidth, filterHeight))
                    throw new IllegalStateException();
                this.framebuffer.start(gl);
                gl.glViewport(0, 0, filterWidth, filterHeight);
                input.getTexture().bind(gl);
                renderer.render(this.quad, null, this.firstShader, 1);
                input.getTexture().unbind(gl);
                this.framebuffer.end(gl);
                // The framebuffer is reattached to result before the vertical pass draws.
                this.framebuffer.attach(gl, result, GLEnums.Attachment.Color0);
                if (!this.framebuffer.init(gl, filterWidth, filterHeight))
                    throw new IllegalStateException();
                this.framebuffer.start(gl);
                tmp.getTexture().bind(gl);
                renderer.render(this.quad, null, this.secondShader, 1);
                tmp.getTexture().unbind(gl);
                this.framebuffer.dettach(gl, GLEnums.Attachment.Color0);
                this.framebuffer.end(gl);
            }
            renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
            renderer.end();
        } else
            throw new IllegalArgumentException();
    }

    @Override
    public final void destroy(IGL gl) {
        // The quad is always released; framebuffer and shaders are null-checked because the
        // constructor may return before creating them.
        this.quad.free();
        this.quad.destroy(gl);
        if (this.framebuffer != null)
            this.framebuffer.destroy(gl);
        if (this.firstShader != null)
            this.firstShader.unload(gl);
        if (this.secondShader != null)
            this.secondShader.unload(gl);
    }

    public final Filter.Kernel getFilter() {
        return this.kernel;
    }

    public final int getFilterSize() {
        return this.filterSize;
    }

    public final boolean isInitialized() {
        // False after a source read or shader load failure; blur then throws.
        return this.firstShader != null;
    }

    public final boolean isRequireTmpRT() {
        // True only when the vertical shader loaded, i.e. filterSize above 1; callers must then
        // pass a tmp target of input size.
        return this.secondShader != null;
    }
}
