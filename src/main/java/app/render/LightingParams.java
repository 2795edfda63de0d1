/*
 * Plain holder for a light's matrix, its position and direction as vectors and as float arrays,
 * two LightModel instances and flags; enabled is a boxed Boolean, so it may also be null.
 */
package app.render;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.LightModel;

public final class LightingParams {
    public final Mat4x4 matrix = new Mat4x4();
    
    public final Vec3 direction = new Vec3();
    public final float[] positionValues = new float[3];
    public final Vec3 position = new Vec3();
    public final float[] directionValues = new float[3];
    public final LightModel model = new LightModel();
    public final LightModel sentModel = new LightModel();
    public Boolean enabled;
    public boolean lit;
}
