/*
 * Draws each joint's name as a text label beside its projected screen position, for a model and
 * recursively its children. render resets the batch profile, seeds the matrix stack with identity
 * and wraps the walk in an orthographic projection over the view's viewport. renderJointNames
 * pushes a model's non-identity transform, builds one FontPacket per joint from pooled packets,
 * renders them in a single font call and adds the label sizes to the profile.
 */
package com.ixledex.renderer;

import com.ixledex.camera.View;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.scene.SceneView;
import com.ixledex.util.Array;

public class JointNameRenderer {
	
	private final Transform transform = new Transform();
	private final Mat4x4 matrix = new Mat4x4();
	private final Vec3 position = new Vec3();
	private final MatrixStack matrixStack = new MatrixStack();
	private final BatchProfile batchProfile = new BatchProfile();
	private final float[] color = new float[] { 1.f, 1.f, 1.f, 1.f };
	private final Array<FontPacket> packetPool = new Array<FontPacket>(64);
	
	
	private final void renderJointNames(IGL gl, IFont font, View view, Model model) {
		// Joints are labelled when the model is visible and not culled, or when its first mesh
		// list is empty; children are only visited when this test passes.
		if (font != null && (model.isVisibleAndNotCulled() || model.getMeshes(0).isEmpty())) {
			final Skeleton skeleton = model.skeleton;
			if (skeleton != null) {
				final JointMotion bindPose = skeleton.getBindPose();
				final Mat4x4[] skeletonAbsoluteMatrices = model.skeletonAbsoluteMatrices;
				// skeletonAbsoluteMatrices is indexed with the bind-pose joint index, so it needs
				// at least one matrix per joint.
				if (skeletonAbsoluteMatrices != null) {
					model.getTransform(this.transform);
					final boolean modelTransform = this.transform.isIdentity() == false;
					if (modelTransform) {
						this.matrixStack.push();
						this.matrixStack.multiply3x4(this.transform.getMatrix(this.matrix)); }
					
					final Joint[] joints = bindPose.joints;
					int vertexSize=0, indexSize=0;
					final FontPacket[] packets = new FontPacket[joints.length];
					for (int i=0; i < joints.length; i++) {
						final Joint joint = joints[i];
						final Mat4x4 absoluteMatrix = skeletonAbsoluteMatrices[i];
						final FontPacket pack = this.packetPool.isEmpty() ? new FontPacket(null, null, new Vec3()) : this.packetPool.removeLast();
						final Vec3 projectePosition = pack.getPos();
						absoluteMatrix.getTranslationWorld(this.position);
						this.matrixStack.peek().transform(this.position, this.position);
						view.project(this.position, projectePosition);
						
						// Shifted 4 units right of the joint and moved into viewport-relative
						// coordinates, to match the orthographic space set up in render.
						projectePosition.set(projectePosition.x+4.f-view.viewport.x, projectePosition.y-view.viewport.y, 0.f);
						pack.set(joint.getName(), Anchor.Left, projectePosition, null, -1, this.color, false, false);
						packets[i] = pack;
						// A name of n characters adds 6n vertices and 2n+2 indices; for example,
						// "hip" gives 18 vertices and 8 indices.
						vertexSize+= joint.getName().length()*3<<1;
						indexSize += joint.getName().length()<<1;
						indexSize += 2; }
					
					font.render(gl, packets, false);
					
					for (FontPacket pack : packets) this.packetPool.add(pack);
					this.batchProfile.newBatch(indexSize, vertexSize);
					// The transform is popped before the children are visited, so each child's
					// labels use only its own transform over identity.
					if (modelTransform) this.matrixStack.pop(); } }
			
			for (Model child : model.getChilds())
				renderJointNames(gl, font, view, child); }
	}
	public final BatchProfile render(IGLApi gl, IFont font, SceneView sceneView, Model model) {
		this.batchProfile.reset();
		
		this.matrixStack.clear();
		this.matrixStack.push(this.matrix.setIdentity());
		
		final View view = sceneView.getView();
		ViewHelper.beginOrtho(gl, view.viewport);
		renderJointNames(gl.getGL(), font, view, model);
		ViewHelper.endOrtho(gl);
		
		return this.batchProfile;
	}
}
