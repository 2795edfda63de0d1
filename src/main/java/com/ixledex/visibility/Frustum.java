package com.ixledex.visibility;

import com.ixledex.camera.View;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;

/**
 * Encapsulates the frustum described by a view and projection matrix combination.
 */
public class Frustum {

    /**
     * The number of planes, indexed 0-5 below.
     */
    protected static final int NUM_PLANES = 6;
    /**
     * Index number (0-5) of the right plane of this frustum.
     */
    public static final int RIGHT_PLANE = 0;
    /**
     * Index number (0-5) of the left plane of this frustum.
     */
    public static final int LEFT_PLANE = 1;
    /**
     * Index number (0-5) of the bottom plane of this frustum.
     */
    public static final int BOTTOM_PLANE = 2;
    /**
     * Index number (0-5) of the top plane of this frustum.
     */
    public static final int TOP_PLANE = 3;
    /**
     * Index number (0-5) of the far plane of this frustum.
     */
    public static final int FAR_PLANE = 4;
    /**
     * Index number (0-5) of the near plane of this frustum.
     */
    public static final int NEAR_PLANE = 5;
    /**
     * The projection matrix used to create this frustum.
     */
    private final Mat4x4 projection;
    /**
     * The modelview matrix used to create this frustum.
     */
    private final Mat4x4 view;
    /**
     * The six planes of this frustum.
     */
    private final Plane[] planes;

    /**
     * Creates a 6-sided frustum with empty matrices and planes.
     */
    public Frustum() {
        this.projection = new Mat4x4();
        this.view = new Mat4x4();
        this.planes = new Plane[NUM_PLANES];
        for (int i = 0; i < NUM_PLANES; i++) {
            this.planes[i] = new Plane();
        }
    }

    /**
     * Dividing d by the normal's length keeps the same plane while making plane distances true
     * distances. A zero-length normal leaves d as is.
     */
    private final void setPlane(int planeID, Vec3 normal, float nx, float ny, float nz, float d) {
        Plane plane = this.planes[planeID];
        normal.set(nx, ny, nz);
        float magnitude = normal.normalize();
        if (magnitude != 0) {
            d /= magnitude;
        }
        plane.setNormal(normal);
        plane.setD(d);
    }

    public final Plane getPlane(int planeID) {
        return this.planes[planeID];
    }

    public final void getProjexction(Mat4x4 mat4) {
        mat4.set(this.projection);
    }

    public final void getView(Mat4x4 mat4) {
        mat4.set(this.view);
    }

    public final void set(Frustum frustum) {
        this.projection.set(frustum.projection);
        this.view.set(frustum.view);
        for (int i = 0; i < NUM_PLANES; i++) {
            this.planes[i].set(frustum.planes[i]);
        }
    }

    public final void update(View view) {
        update(view.projection.getMatrix(), view.modelview.getMatrix());
    }

    public final void update(Mat4x4 projection, Mat4x4 view) {
        this.projection.set(projection);
        this.view.set(view);
        
        Mat4x4 tmp = MemoryAllocator.allocMat();
        Vec3 normal = MemoryAllocator.allocVec3();
        
        tmp.multiplyProjectionModelview(projection, view);

        float a, b, c;
        // Right clipping plane.
        a = tmp.m[3] - tmp.m[0];
        // In column-major storage, m[3], m[7], m[11], m[15] is the fourth row. Each plane is that
        // row plus or minus row 1 (x), 2 (y) or 3 (z), which gives normals facing into the
        // frustum, matching the positive-is-inside tests.
        b = tmp.m[7] - tmp.m[4];
        c = tmp.m[11] - tmp.m[8];
        float d = tmp.m[15] - tmp.m[12];
        setPlane(RIGHT_PLANE, normal, a, b, c, d);
        // Left clipping plane.
        a = tmp.m[3] + tmp.m[0];
        b = tmp.m[7] + tmp.m[4];
        c = tmp.m[11] + tmp.m[8];
        d = tmp.m[15] + tmp.m[12];
        setPlane(LEFT_PLANE, normal, a, b, c, d);
        // Bottom clipping plane.
        a = tmp.m[3] + tmp.m[1];
        b = tmp.m[7] + tmp.m[5];
        c = tmp.m[11] + tmp.m[9];
        d = tmp.m[15] + tmp.m[13];
        setPlane(BOTTOM_PLANE, normal, a, b, c, d);
        // Top clipping plane.
        a = tmp.m[3] - tmp.m[1];
        b = tmp.m[7] - tmp.m[5];
        c = tmp.m[11] - tmp.m[9];
        d = tmp.m[15] - tmp.m[13];
        setPlane(TOP_PLANE, normal, a, b, c, d);
        // Far clipping plane.
        a = tmp.m[3] - tmp.m[2];
        b = tmp.m[7] - tmp.m[6];
        c = tmp.m[11] - tmp.m[10];
        d = tmp.m[15] - tmp.m[14];
        setPlane(FAR_PLANE, normal, a, b, c, d);
        // Near clipping plane.
        a = tmp.m[3] + tmp.m[2];
        b = tmp.m[7] + tmp.m[6];
        c = tmp.m[11] + tmp.m[10];
        d = tmp.m[15] + tmp.m[14];
        setPlane(NEAR_PLANE, normal, a, b, c, d);
        
        MemoryAllocator.free(tmp);
        MemoryAllocator.free(normal);
    }
}
