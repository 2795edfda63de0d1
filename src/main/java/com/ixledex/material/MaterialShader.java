/*
 * Holds GLSL vertex and fragment sources and produces compiled Shader variants on demand, keyed by
 * skinning and morphing flags and by the clamped light and clip-plane counts. set stores new
 * sources, releases the cached variants and flags a rebuild, so the next getShader reads the
 * maximum counts from the vertex source's #define lines and sizes the cache. getShader then looks
 * in the cache, next in the AssetManager's shader store under "name/index", and otherwise builds a
 * Shader with #define lines injected. use and release count the holders of this object separately
 * from the Shader references the cache keeps.
 */
package com.ixledex.material;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.material.graph.compiler.Attribute;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2Array;
import com.ixledex.model.GeometryData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderIn;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/** Defines a material via vertex and fragment shaders. */
public final class MaterialShader implements Comparable<MaterialShader>
{
    private final String name;
    /**
     * Read from the vertex source at rebuild time; until then both stay 0, so every request is
     * clamped to zero lights and clip planes.
     */
    private int maxLights, maxClipPlanes;
    /**
     * Computed once in set, so tangent checks do not rescan the source.
     */
    private boolean tangentActive;
    private String vertexSource, fragmentSource;

    /**
     * Raised by set and cleared by the next getShader, which then rereads the defines.
     */
    private boolean needsRebuild;

    /** Shader variants, indexed by feature flags and light / clip plane counts. */
    private Shader[] shaderCache = new Shader[15];

    /**
     * Counts holders of this MaterialShader; the cached Shader variants carry their own
     * references.
     */
    private final AtomicInteger refCount;
    private final AssetManager assets;

    public MaterialShader(AssetManager assetManager, String name)
    {
        this.assets = assetManager;
        this.name = name;
        refCount = new AtomicInteger();
    }

    /**
     * Reads the integer from "#define NAME n" in the vertex source, e.g. "#define
     * IXLEDEX_MAX_NUM_LIGHTS 4" gives 4. It returns 0 when the define is absent.
     */
    private int readDefine(String define) {
        // DOTALL lets the .* parts span lines, so the define may appear anywhere; because the
        // leading .* is greedy, the last matching define wins.
        var m = Pattern.compile(".*[#]define " + define + " (\\d+).*", Pattern.DOTALL).matcher(vertexSource);
        return m.matches() ? ParserUtils.parseInt(m.group(1)) : 0;
    }

    /** Inserts a string after a {@code #version} line (if any)
     * in the shader source, otherwise in front of it.
     * @param source The shader source code.
     * @param defines The string containing defines, etc.
     * @return The processed source. */
    private static final String injectDefines(String source, String defines)
    {
        int idx = source.indexOf("#version");
        final StringBuilder sb = new StringBuilder(source.length() + defines.length());
        if (idx != -1) {
            // Inserting after the newline that ends the #version line keeps that line first, as
            // GLSL requires; for example "#version 300 es\nvoid main()..." gets the defines right
            // before "void main".
            int insertIdx = source.indexOf("\n", idx) + 1;
            sb.append(source);
            sb.insert(insertIdx, defines);
        }
        else {
            sb.append(defines);
            sb.append(source);
        }
        return sb.toString();
    }

    private static final void appendDefine(StringBuilder sb, String name)
    {
        sb.append("#define ");
        sb.append(name);
        sb.append("\n");
    }

    private static final void appendDefineValue(StringBuilder sb, String name, int val)
    {
        sb.append("#define ");
        sb.append(name);
        sb.append(' ');
        sb.append(val);
        sb.append("\n");
    }

    @Override
    public final int compareTo(MaterialShader shader) {
        return name.compareTo(shader.getName());
    }

    /** Returns the AssetManager used to create this MaterialShader. */
    public final AssetManager getAssets() {
        return assets;
    }

    /** Retrieves the MaterialShader's current fragment source. */
    public final String getFragment() {
        return fragmentSource;
    }

    public final String getName() {
        return name;
    }

    public final int getRefCount() {
        return refCount.get();
    }

    protected final Shader getShader(GeometryData gData, int numLights, int numClipPlanes)
    {
        // A variant cannot be looked up or stored without a shader store in the AssetManager.
        if (assets.shaders == null) {
            throw new IllegalArgumentException();
        }

        if (needsRebuild) {
            needsRebuild = false;
            // Variants built from the old source are released before the cache is resized.
            unreferenceAssets();
            maxLights = readDefine("IXLEDEX_MAX_NUM_LIGHTS");
            maxClipPlanes = readDefine("IXLEDEX_MAX_NUM_CLIP_PLANES");
            // Slots needed for every flag and count combination: with maxLights 4 and
            // maxClipPlanes 2 this gives (5*3-1)*16+16 = 240, one more than the largest index,
            // 14*16+15 = 239. The array only ever grows.
            int cacheSize = ((((maxLights + 1) * (maxClipPlanes + 1)) - 1) << 4) + 16;
            if (shaderCache.length < cacheSize)
                shaderCache = new Shader[cacheSize];
        }

        boolean skinning = false, morphing = false, singleUv = false, morphTargets = false;
        if (gData != null) {
            var verts = gData.getVertices();
            skinning = verts.hasSkinning();
            morphing = verts.hasMorphing();
            morphTargets = verts.hasMorphTargets();
            if (morphing) {
                // singleUv becomes true as soon as two frames reference different texCoords
                // arrays.
                var frameVerts = verts.morph.getFrameVertexDatas();

                // Check if there's more than one UV source.
                Vec2Array uvArray = null;
                for (var v : frameVerts) {
                    if (uvArray == null)
                        uvArray = v.texCoords;
                    else if (uvArray != v.texCoords) {
                        singleUv = true;
                        break;
                    }
                }
            }
        }
        // Clamping keeps the index inside the cache sized at the last rebuild.
        int lights = MathFunc.clamp(numLights, 0, maxLights);
        int planes = MathFunc.clamp(numClipPlanes, 0, maxClipPlanes);

        // The low four bits hold the vertex feature flags.
        int hash =
                (skinning ? 1 : 0)
                | (morphing ? 1 << 1 : 0)
                | (singleUv ? 1 << 2 : 0)
                | (morphTargets ? 1 << 3 : 0);
        // Addition binds tighter than the shift: with maxLights 4, 1 plane, 2 lights and skinning,
        // (5*1+2)<<4 = 112, and OR-ing the skinning bit gives 113.
        hash |= (maxLights + 1) * planes + lights << 4;

        Shader s;
        synchronized (shaderCache) {
            s = shaderCache[hash];
        }
        if (s != null) {
            return s;
        }

        // The variant name is the shader's name, a slash and the index, for example "lit/113";
        // this is the key used in the shared shader store.
        var sName = new StringBuilder(name.length() + hash > 9 ? 3 : 2)
                .append(name).append("/").append(hash).toString();

        // A variant already held in the store under this name is reused instead of being compiled
        // again.
        s = assets.shaders.use(sName);
        if (s == null) {
            String vertex = vertexSource;
            String fragment = fragmentSource;
            // If either source is missing, s stays null, nothing is cached and null is returned.
            if (vertex != null && fragment != null) {
                boolean vNormTang = false;
                // The light and clip plane counts are always defined: GLSL ES refuses an undefined
                // macro in the #if lines that test them.
                StringBuilder defines = new StringBuilder(64);
                appendDefineValue(defines, "IXLEDEX_NUM_LIGHTS", lights);
                appendDefineValue(defines, "IXLEDEX_NUM_CLIP_PLANES", planes);

                if (skinning || morphing || morphTargets) {
                    var nrm = ShaderIn.normal;
                    // Looks for the normal attribute as Attribute would render it; only then are
                    // the NRMTAN defines added.
                    vNormTang = vertex.contains((new Attribute(nrm.type, nrm.precision, -1, nrm.name(), null)).toString());
                    if (skinning) {
                        appendDefine(defines, "IXLEDEX_SKINNING");
                        if (vNormTang)
                            appendDefine(defines, "IXLEDEX_SKINNING_NRMTAN");
                    }
                    if (morphing) {
                        appendDefine(defines, "IXLEDEX_MORPHING");
                        if (vNormTang)
                            appendDefine(defines, "IXLEDEX_MORPHING_NRMTAN");
                        if (singleUv)
                            appendDefine(defines, "IXLEDEX_MORPHING_UV");
                    }
                    if (morphTargets) {
                        appendDefine(defines, "IXLEDEX_MORPHTARGETS");
                        if (vNormTang)
                            appendDefine(defines, "IXLEDEX_MORPHTARGETS_NRMTAN");
                    }
                }

                String definesStr = defines.toString();
                s = new Shader(sName, injectDefines(vertex, definesStr), injectDefines(fragment, definesStr));
            }

            if (s != null) {
                // Registers the newly built Shader in the store; unreferenceAssets later releases
                // it through the cache.
                assets.shaders.use(s);
            }
        }
        if (s != null) {
            synchronized (shaderCache) {
                var prevShader = shaderCache[hash];
                if (prevShader == null) {
                    shaderCache[hash] = s;
                }
                else {    // Another thread may have cached a shader meanwhile.
                    // The extra reference taken above is released, and the already cached variant
                    // is returned instead.
                    s.release();
                    s = prevShader;
                }
            }
        }
        return s;
    }

    /** Retrieves the MaterialShader's current vertex source. */
    public final String getVertex() {
        return vertexSource;
    }

    public final boolean isInputActive(ShaderIn shaderIn) {
        // Only the tangent check uses the value stored by set; every other input rescans the
        // vertex source.
        return shaderIn == ShaderIn.tangent ? tangentActive : isInputActive_(shaderIn);
    }

    /** Runtime check whether the vertex source declares the given input. */
    public final boolean isInputActive_(ShaderIn shaderIn)
    {
        boolean inputActive = false;

        String vertexSource = this.vertexSource;
        if (vertexSource != null) {
            // Matches declarations of the form "attribute <precision> <type> <name>" or "in
            // <precision> <type> <name>", with single spaces exactly.
            String source = " " + shaderIn.precision + " " + shaderIn.type + " " + shaderIn.name();
            if (vertexSource.contains("attribute" + source) || vertexSource.contains("in" + source))
                inputActive = true;
        }

        return inputActive;
    }

    public final void onContextLost()
    {
        synchronized (shaderCache) {
            // Entries are cleared without being released, unlike in unreferenceAssets.
            Arrays.fill(shaderCache, null);
        }
    }

    public final int release()
    {
        int count = refCount.decrementAndGet();
        // A negative count is only logged and is still returned.
        if (count < 0) {
            Log.println(name + " with negative refCount: " + count);
        }
        return count;
    }

    /** Set the vertex and fragment sources to use a new source-based shader. */
    public final void set(String vertexSource, String fragmentSource) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
        // Variants built from the old sources are released at once, while reading the defines
        // waits until the next getShader.
        unreferenceAssets();
        tangentActive = isInputActive_(ShaderIn.tangent);
        needsRebuild = true;
    }

    /** Returns the name of this MaterialShader. */
    @Override
    public final String toString() {
        return name;
    }

    /**
     * Releases each cached variant and empties its slot; the array keeps its size.
     */
    public final void unreferenceAssets()
    {
        synchronized (shaderCache) {
            for (int i = 0; i < shaderCache.length; i++) {
                var s = shaderCache[i];
                if (s != null)
                    s.release();

                shaderCache[i] = null;
            }
        }
    }

    /**
     * Returns the new holder count.
     */
    public final int use() {
        return refCount.incrementAndGet();
    }
}
