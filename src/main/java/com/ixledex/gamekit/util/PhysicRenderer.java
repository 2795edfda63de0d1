/*
 * Draws debug views of physics objects: contact points, and each collision object's shape colored
 * by its activation state. drawCollisionObjectDebug picks a color and a solid or wire mode, then
 * hands the object's transform to drawCollisionShapeDebug. That method pushes the object and shape
 * transforms on the GL modelview stack, draws primitives through Shapes, and recurses into
 * compound children. Convex hulls and triangle meshes become Models kept in an optional
 * per-instance cache keyed by shape, so they are drawn only when caching is on, and destroy frees
 * them. The scratch math objects and render options are static, so every instance reuses the same
 * ones.
 */
package com.ixledex.gamekit.util;

import com.ixledex.light.Lights;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.RenderMode;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.SoftBody;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.Shapes;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.Sphere;

import java.util.HashMap;

import app.render.ContactDebugDrawer;

/**
 * @see com.ixledex.physics.CollisionObject
 * @see com.ixledex.physics.CollisionShape
 */
public class PhysicRenderer
implements IDestroyable {

    /**
     * 
     * Not Null-safe
     * 
     */
    public static final void drawCollisionContactsDebug(final Renderer renderer, final PhysicWorld world) {
        // Depth testing is switched off so contact markers show through the shapes. Afterwards the
        // default state is set, not whatever state was active before the call.
        renderer.setRenderState(RenderState.RENDERSTATE_DEPTH_NOTEST);
        world.contactPoints(new ContactDebugDrawer(renderer));
        renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
    }

    /**
     * Static scratch objects are shared by all instances and reused on every draw call, including
     * the recursive calls for compound shapes, so drawing allocates none of them.
     */
    private static final Transform scratchTransform = new Transform();
    private static final Mat4x4 scratchMatrix = new Mat4x4();

    private static final Box scratchBox = Box.empty();
    private static final Sphere scratchSphere = Sphere.empty();
    private static final Cylinder scratchCylinder = Cylinder.empty();
    private static final Capsule scratchCapsule = Capsule.empty();

    /**
     * renderOptions serves shapeless soft bodies and wireRenderOptions serves the wire pass over
     * cached models; both are shared statically.
     */
    private static final RenderOptions renderOptions = new RenderOptions();
    private static final RenderOptions wireRenderOptions = new RenderOptions();

    /**
     * Null when caching is off. Otherwise it maps a convex hull or BVH triangle shape to the Model
     * built for it on that shape's first draw.
     */
    private final HashMap<CollisionShape, Model> modelCache;
    private final AssetManager assetManager;

    /**
     * Index of the compound child drawn with its red channel zeroed. The starting value of -1
     * matches no child, because loop indexes start at 0.
     */
    private int highlightCompoundChild;

    /**
     * Wraps the shape's face data in a one-mesh Model with a single default material at index 0,
     * which applyColor later edits. Shader generation is started asynchronously and the model is
     * returned right away.
     */
    private final Model createCollisionModel(final GeometryData geometry) {
        final Mesh mesh = new Mesh();
        mesh.name = "collision";
        mesh.addGeometry(new GeometryData(geometry.getFaceData(), 0));

        final MaterialStandard material = new MaterialStandard("default");

        final Model model = new Model(this.assetManager);
        model.name = "collision";
        model.addMesh(0, mesh);
        model.addMaterial(material);

        this.assetManager.generateShadersAsync(model);

        return model;
    }

    public PhysicRenderer(final boolean cache,
                          final AssetManager assetManager) {

        // Caching needs the asset manager because cached models are built by createCollisionModel.
        // Without caching the asset manager may be null.
        if(cache && assetManager == null) {
            throw new IllegalArgumentException();
        }

        this.modelCache = cache ? new HashMap<CollisionShape, Model>() : null;
        this.assetManager = assetManager;

        this.highlightCompoundChild = -1;
    }

    @Override
    public final void destroy(final IGL gl) {
        // The cached models are copied out and the map is cleared before each model is destroyed,
        // so the cache never hands back a destroyed model; a later draw builds a new one.
        if(this.modelCache != null) {
            final Object[] values = this.modelCache.values().toArray();
            this.modelCache.clear();
            for(final Object object : values) {
                if(object != null) {
                    ((Model) object).destroy(gl);
                }
            }
        }
    }

    /**
     * Throws when caching is off. Otherwise it returns the model built for the shape, or null if
     * that shape has not been drawn yet.
     */
    public final Model getCache(final CollisionShape shape) {
        if(this.modelCache == null) {
            throw new IllegalStateException();
        }

        return this.modelCache.get(shape);
    }

    public final void drawCollisionObjectDebug(final Renderer renderer,
                                               final CollisionObject object,
                                               final RenderState state,
                                               final boolean useActivationState,
                                               final float alpha,
                                               final Lights<?> lights,
                                               boolean drawWireframe) {
        // A shapeless soft body is drawn from its own model instance in transparent-outlined mode.
        // Any other shapeless object draws nothing.
        final CollisionShape shape = object.getCollisionShape();
        if(shape == null) {
            if(object instanceof SoftBody) {
                final ModelInstance modelInstance = ((SoftBody) object).getModelInstance();
                renderOptions.setRenderMode(RenderMode.TransparentOutlined.mode);
                renderOptions.setLights(lights);

                renderer.render(modelInstance.getModel(), renderOptions);

                // Lights are cleared again so the shared options do not carry them over to their
                // next use.
                renderOptions.setLights(null);
            }
            return;
        }

        if(useActivationState) {
            // The table maps each activation state to a case. For example, activeTag gives 2
            // (white), islandSleeping 3 (green), wantsDeactivation 4 (cyan), disableDeactivation 5
            // (red) and disableSimulation 6 (yellow). unknown maps to 1 and unmapped states to 0,
            // and both fall to red. The alpha passed in is kept in every case.
            switch(this.getActivationStateIndex()[object.getActivationState().ordinal()]) {
                case 2:
                    state.color.set(1, 1, 1, alpha);
                    break;
                case 3:
                    state.color.set(0, 1, 0, alpha);
                    break;
                case 4:
                    state.color.set(0, 1, 1, alpha);
                    break;
                case 5:
                    state.color.set(1, 0, 0, alpha);
                    break;
                case 6:
                    state.color.set(1, 1, 0, alpha);
                    break;
                default:
                    state.color.set(1, 0, 0, alpha);
                    break;
            }
        }

        final boolean fillSolid;

        // Objects without contact response are always drawn as wireframe
        if(object.hasContactResponse()) {
            fillSolid = true;
        } else {
            fillSolid = false;
            drawWireframe = true;
        }

        // The world transform is read into the shared scratch object and passed on.
        // drawCollisionShapeDebug uses it up before it reuses that same scratch object for the
        // shape's own transform.
        object.getTransform(scratchTransform);
        scratchTransform.setScale(null);
        this.drawCollisionShapeDebug(renderer, shape, scratchTransform, state, lights, fillSolid, drawWireframe);
    }

    public final void drawCollisionShapeDebug(final Renderer renderer,
                                              final CollisionShape shape,
                                              final Transform transform,
                                              final RenderState state,
                                              final Lights<?> lights,
                                              final boolean drawTriangles,
                                              final boolean drawWireframe) {
        
        // Everything drawn below is placed by the GL modelview stack. This push is matched by the
        // pop at the end, and the switch always reaches that pop because no case returns.
        final MatrixStack modelview = renderer.getCurrentContext().getGL().getGLc().getModelview();

		modelview.push();

        // The object transform is applied first and the shape's local offset after it, so the
        // offset is expressed in object space. The argument must be used before scratchTransform
        // is overwritten below, because callers pass that same scratch object.
        if(transform != null && !transform.isIdentity()) {
            transform.getMatrix(scratchMatrix);
            modelview.multiply(scratchMatrix);
        }

        shape.getTransform(scratchTransform);
        if(!scratchTransform.isIdentity()) {
            scratchTransform.getMatrix(scratchMatrix);
            modelview.multiply(scratchMatrix);
        }

        switch(shape.getType()) {

            case box:
                shape.getBox(scratchBox);
                // Primitive shapes get a lit filled pass and an unlit outline pass. The boolean
                // passed to the Shapes factory is true for the filled pass and false for the
                // outline, and each call builds and renders a one-off shape.
                if(drawTriangles) {
                    Shapes.renderOnce(renderer, Shapes.createBox(null, scratchBox, true, null, lights), lights);
                }
                if(drawWireframe) {
                    // The outline is drawn fully opaque: alpha is set to 1 for this pass and then
                    // restored. So a fill at alpha 0.3 still gets a solid outline.
                    final float alpha = state.color.a;
                    state.color.a = 1;
                    Shapes.renderOnce(renderer, Shapes.createBox(null, scratchBox, false, null, null));
                    state.color.a = alpha;
                }
                break;

            case sphere:
                shape.getSphere(scratchSphere);
                if(drawTriangles) {
                    Shapes.renderOnce(renderer, Shapes.createSphere(null, scratchSphere, 10, 10, true, false, lights), lights);
                }
                if(drawWireframe) {
                    final float alpha = state.color.a;
                    state.color.a = 1;
                    Shapes.renderOnce(renderer, Shapes.createSphere(null, scratchSphere, 10, 10, false, false, null));
                    state.color.a = alpha;
                }
                break;

            case cylinder:
                shape.getCylinder(scratchCylinder);
                if(drawTriangles) {
                    Shapes.renderOnce(renderer, Shapes.createCylinder(null, scratchCylinder, 10, true, true, false, lights), lights);
                }
                if(drawWireframe) {
                    final float alpha = state.color.a;
                    state.color.a = 1;
                    Shapes.renderOnce(renderer, Shapes.createCylinder(null, scratchCylinder, 10, false, true, false, null));
                    state.color.a = alpha;
                }
                break;

            case capsule:
                shape.getCapsule(scratchCapsule);
                if(drawTriangles) {
                    Shapes.renderOnce(renderer, Shapes.createCapsule(null, scratchCapsule, 10, true, false, lights), lights);
                }
                if(drawWireframe) {
                    final float alpha = state.color.a;
                    state.color.a = 1;
                    Shapes.renderOnce(renderer, Shapes.createCapsule(null, scratchCapsule, 10, false, false, null));
                    state.color.a = alpha;
                }
                break;

            case convexHull:
                // Hull and triangle shapes are drawn only when caching is on; otherwise this case
                // draws nothing. The model is built on the shape's first draw and reused
                // afterwards.
                if(this.modelCache != null) {
                    Model model = this.modelCache.get(shape);

                    if(model == null) {
                        model = this.createCollisionModel(shape.getConvexHullVolume());

                        this.modelCache.put(shape, model);
                    }

                    if(model != null) {
                        // The color is reapplied on every draw because one cached model serves
                        // every object that shares the shape, and each object may have its own
                        // color.
                        PhysicRenderer.applyColor(model, state.color);
                        model.update(0);

                        renderer.render(model, null);

                        // The filled render happens whatever drawTriangles says. The wire pass
                        // renders the same model a second time with the shared wire options, and
                        // only when drawWireframe is set.
                        if(drawWireframe) {
                            wireRenderOptions.setRenderMode(RenderMode.Wire.mode);

                            renderer.render(model, wireRenderOptions);
                        }
                    }
                }
                break;

            case bvhTriangles:
                if(this.modelCache != null) {
                    Model model = this.modelCache.get(shape);

                    if(model == null) {
                        // Cached the same way as the convex hull case, but built from the BVH
                        // triangles.
                        model = this.createCollisionModel(shape.getBvhTriangles());

                        this.modelCache.put(shape, model);
                    }

                    if(model != null) {
                        PhysicRenderer.applyColor(model, state.color);
                        model.update(0);

                        renderer.render(model, null);

                        if(drawWireframe) {
                            wireRenderOptions.setRenderMode(RenderMode.Wire.mode);

                            renderer.render(model, wireRenderOptions);
                        }
                    }
                }
                break;

            case compound:
                // Each child is drawn recursively with its child transform on top of the current
                // modelview, so nested compounds accumulate transforms. The highlighted child gets
                // red set to 0, which turns white (1,1,1) into cyan (0,1,1), and red is restored
                // after each child. The highlight index is compared at every nesting level.
                final int numChildShapes = shape.getNumChildShapes();
                for(int i=0; i<numChildShapes; i++) {
                    final boolean highlight = i == this.highlightCompoundChild;

                    final float cr = state.color.r;
                    if(highlight) {
                        state.color.r = 0;
                    }

                    shape.getChildTransform(i, scratchTransform);
                    this.drawCollisionShapeDebug(renderer, shape.getChildShape(i), scratchTransform, state, lights, drawTriangles, drawWireframe);

                    state.color.r = cr;
                }
                break;

            default:
                break;
        }

        modelview.pop();
    }

    /**
     * 
     * Not Null-safe
     * 
     */
    private static final void applyColor(final Model model, final Color4 color) {
        // Sets the first material's default surface to the color, with transparency as the
        // complement of alpha. For example, alpha 0.25 gives transparency 0.75.
        final SurfaceStandard surface = model.getMaterial(0).getSurfaceDefault();
        surface.diffuse.set(color);
        surface.setTransparency(1.0f - color.a);
    }

    /**
     * @return the shapeIndex
     */
    public final int getHighlightCompoundChild() {
        return this.highlightCompoundChild;
    }

    /**
     * @param shapeIndex the shapeIndex to set
     */
    public final void setHighlightCompoundChild(final int shapeIndex) {
        this.highlightCompoundChild = shapeIndex;
    }

    /**
     * Built lazily on first use and then reused by every call.
     */
    private static int[] activationStateTable;

    // Maps each activation state to the color case used in drawCollisionObjectDebug.
    private static int[] getActivationStateIndex() {
        int[] state;
		final int[] en = activationStateTable;
		if(en != null) {
            state = en;
        } else {
            // Array entries start at 0. A state whose constant is missing at run time, caught
            // below as NoSuchFieldError, keeps 0 and falls to the default red.
            state = new int[CollisionObject.ActivationState.values().length];
            try {
                state[CollisionObject.ActivationState.activeTag.ordinal()] = 2;
            } catch (final NoSuchFieldError e) {}
            try {
                state[CollisionObject.ActivationState.disableDeactivation.ordinal()] = 5;
            } catch (final NoSuchFieldError e) {}
            try {
                state[CollisionObject.ActivationState.disableSimulation.ordinal()] = 6;
            } catch (final NoSuchFieldError e) {}
            try {
                state[CollisionObject.ActivationState.islandSleeping.ordinal()] = 3;
            } catch (final NoSuchFieldError e) {}
            try {
                state[CollisionObject.ActivationState.unknown.ordinal()] = 1;
            } catch (final NoSuchFieldError e) {}
            try {
                state[CollisionObject.ActivationState.wantsDeactivation.ordinal()] = 4;
            } catch (final NoSuchFieldError e) {}
            activationStateTable = state;
        }
        return state;
	}
}
