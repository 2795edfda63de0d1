/*
 * Holds per-pass state for full-screen post-processing: a quad batch built once in the
 * constructor, sampler state, the current framebuffer and a renderer that is started lazily. glApi
 * must be set before bindRenderer or bindFramebuffer is used. reset ends the framebuffer, unbinds
 * the samplers, ends the renderer and clears the scene view.
 */
package app.render;

import com.ixledex.IxleDex;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.pipeline.IPipelineRenderable;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SamplerState;
import com.ixledex.renderer.Shapes;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.scene.SceneView;

public final class PostProcessPass implements IDestroyable {
    // default sampling
    public final SamplerState samplers = new SamplerState();
    
    private Renderer renderer;
    
    // current framebuffer
    private Framebuffer framebuffer;
    
    // render a quad of triangles
    public final Batch quadBatch = Batch.newPersistent();
    
    public IPipelineRenderable renderable;
    public Pipeline pipeline;
    
    // current scene view
    public SceneView sceneView;
    
    // current opengl
    public IGLApi glApi;
    
    public boolean aborted;
    
    /**
     * On first call, fetches the engine renderer and starts it with glApi; later calls return the
     * same renderer until endRendering.
     */
    public final Renderer bindRenderer() {
        if (renderer == null) {
            renderer = IxleDex.get().getRenderer();
            renderer.start(glApi);
        }
        return renderer;
    }
    
    /**
     * Ends the framebuffer before the renderer, so glApi must still be set when reset is called.
     */
    public final void reset() {
        // end framebuffer
        bindFramebuffer(null);
        
        // reset samplers
        samplers.unbindSamplers();
        
        // end renderer
        endRendering();
        
        sceneView = null;
    }
    
    public final void endRendering() {
        if (renderer != null) {
            renderer.end();
            renderer = null;
        }
    }
    
    /**
     * Always ends the current framebuffer first; a non-null fb is then started and the viewport is
     * set to its full size, while null only ends the current one.
     */
    public final void bindFramebuffer(Framebuffer fb) {
        IGL gl = glApi.getGL();
        if (framebuffer != null) {
            framebuffer.end(gl);
            framebuffer = null;
        }
        
        if (fb != null) {
            fb.start(gl);
            gl.glViewport(0, 0, fb.getWidth(), fb.getHeight());
            framebuffer = fb;
        }
    }
    
    /**
     * The quad geometry is built here once and reused by every use of the pass.
     */
    public PostProcessPass() {
        Shapes.createQuadZ(quadBatch,
                2.0f, 2.0f, 1.0f, 1.0f,
                new Vec3(-1.0f, -1.0f, 0.0f),
                true, null);
    }
    
    /**
     * Frees the quad batch and then destroys it with the given context.
     */
    @Override
    public final void destroy(IGL gl) {
        quadBatch.free();
        quadBatch.destroy(gl);
    }
}
