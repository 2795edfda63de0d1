package com.ixledex.math;

import java.util.Arrays;

/** A class that stores an array of floats and works with it as 3-dimensional vectors.
 * <p>
 * The values are stored as <code>[x, y, z]</code> for each vector in the array.
 * */
public final class Vec3Array implements Cloneable
{
	/**
	 * Number of vectors, always a third of the float count, e.g. 4 vectors use 12 floats.
	 */
	public final int length;
	/**
	 * Vector i occupies values[3i] to values[3i + 2], e.g. vector 2 is values[6], values[7],
	 * values[8].
	 */
	private final float[] values;
	
	/** Creates a vector array with the capacity of given <code>length</code>.
	 * 
	 * @param length
	 *            the length of this vector array. */
	public Vec3Array(int length)
	{
		super();
		this.length = length;
		values = new float[length * 3];
	}
	
	/** Creates a vector array with the internal handling of the same array given by parameter <code>values</code>. The given array
	 * should have a length of multiple of 3.
	 * 
	 * @param values
	 *            the values array in format <code>[x, y, z]</code>. */
	public Vec3Array(float[] values)
	{
		super();
		// A count that is not a multiple of 3 cannot map to whole vectors, so it is rejected.
		if (values.length % 3 != 0)
			throw new IllegalArgumentException();
		this.length = values.length / 3;
		// The given array is kept, not copied, so later writes through either reference are seen
		// by both.
		this.values = values;
	}
	
	/** Adds the given vector to the <code>index</code>th vector in the array.
	 * 
	 * @param index
	 *            the index of the vector in the vector array.
	 * @param value
	 *            the vector to add. */
	public final void add(int index, Vec3 value)
	{
		// index becomes the offset of x; y and z follow directly after it.
		index *= 3;
		values[index] += value.x;
		values[index + 1] += value.y;
		values[index + 2] += value.z;
	}
	
	/** Adds the given vector to all vectors in this array.
	 * 
	 * @param value
	 *            the vector to add. */
	public final void add(Vec3 value)
	{
		float x = value.x;
		float y = value.y;
		float z = value.z;
		for (int i = 0; i < length; i++)
		{
			final int index = i * 3;
			this.values[index] += x;
			this.values[index + 1] += y;
			this.values[index + 2] += z;
		}
	}
	
	/** Adds the given vector array to this array and logically scales it with scalar value <code>scale</code>.
	 * <p>
	 * <i>Note that this operation is allowed only for vector arrays with the same size.</i>
	 * 
	 * @param value
	 *            the array to add.
	 * @param scale
	 *            the scale to apply to the given array. */
	public final void addScale(Vec3Array value, float scale)
	{
		for (int i = 0; i < length; i++)
		{
			final int index = i * 3;
			// value must hold at least length vectors, since the loop runs over this array's
			// length.
			this.values[index] += value.values[index] * scale;
			this.values[index + 1] += value.values[index + 1] * scale;
			this.values[index + 2] += value.values[index + 2] * scale;
		}
	}
	
	@Override
	public final Vec3Array clone()
	{
		// Unlike the float[] constructor, this gets its own backing array, so changes to the clone
		// do not reach this array.
		final Vec3Array result = new Vec3Array(length);
		System.arraycopy(values, 0, result.values, 0, values.length);
		return result;
	}
	
	/** Filters this vector array to the new one with the given length. Maps are used to decide which elements to include.
	 * 
	 * @param filterMaps
	 *            the maps of elements to filter.
	 * @param newLength
	 *            the length of result vector array, should not exceed the length of this map array.
	 * @return the filtered vector array. */
	public final Vec3Array filter(boolean[] filterMaps, int newLength)
	{
		// filterMaps needs at least length entries. newLength must be at least the number of true
		// entries, or set() runs past the end of the new array; slots beyond that count stay zero.
		// For example, flags {true, false, true} with newLength 2 keep vectors 0 and 2.
		int index = 0;
		Vec3Array newpositions = new Vec3Array(newLength);
		final Vec3 vector = new Vec3();
		
		for (int i = 0; i < length; i++)
		{
			if (filterMaps[i])
			{
				this.get(i, vector);
				newpositions.set(index, vector);
				index++;
			}
		}
		
		return newpositions;
	}
	
	/** Retrieves the list of values in format <code>x</code>, <code>y</code>, <code>z</code> in the specified vector.
	 * 
	 * @param index
	 *            the index of the vector in the array.
	 * @param value
	 *            the vector value to put the values into. */
	public final Vec3 get(int index, Vec3 value)
	{
		index *= 3;
		value.x = values[index];
		value.y = values[index + 1];
		value.z = values[index + 2];
		return value;
	}
	
	/** Returns the value x of the <code>index</code>th element.
	 * 
	 * @param index
	 *            the index of the vector in the array.
	 * @return the value x. */
	public final float getX(int index)
	{
		return values[index * 3];
	}
	
	/** Returns the value y of the <code>index</code>th element.
	 * 
	 * @param index
	 *            the index of the vector in the array.
	 * @return the value y. */
	public final float getY(int index)
	{
		return values[index * 3 + 1];
	}
	
	/** Returns the value z of the <code>index</code>th element.
	 * 
	 * @param index
	 *            the index of the vector in the array.
	 * @return the value z. */
	public final float getZ(int index)
	{
		return values[index * 3 + 2];
	}
	
	/** Interpolates between two vector arrays and sets the result to this instance.
	 * 
	 * @param a
	 *            the start vector array.
	 * @param b
	 *            the end vector array.
	 * @param alpha
	 *            the alpha parameter that controls the interpolation.
	 * @param doNormalization
	 *            a flag indicating whether the interpolated vector array should also be normalized. */
	public final Vec3Array interpolate(Vec3Array a, Vec3Array b, float alpha, boolean doNormalization)
	{
		// The same array on both ends makes every blend equal to the input, so the data is copied
		// once, or not at all when this is also that array.
		if (a == b)
		{
			if (this != a)
				setElements(a.values);
		}
		else
		{
			final Vec3 value1 = new Vec3();
			final Vec3 value2 = new Vec3();
			// Runs over a.length, so b and this must hold at least that many vectors.
			for (int i = 0; i < a.length; i++)
			{
				a.get(i, value1);
				b.get(i, value2);
				// value1 is both the start and the target. This works because each component is
				// read before it is overwritten.
				value1.interpolate(value1, value2, alpha);
				if (doNormalization)
					value1.normalize();
				set(i, value1);
			}
		}
		return this;
	}
	
	/** Multiplies all vectors in the array with the given matrix and sets the result to this array.
	 * <p>
	 * If <code>normalize</code>, then it is additionally checked for each processed vector whether it is zero vector (then result
	 * will be zero vector). For non-zero vectors, they are normalized.
	 * 
	 * @param matrix
	 *            the matrix to multiply.
	 * @param normalize
	 *            a flag indicating whether the result vectors should be normalized. */
	public final void multiply(Mat4x4 matrix, boolean normalize)
	{
		final Vec3 vector = new Vec3();
		
		if (normalize)
		{
			// Each vector is read, transformed in place in a reused temporary and written back. A
			// zero result stays zero because Vec3.normalize() leaves zero vectors unchanged.
			for (int i = 0; i < this.length; i++)
			{
				this.get(i, vector);
				matrix.multiply(vector, vector);
				vector.normalize();
				this.set(i, vector);
			}
		}
		else
		{
			for (int i = 0; i < this.length; i++)
			{
				this.get(i, vector);
				matrix.multiply(vector, vector);
				this.set(i, vector);
			}
		}
	}
	
	/** Multiplies all vectors in the array with the given vector and sets the result to this array.
	 * 
	 * @param value
	 *            the vector to multiply. */
	public final void multiply(Vec3 value)
	{
		final float x = value.x;
		final float y = value.y;
		final float z = value.z;
		for (int i = 0; i < length; i++)
		{
			final int index = i * 3;
			this.values[index] *= x;
			this.values[index + 1] *= y;
			this.values[index + 2] *= z;
		}
	}
	
	/** Normalizes the <code>index</code>th vector in the array. If the vector is a zero vector, no normalization is performed.
	 * 
	 * @param index
	 *            the index of the vector in the array. */
	public final void normalize(int index)
	{
		// index becomes the offset of x in values.
		index *= 3;
		float x = this.values[index];
		float y = this.values[index + 1];
		float z = this.values[index + 2];
		
		float magnitudeSqr = x * x + y * y + z * z;
		// A zero vector is skipped, which avoids dividing by zero and leaves it as zero.
		if (magnitudeSqr != 0)
		{
			final float magnitude = 1 / MathFunc.sqrt(magnitudeSqr);
			this.values[index] = x * magnitude;
			this.values[index + 1] = y * magnitude;
			this.values[index + 2] = z * magnitude;
		}
	}
	
	/** Returns the raw data of this vector array.
	 * 
	 * @return the float array. */
	public final float[] raw()
	{
		// This is the live backing array, not a copy; writes to it change this vector array.
		return values;
	}
	
	/** Sets the <code>index</code>th vector in this vector array to the given value.
	 * 
	 * @param index
	 *            the index of the vector in the array.
	 * @param value
	 *            the vector with the values to set. */
	public final void set(int index, Vec3 value)
	{
		index *= 3;
		this.values[index] = value.x;
		this.values[index + 1] = value.y;
		this.values[index + 2] = value.z;
	}
	
	/** Sets the <code>targetIndex</code>th vector in this vector array to the <code>sourceIndex</code>th vector of the given
	 * <code>source</code> vector array.
	 * 
	 * @param source
	 *            the source vector array.
	 * @param sourceIndex
	 *            the index of the vector in the source vector array.
	 * @param targetIndex
	 *            the index of the vector in this vector array. */
	public final void set(Vec3Array source, int sourceIndex, int targetIndex)
	{
		sourceIndex *= 3;
		targetIndex *= 3;
		// All three floats are read before any is written, so source may be this array.
		float x = source.values[sourceIndex];
		float y = source.values[sourceIndex + 1];
		float z = source.values[sourceIndex + 2];
		this.values[targetIndex] = x;
		this.values[targetIndex + 1] = y;
		this.values[targetIndex + 2] = z;
	}
	
	/** Sets the scope of this vector array with elements from the given array. The necessary elements are copied from the given
	 * array, it is not resized or emptied afterwards. Use it only if you know what you do.
	 * 
	 * @param src
	 *            the vector array with vector elements to set in this vector array.
	 * @param srcIndex
	 *            the index to the first element in the source vector array.
	 * @param targetIndex
	 *            the index to the first element in this vector array. */
	public final void setElements(Vec3Array src, int srcIndex, int targetIndex)
	{
		System.arraycopy(src.values, srcIndex * 3, this.values, targetIndex * 3,
				Math.min(src.length - srcIndex, this.length - targetIndex) * 3);
	}
	
	/** Sets the scope of this vector array with vector elements from the given array. The necessary elements are copied from the
	 * given array, it is not resized or emptied afterwards. Use it only if you know what you do.
	 * 
	 * @param src
	 *            the vector array with three-dimensional vector elements to fill this vector array. */
	public final void setElements(Iterable<Vec3> src)
	{
		// Fills from vector 0 onward. More elements than length throw; fewer leave the remaining
		// vectors unchanged.
		int i = 0;
		for (final Vec3 v : src)
		{
			final int index = i * 3;
			this.values[index] = v.x;
			this.values[index + 1] = v.y;
			this.values[index + 2] = v.z;
			i++;
		}
	}
	
	/** Sets the scope of this vector array with elements from the given array. The necessary elements are copied from the given
	 * array, it is not resized or emptied afterwards. Use it only if you know what you do.
	 * 
	 * @param v
	 *            the elements to fill this array. */
	public final void setElements(float[] v)
	{
		// Copies exactly length * 3 floats; v must have at least that many, and extra entries are
		// ignored.
		System.arraycopy(v, 0, this.values, 0, length * 3);
	}
	
	/** Sets the value x of the <code>index</code>th element in this vector array.
	 * 
	 * @param index
	 *            the index of the vector in the array.
	 * @param value
	 *            the value x to set. */
	public final void setX(int index, float value)
	{
		values[index * 3] = value;
	}
	
	/** Sets the value y of the <code>index</code>th element in this vector array.
	 * 
	 * @param index
	 *            the index of the vector in the array.
	 * @param value
	 *            the value y to set. */
	public final void setY(int index, float value)
	{
		values[index * 3 + 1] = value;
	}
	
	/** Sets the value z of the <code>index</code>th element in this vector array.
	 * 
	 * @param index
	 *            the index of the vector in the array.
	 * @param value
	 *            the value z to set. */
	public final void setZ(int index, float value)
	{
		values[index * 3 + 2] = value;
	}
	
	/** Sets the values of this array to zero vector. The size of the array stays the same. */
	public final void setZero()
	{
		Arrays.fill(values, 0);
	}
	
	/** Sets the values of the <code>index</code>th vector of this vector array to zero vector.
	 * 
	 * @param index
	 *            the index of vector to set to zero vector. */
	public final void setZero(int index)
	{
		index *= 3;
		values[index] = 0;
		values[index + 1] = 0;
		values[index + 2] = 0;
	}
	
	/** Subtracts another vector array from this one.
	 * <p>
	 * <i>Note that this operation is allowed only for vector arrays with the same size.</i>
	 * 
	 * @param value
	 *            the array to subtract from this array. */
	public final void subtract(Vec3Array value)
	{
		if (this.length != value.length)
			throw new IllegalArgumentException();
		
		for (int i = 0; i < this.length; i++)
		{
			final int index = i * 3;
			this.values[index] -= value.values[index];
			this.values[index + 1] -= value.values[index + 1];
			this.values[index + 2] -= value.values[index + 2];
		}
	}
	
	/** Swaps the axis of the vectors in this array from y to z. */
	public final void swapAxis()
	{
		// Maps (x, y, z) to (x, z, -y), a quarter turn about the x axis that keeps handedness,
		// e.g. (1, 2, 3) becomes (1, 3, -2).
		for (int i = 0; i < this.length; i++)
		{
			final int index = i * 3;
			float y = this.values[index + 1];
			float z = this.values[index + 2];
			this.values[index + 1] = z;
			this.values[index + 2] = -y;
		}
	}
	
	/** Transforms all vectors in the array with the given matrix and sets the result to this array.
	 * <p>
	 * If <code>normalize</code>, then it is additionally checked for each processed vector whether it is zero vector (then result
	 * will be zero vector). For non-zero vectors, they are normalized.
	 * 
	 * @param matrix
	 *            the matrix to multiply.
	 * @param normalize
	 *            a flag indicating whether the result vectors should be normalized. */
	public final void transform(Mat4x4 matrix, boolean normalize)
	{
		final Vec3 vector = new Vec3();
		
		if (normalize)
		{
			// Same pattern as multiply(Mat4x4, boolean), but each vector goes through
			// matrix.transform instead; zero results stay zero when normalizing.
			for (int i = 0; i < this.length; i++)
			{
				this.get(i, vector);
				matrix.transform(vector, vector);
				vector.normalize();
				this.set(i, vector);
			}
		}
		else
		{
			for (int i = 0; i < this.length; i++)
			{
				this.get(i, vector);
				matrix.transform(vector, vector);
				this.set(i, vector);
			}
		}
	}
}
