package com.ixledex.model.reader;

/**
 * How a reader computes the normals of a model that has none in its file.
 */
public enum LightingMode
{
	/** Normals are not computed. */
	None,
	/** The reader's own choice for its format. */
	Default,
	/** One flat normal per face. */
	PerFace,
	/** One normal per position, averaged over all faces sharing it. */
	PerVertex,
	/** Normals smoothed across faces sharing a smoothing group. */
	SmoothGroup,
	/** Normals smoothed across faces meeting below the smoothing angle. */
	SmoothAngle,
	/** Both: same smoothing group and below the smoothing angle. */
	SmoothGroupAndAngle
}
