package com.ixledex.renderer;

/**
 * Counts the batches drawn between two {@link #reset()} calls, with their indices and vertices.
 */
public final class BatchProfile
{
	public int	numBatches;
	public int	numTransparentBatches;
	public int	numIndices;
	public int	numVertices;

	public final void reset()
	{
		numBatches = 0;
		numTransparentBatches = 0;
		numIndices = 0;
		numVertices = 0;
	}

	public final void newBatch(int numIndices, int numVertices)
	{
		newBatch(numIndices, numVertices, false);
	}

	/**
	 * @param transparent the batch was drawn with blending on
	 */
	public final void newBatch(int numIndices, int numVertices, boolean transparent)
	{
		++numBatches;
		if(transparent)
		{
			++numTransparentBatches;
		}
		this.numIndices += numIndices;
		this.numVertices += numVertices;
	}
}
