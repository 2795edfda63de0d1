/*
 * Frees the mesh data of every Model in a stored list when destroy runs with a GL context,
 * applying the same vertex and index delete flags to each model.
 */
package app.render;

import com.ixledex.model.Model;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.util.Array;

public final class ModelDestroyer implements IDestroyable {
	private final Array models; private final boolean deleteVertexData; private final boolean deleteIndexData;
	public ModelDestroyer(Array models, boolean deleteVertexData, boolean deleteIndexData) {
		this.models = models; this.deleteVertexData = deleteVertexData; this.deleteIndexData = deleteIndexData; }
	@Override
	public final void destroy(IGL gl) {
		// Size is read once before the loop, so items appended to the list during it are not
		// visited.
		int size = this.models.size(); Array models = this.models;
		for (int i= 0; i < size; i++) { Model model = ((Model)models.get(i));
			model.destroyMeshData(gl, deleteVertexData, deleteIndexData);
		} }
}
