/*
 * Contract for a material surface: texture maps, a shader whose variant is chosen per geometry and
 * light and clip-plane count, and a way to drop held asset references.
 */
package com.ixledex.material;

import com.ixledex.model.GeometryData;
import com.ixledex.shader.Shader;

public interface ISurface extends Cloneable
{
    ISurface clone();
    MapList getMapList();
    MaterialShader getShader();
    Shader getSurfaceShader(GeometryData gData, int numLights, int numClipPlanes);
    void setShader(MaterialShader shader);
    void unreferenceAssets();
}
