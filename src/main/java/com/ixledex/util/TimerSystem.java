package com.ixledex.util;

/**
 * Frame clock: {@link #update()} samples the time once a frame, so everything drawn in a frame sees
 * the same time.
 */
public final class TimerSystem
{
	private final long startMillis;
	private long timeSinceStartMillis;

	public TimerSystem()
	{
		this.startMillis = System.currentTimeMillis();
	}

	public final void update()
	{
		this.timeSinceStartMillis = System.currentTimeMillis() - startMillis;
	}

	/**
	 * @return milliseconds from the timer's creation to the last update.
	 */
	public final long getTimeSinceStartMillis()
	{
		return timeSinceStartMillis;
	}
}
