package com.ixledex.model.reader;

/**
 * One animation cut out of a longer one, given either by key indices or by times.
 */
public final class AnimationSplitInfo
{
	public final String animationName;
	public final int startIndex, endIndex, loopIndex;
	public final float startTime, endTime, loopTime;
	public final float loopDuration;
	private final boolean useIndex;

	/**
	 * A split by key indices.
	 */
	public AnimationSplitInfo(String animationName, int startIndex, int endIndex, int loopIndex, float loopDuration)
	{
		this.animationName = animationName;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.loopIndex = loopIndex;
		this.startTime = this.endTime = this.loopTime = -1;
		this.loopDuration = loopDuration;
		this.useIndex = true;
	}

	/**
	 * A split by times.
	 */
	public AnimationSplitInfo(String animationName, float startTime, float endTime, float loopTime, float loopDuration)
	{
		this.animationName = animationName;
		this.startIndex = this.endIndex = this.loopIndex = -1;
		this.startTime = startTime;
		this.endTime = endTime;
		this.loopTime = loopTime;
		this.loopDuration = loopDuration;
		this.useIndex = false;
	}

	public final boolean useIndex()
	{
		return useIndex;
	}
}
