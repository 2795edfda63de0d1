/*
 * Retargets one frame on a shared MotionRetargeter: process samples at frameValues[frameIndex] and
 * writes to the frame offset by baseIndex.
 */
package app.render;

import com.ixledex.threading.Task;

public final class RetargetFrameTask extends Task
{
	private MotionRetargeter retargeter;
	private final float []frameValues;
	private final int frameIndex;
	private final int baseIndex;

	public RetargetFrameTask(MotionRetargeter retargeter, float [] frameValues,
		int frameIndex, int baseIndex)
	{
		this.retargeter = retargeter;
		this.frameValues = frameValues; 
		this.frameIndex = frameIndex;
		this.baseIndex = baseIndex;
	}

	@Override
	public final Object process() throws Throwable
	{
		float frameValue = frameValues[frameIndex];
		// Example: frameIndex 12 and baseIndex 10 sample at frameValues[12] and write key 2 of
		// resultMotion.
		retargeter.retargetFrame(frameIndex-baseIndex, frameValue);
		return Boolean.TRUE;
	}
}
