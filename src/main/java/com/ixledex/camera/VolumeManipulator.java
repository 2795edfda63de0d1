package com.ixledex.camera;

import com.ixledex.io.input.IInput;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.scene.SceneView;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

/**
 * Camera controller that orbits, strafes and zooms around the center
 * of a target volume, driven by mouse buttons and modifier keys.
 */
public class VolumeManipulator implements ICameraController {

    
    /**
     * Flag which indicates that the parameters of the controlled object
     * have changed since last call to {@link #hasChanged()}.
     */
    private boolean changed;

    /** The rotation quaternion. */
    private final Quat rotation;
    
    /** The translation vector. */
    private final Vec3 translation;
    

    /** 
     * The center of rotation in world coordinates.
     * Typically the center of the volume.
     */
    private final Vec3 center;

    /** 
     * Object volume.
     */
    private IBoundable volume;
    
    
    /** 
     * Restricts the XY rotation to the dominant drag axis when one axis
     * clearly outweighs the other.
     */
    private boolean axisLock = true;
    
    
    /** 
     * Mouse buttons and modifiers used for combined translation.
     */
    private int strafeButtons;
    
    /** 
     * Mouse buttons and modifiers used for zooming (in or out).
     */
    private int zoomButtons;
    
    /** 
     * Mouse buttons and modifiers for horizontal rotation. 
     */
    private int rotateXButton;
    
    /** 
     * Mouse buttons and modifiers used to rotate the camera around two axes.
     */
    private int rotateXYButton;
    
    /** 
     * Mouse buttons and modifiers used to rotate the camera along Z.
     */
    private int rotateZButton;
    
    
    /** 
     * Reuse this scratch vector to avoid creating intermediate ones.
     */
    private final Vec3 scratchVec = new Vec3();
    
    
    /**
     * Whether the user is currently manipulating the scene or not.
     */
    private boolean editing;
    
    
    /**
     * Whether the mouse is locked while manipulating the scene or not.
     */
    private boolean mouseControlledInEdition;
    
    
    private final Projection projection;
    private final Viewport viewport;
    
    
    private float zNear;

    private float zNearMin;

    private float zFar;

    private float zOffset;

    
    /**
     * Factor applied to positive zoom steps done through the mouse;
     * 0 leaves them unscaled.
     */
    private float zoomOutFactor;
    
    
    
    /**
     * @param projection_ the projection to control
     * @param viewport_ the viewport used to scale pointer movement
     */
    public VolumeManipulator(final Projection projection_, final Viewport viewport_) {
        this.projection = projection_;
        this.viewport = viewport_;
        this.rotation = new Quat();
        this.translation = new Vec3();
        this.center = new Vec3();
        
        this.volume = null;
        
        this.setStrafeButtons(true, false, true, false, false);
        this.setZoomButtons(false, false, true, false, false);
        this.setRotateZButton(true, false, false, false, true);
        this.setRotateXYButton(true, false, false, false, false);
        this.setRotateXButton(true, false, false, true, false);
        
        this.zoomOutFactor = 0;
        // Defaults: near 0.1, minimum near 0.000001, far 10, offset -1.
        this.setProjectionParameters(0.1f, 0.000001f, 10.0f, -1.0f);
    }

    
    public VolumeManipulator(final View view) {
        this(view.projection, view.viewport);
    }

    public VolumeManipulator(final SceneView view) {
        this(view.getProjection(), view.getViewport());
    }

    
    
    /**
     * Packs the pressed buttons and modifiers into bits 0x2, 0x4, 0x8, 0x10 and 0x20. The result
     * is 0 only when nothing is pressed. Bindings are matched by exact equality, so holding an
     * extra modifier selects no action.
     */
    private static int buttonMask(final boolean leftClick, final boolean middleClick, final boolean rightClick, 
                                  final boolean control, final boolean shift) {
        int result = 0;
        
        if (leftClick) { result = 0x2; }
        if (middleClick) { result |= 0x4; }
        if (rightClick) { result |= 0x8; }
        if (control) { result |= 0x10; }
        if (shift) { result |= 0x20; }
        
        return result;
    }
    
    
    private static final Box boxOf(final IBoundable surface) {
        return (surface == null) ? null
                : Volumes.asBox(surface.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX)));
    }
    

    
    /**
     * Synchronizes the center coordinate with the volume's actual center.
     * Typically called before any transformation methods that orbit other than
     * translation.
     */
    private void syncCenter(final IBoundable volume_) {
        final Box volume = boxOf(volume_);
        
        if (volume != null) {
            final Vec3 oldCenter = MemoryAllocator.allocVec3();
            oldCenter.set(this.center);
            volume.getCenter(this.center);
            
            // Keeps the matrix from getLookAt, T(t+c)·R·T(-c), unchanged while the center moves.
            // With d = old - new, the translation becomes t + d - R·d.
            final Vec3 difference = oldCenter.subtract(this.center);
            this.translation.add(difference);
            this.translation.subtract(this.rotation.rotate(oldCenter, difference));
            
            this.changed = true;
            // Every allocVec3 needs a matching free, so this runs on every path where the vector
            // was taken.
            MemoryAllocator.free(oldCenter);
        }
    }

    /**
     * Adjusts the projection's parameters. 
     */
    public final void adjustProjection() {
        this.projection.getPerspective().adjust(this, this.getVolume(), this.zNear, this.zNearMin, this.zFar, this.zOffset);
        this.changed = true;
    }

    
    /**
     * Marks the movement as discarded.
     */
    public final void discardEdition(final IInput input) {
        if (this.editing) {
            this.editing = false;
            
            // Releases the pointer only when this flag allowed it to be locked.
            if (this.mouseControlledInEdition) {
                input.lockPointer(null);
            }
        }
    }
    
    
    
    /**
     * Tries to adjust the position and zoom level (if the camera is orthographic) so the 
     * target volume's bounding box fits perfectly in the frustum, then returns whether the 
     * camera updated or not.
     * 
     * The camera will not be updated if the target volume is {@code null}.
     * 
     * @return {@code true} if the camera's parameters has been adjusted to fit the 
     *         target volume, otherwise {@code false}.
     */
    public boolean fitToFrustum() {
        return this.fitToFrustum(this.volume);
    }
 
    
    /**
     * Same as {@link #fitToFrustum()} but using an arbitrary bounding volume
     * instead of the previously configured.
     */
    public boolean fitToFrustum(final IBoundable volume_) {
        boolean updated = true;
        // Syncs even when the box turns out null; in that case syncCenter leaves the state
        // untouched and false is returned.
        this.syncCenter(volume_);
        
        final Box volume = boxOf(volume_);
        
        if (volume == null) {
            updated = false;
        }
        else {
            // a matrix only with rotation
            final Vec3 size = MemoryAllocator.allocVec3();
            final Mat4x4 rotation = MemoryAllocator.allocMat();
            volume.getSize(size);
            
            rotation.setRotation(this.rotation);
            // With the absolute rotation matrix, the box extents become the axis-aligned extents
            // of the rotated box. For example, a unit cube turned 45° about Z gets a width of
            // about 1.414.
            rotation.abs3x3();              // to avoid negative values on scaling
            rotation.transform(size, size); // to calculate the rotated box's size
            final float width = size.x;
            final float height = size.y;
            final float depth = size.z;
            
            MemoryAllocator.free(size);
            MemoryAllocator.free(rotation);
            
            final PerspectiveProjection perspective = this.projection.getPerspective();
            final float fovy = perspective.getFovYInRadians();
            
            // Uses whichever axis needs the camera farther away, then backs off by half the depth
            // to reach the front face. With fovY of 90° and a height of 2, this gives 2 / (1·2) =
            // 1 plus depth/2.
            final float distance = MathFunc.max(width / (MathFunc.tan(perspective.getFovXInRadians() / 2.0f) * 2.0f),
                                                height / (MathFunc.tan(fovy / 2.0f) * 2.0f)) + depth / 2.0f;
            
            // Overwrites the translation so the box center lies distance units along -Z. The
            // rotation is kept.
            volume.getCenter(this.translation);
            this.translation.multiply(-1);
            this.translation.z -= distance;
            
            if (this.projection.isOrthographic()) {
                final OrthographicProjection ortho = this.projection.getOrthographic();
                
                ortho.setZoom(MathFunc.max(width / (ortho.getRight() - ortho.getLeft()), 
                                           height / (ortho.getTop() - ortho.getBottom())));
            }
            
            this.changed = true;
        }

        return updated;
    }

    
    /**
     * Creates a new view matrix.
     * @param matrix a matrix where to store the result
     * @return the given {@code matrix}
     */
    @Override
    public Mat4x4 getLookAt(final Mat4x4 matrix) {
        // scratchVec is used twice. It holds t+c here and is then overwritten with -c below, so
        // the translation must be set before it is reused.
        matrix.setTranslationWorld(this.scratchVec.add(this.translation, this.center));
        matrix.setRotation(this.rotation);
        matrix.translateLocal(this.scratchVec.multiply(this.center, -1.0f));
        // Forces the homogeneous corner to 1 whatever the rotation and translation calls left
        // there.
        matrix.m[15] = 1.0f;
        
        return matrix;
    }

    
    /**
     * @return the projection
     */
    public final Projection getProjection() {
        return this.projection;
    }
  
    
    /**
     * @return the viewport
     */
    public final Viewport getViewport() {
        return this.viewport;
    }
  
    
    public IBoundable getVolume() {
        return this.volume;
    }
    
    
    /**
     * @return the manipulator's zoom out factor.
     */
    public final float getZoomOutFactor() {
        return this.zoomOutFactor;
    }
    
    
    /**
     * Tells whether the controller's state has been modified since the last
     * call to this method. Also, it sets the changed flag to {@code false}. 
     * 
     * @return {@code true} if the camera was modified since last call to 
     *         {@link #hasChanged()}, otherwise {@code false}.
     */
    public final boolean hasChanged() {
        // Read-and-clear, so each change is reported to only one caller.
        final boolean result = this.changed;
        this.changed = false;
        return result;
    }
    
    
    /**
     * @return Whether the user is currently manipulating the scene.
     */
    public final boolean isEditing() {
        return this.editing;
    }
    
    
    /**
     * @return Whether the user mouse is locked in edition mode.
     */
    public final boolean isMouseControlledInEdition() {
        return this.mouseControlledInEdition;
    }
    
    
    /**
     * Brings the center of rotation to the center of the world, which not 
     * necessarily be the center of the target volume. 
     */
    public void moveToCenter() {
        this.syncCenter(this.volume);
        // Makes t+c zero, which puts the rotation center at the world origin.
        this.translation.multiply(this.center, -1);
        this.changed = true;
    }
    
    
    @Override
    public void processInput(final SceneView sceneView, final IInput input) {
        final boolean leftClick = input.isButtonPressed(0) > 0;
        final boolean middleClick = input.isButtonPressed(1) > 0;
        final boolean rightClick = input.isButtonPressed(2) > 0;
        
        // key codes 17 (control) and 16 (shift)
        final int buttons = buttonMask(leftClick, middleClick, rightClick,
                                       input.isKeyPressed(17) > 0, 
                                       input.isKeyPressed(16) > 0);
        
        if (buttons == 0) {
            // no button pressed
            this.discardEdition(input);
        }
        else {
            // Drag deltas are read from one button only, in the priority left, right, middle.
            // Button 0 is the fallback when only modifiers are held.
            final int draggingButton = leftClick ? 0 :
                                       (rightClick ? 2 : 
                                       (middleClick ? 1 : 0));
            
            final Point mouseDistance = input.getPointerDrag(draggingButton);
            
            // The horizontal delta is negated, so every branch below works with -x.
            int dx = -mouseDistance.x;
            int dy = mouseDistance.y;
            
            // A zero drag does nothing, not even starting or ending an edit.
            if (dx != 0 || dy != 0) {
                this.changed = true;
            
                // an affected button, so it is being used
                if (leftClick | rightClick) {
                    if (!this.editing) {
                        this.editing = true;
                        
                        // Locks the pointer at a copy of its current position. discardEdition
                        // releases it only if this flag is still set.
                        if (this.mouseControlledInEdition) input.lockPointer(input.getPointer().clone());
                    }
                } else {
                    this.discardEdition(input);
                }
                
                
                final PerspectiveProjection perspective = this.projection.getPerspective();
                final OrthographicProjection ortho = this.projection.getOrthographic();
                
                // At most one action runs per call, tested in the order strafe, zoom, Z, XY, X.
                // The default bindings are 0xA, 0x8, 0x22, 0x2 and 0x12.
                if (this.strafeButtons == buttons) {
                    // compute the amount of strafe (on the near plane)
                    final Vec3 volumeCenter = new Vec3();
                    final Box boundingBox = boxOf(this.volume);
                    
                    // With no volume, the center stays at zero and the depth comes from the
                    // translation alone.
                    if (boundingBox != null) boundingBox.getCenter(volumeCenter);
                    
                    final float w = this.viewport.width;
                    final float h = this.viewport.height;
                    final float tx;
                    final float ty;
                    
                    if (this.projection.isPerspective()) {
                        final float znear = perspective.getZNear();
                        final float zdistance = -MathFunc.abs(volumeCenter.add(this.translation).z);
                        
                        // Plane size divided by viewport size gives world units per pixel at the
                        // volume's depth. This keeps strafing in step with the pointer at any
                        // distance.
                        tx = perspective.getPlaneSize(zdistance + znear).x / w;
                        ty = perspective.getPlaneSize(zdistance + znear).y / h;
                    } else {
                        final float factor = ortho.getZoom();
                        tx = -(ortho.getRight() - ortho.getLeft()) * factor / w;    // inverted, otherwise motion is unnatural
                        // Orthographic strafe is the visible width times the zoom, per pixel.
                        ty = factor * -(ortho.getTop() - ortho.getBottom()) / h;
                    }
                    
                    final Vec3 direction = new Vec3(tx * dx, ty * dy, 0.0f);
                    this.translate(direction);
                } 
                else if (this.zoomButtons == buttons) {
                    final Box boundingBox = boxOf(this.volume);
                    // Falls back to 1 without a volume, which sets a floor on the zoom speed near
                    // the center.
                    final float halfSize = (boundingBox != null) ? boundingBox.getSize(new Vec3()).magnitude() : 1.0f;
                    
                    // Drag as a fraction of the viewport height. For example, 100 px on a 500 px
                    // viewport gives 0.2, so at distance 10 tz = 2.
                    final float factor = ((float)dy / this.viewport.height);
                    
                    // zoom according to distance to the screen, otherwise it would get extremely slow after some range
                    final Vec3 target = new Vec3();
                    target.add(this.translation, this.center);
                    
                    float tz = MathFunc.max(target.magnitude(), halfSize) * factor;
                    
                    // The factor scales only positive steps. A factor of 0 is treated as "not
                    // set", not as "stop".
                    if (tz > 0 && this.zoomOutFactor != 0) {
                        tz *= this.zoomOutFactor;
                    }
                    
                    if (this.projection.isPerspective()) {
                        // zoom with translation
                        final Vec3 direction = new Vec3(0.0f, 0.0f, tz);
                        this.translate(direction);
                    } 
                    else {
                        // zoom with orthographic zoom
                        float newZoom = tz * -1.5f / (ortho.getRight() - ortho.getLeft()) + ortho.getZoom();
                        ortho.setZoom(newZoom);
                    }
                } else if (this.rotateZButton == buttons) {
                    // rotate only around Z
                    final Vec3 rotation = new Vec3(0.0f, 0.0f, MathFunc.toRadians(-dx));
                    this.rotate(rotation);
                } else if (this.rotateXYButton == buttons) {
                    // if enabled, not allow diagonal movement (only sideways or only up/down)
                    if (this.axisLock) {
                        // An axis is dropped only when the other is more than three times larger.
                        // For example, dx=7, dy=2 gives 7 > 6, so dy becomes 0.
                        if (dy != 0 && MathFunc.abs(dx) > MathFunc.abs(dy * 3.0f)) {
                            dy = 0;
                        } else if (dx != 0 && MathFunc.abs(dy) > MathFunc.abs(dx * 3.0f)) {
                            dx = 0;
                        }
                    }
                        
                    final Vec3 rotation = new Vec3(MathFunc.toRadians(dy), MathFunc.toRadians(-dx), 0.0f);
                    this.rotate(rotation);
                } else if (this.rotateXButton == buttons) {
                    // rotate only around Y, driven by the horizontal drag
                    final Vec3 rotation = new Vec3(0.0f, MathFunc.toRadians(-dx), 0.0f);
                    this.rotate(rotation);
                }

             }
        }
    }
    

    /**
     * Resets the rotation, translation and center.
     */
    public void reset() {
        this.rotation.setIdentity();
        this.translation.setZero();
        this.center.setZero();
        this.changed = true;
    }

    
    @Override
    public void rotate(final Vec3 rotation) {
        // Syncs first so the orbit pivots on the volume's current center, not a stale one.
        this.syncCenter(this.volume);
        
        // The old rotation is cloned because setAnglesXYZ overwrites it. The step is
        // pre-multiplied, so it applies in view space.
        final Quat temp = this.rotation.clone();
        this.rotation.setAnglesXYZ(rotation.x, rotation.y, rotation.z);
        this.rotation.multiply(this.rotation, temp);
        this.changed = true;
    }
    
    
    /**
     * @see ICameraController#setLookAt(Mat4x4)
     * @param matrix the new view matrix
     */
    @Override
    public void setLookAt(final Mat4x4 matrix) {
        // Uses the volume center, or the origin without a volume, so the stored state matches what
        // getLookAt rebuilds.
        final Box volume = boxOf(this.volume);
        
        if (volume != null) {
            volume.getCenter(this.center);
        } else {
            this.center.setZero();
        }
        
        matrix.getRotationAndScale(this.rotation, new Vec3());
        matrix.getTranslationWorld(this.translation);
        this.translation.subtract(this.center);
        // Solves for the translation given the new center, which adds the rotated center.
        this.translation.add(this.rotation.rotate(this.center, new Vec3()));
        this.changed = true;
    }

    
    /**
     * @param mouseControlledInEdition the new flag to set
     */
    public final void setMouseControlledInEdition(final boolean mouseControlledInEdition) {
        this.mouseControlledInEdition = mouseControlledInEdition;
    }


    /**
     * Sets a few parameters related to the projection.
     * 
     * @param nearDistance the near plane distance
     * @param minimum the minimum near plane distance
     * @param zFar_ the far plane distance
     * @param zOffset the depth offset
     */
    public final void setProjectionParameters(final float nearDistance, final float minimum, 
                                              final float zFar_, final float zOffset) {
        // The values are only stored here; they take effect at the next adjustProjection call.
        this.zNear = nearDistance;
        this.zNearMin = minimum;
        this.zFar = zFar_;
        this.zOffset = zOffset;
    }


    public void setRotateXButton(final boolean leftClick, final boolean middleClick, 
                                 final boolean rightClick, final boolean control, 
                                 final boolean shift) {
        this.rotateXButton = buttonMask(leftClick, middleClick, rightClick, control, shift);
    }

    public void setRotateXYButton(final boolean leftClick, final boolean middleClick, 
                                  final boolean rightClick, final boolean control, 
                                  final boolean shift) {
        this.rotateXYButton = buttonMask(leftClick, middleClick, rightClick, control, shift);
    }

    public void setRotateZButton(final boolean leftClick, final boolean middleClick, 
                                 final boolean rightClick, final boolean control, 
                                 final boolean shift) {
        this.rotateZButton = buttonMask(leftClick, middleClick, rightClick, control, shift);
    }
    
    
    /**
     * Sets the current rotation of the object.
     * 
     * @param angleAxis the angles around the X, Y and Z axes.
     */
    public void setRotation(final Vec3 angleAxis) {
        // Replaces the rotation outright rather than composing it as rotate does.
        this.syncCenter(this.volume);
        this.rotation.setAnglesXYZ(angleAxis.x, angleAxis.y, angleAxis.z);
        this.changed = true;
    }
    

    public void setStrafeButtons(final boolean leftClick, final boolean middleClick, 
                                 final boolean rightClick, final boolean control, 
                                 final boolean shift) {
        this.strafeButtons = buttonMask(leftClick, middleClick, rightClick, control, shift);
    }


    /**
     * Sets the view direction.
     * @param viewDirection Where the camera looks. 
     * @param up Which direction will way up
     */
    public void setViewForward(final Vec3 viewDirection, final Vec3 up)  {
        this.syncCenter(this.volume);
       
        final Vec3 scale = new Vec3();
        final Mat4x4 viewMatrix = new Mat4x4();
        viewMatrix.lookAt(Vec3.ZERO, viewDirection, up);
        // Scale is read but discarded; only the rotation is kept.
        viewMatrix.getRotationAndScale(this.rotation, scale);
        
        // adjusts the translation
        this.translation.add(this.center);
        final float distance = this.translation.magnitude();
        this.translation.set(0.0f, 0.0f, -distance);
        this.translation.subtract(this.center);
        
        this.changed = true;
    }
    
    
    /**
     * @return {@code true} if the given volume differs from the previous one
     */
    public boolean setVolume(final IBoundable volume) {
        // Compared by reference only. The center is not synced here; it follows the new volume at
        // the next rotate, fit or moveToCenter.
        final boolean isDifferent = this.volume != volume;
        this.volume = volume;
        return isDifferent;
    }

    
    public void setZoomButtons(final boolean leftClick, final boolean middleClick, 
                               final boolean rightClick, final boolean control, 
                               final boolean shift) {
        this.zoomButtons = buttonMask(leftClick, middleClick, rightClick, control, shift);
    }

    
    /**
     * @param zoom the new zoom factor to set.
     */
    public final void setZoomOutFactor(final float zoom) {
        this.zoomOutFactor = zoom;
    }
        
    
    /**
     * Moves the object.
     * 
     * @param translation the vector with the amount of translation to move the camera.
     */
    @Override
    public void translate(final Vec3 translation) {
        // Unlike rotate, this does not sync the center, so strafing and zooming keep the current
        // pivot.
        this.translation.add(translation);
        this.changed = true;
    }

    
    /**
     * Does nothing at all.
     * @see ICameraController#update(long)
     */
    @Override
    public void update(final long elapsedTime) {
    }
    
}
