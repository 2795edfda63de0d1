package com.ixledex.material;

/**
 * A material: named surfaces, one per surface type.
 */
public interface IMaterial extends Cloneable, Comparable<IMaterial>
{
	IMaterial clone();

	/**
	 * The key under which Model.getMaterial(Object) finds this material again: the name of a
	 * model's own material, or an AssetKey of a material of the asset library.
	 */
	Object getKey();

	String getName();

	/**
	 * The surface of the given surface type; null selects the default surface.
	 */
	ISurface getSurface(String name);

	Iterable<ISurface> getSurfaces();

	void setName(String name);

	void unreferenceAssets();
}
