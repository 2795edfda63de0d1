/*
 * When a model instance finishes loading, collects the triangles of its meshes from getMeshes(0)
 * into one GeometryBuilder mesh and records, for each source vertex, the builder vertex it became.
 * The positions, normals and faces of the built mesh are then handed to the soft body. Mesh
 * transforms are baked into the collected positions and cleared, while the optional transform is
 * applied to the model afterwards.
 */
package app.render;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.physics.GeometryBuilder;
import com.ixledex.physics.SoftBody;
import com.ixledex.util.Array;

public final class SoftBodyLoadListener implements OnLoadListener {
    private final Transform transform;
    private SoftBody softBody;
    
    /**
     * trans may be null, in which case the model is not transformed.
     */
    public SoftBodyLoadListener(SoftBody sb, Transform trans) {
        softBody = sb;
        transform = trans;
    }
    
    @Override
    public final void onLoad(Object instance) {
        ModelInstance minst = (ModelInstance)instance;
                
        Model model = minst.getInternalModelIfLoaded();
        GeometryBuilder gb = new GeometryBuilder();
        
        Vec3 tmp = new Vec3();
        int[] face = new int[3];
        
        boolean hasNormals = false;
        
        // Only the meshes returned for index 0 are used.
        Array<Mesh> meshes = model.getMeshes(0);
        for (int mi = 0; mi < meshes.size(); mi++) {
            Mesh mesh = meshes.get(mi);
            
            Transform trans = mesh.getTransform();
            // The transform is baked into the collected positions below, so it is cleared here to
            // keep it from being applied again.
            mesh.setTransform(null);
            
            Array<GeometryData> data = mesh.getGeometries();
            for (int di = 0; di < data.size(); di++) {
                GeometryData geo = data.get(di);
                
                VertexData verts = geo.getVertices();    
                Faces faces = geo.getFaceData().faces;
                
                Vec3Array positions = verts.positions;
                // Maps each source vertex index to the builder vertex index; for a vertex shared
                // by several faces, the last face written wins.
                int[] dg = new int[positions.length];
                
                for (int i = 0, num_faces = faces.getNumFaces(); i < num_faces; i++) {
                    faces.get(i, face);
                    for (int k = 0; k < 3; k++) {
                        positions.get(face[k], tmp);
                        // Positions are transformed in place in tmp before being passed to the
                        // builder.
                        if (trans != null) trans.multiply(tmp, tmp);
                        gb.setVertex(k, tmp.x, tmp.y, tmp.z);
                    }
                    
                    // storeTriangle returns the builder indices of the three vertices just set, in
                    // corner order.
                    int[] t = gb.storeTriangle();
                    for (int k = 0; k < 3; k++) {
                        dg[face[k]] = t[k];
                    }
                }
                
                // Marks the vertices as physics-driven and stores the index map on the geometry.
                verts.physic = true;
                geo.physicData = dg;
                hasNormals |= verts.normals != null;
            }
        }
        
        GeometryData data = gb.build();
        VertexData verts = data.getVertices();
        
        // If any geometry had normals, a normals array sized to the built vertex count is
        // allocated for the soft body.
        if (hasNormals) {
            verts.normals = new Vec3Array(verts.getNumVertices());
        }
        
        // Applied after the geometry has been built, so the soft body positions do not include
        // this transform.
        if (transform != null) {
            model.transform(transform);
        }
                
        // The soft body receives the built positions, normals (possibly null) and faces.
        SoftBody.setPositions(softBody, verts.positions);
        SoftBody.setNormals(softBody, verts.normals);
        SoftBody.setFaces(softBody, data.getFaceData().faces);
    }
}
