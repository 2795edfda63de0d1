package com.ixledex.model;

import com.ixledex.io.ByteInputStream;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Skin influences of all vertices of a geometry, packed four per vertex: a matrix id byte and a
 * weight byte (weight * 255) per slot. Used slots come first; an unused slot has weight 0.
 */
public final class SkinVertices implements Cloneable
{
	public static final int NUM_SLOTS = 4;

	public final int length;
	public final byte[] indices;
	public final byte[] weights;

	public SkinVertices(final int length)
	{
		this(length, new byte[length * NUM_SLOTS], new byte[length * NUM_SLOTS]);
	}

	private SkinVertices(final int length, final byte[] indices, final byte[] weights)
	{
		this.length = length;
		this.indices = indices;
		this.weights = weights;
	}

	/**
	 * Layout as VertexData.write stores it: a type byte, the vertex count, then the index bytes
	 * and the weight bytes, four of each per vertex.
	 */
	static final SkinVertices read(final ByteInputStream in) throws IOException
	{
		in.readByte();
		final SkinVertices s = new SkinVertices(in.readInt());
		in.readBytes(s.indices, 0, s.indices.length);
		in.readBytes(s.weights, 0, s.weights.length);
		return s;
	}

	@Override
	public final SkinVertices clone()
	{
		return new SkinVertices(length, indices.clone(), weights.clone());
	}

	/**
	 * Returns the used influences of vertex i, in slot order.
	 */
	public final SkinVertex get(final int i)
	{
		final int n = getNumWeights(i);
		final SkinVertex v = new SkinVertex(n);
		for (int j = 0; j < n; j++)
		{
			v.ids[j] = getMatrixID(i, j);
			v.weights[j] = getWeight(i, j);
		}
		return v;
	}

	/**
	 * Writes every vertex's matrix ids, four bytes per vertex.
	 */
	public final void getMatrixIDs(final ByteBuffer out)
	{
		out.put(indices, 0, length * NUM_SLOTS);
	}

	public final int getMatrixID(final int i, final int slot)
	{
		return indices[i * NUM_SLOTS + slot] & 0xFF;
	}

	/**
	 * Counts the leading slots of vertex i that have a weight.
	 */
	public final int getNumWeights(final int i)
	{
		int n = 0;
		while (n < NUM_SLOTS && weights[i * NUM_SLOTS + n] != 0)
			n++;
		return n;
	}

	public final float getWeight(final int i, final int slot)
	{
		return (weights[i * NUM_SLOTS + slot] & 0xFF) / 255f;
	}

	/**
	 * Writes every vertex's weight bytes, four bytes per vertex.
	 */
	public final void getWeights(final ByteBuffer out)
	{
		out.put(weights, 0, length * NUM_SLOTS);
	}

	/**
	 * Stores the first four influences of v at vertex i and clears the remaining slots. The
	 * weights are expected quantized to steps of 1/255, as SkinVertex.weld leaves them.
	 */
	public final void set(final int i, final SkinVertex v)
	{
		final int n = Math.min(v.weights.length, NUM_SLOTS);
		for (int j = 0; j < NUM_SLOTS; j++)
		{
			if (j < n)
				set(i, j, v.ids[j], v.weights[j]);
			else
				set(i, j, 0, 0);
		}
	}

	/**
	 * Copies the four slots of vertex srcIndex of src to vertex dstIndex.
	 */
	public final void set(final SkinVertices src, final int srcIndex, final int dstIndex)
	{
		System.arraycopy(src.indices, srcIndex * NUM_SLOTS, indices, dstIndex * NUM_SLOTS, NUM_SLOTS);
		System.arraycopy(src.weights, srcIndex * NUM_SLOTS, weights, dstIndex * NUM_SLOTS, NUM_SLOTS);
	}

	public final void set(final int i, final int slot, final int matrixID, final float weight)
	{
		setMatrixID(i, slot, matrixID);
		weights[i * NUM_SLOTS + slot] = (byte) Math.round(weight * 255f);
	}

	/**
	 * Copies all vertices of src to this, starting at vertex offset.
	 */
	public final void setElements(final SkinVertices src, final int srcOffset, final int offset)
	{
		final int n = (src.length - srcOffset) * NUM_SLOTS;
		System.arraycopy(src.indices, srcOffset * NUM_SLOTS, indices, offset * NUM_SLOTS, n);
		System.arraycopy(src.weights, srcOffset * NUM_SLOTS, weights, offset * NUM_SLOTS, n);
	}

	public final void setMatrixID(final int i, final int slot, final int matrixID)
	{
		indices[i * NUM_SLOTS + slot] = (byte) matrixID;
	}
}
