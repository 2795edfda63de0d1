package com.ixledex.math;

/** A class that stores an array of floats and works with it as 2-dimensional vectors.
 * <p>
 * The values are stored as <code>[x, y]</code> for each vector in the array.
 * */
public final class Vec2Array implements Cloneable
{
	/**
	 * Number of vectors, always half the float count.
	 */
	public final int length;
	/**
	 * Vector i occupies values[2i] and values[2i + 1].
	 */
	private final float[] values;
	
	public Vec2Array(int length)
	{
		super();
		this.length = length;
		values = new float[length * 2];
	}
	
	/**
	 * Wraps the given array without copying it; its length must be a multiple of 2.
	 */
	public Vec2Array(float[] values)
	{
		super();
		if (values.length % 2 != 0)
			throw new IllegalArgumentException();
		this.length = values.length / 2;
		this.values = values;
	}
	
	/** Adds the given vector to the <code>index</code>th vector in the array. */
	public final void add(int index, Vec2 value)
	{
		index *= 2;
		values[index] += value.x;
		values[index + 1] += value.y;
	}
	
	@Override
	public final Vec2Array clone()
	{
		final Vec2Array result = new Vec2Array(length);
		System.arraycopy(values, 0, result.values, 0, values.length);
		return result;
	}
	
	/** Keeps the vectors whose flag is set, in order, in a new array of <code>newLength</code> vectors. */
	public final Vec2Array filter(boolean[] filterMaps, int newLength)
	{
		int index = 0;
		Vec2Array result = new Vec2Array(newLength);
		final Vec2 vector = new Vec2();
		
		for (int i = 0; i < length; i++)
		{
			if (filterMaps[i])
			{
				this.get(i, vector);
				result.set(index, vector);
				index++;
			}
		}
		
		return result;
	}
	
	public final Vec2 get(int index, Vec2 value)
	{
		index *= 2;
		value.x = values[index];
		value.y = values[index + 1];
		return value;
	}
	
	/** Interpolates between two vector arrays and sets the result to this instance. */
	public final Vec2Array interpolate(Vec2Array a, Vec2Array b, float alpha)
	{
		if (a == b)
		{
			if (this != a)
				setElements(a.values);
		}
		else
		{
			// Runs over a.length, so b and this must hold at least that many vectors.
			for (int i = 0; i < a.length * 2; i++)
				values[i] = a.values[i] + (b.values[i] - a.values[i]) * alpha;
		}
		return this;
	}
	
	/** Returns the live backing array, not a copy. */
	public final float[] raw()
	{
		return values;
	}
	
	public final void set(int index, Vec2 value)
	{
		index *= 2;
		this.values[index] = value.x;
		this.values[index + 1] = value.y;
	}
	
	/** Sets the <code>targetIndex</code>th vector to the <code>sourceIndex</code>th vector of <code>source</code>. */
	public final void set(Vec2Array source, int sourceIndex, int targetIndex)
	{
		sourceIndex *= 2;
		targetIndex *= 2;
		float x = source.values[sourceIndex];
		float y = source.values[sourceIndex + 1];
		this.values[targetIndex] = x;
		this.values[targetIndex + 1] = y;
	}
	
	/** Copies all of <code>src</code>, from its <code>srcIndex</code>th vector, to this array from the <code>targetIndex</code>th vector. */
	public final void setElements(Vec2Array src, int srcIndex, int targetIndex)
	{
		System.arraycopy(src.values, srcIndex * 2, this.values, targetIndex * 2, (src.length - srcIndex) * 2);
	}
	
	/** Fills this array from vector 0 onward with the given vectors. */
	public final void setElements(Iterable<Vec2> src)
	{
		int i = 0;
		for (final Vec2 v : src)
		{
			final int index = i * 2;
			this.values[index] = v.x;
			this.values[index + 1] = v.y;
			i++;
		}
	}
	
	/** Copies exactly <code>length * 2</code> floats from <code>v</code>. */
	public final void setElements(float[] v)
	{
		System.arraycopy(v, 0, this.values, 0, length * 2);
	}
	
	/** Subtracts another vector array of the same size from this one. */
	public final void subtract(Vec2Array value)
	{
		if (this.length != value.length)
			throw new IllegalArgumentException();
		
		for (int i = 0; i < this.length * 2; i++)
			this.values[i] -= value.values[i];
	}
}
