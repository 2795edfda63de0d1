/*
 * Named material that keeps its surfaces in a HashMap under string keys, with "surface" as the
 * default key. getSurface builds a missing named surface on demand from a surface type registered
 * with IxleDex, derives it from the default surface and caches it under that name. clone copies
 * every surface with its own clone method, and unreferenceAssets forwards to every surface.
 */
package com.ixledex.material;

import com.ixledex.IxleDex;
import com.ixledex.model.asset.AssetKey;

import java.util.HashMap;

public final class Material implements IMaterial
{
    private String name;
    private final HashMap<String, ISurface> surfaces;

    public Material(String name, boolean addDefaultSurface)
    {
        this.name = name;
        this.surfaces = new HashMap<>();

        if (addDefaultSurface)
            addSurface("surface", new Surface());
    }

    public final ISurface addSurface(String key, ISurface surface) {
        // Returns the surface previously under this key, or null; a displaced surface is not
        // unreferenced here.
        return surfaces.put(key, surface);
    }

    @Override
    public final Material clone() {
        var clone = new Material(name, false);
        for (var entry : surfaces.entrySet())
            clone.surfaces.put(entry.getKey(), entry.getValue().clone());

        return clone;
    }

    @Override
    public final int compareTo(IMaterial mtl)
    {
        String name1 = this.getName();
        String name2 = mtl.getName();

        if (name1 == null && name2 == null)
            return 0;
        else if (name1 == null)
            return -1;
        else if (name2 == null)
            return 1;
        else
            return name1.compareTo(name2);
    }

    @Override
    public final AssetKey getKey() {
        return new AssetKey(getName());
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final ISurface getSurface(String name)
    {
        // A null key selects the default surface.
        if (name == null)
            name = "surface";

        var surface = surfaces.get(name);
        // The default surface is never built on demand, so when it is absent null is returned.
        if (surface == null && !"surface".equals(name)) {
            var st = IxleDex.get().getSurfaceType(name);
            // The type lookup runs outside the lock; the map is read again inside it, so only the
            // first thread to get here creates and stores the surface.
            synchronized (this) {
                surface = surfaces.get(name);
                if (surface == null && st != null) {
                    // The new surface is derived from the default surface, which may be null when
                    // the material has none.
                    surface = st.createSurface(surfaces.get("surface"));
                    if (surface != null)
                        surfaces.put(name, surface);
                }
            }
        }
        return surface;
    }

    @Override
    public final Iterable<ISurface> getSurfaces() {
        return surfaces.values();
    }

    public final ISurface removeSurface(String key) {
        return surfaces.remove(key);
    }

    @Override
    public final void setName(String name) {
        this.name = name;
    }

    @Override
    public final String toString() {
        return name == null ? "" : name;
    }

    @Override
    public final void unreferenceAssets()
    {
        for (var surface : surfaces.values())
            surface.unreferenceAssets();
    }
}
