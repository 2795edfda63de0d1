package com.ixledex.physics;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.util.Array;

/**
 * Holds all convex hull arrays and offsets.
 * 
 * @see PhysicWorld
 * @see CollisionShape
 */
public final class ConvexDecomposition {
    /**
     * Configuration for decompositions using the hierarchical approximate convex decomposition algorithm.
     */
    public static final class HACD {
        /** 1; minimal number of clusters. */
        public int minNumClusters = 1;

        /** 100.0f; maximum concavity. */
        public float maxConcavity = 100f;

        /** true; whether additional points are taken into account to compute the concavity. */
        public boolean addExtraDistPoints = true;

        /** true; whether face points are taken into account to compute the concavity. */
        public boolean addFacePoints = true;

        /** 30.0f; distance used to connect clusters. */
        public float connectDistance = 30f;

        /** 1000; number of triangles used to create the decimated mesh. */
        public int numTrianglesDecimatedMesh = 1000;

        /**
         * Creates parameters for hierarchical approximate convex decompositions.
         */
        public HACD() {}

        /**
         * Compares every field, so two configurations with the same values are equal.
         */
        @Override
        public final boolean equals(final Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            final HACD other = (HACD)obj;
            if (other.minNumClusters != minNumClusters || other.maxConcavity != maxConcavity || other.addExtraDistPoints != addExtraDistPoints || other.addFacePoints != addFacePoints
                    || other.connectDistance != connectDistance || other.numTrianglesDecimatedMesh != numTrianglesDecimatedMesh) return false;
            return true;
        }

        @Override
        public final int hashCode() {
            // Each step is hash = 32 * hash + field, since hash += 31 * hash + x; starting at 1
            // with minNumClusters 1 gives 33.
            long hash = 1;
            hash += 31L * hash + minNumClusters;
            hash += 31L * hash + Float.floatToIntBits(maxConcavity);
            // Booleans map to 0 for true and 1 for false here.
            hash += 31L * hash + (addExtraDistPoints ? 0 : 1);
            hash += 31L * hash + (addFacePoints ? 0 : 1);
            hash += 31L * hash + Float.floatToIntBits(connectDistance);
            // The int is converted to float before taking its bits; equal ints still give equal
            // bits.
            hash += 31L * hash + Float.floatToIntBits(numTrianglesDecimatedMesh);
            // Folds the 64-bit sum into an int by XOR-ing the high and low halves.
            return (int)(hash ^ (hash >> 32));
        }
    }

    /**
     * Configuration for decompositions using the approximated volumetric convex decomposition algorithm.
     */
    public static final class VHACD {
        /** <b>0.01f</b>; maximum concavity. */
        public float maxConcavity = 0.01f;

        /** <b>0.05f</b>; concavity weight. */
        public float alpha = 0.05f;

        /** <b>0.05f</b>; asymmetry weight. */
        public float beta = 0.05f;

        /** <b>0.0005f</b>; relative size of a cavity. */
        public float gamma = 0.0005f;

        /** <b>0.05f</b>; relative volume reduction. */
        public float delta = 0.05f;

        /** <b>0.0001f</b>; minimum volume per convex hull. */
        public float minVolumePerConvexHull = 0.0001f;

        /** <b>100000</b>; maximum number of voxels used during voxelization. */
        public int resolution = 100000;

        /** <b>64</b>; maximum number of vertices per convex hull. */
        public int maxVerticesPerConvexHull = 64;

        /** <b>20</b>; maximum recursion depth. */
        public int depth = 20;

        /** <b>4</b>; downsampling of the planes. */
        public int planeDownsampling = 4;

        /** <b>4</b>; downsampling of the convex hull computation. */
        public int convexHullDownsampling = 4;

        /** <b>false</b>; whether principal component analysis is used. */
        public boolean pca = false;

        /** <b>0</b>; decomposition mode. */
        public int mode = 0;

        /** <b>true</b>; whether a convex hull approximation is computed. */
        public boolean convexHullApproximation = true;

        /** <b>0</b>; number of triangles used to create a decimated mesh. */
        public int numTrianglesDecimatedMesh = 0;

        /**
         * Creates parameters for volumetric convex decompositions.
         */
        public VHACD() {}

        /**
         * Compares every field, so two configurations with the same values are equal.
         */
        @Override
        public final boolean equals(final Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            final VHACD other = (VHACD)obj;
            if (other.maxConcavity != maxConcavity || other.alpha != alpha || other.beta != beta || other.gamma != gamma || other.delta != delta
                    || other.minVolumePerConvexHull != minVolumePerConvexHull || other.resolution != resolution || other.maxVerticesPerConvexHull != maxVerticesPerConvexHull || other.depth != depth
                    || other.planeDownsampling != planeDownsampling || other.convexHullDownsampling != convexHullDownsampling || other.pca != pca || other.mode != mode
                    || other.convexHullApproximation != convexHullApproximation || other.numTrianglesDecimatedMesh != numTrianglesDecimatedMesh) return false;
            return true;
        }

        @Override
        public final int hashCode() {
            // Same scheme as HACD: hash = 32 * hash + field, folded to an int at the end.
            long hash = 1;
            hash += 31L * hash + Float.floatToIntBits(maxConcavity);
            hash += 31L * hash + Float.floatToIntBits(alpha);
            hash += 31L * hash + Float.floatToIntBits(beta);
            hash += 31L * hash + Float.floatToIntBits(gamma);
            hash += 31L * hash + Float.floatToIntBits(delta);
            hash += 31L * hash + Float.floatToIntBits(minVolumePerConvexHull);
            hash += 31L * hash + resolution;
            hash += 31L * hash + maxVerticesPerConvexHull;
            hash += 31L * hash + depth;
            hash += 31L * hash + planeDownsampling;
            hash += 31L * hash + convexHullDownsampling;
            // Unlike HACD, booleans map to 1 for true and 0 for false.
            hash += 31L * hash + (pca ? 1 : 0);
            hash += 31L * hash + mode;
            hash += 31L * hash + (convexHullApproximation ? 1 : 0);
            hash += 31L * hash + numTrianglesDecimatedMesh;
            return (int)(hash ^ (hash >> 32));
        }
    }

    /**
     * Parallel to offsets: index i in both lists refers to the same hull.
     */
    private final Array<Vec3Array> convexHulls;
    private final Array<Vec3> offsets;

    /**
     * Internal constructor.
     * 
     * @see PhysicWorld
     * @see CollisionShape
     */
    protected ConvexDecomposition() {
        convexHulls = new Array<>();
        offsets = new Array<>();
    }

    /**
     * Entries are a flat list of xyz triples; the offset is stored with the hull.
     */
    protected final void add(final float[] entries, final float offsetX, final float offsetY, final float offsetZ) {
        // Null, empty or non-triple arrays are skipped without error, so indexes count only
        // accepted hulls and both lists keep the same length.
        if (entries == null || entries.length % 3 != 0 || entries.length == 0) return;

        convexHulls.add(new Vec3Array(entries));
        offsets.add(new Vec3(offsetX, offsetY, offsetZ));
    }

    public final Vec3Array getConvexHull(final int index) {
        return convexHulls.get(index);
    }

    /**
     * Returns the amount of decomposed convex hulls.
     */
    public final int getNumConvexHulls() {
        return convexHulls.size();
    }

    public final int getNumPoints() {
        // Sums hull.length over all hulls; 0 when there are none.
        int numPoints = 0;

        for (final Vec3Array hull : convexHulls) {
            numPoints += hull.length;
        }

        return numPoints;
    }

    public final Vec3 getOffset(final int index) {
        return offsets.get(index);
    }
}
