/*
 * Implements IPipelineRenderable by keeping three id-keyed registries: viewables, geometry drawers
 * and external-GL geometry drawers. Each pipeline callback looks up the id and delegates to the
 * registered object. An unknown id is logged and skipped rather than thrown. Adding an object
 * under an id already in use replaces the earlier entry.
 */
package com.ixledex.pipeline;

import com.ixledex.io.log.Log;
import com.ixledex.math.Mat4x4;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;

import java.util.HashMap;

public class DelegatePipelineRenderable implements IPipelineRenderable {
    /**
     * Receives the raw IGLApi rather than a Renderer. DrawExt commands reach it through
     * renderGeometryExt.
     */
    public static interface GeometryExtRenderable {
        public void render(IGLApi glapi, SceneView view);
    }

    public static interface GeometryRenderable {
        public void render(Renderer renderer, SceneView view);
    }

    public static interface Viewable {
        public void view(SceneView view, Mat4x4 projection, Mat4x4 modelview);
    }

    private final HashMap<String, Viewable> viewables;
    private final HashMap<String, GeometryRenderable> geometryRenderables;
    private final HashMap<String, GeometryExtRenderable> geometryExtRenderables;

    public DelegatePipelineRenderable() {
        viewables = new HashMap<>();
        geometryRenderables = new HashMap<>();
        geometryExtRenderables = new HashMap<>();
    }

    /**
     * The two addRenderable overloads are chosen by the argument's static type. An object
     * implementing both interfaces must be cast to pick its registry.
     */
    public void addRenderable(String id, GeometryExtRenderable drawable) {
        geometryExtRenderables.put(id, drawable);
    }

    public void addRenderable(String id, GeometryRenderable drawable) {
        geometryRenderables.put(id, drawable);
    }

    public void addViewable(String id, Viewable viewable) {
        viewables.put(id, viewable);
    }

    /**
     * Only drawers that also implement IDestroyable are destroyed; others are left alone.
     * Viewables are never destroyed here.
     */
    @Override
    public void destroy(IGL glapi) {
        for (GeometryRenderable drawable : geometryRenderables.values()) {
            if (drawable instanceof IDestroyable)
                ((IDestroyable) drawable).destroy(glapi);
        }
        for (GeometryExtRenderable drawable : geometryExtRenderables.values()) {
            if (drawable instanceof IDestroyable)
                ((IDestroyable) drawable).destroy(glapi);
        }
    }

    public GeometryExtRenderable getGeometryExtRenderable(String id) {
        return geometryExtRenderables.get(id);
    }

    public GeometryRenderable getGeometryRenderable(String id) {
        return geometryRenderables.get(id);
    }

    /**
     * An unknown id only logs, so the current matrices stay as they were.
     */
    @Override
    public void getView(GLc glc, SceneView view, String id) {
        Viewable viewable = viewables.get(id);
        if (viewable == null) {
            Log.println("Viewable not found: " + id);
        } else {
            MatrixStack projection = glc.getProjection();
            MatrixStack modelview = glc.getModelview();
            // The viewable gets the current top matrix of the projection and modelview stacks,
            // together with the scene view.
            viewable.view(view, projection.peek(), modelview.peek());
        }
    }

    public Viewable getViewable(String id) {
        return viewables.get(id);
    }

    @Override
    public void renderGeometry(Renderer renderer, SceneView view, String id) {
        GeometryRenderable drawable = geometryRenderables.get(id);
        if (drawable == null) {
            Log.println("Geometry not found: " + id);
        } else {
            drawable.render(renderer, view);
        }
    }

    @Override
    public void renderGeometryExt(IGLApi glapi, SceneView view, String id) {
        GeometryExtRenderable drawable = geometryExtRenderables.get(id);
        if (drawable == null) {
            Log.println("Geometry ext not found: " + id);
        } else {
            drawable.render(glapi, view);
        }
    }
}
