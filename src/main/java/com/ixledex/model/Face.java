package com.ixledex.model;

/**
 * The three vertex indices of one triangle, as {@link Faces} stores them.
 */
public final class Face
{
	public final int[] indices = new int[Faces.NUM_VERTICES];

	public final Face set(final int a, final int b, final int c)
	{
		indices[0] = a;
		indices[1] = b;
		indices[2] = c;
		return this;
	}

	public final int getIndice(final int i)
	{
		return indices[i];
	}
}
