package com.ixledex.visibility;

/**
 * An object with levels of detail picked by its distance to the view: level = distance / lod
 * distance, up to the last level.
 */
public interface ILod extends IBoundable {

	float getLodDistance();

	int getLodLevel();

	int getNumLodLevels();

	void setLodLevel(int lodLevel);
}
