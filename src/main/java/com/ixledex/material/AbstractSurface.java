/*
 * Base class for surfaces that hold a list of texture maps and a reference-counted MaterialShader.
 * setShader takes a reference on the new shader before it releases the old one. getSurfaceShader
 * asks that shader for a variant that fits the geometry and the light and clip-plane counts, then
 * syncs the variant's state with this surface's own ShaderState. unreferenceAssets drops the map
 * textures and the shader reference together.
 */
package com.ixledex.material;

import com.ixledex.model.GeometryData;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderState;

public abstract class AbstractSurface implements ISurface
{
    protected final MapList maps = new MapList();

    private MaterialShader shader;
    private final ShaderState shaderState = new ShaderState();

    @Override
    public abstract AbstractSurface clone();

    @Override
    public final MapList getMapList() {
        return maps;
    }

    @Override
    public final MaterialShader getShader() {
        return shader;
    }

    public ShaderState getShaderState() {
        return shaderState;
    }

    @Override
    public final Shader getSurfaceShader(GeometryData gData, int numLights, int numClipPlanes) {
        // Reads the field once, so the null test and the call both use the same shader reference.
        var shader = this.shader;
        var surfaceShader = shader == null ? null : shader.getShader(gData, numLights, numClipPlanes);
        // Variants are cached per MaterialShader and shared by every surface using it, so each
        // request re-syncs the state with this surface's values.
        if (surfaceShader != null)
            surfaceShader.getState().syncValues(shaderState);

        return surfaceShader;
    }

    /**
     * Maps are cloned by MapList.set, but the shader object is shared and gains one reference.
     */
    protected void set(AbstractSurface surface) {
        maps.set(surface.maps);
        setShader(surface.getShader());
    }

    @Override
    public final void setShader(MaterialShader shader) {
        var prevShader = this.shader;
        // Setting the same shader again changes nothing, so its reference count is not raised
        // twice.
        if (prevShader != shader) {
            this.shader = shader;
            if (shader != null)
                shader.use();

            if (prevShader != null)
                prevShader.release();
        }
    }

    @Override
    public final void unreferenceAssets() {
        maps.unreferenceAssets();
        setShader(null);
    }
}
