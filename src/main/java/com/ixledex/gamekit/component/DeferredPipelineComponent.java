/*
 * Sets up a deferred rendering pipeline from a JSON resource and adds a light accumulation pass to
 * it. loadPipeline parses the pipeline, attaches the delegate renderable, registers the
 * accumulation renderable under "accumLights", shares the deferred framebuffer's depth target with
 * the composition framebuffer and turns off both debug stages. The setters later switch those
 * stages or register extra renderables, so they need loadPipeline to have run first.
 */
package com.ixledex.gamekit.component;

import com.ixledex.io.Stream;
import com.ixledex.light.ILightModel;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.IGL;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.deferred.AccumPass;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.scene.SceneView;

/**
 * A pipeline with deferred rendering process.
 */
public final class DeferredPipelineComponent extends PipelineComponent {

    private AccumRenderable accumRenderable;

    public DeferredPipelineComponent() {
        super("mrt");
    }

    @Override
    public final ILightModel getLightModel() {
        // No light model is supplied; lights reach the accumulation pass through the pipeline
        // delegate's scene lights instead.
        return null;
    }

    @Override
    protected final Pipeline loadPipeline(final AssetManager assetManager, DelegatePipelineRenderable pipelineRenderable) {
        Pipeline pipeline = parse(assetManager, new Stream("/com/ixledex/gamekit/component/deferred.pipeline.json"));
        // Pipeline and surface
        pipeline.setRenderable(pipelineRenderable);
        // Accumulation renderable
        accumRenderable = new AccumRenderable();
        pipelineRenderable.addRenderable("accumLights", accumRenderable);
        // Composition pipeline -> attach the depth buffer
        RenderTarget depthBuffer = pipeline.getFramebuffer("deferred").getRenderTarget(GLEnums.Attachment.Depth);
        pipeline.getFramebuffer("composition").addRenderTarget(depthBuffer, GLEnums.Attachment.Depth);
        // Disable some passes
        // -> By default disabled debug overlay
        pipeline.getStage("showOverlay").setEnabled(false);
        // -> By default disable light debug
        pipeline.getStage("showLights").setEnabled(false);
        return pipeline;
    }

    /* -- Property -- */

    public final void setDebugShowLights(boolean active) {
        getPipeline().getStage("showLights").setEnabled(active);
    }

    public final void setDebugShowOverlay(boolean active) {
        getPipeline().getStage("showOverlay").setEnabled(active);
    }

    public final void setLightDebug(DelegatePipelineRenderable.GeometryRenderable lightDebug) {
        // The cast relies on loadPipeline having set a DelegatePipelineRenderable as the
        // pipeline's renderable.
        DelegatePipelineRenderable pipelineRenderable = (DelegatePipelineRenderable) getPipeline().getRenderable();
        pipelineRenderable.addRenderable("lights", lightDebug);
    }

    public final void setOverlay(DelegatePipelineRenderable.GeometryExtRenderable overlay) {
        DelegatePipelineRenderable pipelineRenderable = (DelegatePipelineRenderable) getPipeline().getRenderable();
        pipelineRenderable.addRenderable("overlay", overlay);
    }

    /* -- Renderable -- */

    final class AccumRenderable implements DelegatePipelineRenderable.GeometryRenderable {

        private AccumPass accumPass;
        private DeferredPipelineComponent owner = DeferredPipelineComponent.this;

        @Override
        public final void render(Renderer renderer, SceneView sceneView) {
            // The pass is created on the first render call because it needs the GL object of the
            // renderer's current context, which is reached through the renderer passed in here.
            if (accumPass==null) {
                IGL gl = renderer.getCurrentContext().getGL();
                accumPass = new AccumPass(gl);
            }
            // Until the pass reports itself initialized, frames are drawn without light
            // accumulation.
            if (accumPass.isInitialized()) {
                accumPass.render(sceneView.getView(), renderer, owner.pipelineDelegate.getSceneLights());
            }
        }
    }
}
