/*
 * Holds the settings for one render pass, such as the draw mode bits, the bounding volume options,
 * the transparency alpha, the surface name, the picking state, the lights, the light model and the
 * clip planes. Public bit constants describe the render mode. Five private bits in a separate
 * flags field store the on/off switches, so they never mix with the mode bits. A new instance
 * starts with the shader on, picking limited to the root model, and the surface "surface".
 */
package com.ixledex.renderer;

import com.ixledex.light.ILight;
import com.ixledex.light.Lights;
import com.ixledex.math.Plane;
import com.ixledex.opengl.LightModel;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.util.Array;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

public class RenderOptions implements Cloneable {
    /**
     * Bits for setRenderMode that may be combined, for example Solid | Wired.
     */
    public static final int Solid = 1 << 0;
    public static final int Wired = 1 << 1;
    public static final int Point = 1 << 2;
    public static final int Transparent = 1 << 3;
    public static final int Outlining = 1 << 4;
    public static final int TBN = 1 << 12;
    public static final int Bone = 1 << 13;
    public static final int Joints = 1 << 14;
    public static final int JointsOrient = 1 << 15;
    public static final int SurfaceTransparent = 1 << 16;
    public static final int JointsBv = 1 << 17;

    /**
     * Bits for drawing bounding volumes, placed in the 8 to 10 range so they don't overlap the
     * mode bits above.
     */
    public static final int BVSolid = 1 << 8;
    public static final int BVWired = 1 << 9;
    public static final int BVTransparent = 1 << 10;

    private int renderMode = Solid;
    private int flags = 0;
    private float transparentAlpha = 0.2f;

    private String surface;

    private Picker picker;

    private Lights<?> lights;
    private LightModel lightModel;
    /**
     * The default shows oriented boxes, and only for visible objects.
     */
    private int boundingVolumeOptions = VolumeOptions.orientedVisibleObjectOnly(VolumeType.BOX);

    private Array<Plane> clipPlanes;

    public RenderOptions() {
        setUseShader(true);
        setSurface("surface");
        setPickingRootModelOnly(true);
    }

    public final int getBoundingVolumeOptions() {
        return boundingVolumeOptions;
    }

    public Array<Plane> getClipPlanes() {
        return clipPlanes;
    }

    public LightModel getLightModel() {
        return lightModel;
    }

    /**
     * The cast is unchecked. A caller asking for the wrong light type gets a ClassCastException
     * only when an element is used.
     */
    @SuppressWarnings("unchecked")
    public final <L extends ILight> Lights<L> getLights() {
        return (Lights<L>) lights;
    }

    public Picker getPickingPicker() {
        return picker;
    }

    public final int getRenderMode() {
        return renderMode;
    }

    public final String getSurface() {
        return surface;
    }

    public float getTransparentAlpha() {
        return transparentAlpha;
    }

    public final boolean isDrawBoundingVolume() {
        return (flags & BoundingBox) != 0;
    }

    public final boolean isDrawWorldAxis() {
        return (flags & WorldAxis) != 0;
    }

    public boolean isPicking() {
        return (flags & Picking) != 0;
    }

    public boolean isPickingRootModelOnly() {
        return (flags & PickingRootModelOnly) != 0;
    }

    public boolean isUseShader() {
        return (flags & UseShader) != 0;
    }

    public final void setBoundingVolumeOptions(int flags) {
        boundingVolumeOptions = flags;
    }

    public void setClipPlanes(Array<Plane> clipPlanes) {
        this.clipPlanes = clipPlanes;
    }

    public final void setDrawBoundingVolume(boolean flag) {
        if (flag)
            flags |= BoundingBox;
        else
            flags &= ~BoundingBox;
    }

    public final void setDrawWorldAxis(boolean flag) {
        if (flag)
            flags |= WorldAxis;
        else
            flags &= ~WorldAxis;
    }

    public void setLightModel(LightModel lightModel) {
        this.lightModel = lightModel;
    }

    public final void setLights(Lights<?> lights) {
        this.lights = lights;
    }

    public void setPicking(boolean flag) {
        if (flag)
            flags |= Picking;
        else
            flags &= ~Picking;
    }

    public void setPickingPicker(Picker picker) {
        this.picker = picker;
    }

    public void setPickingRootModelOnly(boolean flag) {
        if (flag)
            flags |= PickingRootModelOnly;
        else
            flags &= ~PickingRootModelOnly;
    }

    public final void setRenderMode(int mode) {
        renderMode = mode;
    }

    public final void setSurface(String surface) {
        // Null falls back to the default name "surface", so getSurface never returns null.
        this.surface = surface != null ? surface : "surface";
    }

    public void setTransparentAlpha(float alpha) {
        transparentAlpha = alpha;
    }

    public void setUseShader(boolean flag) {
        if (flag)
            flags |= UseShader;
        else
            flags &= ~UseShader;
    }

    /**
     * Private bits within the flags field, kept apart from the public renderMode bits. Each setter
     * sets its bit or clears it with the inverted mask.
     */
    private static final int BoundingBox = 2;
    private static final int WorldAxis = 1;
    private static final int Picking = 8;
    private static final int PickingRootModelOnly = 16;
    private static final int UseShader = 4;
}
