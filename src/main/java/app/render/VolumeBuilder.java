/*
 * Computes bounding volumes for meshes, models, skinned vertex sets and per-node volume arrays.
 * The public entry points pick a static or an animated builder and recurse through the scene
 * hierarchy, merging each piece with Volumes.concatenate into one accumulator that starts as null.
 * The static builder reuses each geometry's precomputed volume. The animated builder rebuilds a
 * volume from the vertex positions that faces reference, interpolating between keyframes. Matrices
 * are borrowed from MemoryAllocator for each node and returned once its subtree is done.
 */
package app.render;

import com.ixledex.animation.KeyRange;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.util.Array;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeComputer;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

public abstract class VolumeBuilder {
    /**
     * Both builders declare no fields, so one shared instance of each serves every call.
     */
    private static final AnimatedVolumeBuilder animatedBuilder = new AnimatedVolumeBuilder();
    private static final StaticVolumeBuilder staticBuilder = new StaticVolumeBuilder();

    /**
     * Package-private, so only the nested builders in this package can subclass.
     */
    VolumeBuilder() {}

    /**
     * At the top level the parent matrix is null, and applyOwnTransform decides whether this
     * mesh's own matrix is applied; descendants always apply theirs.
     */
    public static final IVolume<?> computeMeshVolume(final int options, final Mesh mesh, final boolean animated, final boolean applyOwnTransform, final boolean skipChildren, final boolean checkVisibility, final boolean checkCulling) {
        return collectMeshVolume(animated ? animatedBuilder : staticBuilder, VolumeOptions.getType(options), mesh, null, null, applyOwnTransform,
            skipChildren, checkVisibility, checkCulling);
    }

    public static final IVolume<?> computeModelVolume(final int options, final Model model, final int volumeIndex, final boolean animated, final boolean applyOwnTransform, final boolean checkVisibility, final boolean checkCulling) {
        return collectModelVolume(animated ? animatedBuilder : staticBuilder, VolumeOptions.getType(options), model, volumeIndex, null, null, applyOwnTransform, checkVisibility, checkCulling);
    }

    /**
     * Returns null when worldVertices is null or when no vertex is bound to nodeIndex.
     */
    public static final IVolume<?> computeSkinnedVolume(final VolumeType type, final Vec3Array worldVertices, final SkinVertices vertices, final int nodeIndex) {
        if (worldVertices == null)
            return null;

        // Keep only the vertices that are skinned to the node
        if (vertices != null) {
            final Vec3 tmp = new Vec3();
            // Sized for the worst case where every vertex matches; offset records how many slots
            // are actually filled and is passed as the count.
            final Vec3Array accepted = new Vec3Array(worldVertices.length);
            int offset = 0;

            for (int i = 0, mx = worldVertices.length; i < mx; ++i) {
                final SkinVertex vertex = vertices.get(i);
                // Only the first n bone ids of each skin vertex are checked for nodeIndex.
                final int n = vertex.countLeadingWeights();

                boolean found = false;
                for (int j = 0; j < n; ++j)
                    if (vertex.ids[j] == nodeIndex) {
                        found = true;
                        break;
                    }

                if (found) {
                    worldVertices.get(i, tmp);
                    accepted.set(offset++, tmp);
                }
            }

            if (offset == 0)
                return null;

            // For example, if vertices 2 and 5 of 10 match, accepted holds them in slots 0 and 1
            // and only 2 points are used.
            return VolumeComputer.compute(type, accepted, offset);
        }

        return VolumeComputer.compute(type, worldVertices, worldVertices.length);
    }

    /**
     * Returns one geometry's volume transformed by absolute, or left untransformed when absolute
     * is null.
     */
    abstract IVolume<?> computeGeometryVolume(final VolumeType type, final Mat4x4 absolute, final GeometryData geometry);

    /**
     * Builds a volume from dt0 positions offset by dt1 positions, where dt1 may be null.
     */
    abstract IVolume<?> computeBlendedVolume(final VolumeType type, final Mat4x4 absolute, final GeometryData geometry, final VertexData dt0, final VertexData dt1);

    public static final IVolume<?> computeVolume(final VolumeType type, final GeometryData geometry, final VertexData base, final VertexData delta) {
        // Always uses the animated builder with a null matrix, so the result is in the geometry's
        // own space with delta added to base.
        return animatedBuilder.computeBlendedVolume(type, null, geometry, base, delta);
    }

    private static IVolume<?> collectMeshVolume(final VolumeBuilder builder, final VolumeType type, final Mesh mesh, IVolume<?> volume, final Mat4x4 absolute, final boolean absoluteCalculated, final boolean skipChildren, final boolean checkVisibility, final boolean checkCulling) {
        // A hidden or culled mesh skips its whole subtree, and the accumulator is returned
        // unchanged; these returns come before the matrix is allocated.
        if (checkVisibility && !mesh.isVisible())
            return volume;

        if (checkCulling && mesh.isCulled())
            return volume;

        final Mat4x4 abs = MemoryAllocator.allocMat();
        // ab is either the freshly combined parent-times-own matrix stored in abs, or the parent
        // matrix passed through unchanged.
        final Mat4x4 ab = absoluteCalculated ? Mat4x4.multiply(abs, absolute, mesh.getMatrix(abs)) : absolute;

        final Array<GeometryData> geometries = mesh.getGeometries();
        for (int i = 0, mx = geometries.size(); i < mx; ++i)
            volume = Volumes.concatenate(volume, builder.computeGeometryVolume(type, ab, geometries.get(i)));

        if (!skipChildren) {
            final Array<Mesh> childs = mesh.getChilds();
            for (int i = 0, mx = childs.size(); i < mx; ++i) {
                final Mesh child = childs.get(i);
                volume = collectMeshVolume(builder, type, child, volume, ab, true, false, checkVisibility, checkCulling);
            }
        }
        // Freed only after the children are processed, because they receive ab, which may be abs,
        // as their parent matrix.
        MemoryAllocator.free(abs);

        return volume;
    }

    private static IVolume<?> collectModelVolume(final VolumeBuilder builder, final VolumeType type, final Model model, final int volumeIndex, IVolume<?> volume, final Mat4x4 absolute, final boolean absoluteCalculated, final boolean checkVisibility, final boolean checkCulling) {
        if (checkVisibility && !model.isVisible())
            return volume;

        if (checkCulling && model.isCulled())
            return volume;

        final Mat4x4 abs = MemoryAllocator.allocMat();
        final Mat4x4 ab = absoluteCalculated ? Mat4x4.multiply(abs, absolute, model.getMatrix(abs)) : absolute;

        // Only meshes in the set selected by volumeIndex contribute; child models use the same
        // index.
        final Array<Mesh> data = model.getMeshes(volumeIndex);
        for (int i = 0, mx = data.size(); i < mx; ++i)
            volume = collectMeshVolume(builder, type, data.get(i), volume, ab, true, false, checkVisibility, checkCulling);

        final Array<Model> childs = model.getChilds();
        for (int i = 0, mx = childs.size(); i < mx; ++i)
            volume = collectModelVolume(builder, type, childs.get(i), volumeIndex, volume, ab, true, checkVisibility, checkCulling);

        // volume is the accumulator for the whole traversal so far. This fallback therefore runs
        // only when no mesh has produced a volume up to this point, and it bounds the skeleton
        // joints instead.
        if (volume == null && model.skeletonAbsoluteMatrices != null) {
            final Mat4x4[] nodes = model.skeletonAbsoluteMatrices;
            final Vec3 tmp = new Vec3();
            final Vec3Array vertices = new Vec3Array(nodes.length);
            for (int i = 0; i < nodes.length; ++i) {
                // Each joint contributes only its world translation, which is then moved into this
                // model's space when ab is set.
                nodes[i].getTranslationWorld(tmp);
                if (ab != null)
                    ab.multiply(tmp, tmp);
                vertices.set(i, tmp);
            }
            volume = Volumes.concatenate(volume, VolumeComputer.compute(type, vertices, vertices.length));
        }
        MemoryAllocator.free(abs);

        return volume;
    }

    /**
     * nodeVolumes[i] is paired with absoluteMatrices[i]; null volumes are skipped, and the merged
     * result is converted to an axis-aligned volume.
     */
    public static final IVolume<?> combineVolumes(final Mat4x4[] absoluteMatrices, final IVolume<?>[] nodeVolumes) {
        IVolume<?> result = null;

        for (int i = 0, mx = nodeVolumes.length; i < mx; ++i) {
            final Mat4x4 absolute = absoluteMatrices[i];
            final IVolume<?> volume = nodeVolumes[i];
            if (volume != null)
                result = Volumes.concatenate(result, volume, absolute);
        }

        return Volumes.toAxisAligned(result);
    }

    static final class StaticVolumeBuilder extends VolumeBuilder {
        @Override
        final IVolume<?> computeGeometryVolume(final VolumeType type, final Mat4x4 absolute, final GeometryData geometry) {
            // Concatenating onto null transforms the cached volume by absolute without changing
            // the geometry's stored copy.
            return Volumes.concatenate(null, geometry.getVolume(type.volumeOptions), absolute);
        }

        @Override
        final IVolume<?> computeBlendedVolume(final VolumeType type, final Mat4x4 absolute, final GeometryData geometry, final VertexData dt0, final VertexData dt1) {
            // Blending needs raw vertex data, so only the animated builder supports it.
            throw new IllegalStateException();
        }
    }

    static final class AnimatedVolumeBuilder extends VolumeBuilder {
        @Override
        final IVolume<?> computeGeometryVolume(final VolumeType type, final Mat4x4 absolute, final GeometryData geometry) {
            final KeyRange<VertexData> dt = geometry.getVertexDataRange();
            // Between two keyframes, a volume is built for each keyframe and blended by the
            // range's factor t.
            if (dt.isSingleValue())
                return computeBlendedVolume(type, absolute, geometry, dt.getSingleValue(), null);
            else {
                final IVolume<?> volume0 = computeBlendedVolume(type, absolute, geometry, dt.getPrevious(), null);
                final IVolume<?> volume1 = computeBlendedVolume(type, absolute, geometry, dt.getNext(), null);
                // The clone of volume0 receives the interpolated result, so neither keyframe
                // volume is overwritten.
                return ((IVolume) volume0.clone()).interpolate(volume0, volume1, dt.getT());
            }
        }

        @Override
        final IVolume<?> computeBlendedVolume(final VolumeType type, final Mat4x4 absolute, final GeometryData geometry, final VertexData dt0, final VertexData dt1) {
            if (geometry == null || dt0 == null)
                return null;

            // The geometry is notified before its face and vertex data are read.
            geometry.onVerticesAccess(false, false);

            // Collect used vertices
            final boolean[] used = new boolean[dt0.positions.length];
            int usedVertices = 0;

            final Faces faces = geometry.getFaceData().faces;
            final int[] facePositions = new int[3];
            for (int i = 0, mx = faces.getNumFaces(); i < mx; ++i) {
                faces.get(i, facePositions);

                for (int j = 0; j < 3; ++j) {
                    final int pos = facePositions[j];
                    // Shared corners are counted once. For example, faces (0,1,2) and (2,1,3) give
                    // usedVertices = 4.
                    if (!used[pos]) {
                        used[pos] = true;
                        usedVertices += 1;
                    }
                }
            }

            // Returns null when there are no faces at all.
            if (usedVertices == 0)
                return null;

            final Vec3 tmp0 = new Vec3();
            final Vec3 tmp1 = new Vec3();

            final Vec3Array vertices = new Vec3Array(usedVertices);
            // i1 fills the compact array in ascending source order and ends at usedVertices, which
            // matches the array length passed to compute below.
            for (int i0 = 0, i1 = 0; i0 < dt0.positions.length; ++i0) {
                if (used[i0]) {
                    dt0.positions.get(i0, tmp0);
                    if (dt1 != null) {
                        dt1.positions.get(i0, tmp1);
                        // dt1 is treated as a per-vertex offset added to the dt0 position, not as
                        // a second keyframe to interpolate.
                        tmp0.add(tmp1);
                    }

                    // The transform is applied after the offset, so the base and the delta are
                    // moved together.
                    if (absolute != null)
                        absolute.multiply(tmp0, tmp0);

                    vertices.set(i1++, tmp0);
                }
            }

            return VolumeComputer.compute(type, vertices, vertices.length);
        }
    }
}
