/*
 * Wraps a geometry buffer and a light-accumulation framebuffer for deferred lighting. init sizes
 * both; start binds the geometry buffer, sets the viewport to its size and clears colour and
 * depth, and end forwards to the geometry buffer's end. deferredLights then binds the geometry
 * buffer's normal/position texture as a sampler, clears the lightFactors target and lets the
 * AccumPass draw the lights into it under identity projection and modelview matrices. The
 * lightFactors target holds the result and is exposed to callers.
 */
package com.ixledex.renderer.deferred.helper;

import com.ixledex.camera.View;
import com.ixledex.light.Lights;
import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SamplerState;
import com.ixledex.renderer.deferred.AccumPass;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.GBuffer;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.texture.TextureID;

public final class DeferredShading implements IDestroyable {

    private final Framebuffer gBuffer;
    private final RenderTarget lightFactors;
    private final Framebuffer accumFramebuffer;
    private final AccumPass accumPass;
    private final SamplerState samplerState;

    public DeferredShading(final IGL gl) {
        this.gBuffer = new GBuffer().create(gl);

        // RGBA unsigned-byte texture target; attaching it as colour 0 of accumFramebuffer below
        // makes it the output of the accumulation pass.
        this.lightFactors = new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.RGBA, GLEnums.DataType.UByte);

        this.accumFramebuffer = new Framebuffer();
        this.accumFramebuffer.attach(gl, this.lightFactors, GLEnums.Attachment.Color0);

        this.accumPass = new AccumPass(gl);

        // Holds only the normalPosTex binding made in deferredLights, which is cleared again at
        // the end of that call.
        this.samplerState = new SamplerState();
    }

    public final void deferredLights(final Renderer renderer, final View view, final Lights<?> lights) {
        final IGL gl = renderer.getCurrentContext().getGL();

        // Rendering into an accumulation framebuffer that doesn't report itself valid is refused
        // with an exception.
        if (!this.accumFramebuffer.isValid(gl)) {
            throw new IllegalStateException();
        }

        final GLc glc = gl.getGLc();

        final MatrixStack projection = glc.getProjection();
        final MatrixStack modelview = glc.getModelview();

        // Both stacks are pushed and reset so the pass draws with identity matrices; the pops at
        // the end restore the caller's matrices.
        projection.push().setIdentity();
        modelview.push().setIdentity();

        final TextureID normalPosTex = GBuffer.getNormalPos(this.gBuffer).getTexture();

        // Binds the geometry buffer's normal/position texture under the name normalPosTex, then
        // hands this sampler set to the renderer's sampler state for the pass.
        this.samplerState.bindSampler("normalPosTex", normalPosTex);

        renderer.getSamplerState().bindSamplers(this.samplerState);

        this.accumFramebuffer.start(gl);

        // The viewport follows the light target's own size rather than whatever the caller left
        // set.
        gl.glViewport(0, 0, this.lightFactors.getWidth(), this.lightFactors.getHeight());
        // GL_COLOR_BUFFER_BIT
        gl.glClear(16384);

        this.accumPass.render(view, renderer, lights);

        this.accumFramebuffer.end(gl);

        // Teardown runs in reverse order of setup: renderer samplers first, then the local
        // binding, then the matrix stacks.
        renderer.getSamplerState().unbindSamplers(this.samplerState);

        this.samplerState.unbindSamplers();

        projection.pop();
        modelview.pop();
    }

    @Override
    public final void destroy(final IGL gl) {
        this.accumPass.destroy(gl);

        this.gBuffer.destroy(gl);

        this.accumFramebuffer.destroy(gl);
    }

    public final void end(final IGL gl) {
        this.gBuffer.end(gl);
    }

    public final Framebuffer getGBuffer() {
        return this.gBuffer;
    }

    public final RenderTarget getLightFactors() {
        return this.lightFactors;
    }

    public final boolean init(final IGL gl, final int width, final int height) {
        boolean init = true;

        // The non-short-circuit &= runs both inits even if the first fails; the result is true
        // only when both succeed.
        init &= this.gBuffer.init(gl, width, height);

        init &= this.accumFramebuffer.init(gl, width, height);

        return init;
    }

    public final boolean isInitialized(final IGL gl) {
        boolean init = true;

        init &= this.gBuffer.isValid(gl);

        init &= this.accumFramebuffer.isValid(gl);

        // Unlike init, this also requires the accumulation pass to report itself initialized.
        init &= this.accumPass.isInitialized();

        return init;
    }

    public final void start(final IGL gl) {
        final int width = this.gBuffer.getWidth();
        final int height = this.gBuffer.getHeight();

        // The geometry buffer is bound before the viewport and clear so that both apply to its
        // attachments, sized by the last init.
        this.gBuffer.start(gl);

        gl.glViewport(0, 0, width, height);
        // GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT
        gl.glClear(16640);
    }

}
