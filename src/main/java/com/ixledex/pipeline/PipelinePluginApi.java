/*
 * Gives command plugins access to the Pipeline's shared PostProcessPass and framebuffers during a
 * render. Plugins can run commands, bind or end the renderer, read the GL API and scene view, and
 * abort the remaining commands of the pass. Every call reads the pass at call time, so values
 * reflect the render currently running.
 */
package com.ixledex.pipeline;

import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.scene.SceneView;

import app.render.PostProcessPass;

public final class PipelinePluginApi {
    private final Pipeline pipeline;

    public PipelinePluginApi(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    /**
     * After this call, every later Command.execute in the same render returns at once.
     * Pipeline.render clears the flag.
     */
    public final void abort() {
        pipeline.getState().aborted = true;
    }

    public final Renderer bindRenderer() {
        return pipeline.getState().bindRenderer();
    }

    /**
     * Refuses to run while state.glApi is null, for example before the first Pipeline.render, and
     * throws IllegalStateException instead.
     */
    public final void execute(Command command) {
        PostProcessPass state = pipeline.getState();
        if (state.glApi != null)
            command.execute(state);
        else
            throw new IllegalStateException();
    }

    public final Framebuffer getFramebuffer(String id) {
        return pipeline.getFramebuffer(id);
    }

    public final IGL getGL() {
        return getGLApi().getGL();
    }

    public final IGLApi getGLApi() {
        return pipeline.getState().glApi;
    }

    public final SceneView getSceneView() {
        return pipeline.getState().sceneView;
    }

    public final void unbindRenderer() {
        pipeline.getState().endRendering();
    }
}
