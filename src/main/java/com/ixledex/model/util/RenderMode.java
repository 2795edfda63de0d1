package com.ixledex.model.util;

import com.ixledex.renderer.RenderOptions;

/**
 * Ready-made combinations of the RenderOptions render mode bits.
 */
public enum RenderMode
{
	/** Polygons drawn as lines. */
	Wire(RenderOptions.Wired),
	/** See-through at the transparent alpha, with the outline drawn over it. */
	TransparentOutlined(RenderOptions.Transparent | RenderOptions.Outlining);

	public final int mode;

	private RenderMode(int mode)
	{
		this.mode = mode;
	}
}
