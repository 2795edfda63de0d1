package com.ixledex.physics;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.util.Array;

import app.render.SoftBodyLoadListener;

/**
 * Soft body built from the triangles of a model. The native body exists from the start but gets
 * its nodes and faces only once the model has loaded; every update then moves the vertices of the
 * model to the simulated nodes.
 * 
 * @see PhysicWorld#createSoftBody(AsyncModel, Transform, OnLoadListener)
 */
public final class SoftBody extends CollisionObject {
    private final ModelInstance modelInstance;
    /**
     * Placement of the model in the world; null for none.
     */
    private final Transform startTransform;
    private final OnLoadListener<SoftBody> onLoad;
    private final boolean autoUpdate;
    /**
     * Node positions and normals in model space, null until the model has loaded.
     */
    private Vec3Array positions;
    private Vec3Array normals;

    /**
     * Internal constructor.
     * 
     * @see PhysicWorld
     */
    @SuppressWarnings("unchecked")
    protected SoftBody(final PhysicWorld world, final AsyncModel model, final Transform startTransform,
            final OnLoadListener<SoftBody> onLoad) {
        super(null, nAlloc(world.getSoftBodyWorldInfo().getSoftBodyWorldInfoId()));
        this.startTransform = startTransform;
        this.onLoad = onLoad;
        this.autoUpdate = true;

        modelInstance = new ModelInstance();
        modelInstance.instanciate(model);
        // The listener runs from update once the model is in and hands its triangles to this body.
        modelInstance.onLoad(new SoftBodyLoadListener(this, startTransform));
    }

    private static native long nAlloc(final long softBodyWorldInfo);

    private static native void nAppendFaces(final long softBodyId, final int[] faces);

    private static native void nAppendNodes(final long softBodyId, final float[] positions, final Transform transform);

    private static native void nGetNodes(final long softBodyId, final Transform transform, final float[] positions,
            final float[] normals);

    /**
     * Internal method: the faces of the loaded model, given last.
     */
    public static void setFaces(final SoftBody softBody, final Faces faces) {
        PhysicWorld.assertNotNull(softBody.getCollisionObjectId());

        nAppendFaces(softBody.getCollisionObjectId(), faces.raw());

        if (softBody.onLoad != null) {
            softBody.onLoad.onLoad(softBody);
        }
    }

    /**
     * Internal method: the normals of the loaded model, or null; filled on every update.
     */
    public static void setNormals(final SoftBody softBody, final Vec3Array normals) {
        softBody.normals = normals;
    }

    /**
     * Internal method: the vertex positions of the loaded model, one node each, given first.
     */
    public static void setPositions(final SoftBody softBody, final Vec3Array positions) {
        PhysicWorld.assertNotNull(softBody.getCollisionObjectId());

        nAppendNodes(softBody.getCollisionObjectId(), positions.raw(), softBody.startTransform);
        softBody.positions = positions;
    }

    public final ModelInstance getModelInstance() {
        return modelInstance;
    }

    /**
     * Returns <code>true</code> if the world updates this body after its steps.
     */
    public final boolean isAutoUpdate() {
        return autoUpdate;
    }

    /**
     * Updates the model and moves its vertices to the simulated nodes.
     */
    public final void update(final long elapsedTime) {
        modelInstance.update(elapsedTime);

        final Model model = modelInstance.getInternalModelIfLoaded();
        if (positions == null || model == null) {
            return;
        }

        PhysicWorld.assertNotNull(getCollisionObjectId());

        nGetNodes(getCollisionObjectId(), startTransform, positions.raw(), normals != null ? normals.raw() : null);

        final Array<Mesh> meshes = model.getMeshes(0);
        for (int mi = 0; mi < meshes.size(); mi++) {
            final Array<GeometryData> geometries = meshes.get(mi).getGeometries();
            for (int gi = 0; gi < geometries.size(); gi++) {
                final GeometryData geometry = geometries.get(gi);
                // Maps each vertex of the geometry to its node, see SoftBodyLoadListener.
                if (!(geometry.physicData instanceof int[])) {
                    continue;
                }
                final int[] nodes = (int[]) geometry.physicData;
                final VertexData vertices = geometry.getVertices();
                for (int i = 0; i < nodes.length; i++) {
                    vertices.positions.set(positions, nodes[i], i);
                    if (normals != null && vertices.normals != null) {
                        vertices.normals.set(normals, nodes[i], i);
                    }
                }
                geometry.onVerticesChanged(true);
            }
        }
    }
}
