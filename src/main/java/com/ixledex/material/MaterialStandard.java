/*
 * Holds a named material whose surfaces are kept by surface type name, with the default surface
 * created in the constructor and also exposed as the surface field. read parses a binary record of
 * version 0, 1 or 2, and write emits version 2 in the same field order, so the two must change
 * together. Other surface types are derived on demand from the default one by getOrCreateSurface,
 * and removeSurface refuses the default, so it stays present.
 */
package com.ixledex.material;

import com.ixledex.IxleDex;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;

/**
 * Standard material
 */
public final class MaterialStandard implements IMaterial
{
	private String name;
	public final SurfaceStandard surface;

	/**
	 * The default entry is the same object as surface, so edits through either are shared.
	 */
	private final HashMap<String, ISurface> surfaces;


	public MaterialStandard()
	{
		this(null);
	}

	public MaterialStandard(final String name)
	{
		this.name = name;

		this.surface = new SurfaceStandard();
		this.surfaces = new HashMap<String, ISurface>();
		this.surfaces.put(SurfaceTypes.SURFACE_DEFAULT, this.surface);
	}

	/**
	 * A version 1 record has a discarded float after diffuse and then a flags int; version 0 has
	 * that float and two booleans in place of the flags.
	 */
	public static final MaterialStandard read(final ByteInputStream in, final AssetManager assetManager, final String[] stringCache)
			throws IOException
	{
		int version = in.readByte();
		String materialName = Model.readString(in, stringCache, version >= 2);

		MaterialStandard mat = new MaterialStandard(materialName);

		mat.surface.ambient.set(in.readFloat(), in.readFloat(), in.readFloat());
		mat.surface.diffuse.set(in.readFloat(), in.readFloat(), in.readFloat());
		if (version <= 1)
			in.readFloat();
		mat.surface.emission.set(in.readFloat(), in.readFloat(), in.readFloat());
		mat.surface.specular.set(in.readFloat(), in.readFloat(), in.readFloat());
		// The setters clamp shininess and snap transparency, so the stored values may differ from
		// the ones in the stream.
		mat.surface.setShininess(in.readFloat());
		mat.surface.setTransparency(in.readFloat());
		if (version == 0) {
			boolean useDiffuseAlpha = Model.readBoolean(in);
			boolean forceAlphaTest = Model.readBoolean(in);
			mat.surface.setUseDiffuseAlpha(useDiffuseAlpha);
			mat.surface.setForceAlphaTest(forceAlphaTest);
		} else if (version > 0) {
			mat.surface.flags = in.readInt();
		}

		// Maps go to the default surface only, since the record holds no other surface types.
		int mapCount = in.readInt();
		for (int i = 0; i < mapCount; i++) {
			mat.surface.getMapList().put(Map.read(in, assetManager, stringCache));
		}

		return mat;
	}

	@Override
	public final MaterialStandard clone()
	{
		// Only the default surface is copied; surfaces built by getOrCreateSurface are not carried
		// over.
		MaterialStandard target = new MaterialStandard(this.name);
		target.surface.set(this.surface);
		return target;
	}

	@Override
	public final int compareTo(final IMaterial other)
	{
		final String n0 = this.name;
		final String n1 = other.getName();
		int c;
		// Null names sort first: null against "a" gives -1, and two nulls give 0.
		if (n0 == null && n1 == null)
			c = 0;
		else if (n0 == null)
			c = -1;
		else if (n1 == null)
			c = 1;
		else
			c = n0.compareTo(n1);
		return c;
	}

	@Override
	public final String getKey()
	{
		return getName();
	}

	@Override
	public final String getName()
	{
		return this.name;
	}

	public final ISurface getOrCreateSurface(final String type)
	{
		final String type2 = type == null ? SurfaceTypes.SURFACE_DEFAULT : type;
		ISurface surface = this.surfaces.get(type2);
		if (surface == null && !SurfaceTypes.SURFACE_DEFAULT.equals(type2)) {
			// The type is looked up outside the lock, and the map is checked again inside it so
			// two callers cannot both create the same type. If the engine knows no such type, or
			// the type yields null, null is returned and nothing is stored.
			final ISurfaceType surfaceType = IxleDex.get().getSurfaceType(type2);
			synchronized (this) {
				surface = this.surfaces.get(type2);
				if (surface == null && surfaceType != null) {
					surface = surfaceType.createSurface(this.surfaces.get(SurfaceTypes.SURFACE_DEFAULT));
					if (surface != null)
						this.surfaces.put(type2, surface);
				}
			}
		}
		return surface;
	}

	@Override
	public final ISurface getSurface(final String type)
	{
		final String type2 = type == null ? SurfaceTypes.SURFACE_DEFAULT : type;
		return this.surfaces.get(type2);
	}

	public final SurfaceStandard getSurfaceDefault()
	{
		return this.surface;
	}

	@Override
	public final Iterable<ISurface> getSurfaces()
	{
		return this.surfaces.values();
	}

	public final ISurface removeSurface(final String type)
	{
		final String type2 = type == null ? SurfaceTypes.SURFACE_DEFAULT : type;
		// Keeps the default entry, which getSurface(null) and the surface field rely on.
		if (SurfaceTypes.SURFACE_DEFAULT.equals(type2))
			throw new UnsupportedOperationException();
		return this.surfaces.remove(type2);
	}

	@Override
	public final void setName(final String name)
	{
		this.name = name;
	}

	@Override
	public final String toString()
	{
		return this.name == null ? "" : this.name;
	}

	@Override
	public final void unreferenceAssets()
	{
		for (final ISurface surface : this.surfaces.values())
			surface.unreferenceAssets();
	}

	/**
	 * Always writes version 2 with the flags int, in the order read expects. The name goes out as
	 * its index in stringCache rather than as text, and only the default surface's maps are
	 * written.
	 */
	public final void write(final ByteOutputStream out, final Array<String> stringCache) throws IOException
	{
		// Version 2
		out.writeByte((byte) 2);

		// Name
		out.writeInt(stringCache.indexOf(this.name));

		// Ambient
		out.writeFloat(this.surface.ambient.r);
		out.writeFloat(this.surface.ambient.g);
		out.writeFloat(this.surface.ambient.b);

		// Diffuse
		out.writeFloat(this.surface.diffuse.r);
		out.writeFloat(this.surface.diffuse.g);
		out.writeFloat(this.surface.diffuse.b);

		// Emission
		out.writeFloat(this.surface.emission.r);
		out.writeFloat(this.surface.emission.g);
		out.writeFloat(this.surface.emission.b);

		// Specular
		out.writeFloat(this.surface.specular.r);
		out.writeFloat(this.surface.specular.g);
		out.writeFloat(this.surface.specular.b);

		// Shininess
		out.writeFloat(this.surface.getShininess());
		// Transparency
		out.writeFloat(this.surface.getTransparency());

		// Flags
		out.writeInt(this.surface.flags);

		// Maps
		out.writeInt(this.surface.getMapList().size());
		for (final Map map : this.surface.getMapList())
			map.write(out, stringCache);
	}
}
