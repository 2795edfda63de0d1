package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.MemoryAllocator;

import java.util.Random;

/**
 * Computes visibility volumes (box, sphere, cylinder or capsule) that enclose
 * a set of points.
 *
 */
public abstract class VolumeComputer {

    // Minimal enclosing spheres and circles are found incrementally from a set of
    // support points; the index tables below list the candidate support subsets.

    private static final BoxComputer BOX_COMPUTER = new BoxComputer();

    private static final SphereComputer SPHERE_COMPUTER = new SphereComputer();

    private static final CylinderComputer CYLINDER_COMPUTER = new CylinderComputer();

    private static final CapsuleComputer CAPSULE_COMPUTER = new CapsuleComputer();

    /**
     * Each row lists indices into the support array. The highest index in a table (4 here) is the
     * point just added, and rows holding it come first. growSphere keeps a containing candidate
     * only when its radius is strictly smaller, so on equal radii an earlier row wins.
     */
    static final int[][] SUBSETS_UP_TO_FOUR = {
        { 0, 4 }, { 1, 4 }, { 2, 4 }, { 3, 4 }, { 0, 1, 4 }, { 0, 2, 4 }, { 0, 3, 4 }, { 1, 2, 4 }, { 1, 3, 4 }, { 2, 3, 4 },
        { 0, 1, 2, 4 }, { 0, 1, 3, 4 }, { 0, 2, 3, 4 }, { 1, 2, 3, 4 },
        { 0, 1 }, { 0, 2 }, { 0, 3 }, { 1, 2 }, { 1, 3 }, { 2, 3 }, { 0, 1, 2 }, { 0, 1, 3 }, { 0, 2, 3 }, { 1, 2, 3 }, { 0, 1, 2, 3 }
    };

    /**
     * Used when three support points are held; index 3 is the new point. growSphereXZ skips the
     * four-element rows, since a circle keeps at most three.
     */
    static final int[][] SUBSETS_UP_TO_THREE = {
        { 0, 3 }, { 1, 3 }, { 2, 3 }, { 0, 1, 3 }, { 0, 2, 3 }, { 1, 2, 3 }, { 0, 1, 2, 3 },
        { 0, 1 }, { 0, 2 }, { 1, 2 }, { 0, 1, 2 }
    };

    /**
     * Used when two support points are held; index 2 is the new point.
     */
    static final int[][] SUBSETS_TWO_AND_THREE = {
        { 0, 2 }, { 1, 2 }, { 0, 1, 2 }, { 0, 1 }
    };

    /**
     * Computes the visibility volume that has the desired properties. The volume is
     * computes so that all the provided input localSpacePos are contained within it.
     *
     * @param type    The requested type of the volume.
     * @param localSpacePos The set of Vec3's describing a bounding area that the volume
     *                should contain.
     *
     * @return Returns the computed visibility volume.
     */
    public static IVolume<?> compute(VolumeType type, Vec3Array localSpacePos){
        return compute(type, localSpacePos, localSpacePos.length);
    }

    /**
     * Computes the visibility volume that has the desired properties. The volume is
     * computes so that all the provided input localSpacePos are contained within it.
     *
     * @param type    The requested type of the volume.
     * @param localSpacePos The set of Vec3's describing a bounding area that the volume
     *                should contain.
     * @param vertexCount The number of vertices inside the {@link Vec3Array}.
     *
     * @return Returns the computed visibility volume, or null if the array is null or
     *         holds fewer than vertexCount vertices.
     */
    public static IVolume<?> compute(VolumeType type, Vec3Array localSpacePos, int vertexCount) {
        // A vertexCount beyond the array length yields null rather than an exception.
        if(localSpacePos == null || localSpacePos.length < vertexCount){
            return null;
        }
        VolumeComputer volumeComputer = null;

        if(type == VolumeType.BOX){
            volumeComputer = BOX_COMPUTER;
        }else if(type == VolumeType.SPHERE){
            volumeComputer = SPHERE_COMPUTER;
        }else if(type == VolumeType.CYLINDER){
            volumeComputer = CYLINDER_COMPUTER;
        }else if(type == VolumeType.CAPSULE){
            volumeComputer = CAPSULE_COMPUTER;
        }

        // Only the four listed types select a computer. Any other value, null included, leaves
        // volumeComputer null, and this call throws NullPointerException.
        return volumeComputer.computeVolume(localSpacePos, vertexCount);
    }

    /**
     * Computes the volume.
     *
     * @param vertices The vertices where the volume has to contain.
     * @param vertexCount The number of vertices inside the {@link Vec3Array}.
     *
     * @return Returns the computed visibility volume.
     */
    abstract IVolume<?> computeVolume(Vec3Array vertices, int vertexCount);

    /**
     * A utility class used to compute a visibility volume with the box
     * visibility type.
     *
     */
    static final class BoxComputer extends VolumeComputer {

        private BoxComputer() {}

        @Override
        final IVolume<?> computeVolume(Vec3Array vertices, int vertexCount) {
            Box box = Box.notInitialized();

            Vec3 min = box.getMin();
            Vec3 max = box.getMax();

            Vec3 currentVertex = new Vec3();

            for(int i = 0; i < vertexCount; ++i){
                vertices.get(i, currentVertex);
                min.min(min, currentVertex);
                max.max(max, currentVertex);
            }

            return box;
        }
    }

    /**
     * A utility class used to compute a visibility volume with the sphere
     * visibility type.
     *
     */
    static final class SphereComputer extends VolumeComputer {

        private SphereComputer() {}

        @Override
        final IVolume<?> computeVolume(Vec3Array vertices, int vertexCount) {
            Vec3 currentVertex = new Vec3();

            Box box = Box.notInitialized();

            Vec3 min = box.getMin();
            Vec3 max = box.getMax();

            for(int i = 0; i < vertexCount; ++i){
                vertices.get(i, currentVertex);
                min.min(min, currentVertex);
                max.max(max, currentVertex);
            }

            Sphere sphere = Sphere.empty();
            Sphere s = Sphere.empty();

            // Four support points at most, plus one slot for the candidate being added.
            Vec3[] p = new Vec3[5];
            int[] n = new int[1];

            Vec3 vertInQuestion;

            // Each vertex gets its own Vec3 so support points can be kept in p and matched by
            // reference below without a shared scratch vector overwriting them.
            Vec3[] points = new Vec3[vertexCount];

            for(int i = 0; i < points.length; ++i){
                points[i] = new Vec3();
                vertices.get(i, points[i]);
            }

            // Visiting the points in random order keeps the incremental search away from a
            // worst-case ordering. Which of several near-equal spheres results depends on the
            // random source.
            shuffle(points);

            // At least one vertex is required: with vertexCount 0 this index throws. With exactly
            // one, i starts at 0, equal to f, so the loop never runs and the result is a
            // zero-radius sphere at that point.
            p[0] = points[0];

            n[0] = 1;

            initSphereAtPoint(s, p[0]);

            // Set initial sphere.
            sphere.set(s);

            // Traverse all vertices.
            int i = 1 % vertexCount;

            // Index of the last vertex that enlarged the sphere; the loop ends after a
            // full pass without growth.
            int f = 0;

            boolean inSphere,
                    inSupport;

            // Test all vertizes.
            while(i != f){
                vertInQuestion = points[i];

                inSphere = false;
                inSupport = false;

                int supportPointCount = n[0];

                for(int u = 0; u < supportPointCount && !inSupport; ++u){
                    Vec3 supportPoint = p[u];

                    // Points within a squared distance of 1e-5 (about 0.0032 apart) count as that
                    // support point. This keeps near duplicates from entering the support set,
                    // where a three- or four-point construction with a repeated point finds no
                    // sphere.
                    inSupport |= vertInQuestion == supportPoint || vertInQuestion.distanceSqr(supportPoint) <= 1e-5f;
                }

                if(!inSupport && !containsPoint(sphere, vertInQuestion)){
                    inSphere = false;
                }else{
                    inSphere = true;
                }

                // Not in support points and not in sphere.
                if(!inSphere && !inSupport){
                    // The candidate is stored right after the current support points, at the index
                    // the subset tables treat as the new point.
                    p[n[0]] = vertInQuestion;
                    switch(n[0]){

                        // Two support points need no search; the switch below builds the sphere on
                        // them as a diameter.
                        case 1:
                            n[0] = 2;
                            break;
                        case 2:
                            growSphere(s, p, n, SUBSETS_TWO_AND_THREE);
                            break;
                        case 3:
                            growSphere(s, p, n, SUBSETS_UP_TO_THREE);
                            break;
                        case 4:
                            growSphere(s, p, n, SUBSETS_UP_TO_FOUR);
                            break;
                    }

                    // Calculate the new sphere based on the support points.
                    switch(n[0]){
                        case 1:
                            initSphereAtPoint(s, p[0]);
                            break;
                        case 2:
                            sphereFromTwoPoints(s, p[0], p[1]);
                            break;
                        case 3:
                            sphereFromThreePoints(s, p[0], p[1], p[2]);
                            break;
                        case 4:
                            sphereFromFourPoints(s, p[0], p[1], p[2], p[3]);
                            break;
                    }

                    // growSphere leaves s holding whichever candidate it tried last, so the switch
                    // above rebuilds s from the chosen support points before this test. Radii are
                    // still squared here, which keeps the comparison order intact.
                    if(s.getRadius() > sphere.getRadius()){
                        sphere.set(s);
                        // Marking this index restarts the count: the loop now runs until it wraps
                        // back here without another increase.
                        f = i;
                    }
                }

                ++i;
                i %= vertexCount;
            }

            // Radii are squared distances throughout the search; only the final value is turned
            // into a real radius.
            sphere.setRadius(MathFunc.sqrt(sphere.getRadius()));

            return sphere;
        }
    }

    /**
     * A utility class used to compute a visibility volume with the cylinder
     * visibility type.
     *
     */
    static final class CylinderComputer extends VolumeComputer {

        private CylinderComputer() {}

        @Override
        final IVolume<?> computeVolume(Vec3Array vertices, int vertexCount) {
            float min = Float.MAX_VALUE,
                max = -Float.MAX_VALUE;

            Vec3 vertex = new Vec3();

            for(int i = 0; i < vertexCount; ++i){
                vertices.get(i, vertex);

                float vertHeight = vertex.y;

                min = MathFunc.min(min, vertHeight);
                max = MathFunc.max(max, vertHeight);
            }

            Sphere sphere = Sphere.empty();
            Sphere s = Sphere.empty();

            // Three support points define a circle, plus one slot for the candidate.
            Vec3[] p = new Vec3[4];
            int[] n = new int[1];

            Vec3 vertInQuestion;

            Vec3[] points = new Vec3[vertexCount];

            for(int i = 0; i < points.length; ++i){
                points[i] = new Vec3();
                vertices.get(i, points[i]);
            }

            shuffle(points);

            p[0] = points[0];

            n[0] = 1;

            // The circle lives in the XZ plane; y is zeroed here and replaced once the height
            // range is known.
            sphereFromPointXZ(s, p[0]);

            // Set initial sphere.
            sphere.set(s);

            // Traverse all vertices.
            int i = 1 % vertexCount;

            // Index of the last vertex that enlarged the circle; the loop ends after a
            // full pass without growth.
            int f = 0;

            boolean inSphere,
                    inSupport;

            // Test all vertizes.
            while(i != f){
                vertInQuestion = points[i];

                inSphere = false;
                inSupport = false;

                int supportPointCount = n[0];

                for(int u = 0; u < supportPointCount && !inSupport; ++u){
                    Vec3 supportPoint = p[u];

                    // The duplicate test is measured in XZ only, so points differing only in y
                    // count as one.
                    inSupport |= vertInQuestion == supportPoint || distanceSqrXZ(vertInQuestion, supportPoint) <= 1e-5f;
                }

                if(!inSupport && !containsPointXZ(sphere, vertInQuestion)){
                    inSphere = false;
                }else{
                    inSphere = true;
                }

                // Not in support points and not in sphere.
                if(!inSphere && !inSupport){
                    p[n[0]] = vertInQuestion;
                    switch(n[0]){

                        case 1:
                            n[0] = 2;
                            break;
                        case 2:
                            growSphereXZ(s, p, n, SUBSETS_TWO_AND_THREE);
                            break;
                        case 3:
                            growSphereXZ(s, p, n, SUBSETS_UP_TO_THREE);
                            break;
                    }

                    // Calculate the new sphere based on the support points.
                    switch(n[0]){
                        case 1:
                            sphereFromPointXZ(s, p[0]);
                            break;
                        case 2:
                            sphereFromTwoPointsXZ(s, p[0], p[1]);
                            break;
                        case 3:
                            sphereFromThreePointsXZ(s, p[0], p[1], p[2]);
                            break;
                    }

                    if(s.getRadius() > sphere.getRadius()){
                        sphere.set(s);
                        f = i;
                    }
                }

                ++i;
                i %= vertexCount;
            }

            sphere.setRadius(MathFunc.sqrt(sphere.getRadius()));

            Vec3 center = new Vec3();

            center.set(sphere.getCenter());

            float radius = sphere.getRadius();

            // Construct the cylinder.
            center.y = min;

            // center.y is the lowest vertex height and the height is the full y range: y from 2 to
            // 5 gives 2 and 3.
            return new Cylinder(center, radius, max - min);
        }
    }

    /**
     * A utility class used to compute a visibility volume with the capsule
     * visibility type.
     *
     */
    static final class CapsuleComputer extends VolumeComputer {

        private CapsuleComputer() {}

        @Override
        final IVolume<?> computeVolume(Vec3Array vertices, int vertexCount) {
            Vec3 currentVertex = new Vec3();

            Box box = Box.notInitialized();

            Vec3 min = box.getMin();
            Vec3 max = box.getMax();

            for(int i = 0; i < vertexCount; ++i){
                vertices.get(i, currentVertex);
                min.min(min, currentVertex);
                max.max(max, currentVertex);
            }

            Vec3 center = new Vec3();
            Vec3 vertex = new Vec3();

            Sphere sphere = Sphere.empty();
            Sphere s = Sphere.empty();

            Vec3[] p = new Vec3[4];
            int[] n = new int[1];

            Vec3 vertInQuestion;

            Vec3[] points = new Vec3[vertexCount];

            for(int i = 0; i < points.length; ++i){
                points[i] = new Vec3();
                vertices.get(i, points[i]);
            }

            shuffle(points);

            p[0] = points[0];

            n[0] = 1;

            sphereFromPointXZ(s, p[0]);

            // Set initial sphere.
            sphere.set(s);

            // Traverse all vertices.
            int i = 1 % vertexCount;

            // Index of the last vertex that enlarged the circle; the loop ends after a
            // full pass without growth.
            int f = 0;

            boolean inSphere,
                    inSupport;

            // Test all vertizes.
            while(i != f){
                vertInQuestion = points[i];

                inSphere = false;
                inSupport = false;

                int supportPointCount = n[0];

                for(int u = 0; u < supportPointCount && !inSupport; ++u){
                    Vec3 supportPoint = p[u];

                    inSupport |= vertInQuestion == supportPoint || distanceSqrXZ(vertInQuestion, supportPoint) <= 1e-5f;
                }

                if(!inSupport && !containsPointXZ(sphere, vertInQuestion)){
                    inSphere = false;
                }else{
                    inSphere = true;
                }

                // Not in support points and not in sphere.
                if(!inSphere && !inSupport){
                    p[n[0]] = vertInQuestion;
                    switch(n[0]){

                        case 1:
                            n[0] = 2;
                            break;
                        case 2:
                            growSphereXZ(s, p, n, SUBSETS_TWO_AND_THREE);
                            break;
                        case 3:
                            growSphereXZ(s, p, n, SUBSETS_UP_TO_THREE);
                            break;
                    }

                    // Calculate the new sphere based on the support points.
                    switch(n[0]){
                        case 1:
                            sphereFromPointXZ(s, p[0]);
                            break;
                        case 2:
                            sphereFromTwoPointsXZ(s, p[0], p[1]);
                            break;
                        case 3:
                            sphereFromThreePointsXZ(s, p[0], p[1], p[2]);
                            break;
                    }

                    if(s.getRadius() > sphere.getRadius()){
                        sphere.set(s);
                        f = i;
                    }
                }

                ++i;
                i %= vertexCount;
            }

            sphere.setRadius(MathFunc.sqrt(sphere.getRadius()));

            center.set(sphere.getCenter());

            float radius = sphere.getRadius();

            // Compute the lower and upper sphere centers of the capsule.
            Vec3 yMinP = center.clone();

            // yMinP starts at the top and yMaxP at the bottom, so the first vertex sets both.
            yMinP.y = Float.MAX_VALUE;

            Vec3 yMaxP = center.clone();

            yMaxP.y = -Float.MAX_VALUE;

            Vec3 dist = new Vec3();

            // Second pass, in the original order: for each vertex beyond them, it slides the upper
            // center up and the lower center down along the axis. The radius from the XZ circle
            // stays fixed.
            for(i = 0; i < vertexCount; ++i){
                vertices.get(i, vertex);

                float vertHeight = vertex.y;

                // Only do math if the vertex is higher than the current maximum.
                if(vertHeight > yMaxP.y){

                    // Check if the vertex is more than a radius above the upper center.
                    if(vertHeight - radius > yMaxP.y){
                        yMaxP.y = vertHeight - radius;
                    }

                    // Check if the vertex lies outside the sphere around the upper center.
                    dist.subtract(vertex, yMaxP);

                    if(dist.magnitude() > radius){ // It is outside.
                        float distY = dist.y;

                        // The center moves up until the vertex lies on its sphere: the x and z
                        // offset is within the radius, so the y offset left is
                        // sqrt(radius^2 - x^2 - z^2).
                        yMaxP.y += distY - MathFunc.sqrt(MathFunc.max(radius * radius - dist.x * dist.x - dist.z * dist.z, 0));
                    }
                }

                // Only do math if the vertex is lower than the current minimum.
                if(vertHeight < yMinP.y){

                    // Check if the vertex is more than a radius below the lower center.
                    if(vertHeight + radius < yMinP.y){
                        yMinP.y = vertHeight + radius;
                    }

                    // Check if the vertex lies outside the sphere around the lower center.
                    dist.subtract(vertex, yMinP);

                    if(dist.magnitude() > radius){ // It is outside.
                        float distY = dist.y;

                        yMinP.y += distY + MathFunc.sqrt(MathFunc.max(radius * radius - dist.x * dist.x - dist.z * dist.z, 0));
                    }
                }
            }

            // Create the capsule.
            float height = MathFunc.max(yMaxP.y - yMinP.y, 0);

            // The center is the bottom of the lower cap. If the two centers crossed, height is
            // clamped to 0. Example: radius 2 with axis points at y 0 and 1 leaves yMaxP.y -1 and
            // yMinP.y 2, giving height 0 and center.y -3.
            center.y = MathFunc.min(yMinP.y, yMaxP.y) - radius;

            return new Capsule(center, radius, height);
        }
    }

    /**
     * Replaces the support points a[0..pn[0]-1] plus the new point a[pn[0]] with the subset from p
     * whose sphere is smallest while containing all of them. If no subset contains them all, it
     * takes the subset whose points exceed its squared radius the least. On return pn[0] is the
     * subset size, and s holds the last candidate tried, not the chosen one.
     */
    static final void growSphere(Sphere s, Vec3[] a, int[] pn, int[][] p){
        int n = pn[0];

        // n now counts the old support points plus the new one, so the containment checks below
        // cover a[0..n-1].
        n++;

        float r2 = Float.MAX_VALUE;
        float err = Float.MAX_VALUE;

        int s1 = -1, s2 = -1;

        for(int i = 0; i < p.length; i++){
            int[] dimSubset = p[i];

            int ld = dimSubset.length;

            switch(ld){
                case 2:
                    sphereFromTwoPoints(s, a[dimSubset[0]], a[dimSubset[1]]);
                    break;
                case 3:
                    sphereFromThreePoints(s, a[dimSubset[0]], a[dimSubset[1]], a[dimSubset[2]]);
                    break;
                case 4:
                    sphereFromFourPoints(s, a[dimSubset[0]], a[dimSubset[1]], a[dimSubset[2]], a[dimSubset[3]]);
                    break;
                default:
                    continue;
            }

            // Float.MAX_VALUE marks collinear or coplanar subsets that define no sphere.
            if(s.getRadius() == Float.MAX_VALUE){
                continue;
            }

            if(s.getRadius() < r2){
                boolean onSphere = false;

                switch(n){
                    case 3: {
                        onSphere = containsPoint(s, a[0]) && containsPoint(s, a[1]) && containsPoint(s, a[2]);
                        break;
                    }
                    case 4: {
                        onSphere = containsPoint(s, a[0]) && containsPoint(s, a[1]) && containsPoint(s, a[2]) && containsPoint(s, a[3]);
                        break;
                    }
                    case 5: {
                        onSphere = containsPoint(s, a[0]) && containsPoint(s, a[1]) && containsPoint(s, a[2]) && containsPoint(s, a[3]) && containsPoint(s, a[4]);
                        break;
                    }
                }

                if(onSphere){
                    r2 = s.getRadius();
                    s1 = i;

                    continue;
                }
            }

            // Fallback score for candidates that do not contain every point: the largest squared
            // distance minus the squared radius.
            float maxDist = Float.MAX_VALUE;

            switch(n){
                case 3:
                    maxDist = maxDistanceSqr(s, a[0], a[1], a[2]);
                    break;
                case 4:
                    maxDist = maxDistanceSqrOfFour(s, a[0], a[1], a[2], a[3]);
                    break;
                case 5:
                    Vec3 a0 = a[0],
                        a1 = a[1],
                        a2 = a[2],
                        a3 = a[3],
                        a4 = a[4];

                    maxDist = MathFunc.max(MathFunc.max(distanceSqrToCenter(s, a0), distanceSqrToCenter(s, a1)), MathFunc.max(distanceSqrToCenter(s, a2), distanceSqrToCenter(s, a3)));
                    maxDist = MathFunc.max(maxDist, distanceSqrToCenter(s, a4));
                    break;
            }

            float err2 = maxDist - s.getRadius();

            if(err2 < err){
                s2 = i;
                err = err2;
            }
        }

        // A containing subset always wins over the least-error fallback.
        if(s1 != -1){
            s2 = s1;
        }

        int[] subset = p[s2];

        setSupportPoints(a, pn, subset);
    }

    static final void shuffle(Vec3[] arr){
        Random r = MathFunc.random();

        // Fisher–Yates: index ranges over 0..i, so an element may stay in place.
        for(int i = arr.length - 1; i > 0; i--){
            int index = r.nextInt(i + 1);

            Vec3 a = arr[i];

            arr[i] = arr[index];
            arr[index] = a;
        }
    }

    /**
     * All source points are read before any slot is written, so a subset such as {1, 3} copies
     * a[1] and a[3] into slots 0 and 1 without reading an overwritten slot. Slots past the new
     * count are left as they are and ignored.
     */
    private static final void setSupportPoints(Vec3[] a, int[] pn, int[] subset){
        switch(subset.length){
            case 2:
                Vec3 a0 = a[subset[0]],
                    a1 = a[subset[1]];

                a[0] = a0;
                a[1] = a1;

                break;
            case 3:
                Vec3 a3 = a[subset[0]],
                    a4 = a[subset[1]],
                    a5 = a[subset[2]];

                a[0] = a3;
                a[1] = a4;
                a[2] = a5;

                break;
            case 4:

                Vec3 a6 = a[subset[0]],
                        a7 = a[subset[1]],
                        a8 = a[subset[2]],
                        a9 = a[subset[3]];

                a[0] = a6;
                a[1] = a7;
                a[2] = a8;
                a[3] = a9;

                break;
        }

        pn[0] = subset.length;
    }

    static final void initSphereAtPoint(Sphere s, Vec3 p){
        s.getCenter().set(p);
        s.setRadius(0);
    }

    private static final float distanceSqrToCenter(Sphere s, Vec3 a){
        return s.getCenter().distanceSqr(a);
    }

    private static final float maxDistanceSqr(Sphere s, Vec3 a1, Vec3 a2, Vec3 a3){
        float distSqr1 = distanceSqrToCenter(s, a1),
                distSqr2 = distanceSqrToCenter(s, a2),
                distSqr3 = distanceSqrToCenter(s, a3);

        return MathFunc.max(MathFunc.max(distSqr1, distSqr2), distSqr3);
    }

    private static final float maxDistanceSqrOfFour(Sphere s, Vec3 a1, Vec3 a2, Vec3 a3, Vec3 a4){
        float distSqr1 = distanceSqrToCenter(s, a1),
                distSqr2 = distanceSqrToCenter(s, a2),
                distSqr3 = distanceSqrToCenter(s, a3),
                distSqr4 = distanceSqrToCenter(s, a4);

        return MathFunc.max(MathFunc.max(distSqr1, distSqr2), MathFunc.max(distSqr3, distSqr4));
    }

    /**
     * Compares the squared distance against the squared radius held during the search, with no
     * tolerance.
     */
    static final boolean containsPoint(Sphere s, Vec3 a){
        return distanceSqrToCenter(s, a) <= s.getRadius();
    }

    private static final float distanceSqrXZ(Vec3 a1, Vec3 a2){
        float m = a2.x - a1.x, n = a2.z - a1.z;

        return m * m + n * n;
    }

    private static final float distanceSqrXZToCenter(Sphere s, Vec3 a){
        return distanceSqrXZ(s.getCenter(), a);
    }

    private static final float maxDistanceSqrXZ(Sphere s, Vec3 a1, Vec3 a2, Vec3 a3){
        float distXZSqr1 = distanceSqrXZToCenter(s, a1),
                distXZSqr2 = distanceSqrXZToCenter(s, a2),
                distXZSqr3 = distanceSqrXZToCenter(s, a3);

        return MathFunc.max(MathFunc.max(distXZSqr1, distXZSqr2), distXZSqr3);
    }

    private static final boolean containsPointXZ(Sphere s, Vec3 a){
        return distanceSqrXZToCenter(s, a) <= s.getRadius();
    }

    private static final void sphereFromPointXZ(Sphere s, Vec3 p){
        s.getCenter().set(p.x, 0, p.z);
        s.setRadius(0);
    }

    private static final void sphereFromTwoPointsXZ(Sphere s, Vec3 a1, Vec3 a2){
        float x1 = a1.x,
                z1 = a1.z,
                x2 = a2.x,
                z2 = a2.z;

        // Determine middle and stuff.
        float xc = (x1 + x2) * 0.5f,
                zc = (z1 + z2) * 0.5f;

        float dx1 = x1 - xc,
                dz1 = z1 - zc,
                dx2 = x2 - xc,
                dz2 = z2 - zc;

        float distSqr1 = dx1 * dx1 + dz1 * dz1,
                distSqr2 = dx2 * dx2 + dz2 * dz2;

        // Both distances are equal in exact arithmetic; taking the larger keeps the radius from
        // falling below either one after rounding.
        float distSqrMax = MathFunc.max(distSqr1, distSqr2);

        // Create the resulting sphere.
        s.getCenter().set(xc, 0, zc);
        s.setRadius(distSqrMax);
    }

    static final void sphereFromTwoPoints(Sphere s, Vec3 a, Vec3 b){
        float x1 = a.x,
                y1 = a.y,
                z1 = a.z,
                x2 = b.x,
                y2 = b.y,
                z2 = b.z;

        // Determine middle and stuff.
        float xc = (x1 + x2) * 0.5f,
                yc = (y1 + y2) * 0.5f,
                zc = (z1 + z2) * 0.5f;

        float dx1 = x1 - xc,
                dy1 = y1 - yc,
                dz1 = z1 - zc,
                dx2 = x2 - xc,
                dy2 = y2 - yc,
                dz2 = z2 - zc;

        float distSqr1 = dx1 * dx1 + dy1 * dy1 + dz1 * dz1,
                distSqr2 = dx2 * dx2 + dy2 * dy2 + dz2 * dz2;

        // Example: (0,0,0) and (2,0,0) give center (1,0,0) and squared radius 1.
        float distSqrMax = MathFunc.max(distSqr1, distSqr2);

        // Create the resulting sphere.
        s.getCenter().set(xc, yc, zc);
        // The radius is stored squared, as every containment test expects.
        s.setRadius(distSqrMax);
    }

    private static final void sphereFromThreePointsXZ(Sphere s, Vec3 a1, Vec3 a2, Vec3 a3){
        float ax = a1.x,
                az = a1.z,
                bx = a2.x,
                bz = a2.z,
                cx = a3.x,
                cz = a3.z;

        // Edges from the first point to the other two.
        float a = bx - ax,
                b = bz - az,
                c = cx - ax,
                d = cz - az;

        // det is twice the signed area of the triangle; at or below 1e-5 the points count as
        // collinear. Example: (0,0), (2,0), (0,2) give det 4, center (1,1) and squared radius 2.
        float det = a * d - b * c;

        // If the points are not collinear.
        if(MathFunc.abs(det) > 0.00001f){
            float e = (a * a + b * b) * 0.5f,
                    f = (c * c + d * d) * 0.5f;

            // The circumcenter relative to the first point.
            float centerX = ax + (d * e - b * f) / det,
                    centerZ = az + (a * f - c * e) / det;

            // Create a sphere with the given center.
            s.getCenter().set(centerX, 0, centerZ);

            // Compute the squared radius.
            s.setRadius(maxDistanceSqrXZ(s, a1, a2, a3));
        }else{ // The points are collinear. It won't be possible to create a working sphere.

            // So set everything to zero.
            s.getCenter().setZero();
            // Float.MAX_VALUE is the marker growSphereXZ skips.
            s.setRadius(Float.MAX_VALUE);
        }
    }

    static final void sphereFromThreePoints(Sphere s, Vec3 a1, Vec3 a2, Vec3 a3){
        Vec3 a = MemoryAllocator.allocVec3(),
                b = MemoryAllocator.allocVec3(),
                n = MemoryAllocator.allocVec3();

        a.subtract(a1, a3);
        b.subtract(a2, a3);

        float aa = a.dot(a),
                ab = a.dot(b),
                bb = b.dot(b);

        // det is |a|²|b|² - (a·b)², the squared length of a × b. It scales with the fourth power
        // of size, so a right triangle with legs 0.1 gives det 0.0001 and is treated as collinear.
        float det = aa * bb - ab * ab;

        // If the points are not (nearly) collinear.
        if(MathFunc.abs(det) > 0.001f){
            float alpha, beta;

            float lambda1, lambda2, lambda3;

            // Vector a is the biggest
            if(aa >= bb){
                // Dividing by the longer edge's squared length keeps alpha and beta within [-1,
                // 1].
                alpha = ab / aa;
                beta = bb / aa;

                float r = (aa * aa) / det;

                lambda1 = (beta * 0.5f - alpha * (0.5f * beta)) * r;
                lambda2 = (0.5f * beta - 0.5f * alpha) * r;
            }else{ // Vector b is the biggest
                alpha = ab / bb;
                beta = aa / bb;

                float r = (bb * bb) / det;

                lambda1 = (0.5f * beta - alpha * 0.5f) * r;
                lambda2 = (0.5f * beta - 0.5f * beta * alpha) * r;
            }

            // The three weights sum to 1, so the center is an affine combination of the points.
            // Example: (2,0,0), (0,2,0), (0,0,0) give weights 0.5, 0.5, 0, center (1,1,0) and
            // squared radius 2.
            lambda3 = 1.0f - lambda1 - lambda2;

            Vec3 center = s.getCenter();

            center.multiply(a1, lambda1);
            center.addScale(center, a2, lambda2);
            center.addScale(center, a3, lambda3);

            s.setRadius(maxDistanceSqr(s, a1, a2, a3));
        }else{ // The points are (nearly) collinear.
            s.getCenter().setZero();
            s.setRadius(Float.MAX_VALUE);
        }

        MemoryAllocator.free(a);
        MemoryAllocator.free(b);
        MemoryAllocator.free(n);
    }

    static final void sphereFromFourPoints(Sphere s, Vec3 a1, Vec3 a2, Vec3 a3, Vec3 a4){
        Vec3 a = MemoryAllocator.allocVec3(),
                b = MemoryAllocator.allocVec3(),
                c = MemoryAllocator.allocVec3(),
                n = MemoryAllocator.allocVec3(),
                u = MemoryAllocator.allocVec3();

        Mat4x4 m = MemoryAllocator.allocMat();

        // Set a, b and c from a1, a2, a3 and a4.
        a.subtract(a1, a4);
        b.subtract(a2, a4);
        c.subtract(a3, a4);

        // Set m from a, b and c.
        m.m[0] = a.x;
        m.m[1] = a.y;
        m.m[2] = a.z;

        m.m[4] = b.x;
        m.m[5] = b.y;
        m.m[6] = b.z;

        m.m[8] = c.x;
        m.m[9] = c.y;
        m.m[10] = c.z;

        // Set the dot products of a, b, c.
        n.set(a.dot(a), b.dot(b), c.dot(c));

        n.multiply(0.5f);

        // The determinant scales with the cube of size. Edges of length 0.1 along the axes give
        // 0.001, which does not pass, so those points are treated as coplanar.
        float det = m.determinant3x3();

        if(MathFunc.abs(det) > 0.001f){ // Compute the inverse of the matrix.
            m.inverse3x3(m);

            // u ends up as the weights of a1, a2 and a3 for the circumcenter, with a4 taking the
            // rest so all four sum to 1.
            m.transformTransposed(u, n);
            m.transform(u, u);

            float lambda1 = u.x,
                    lambda2 = u.y,
                    lambda3 = u.z;

            Vec3 center = s.getCenter();

            center.multiply(a1, lambda1);
            center.addScale(center, a2, lambda2);
            center.addScale(center, a3, lambda3);
            // Example: (2,0,0), (0,2,0), (0,0,2), (0,0,0) give weights 0.5, 0.5, 0.5 and -0.5,
            // center (1,1,1) and squared radius 3.
            center.addScale(center, a4, 1.0f - lambda1 - lambda2 - lambda3);

            s.setRadius(maxDistanceSqrOfFour(s, a1, a2, a3, a4));
        }else{ // It is not possible to create a sphere from these four points.
            s.getCenter().setZero();
            s.setRadius(Float.MAX_VALUE);
        }

        // Frees come after the branch, so both paths return every vector and the matrix taken
        // above.
        MemoryAllocator.free(a);
        MemoryAllocator.free(b);
        MemoryAllocator.free(c);
        MemoryAllocator.free(n);
        MemoryAllocator.free(u);

        MemoryAllocator.free(m);
    }

    /**
     * XZ counterpart of growSphere with the same selection rules, using circles and XZ distances;
     * n is at most 4 here.
     */
    private static final void growSphereXZ(Sphere s, Vec3[] a, int[] pn, int[][] p){
        int n = pn[0];

        n++;

        float r2 = Float.MAX_VALUE;
        float err = Float.MAX_VALUE;

        int s1 = -1,
                s2 = -1;

        for(int i = 0; i < p.length; i++){
            int[] dimSubset = p[i];

            int ld = dimSubset.length;

            switch(ld){
                case 2:
                    sphereFromTwoPointsXZ(s, a[dimSubset[0]], a[dimSubset[1]]);
                    break;
                case 3:
                    sphereFromThreePointsXZ(s, a[dimSubset[0]], a[dimSubset[1]], a[dimSubset[2]]);
                    break;
                // Four-point rows are skipped, so a circle never keeps more than three support
                // points.
                default:
                    continue;
            }

            if(s.getRadius() == Float.MAX_VALUE){
                continue;
            }

            if(s.getRadius() < r2){
                boolean onSphere = false;

                switch(n){
                    case 3: {
                        onSphere = containsPointXZ(s, a[0]) && containsPointXZ(s, a[1]) && containsPointXZ(s, a[2]);
                        break;
                    }
                    case 4: {
                        onSphere = containsPointXZ(s, a[0]) && containsPointXZ(s, a[1]) && containsPointXZ(s, a[2]) && containsPointXZ(s, a[3]);
                        break;
                    }
                }

                if(onSphere){
                    r2 = s.getRadius();
                    s1 = i;

                    continue;
                }
            }

            float maxDist = Float.MAX_VALUE;

            switch(n){
                case 3:
                    maxDist = maxDistanceSqrXZ(s, a[0], a[1], a[2]);
                    break;
                case 4:
                    Vec3 a0 = a[0],
                        a1 = a[1],
                        a2 = a[2],
                        a3 = a[3];

                    maxDist = MathFunc.max(MathFunc.max(distanceSqrXZToCenter(s, a0), distanceSqrXZToCenter(s, a1)), MathFunc.max(distanceSqrXZToCenter(s, a2), distanceSqrXZToCenter(s, a3)));
                    break;
            }

            float err2 = maxDist - s.getRadius();

            if(err2 < err){
                s2 = i;
                err = err2;
            }
        }

        if(s1 != -1){
            s2 = s1;
        }

        int[] subset = p[s2];

        setSupportPoints(a, pn, subset);
    }

}
