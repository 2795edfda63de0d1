package com.ixledex.scene.visibility;

import com.ixledex.camera.ICamera;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.util.Array;
import com.ixledex.visibility.CullTest;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.ILod;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.MOrientedVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

/**
 * Utility class to perform culling & lod in a scene tree.
 *
 */
public final class Visibility
{
	/**
	 * Frustum used for culling
	 */
	private final Frustum frustum = new Frustum();

	/**
	 * Camera look-at matrix
	 */
	private final Mat4x4 lookAt = new Mat4x4();

	/**
	 * Matrix stack to compute the oriented volumes
	 */
	private final MatrixStack matrixStack = new MatrixStack();

	/**
	 * Vol-2-world matrix
	 */
	private final Mat4x4 nodeMatrix = new Mat4x4();

	/**
	 * Computes the oriented volume from the volume and the matrix stack
	 */
	private final MOrientedVolume orientedVolume = new MOrientedVolume();

	/**
	 * Depth when exploring the scene-tree
	 */
	private int depth;

	/**
	 * Nodes count when exploring the scene-tree
	 */
	private int nodeCount;

	/**
	 * Cached array for sorting
	 */
	private float[] distances;

	/**
	 * What to do with undefined volumes
	 */
	private boolean undefinedVolumeInside = false;

	/**
	 * Stats: visibility
	 */
	private int invisibleCount;

	/**
	 * Stats: culling
	 */
	private int culledCount;

	/**
	 * Ignore objects nested deeper than this
	 */
	private int frustumCullingMaxDepth = -1;

	/**
	 * Truncates distance / lodDistance, then clamps to [0, numLevels - 1]. For example, with
	 * distance 25 and lodDistance 10 the level is 2, which is clamped to 1 when there are only 2
	 * levels. Negative distances end at level 0.
	 */
	private static int computeLodLevel(ILod lodObject, float distance)
	{
		int lodLevel = (int) (distance / lodObject.getLodDistance());
		lodLevel = MathFunc.clamp(lodLevel, 0, lodObject.getNumLodLevels() - 1);
		lodObject.setLodLevel(lodLevel);
		return lodLevel;
	}

	/**
	 * Clears counters and the matrix stack so that stats describe only the latest cull call.
	 */
	private final void reset()
	{
		nodeCount = 0;
		invisibleCount = 0;
		culledCount = 0;
		depth = 0;
		matrixStack.clear();
	}

	/**
	 * Culls a node and, recursively, the objects contained in it.
	 */
	private final void cullNode(ICullableNode node)
	{
		// Every node visited is counted, including invisible ones. getNodeInsideFrustum therefore
		// subtracts only culledCount.
		nodeCount++;

		if (node.isVisible())
		{
			// Push before multiplying so this node's matrix is composed onto its parent's. The pop
			// below restores the parent transform for the next sibling.
			matrixStack.push();

			// Cull the owner as well
			matrixStack.multiply3x4(node.getMatrix(nodeMatrix));
			// When the node's own volume is outside the frustum, none of its children are visited
			// or counted.
			if (cullOriented(node))
			{
				// A negative limit disables the depth check. The root is at depth 0, so with a
				// limit of 0 none of the root's children are visited.
				boolean tooDeep = frustumCullingMaxDepth >= 0 && depth >= frustumCullingMaxDepth;

				if (!tooDeep)
				{
					for (ICullable cullable : node.getCullableNodes())
					{
						// Raised around each child so that a nested cullNode sees the child's
						// level.
						depth++;

						if (cullable instanceof ICullableNode)
						{
							cullNode((ICullableNode) cullable);
						}
						else
						{
							nodeCount++;
							if (cullable.isVisible())
							{
								// Leaves push no matrix of their own, so they are tested with this
								// node's accumulated matrix.
								cullOriented(cullable);
							}
							else
							{
								invisibleCount++;
							}
						}
						depth--;
					}
				}
			}
			else
			{
				culledCount++;
			}

			matrixStack.pop();
		}
		else
		{
			invisibleCount++;
		}
	}

	/**
	 * With near true the distances keep their sign, so the nearest comes first. Otherwise they are
	 * negated, so the farthest comes first. For example, 3, 1, 2 sorts to 1, 2, 3 or to 3, 2, 1.
	 */
	private final <T extends IBoundable> void sortByDistance(Object[] nodes, int numNodes, boolean near, boolean computeLod)
	{
		// Volumes sorting
		int sign = near ? 1 : -1;
		// The buffer only grows and is reused across calls. Only the first numNodes entries are
		// meaningful.
		if (distances == null || distances.length < numNodes)
		{
			distances = new float[numNodes];
		}
		float[] dd = distances;
		for (int i = 0; i < numNodes; i++)
		{
			@SuppressWarnings("unchecked")
			T node = (T) nodes[i];
			float d = distanceToView(node, near);
			if (computeLod)
			{
				// The LOD level uses the distance before its sign is flipped.
				computeLodLevel((ILod) node, d);
			}
			dd[i] = sign * d;
		}

		// With numNodes 0 or 1, hi <= lo and nothing moves.
		quickSort(nodes, dd, 0, numNodes - 1);
	}

	// Quick sort of the nodes by their distances

	private final void quickSort(Object[] nodes, float[] dd, int lo, int hi)
	{
		// This is a Hoare-style partition. It recurses on the left part and loops on the right
		// part instead of making a second call. Equal distances may change order.
		while (lo < hi)
		{
			// Pivot value
			int p = (lo + hi) / 2;
			// The pivot value is copied because swaps can move the element at p.
			float P = dd[p];

			int l = lo;
			int h = hi;

			while (l <= h)
			{
				// Iterate "from the left"
				while (dd[l] < P) { l++; }

				// Iterate from the right
				while (dd[h] > P) { h--; }

				if (l <= h)
				{
					// Swap elements
					if (l != h)
					{
						Object node = nodes[l];
						nodes[l] = nodes[h];
						nodes[h] = node;
						float d = dd[l];
						dd[l] = dd[h];
						dd[h] = d;
					}
					// Both indices step on even when l == h, so they cross and the partition loop
					// ends.
					l++;
					h--;
				}
			}

			// Here [lo..h] holds values <= P and [l..hi] holds values >= P.
			quickSort(nodes, dd, lo, h);
			lo = l;
		}
	}

	/**
	 * The oriented volume is placed with the current top of the matrix stack. A null volume falls
	 * back to undefinedVolumeInside. The culled flag is always updated.
	 */
	private final boolean cullOriented(ICullable cullable)
	{
		IVolume volume = cullable.getVolume(VolumeOptions.orientedVisible(VolumeType.DEFAULT));
		boolean insideFrustum = undefinedVolumeInside;
		if (volume != null)
		{
			orientedVolume.internalSet(volume, matrixStack.peek());
			insideFrustum = orientedVolume.insideFrustum(frustum);
		}
		cullable.setCulled(!insideFrustum);
		return insideFrustum;
	}

	/**
	 * Test a single leaf.
	 */
	public final CullTest cull(ICullable cullable)
	{
		// Stats are reset, so afterwards they describe this single leaf.
		reset();

		CullTest cullTest = CullTest.Visible;

		nodeCount++;

		if (cullable.isVisible())
		{
			// The axis-aligned volume is tested directly, without the matrix stack.
			IVolume volume = cullable.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.DEFAULT));
			boolean visible = undefinedVolumeInside;
			if (volume != null)
			{
				visible = volume.insideFrustum(frustum);
			}
			cullable.setCulled(!visible);
			if (!visible)
			{
				culledCount++;
			}

			// Return result
			cullTest = visible ? CullTest.Visible : CullTest.Culled;
		}
		else
		{
			invisibleCount++;
			cullTest = CullTest.Invisible;
		}

		return cullTest;
	}

	/**
	 * Culls this root node and all the objects contained in it.
	 */
	public final void cull(ICullableNode root)
	{
		reset();

		cullNode(root);
	}

	/**
	 * A null volume gives +MAX when far is true and -MAX otherwise. In both sort orders this
	 * places volume-less objects last.
	 */
	public final float distanceToView(IBoundable b, boolean far)
	{
		IVolume volume = b.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.DEFAULT));
		if (volume == null)
		{
			return far ? Float.MAX_VALUE : -Float.MAX_VALUE;
		}

		// Compute the distance from the frustum plane to the volume
		return volume.distanceToPlane(frustum.getPlane(Frustum.NEAR_PLANE), far);
	}

	/**
	 * @return Frustum used for culling
	 */
	public final Frustum getFrustum()
	{
		return frustum;
	}

	public final int getFrustumCullingMaxDepth()
	{
		return frustumCullingMaxDepth;
	}

	/**
	 * Nodes count inside frustum
	 */
	public final int getNodeInsideFrustum()
	{
		return nodeCount - culledCount;
	}

	/**
	 * @return number of culled nodes
	 */
	public final int getNodesCulled()
	{
		return culledCount;
	}

	/**
	 * @return number of invisible nodes
	 */
	public final int getNodesInvisible()
	{
		return invisibleCount;
	}

	public final boolean getUndefinedVolumeInsideFrustum()
	{
		return undefinedVolumeInside;
	}

	/**
	 * Quick helper: Computes and sets the lod level of a depending on it's axis aligned volume and the distance to the camera.
	 * 
	 * @param lodObject - object with a fixed list of internal elements that have a distance factor.
	 * @return the lod level
	 */
	public final int lodLevel(ILod lodObject)
	{
		// With far true, an object without a volume gets Float.MAX_VALUE and ends at the highest
		// LOD level.
		float distance = distanceToView(lodObject, true);
		return computeLodLevel(lodObject, distance);
	}

	public final void setFrustumCullingMaxDepth(int frustumCullingMaxDepth)
	{
		this.frustumCullingMaxDepth = frustumCullingMaxDepth;
	}

	public final void setUndefinedVolumeInsideFrustum(boolean undefinedVolumeInside)
	{
		this.undefinedVolumeInside = undefinedVolumeInside;
	}

	/**
	 * Helper: Copies the source into the sorted array and sorts it depending on the distance of the volumes to the view.
	 */
	public final <T extends IBoundable> void sort(Array<T> sorted, Array<T> source, boolean near)
	{
		// When both arguments are the same array it is sorted in place. Otherwise source is copied
		// first.
		if (sorted != source)
		{
			sorted.set(source);
		}
		// Only the first size() entries are sorted.
		sortByDistance(sorted.fastAccess(), sorted.size(), near, false);
	}

	public final <T extends IBoundable> void sort(T[] nodes, boolean near)
	{
		sortByDistance(nodes, nodes.length, near, false);
	}

	/**
	 * Helper: Sorts the array depending on the distance of the volumes to the view and computes the lod level
	 * for all component lods.
	 */
	public final <T extends ILod> void sortAndLodLevel(Array<T> sorted, Array<T> source, boolean near)
	{
		if (sorted != source)
		{
			sorted.set(source);
		}
		sortByDistance(sorted.fastAccess(), sorted.size(), near, true);
	}

	public final <T extends ILod> void sortAndLodLevel(T[] nodes, boolean near)
	{
		sortByDistance(nodes, nodes.length, near, true);
	}

	/**
	 * Use the given camera to update the frustum used for culling
	 */
	@Deprecated
	public final void update(ICamera camera, Mat4x4 projection)
	{
		camera.getLookAt(lookAt);

		frustum.update(projection, lookAt);
	}

	public final void update(Frustum frustum)
	{
		this.frustum.set(frustum);
	}
}
