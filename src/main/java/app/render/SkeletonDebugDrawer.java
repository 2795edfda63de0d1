/*
 * Draws debug geometry for the renderer: per-bone skin volumes, skeleton joints as points, bones
 * and axes, and bounding volumes of boundables. Skin volumes and skeletons are placed by pushing a
 * matrix onto the modelview stack, and each push is matched by a pop. Skeleton drawing recurses
 * through a model's children. Geometry goes either through the engine's shared Batch, which is
 * reserved, filled, rendered and freed for each primitive, or through Shapes. All calls share the
 * scratch vectors below, so one drawer must be used from a single thread at a time.
 */
package app.render;

import com.ixledex.IxleDex;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.GeometryData;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.Shapes;
import com.ixledex.util.Array;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

/**
 * Handles skeleton, bone, joint, skin volume and bounding-volume debug
 * rendering for the {@link Renderer}.
 */
public final class SkeletonDebugDrawer {

	/**
	 * Supplies render options, the GL state cache, the current model, the batch profile and the
	 * counters that these methods read or update.
	 */
	private final Renderer renderer;

	// ========== Pre-allocated scratch ==========

	/** Scratch Transforms for joint/parent decomposition (not thread-safe). */
	private final Transform jointTransform = new Transform();
	private final Transform parentTransform = new Transform();

	/** Scratch Quat for joint rotation (not thread-safe). */
	private final Quat rotationTmp = new Quat();

	/** Scratch Vec3 for per-joint world position (not thread-safe). */
	private final Vec3 jointPosition = new Vec3();

	/** Scratch Vec3s for bone and axis geometry (not thread-safe). */
	private final Vec3 center = new Vec3();
	private final Vec3 boneDir = new Vec3();
	private final Vec3 tangent = new Vec3();
	private final Vec3 bitangent = new Vec3();
	private final Vec3 bitangentEnd = new Vec3();
	private final Vec3 tangentEnd = new Vec3();
	private final Vec3 bitangentStart = new Vec3();
	private final Vec3 parentPosition = new Vec3();
	private final Vec3 normalAxis = new Vec3();

	/** Scratch Plane for projecting the bone's side axis (not thread-safe). */
	private final Plane plane = new Plane();

	public SkeletonDebugDrawer(Renderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * Draw the skin volumes.
	 */
	final void drawSkinVolumes (GeometryData geo) {
		// 0x20000: render mode flag for skin volumes
		boolean doDraw = (renderer.renderOptions.getRenderMode() & 0x20000) != 0;
		if (!doDraw || !geo.getVertices().hasSkinning()) return;

		IGL gl = renderer.glStateCache.gl;

		SkinData skin = geo.getVertices().skin;

		VolumeType type = VolumeOptions.getType(renderer.renderOptions.getBoundingVolumeOptions());
		// One volume per bone; index i is paired with skinMatrices[i], so both arrays must follow
		// the same bone order.
		IVolume[] boneBvs = skin.getBoneBvs(renderer.model.skeleton, geo, type);
		if (boneBvs == null) return;

		// Get the current modelview matrix stack
		MatrixStack mv = gl.getGLc().getModelview();
		Mat4x4[] skinMatrices = renderer.model.skinMatrices;
		for (int i = 0; i < boneBvs.length; ++i) {
			IVolume v = boneBvs[i];
			if (v == null) continue;

			Mat4x4 current = null;
			// The push happens only when a skin matrix exists for this bone, so the pop after
			// drawing stays balanced. Without one, the volume is drawn in the current space.
			if (skinMatrices != null) {
				current = skinMatrices[i];
				if (current != null) {
					mv.push();
					mv.multiply(current);
				}
			}
			drawVolume(v, true);
			if (current != null) mv.pop();
		}
	}

	/**
	 * Draws the skin volumes for the provided mesh.
	 */
	final void drawMeshSkinVolumes (Mesh mesh) {
		boolean doDraw = (renderer.renderOptions.getRenderMode() & 0x20000) != 0;
		if (!doDraw) return;

		Array<GeometryData> geos = mesh.getGeometries();
		for (int i = 0; i < geos.size(); ++i) {
			GeometryData geo = geos.get(i);
			// Skips geometry that draws its own bounding volume, geometry that is hidden or
			// culled, and unskinned geometry. drawSkinVolumes re-checks the mode flag and skinning
			// itself.
			if (geo.isDrawBoundingVolume() || !geo.isVisibleAndNotCulled() || !geo.getVertices().hasSkinning()) continue;
			drawSkinVolumes(geo);
		}
	}

	/**
	 * Draw model skeletons.
	 */
	@SuppressWarnings("deprecation")
	final void drawSkeleton (Model nextModel, int skeletonMode) {
		// An invisible model returns here, before the child loop, so the skeletons of its children
		// are not drawn either.
		if (!nextModel.isVisibleAndNotCulled()) return;

		IGL gl = renderer.glStateCache.gl;
		Skeleton sk = nextModel.skeleton;
		boolean pushed = false;

		// Get the current modelview matrix stack
		MatrixStack mv = gl.getGLc().getModelview();
		if (sk != null) {
			JointMotion mo = sk.getBindPose();

			Mat4x4[] skeletonMatrices = nextModel.skeletonAbsoluteMatrices;
			if (skeletonMatrices != null) {
				Mat4x4 current = nextModel.getMatrix();
				Transform transform = nextModel.getTransform();
				// The stack is pushed only when both the matrix and the transform exist. The pop
				// after the joint loop relies on this flag.
				pushed = current != null && transform != null;

				// The model transform must be used for drawing and BV
				if (pushed) {
					mv.push();
					mv.multiply3x4(current);
				}

				// The joint count comes from the bind pose, and skeletonAbsoluteMatrices is
				// indexed by the same joint numbers. A parent index of -1 marks a root joint.
				int numJoints = mo.joints.length;
				Mat4x4 jointMatrix, parentMatrix;
				for (int i = 0; i < numJoints; ++i) {
					jointMatrix = skeletonMatrices[i];

					// Get parent matrix
					int parentJoint = mo.joints[i].getParent();
					if (parentJoint == -1) {
						parentMatrix = null;
					}
					else {
						parentMatrix = skeletonMatrices[parentJoint];
					}

					boolean drawBones = (skeletonMode & 0x2000) != 0;
					boolean drawPoints = (skeletonMode & 0x4000) != 0;
					boolean drawAxes = (skeletonMode & 0x8000) != 0;

					GLStateCache stateCache = renderer.glStateCache;

					// Get the local translation
					try {
						// If the joint matrix cannot be decomposed, the error is logged and the
						// whole joint is skipped: no point, bone or axes.
						jointTransform.setMatrix(jointMatrix);
					} catch (Throwable e) {
						Log.printStack(e); // error decomposing matrix
						continue;
					}
					jointTransform.getPosition(jointPosition);
					// With no rotation, rot stays null and the axes are skipped for this joint.
					Quat rot = jointTransform.hasRotation()
							? jointTransform.getRotation(rotationTmp)
							: null;
					Vec3 curr = jointPosition;
					Vec3 prev = null;

					Batch b = IxleDex.get().getRenderer().getBatch();

					// point
					if (drawPoints) {
						// The point size is raised only for this draw and set back to 1
						// afterwards.
						int pointSize = 5;
						gl.glPointSize(pointSize);
						b.reserve(1, 1, 0);
						b.alloc(false, false, false);
						b.putVertex(Batch.pos(jointPosition), null, null, null);
						b.putIndex(0);
						b.rewind();
						b.render(gl, false, false);
						renderer.batchProfile.newBatch(b.getNumIndices(), b.getNumVertices());
						b.free();
						gl.glPointSize(1.0f);
					}

					// bone
					float scale = 1.0f;
					// Root joints have no parent, so they draw no bone and keep scale at 1.
					if (drawBones) {
						// Get the parent translation
						if (parentMatrix != null) {
							try {
								parentTransform.setMatrix(parentMatrix);
							} catch (Throwable e) {
								Log.printStack(e); // error decomposing matrix
								// A parent that fails to decompose also skips this joint's axes,
								// because continue jumps to the next joint.
								continue;
							}
							parentTransform.getPosition(parentPosition);
							prev = parentPosition;

							// Draw bone
							{
								// Example: parent (0,0,0), joint (0,0,10). If normalize returns
								// 10, rightAmount is 1, center lies one unit from the parent along
								// the bone, and scale becomes 2.
								boneDir.subtract(curr, prev);
								scale = boneDir.normalize();
								float rightAmount = 0.1f * scale;
								center.addScale(prev, boneDir, rightAmount);
								scale *= 0.2f;

								plane.setFromNormal(boneDir, center);
								// The X axis is projected onto the plane through center,
								// perpendicular to the bone. Taking center away from it gives a
								// side direction, which is then normalized.
								plane.projectAlongDirection(tangent, prev, tangent.set(1.0f, 0, 0), true);
								tangent.subtract(center);
								tangent.normalize();

								// The bitangent is perpendicular to both the bone and the tangent.
								// The four points built below sit rightAmount away from center,
								// forming a ring around the bone.
								bitangent.cross(boneDir, tangent);
								tangent.multiply(rightAmount);
								bitangent.multiply(rightAmount);

								// Four points around the center, perpendicular to the bone
								boneDir.add(center, tangent);
								bitangentEnd.add(center, bitangent);
								tangentEnd.subtract(center, tangent);
								bitangentStart.subtract(center, bitangent);

								// Six vertices: the joint, the parent and the four ring points.
								int numVert = 6;
								int numIdx = 5 * 3;
								b.reserve(numVert, numIdx, 3);
								b.alloc(false, false, false);

								// 0: joint
								b.putVertex(Batch.pos(jointPosition), null, null, null);
								// 1: parent
								b.putVertex(Batch.pos(prev), null, null, null);
								// 2-5: points around the center
								b.putVertex(Batch.pos(boneDir), null, null, null);
								b.putVertex(Batch.pos(bitangentEnd), null, null, null);
								b.putVertex(Batch.pos(tangentEnd), null, null, null);
								b.putVertex(Batch.pos(bitangentStart), null, null, null);

								// The 15 indices run from the joint and the parent out to each
								// ring point, then around the ring, outlining the bone.
								b.putIndex(0);
								b.putIndex(2);
								b.putIndex(1);
								b.putIndex(3);
								b.putIndex(0);
								b.putIndex(4);
								b.putIndex(1);
								b.putIndex(5);
								b.putIndex(0);

								b.putIndex(1);
								b.putIndex(2);

								b.putIndex(3);
								b.putIndex(4);
								b.putIndex(5);
								b.putIndex(2);

								b.rewind();
								b.render(gl, false, false);
								renderer.batchProfile.newBatch(b.getNumIndices(), b.getNumVertices());
								b.free();
							}
						}
					}

					// axes
					float axisSize = scale;
					// Axis length is scale: 1 for roots or when bones are off, otherwise 0.2 times
					// the bone length. In the example above it is 2.
					if (drawAxes && rot != null) {
						// These lines reuse the tangent and bitangent scratch vectors, overwriting
						// the bone values, which were already rendered.
						rot.rotate(tangent, Vec3.AXIS_X);
						rot.rotate(bitangent, Vec3.AXIS_Y);
						rot.rotate(normalAxis, Vec3.AXIS_Z);

						tangent.addScale(curr, tangent, axisSize);
						bitangent.addScale(curr, bitangent, axisSize);
						normalAxis.addScale(curr, normalAxis, axisSize);

						b.reserve(6, 6, 1);
						// The last flag enables vertex colors so each axis gets red, green or
						// blue. The state color is reset to white afterwards.
						b.alloc(false, false, true);

						// X
						b.putVertex(Batch.pos(curr), null, null, Batch.c(Color4.red));
						b.putVertex(Batch.pos(tangent), null, null, Batch.c(Color4.red));
						// Y
						b.putVertex(Batch.pos(curr), null, null, Batch.c(Color4.green));
						b.putVertex(Batch.pos(bitangent), null, null, Batch.c(Color4.green));
						// Z
						b.putVertex(Batch.pos(curr), null, null, Batch.c(Color4.blue));
						b.putVertex(Batch.pos(normalAxis), null, null, Batch.c(Color4.blue));
						b.putIndices();

						b.rewind();
						b.render(gl, false, false);
						renderer.batchProfile.newBatch(b.getNumIndices(), b.getNumVertices());
						b.free();

						// restore color to white
						stateCache.resetColor();
					}
				}

				if (pushed) mv.pop();
			}
		}

		// render children
		Array<Model> childs = nextModel.getChilds();
		for (int i = 0; i < childs.size(); i++) {
			Model child = childs.get(i);
			drawSkeleton(child, skeletonMode);
		}
	}

	/**
	 * Render the bounding volume of the given boundable.
	 */
	final void drawBoundable (IBoundable boundable) {
		GLStateCache cache = renderer.glStateCache;
		int boundingMode = renderer.renderOptions.getBoundingVolumeOptions();
		// Each boundable drawn is counted as one opaque batch, and it is drawn unlit and without
		// blending.
		renderer.opaqueBatchCount++;
		cache.disableLighting();
		cache.disableBlend();
		cache.applyMaterialAlpha();
		IVolume v = boundable.getVolume(boundingMode);
		drawVolume(v, true);
	}

	/**
	 * A null volume draws a unit axis with 4-pixel lines. Otherwise a bounding-volume batch is
	 * built in local or world space as requested. The profile records the index and vertex counts
	 * actually written, or 6 and 6 for the axis.
	 */
	final void drawVolume (IVolume<?> v, boolean localSpace) {

		IGL gl = renderer.glStateCache.gl;
		int vertCount = 6;
		int idxCount = 6;
		// Without a volume, draw an axis instead
		if (v == null) {
			gl.glLineWidth(4);
			Batch b = Shapes.createAxis(null, 1.0f);
			Shapes.renderOnce(gl, b, null);
			gl.glLineWidth(1);
		}
		else {
			Batch b = Shapes.createBoundingVolume(null, v, localSpace, 8, null);
			Shapes.renderOnce(gl, b, null);
			idxCount = b.getNumIndicesWritten();
			vertCount = b.getNumVerticesWritten();
		}
		renderer.batchProfile.newBatch(idxCount, vertCount, renderer.glStateCache.blending);
	}

}
