/*
 * Captures the feature switches used when building a shader, taken from a surface and a few flags.
 * Three factories choose the flags, and the private constructor derives the rest from the surface.
 * A noMaterial parameter forces twoSided, useLighting and receiveLight off. twoSided, receiveLight
 * and useDiffuseAlpha come only from a SurfaceStandard.
 */
package com.ixledex.shader;

import com.ixledex.material.ISurface;
import com.ixledex.material.MapList;
import com.ixledex.material.Surface;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.texture.TextureID;

/** Parameter to create/compile a shader. */
public final class ShaderParam {
    /**
     * These two are the only fields that can change after construction.
     */
    public boolean mrt = false;
    public boolean mrtDerivatives = false;
    final boolean noMaterial;
    final boolean twoSided;
    final boolean useVertexColor;
    final boolean useLighting;
    final boolean alphaTest;
    final boolean receiveLight;
    final MapList mapList;
    final boolean useDiffuseAlpha;

    private ShaderParam(ISurface surface, boolean noMaterial, boolean useVertexColor, boolean useLighting, boolean alphaTest) {
        final boolean surfStd = surface instanceof SurfaceStandard;
        this.noMaterial = noMaterial;
        this.twoSided = !noMaterial && surfStd ? ((SurfaceStandard)surface).isTwoSided() : false;
        this.useVertexColor = useVertexColor;
        this.useLighting = !noMaterial && useLighting;
        this.alphaTest = alphaTest;
        this.receiveLight = !noMaterial && surfStd && ((SurfaceStandard)surface).isReceiveLight();
        // A null surface gives no map list; the instanceof checks above are already false for
        // null.
        this.mapList = surface != null ? surface.getMapList() : null;
        // Unlike the other surface flags, this one is not switched off by noMaterial.
        this.useDiffuseAlpha = surfStd ? ((SurfaceStandard)surface).isUseDiffuseAlpha() : false;
    }

    private static boolean isAlphaTest(ISurface surface) {
        // A null surface or any other surface type is never treated as alpha-tested.
        if (surface instanceof SurfaceStandard) return ((SurfaceStandard)surface).getMapAlphaMode(true) == TextureID.AlphaMode.AlphaTest;
        else if (surface instanceof Surface) return ((Surface)surface).getAlphaMode() == TextureID.AlphaMode.AlphaTest;
        else return false;
    }

    public static ShaderParam noMaterial(ISurface mtrl) {
        return new ShaderParam(mtrl, true, false, false, isAlphaTest(mtrl));
    }

    public static ShaderParam of(ISurface surface, boolean useVertexColor, boolean useLighting, boolean alphaTest) {
        return new ShaderParam(surface, false, useVertexColor, useLighting, alphaTest);
    }

    public static ShaderParam standard(ISurface mtrl) {
        // standard keeps vertex colors and lighting off, while of lets the caller choose them.
        return new ShaderParam(mtrl, false, false, false, isAlphaTest(mtrl));
    }
}
