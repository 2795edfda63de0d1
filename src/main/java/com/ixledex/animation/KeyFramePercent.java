/*
 * Stores percent keyframes as two parallel float arrays, times plus raw percent floats kept in the
 * inherited values field, and overrides each keys_ storage hook of KeyFrame so the base search,
 * interpolation, insertion and compression logic run over primitive storage. Every read (keys_get,
 * keys_get_value, keys_remove) builds a new Percent from the stored float, and every write stores
 * data.get(), so changing a returned Percent never changes stored data. keys_init runs from the
 * base constructor and must create the float arrays before any other hook, since the others assume
 * values is a float[].
 */
package com.ixledex.animation;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;

import java.util.Arrays;

/**
 * KeyFrame concrete instance optimized for storing and extracting interpolating percent
 * values. This class implements minor
 * direct internal storage manipulation to minimize the overhead found in
 * the base KeyFrame class. This class uses less memory than KeyFrame<Percent> since it uses a primitive array instead or an Object array.
 * 
 * - See KeyFrame for KeyFrame data access purpose.
 */
public final class KeyFramePercent extends KeyFrame<Percent>
{	

	
	// **************************************** [KEYFRAME DATA ACCESS METHODS] ****************************************** //

	/** Constructor */
	public KeyFramePercent() { this(1); }

	/** Constructor with initial capacity */
	public KeyFramePercent(int capacity) { super(capacity); }

	/** Constructor wrapping existing arrays, used for reading and cloning. */
	protected KeyFramePercent(int size, float[] times, float[] percent) { super(size, times, percent); }
	

	/**
	 * Appends at the end without checking time order; the base insert only calls this when the
	 * KeyFrame is empty, and later inserts go through keys_insertElementAt at a searched position.
	 */
	@Override protected final boolean keys_add(float time, Percent data)
	{
		// Ensure that internal data can hold one more value.
		keys_ensureCapacity(this.size + 1);
		
		// Insert value and increase size by one
		this.times[this.size] = time;
		((float[]) this.values)[this.size] = data.get();
		this.size += 1;
		
		return true;
		
	}
	
	
	@Override protected final void keys_clear()
	{
		Arrays.fill(this.times, 0.0f);
		Arrays.fill((float[]) this.values, 0.0f);
		this.size = 0;
	}
	
	
	/**
	 * The copy holds only size entries, so the clone starts trimmed; since values are primitives
	 * this copy is already deep, unlike the base version, which clones each value object.
	 */
	@Override protected final KeyFrame<Percent> keys_clone()
	{
		float[] t = new float[this.size];
		float[] v = new float[this.size];
		System.arraycopy(this.times, 0, t, 0, this.size);
		System.arraycopy(this.values, 0, v, 0, this.size);
		return new KeyFramePercent(this.size, t, v);			
	}
	
	
	@Override protected final void keys_ensureCapacity(int capacity)
	{
		int cursize = this.times.length;
		// The >= test grows the arrays even when capacity equals the current length, e.g. length
		// 1, size 0, keys_add asks for 1, so the new length is max(2, 1) = 2.
		if (capacity >= cursize)
		{
			int newsize = MathFunc.max(cursize * 2, capacity);
			float[] t = new float[newsize];
			float[] v = new float[newsize];
			System.arraycopy(this.times, 0, t, 0, this.size);
			System.arraycopy(this.values, 0, v, 0, this.size);
			this.times = t;
			this.values = v;
		}
	}
	
	
	@Override public final KeyData<Percent> keys_get(int idx)
	{
		if (idx >= this.size) throw new ArrayIndexOutOfBoundsException(idx);	
		float time = this.times[idx];
		Percent p = new Percent(((float[]) this.values)[idx]);
		return new KeyData<Percent>(time, p);
	}
	
	
	@Override protected final float keys_get_time(int idx)
	{
		if (idx >= this.size) throw new ArrayIndexOutOfBoundsException(idx);
		return this.times[idx];
	}
	
	
	@Override protected final Percent keys_get_value(int idx)
	{
		if (idx >= this.size) throw new ArrayIndexOutOfBoundsException(idx);	
		// A fresh Percent per call means getValue interpolates between copies, and out may safely
		// be the same object across calls.
		return new Percent(((float[]) this.values)[idx]);
	}
	
	
	@Override protected final void keys_init(int capacity)
	{
		// Initialize data arrays
		this.times = new float[capacity];
		this.values = new float[capacity];
		this.size = 0;		
	}
	
	
	@Override protected final void keys_insertElementAt(float time, Percent data, int pos)
	{
		if (pos < 0 || pos > this.size) throw new ArrayIndexOutOfBoundsException(pos);
		
		// Ensure internal data can hold one more value and insert
		this.keys_ensureCapacity(this.size + 1);
		// Shifts the tail right by one, e.g. size 3 and pos 1 moves indexes 1..2 to 2..3; when pos
		// equals size nothing moves.
		if (this.size != pos)
		{
			float[] t = this.times; float[] v = (float[]) this.values;
			System.arraycopy(t, pos, t, pos + 1, this.size - pos);
			System.arraycopy(v, pos, v, pos + 1, this.size - pos);
		}
		this.times[pos] = time;
		((float[]) this.values)[pos] = data.get();
		this.size += 1;
	}
	
	
	@Override public final KeyData<Percent> keys_remove(int pos)
	{
		if (pos >= this.size) throw new ArrayIndexOutOfBoundsException(pos);
		float time = this.times[pos];
		Percent val = new Percent(((float[]) this.values)[pos]);
		int toshift = this.size - pos - 1;
		if (toshift > 0)
		{
			System.arraycopy(this.times, pos + 1, this.times, pos, toshift);
			System.arraycopy(this.values, pos + 1, this.values, pos, toshift);
		}
		this.size--;
		this.times[this.size] = 0.0f;
		((float[]) this.values)[this.size] = 0.0f;
		
		return new KeyData<Percent>(time, val);
	}
	

	/**
	 * The bulk path compacts times in place but writes kept values into a new zeroed array, so
	 * only times needs its tail cleared; the other path removes from the highest index down so
	 * lower marked indexes stay valid.
	 */
	@Override protected final void keys_removeBulk(boolean[] marked, int removeCount)
	{
		if (this.optiRemoveBulk(removeCount))
		{
			if (marked.length != this.size) throw new IllegalArgumentException();
			float[] values = (float[]) this.values;
			float[] dst = new float[this.times.length];
			int havetoshift = 0;
			int s = 0; int i = 0;
			while (i < this.size)
			{
				if (marked[i]) havetoshift++;
				else
				{
					this.times[s] = this.times[i];
					dst[s] = values[i];
					s++;
				}
				i++;
			}
			while (s < this.size)
			{	
				this.times[s] = 0.0f;
				s++;
			}
			this.values = dst;
			this.size -= havetoshift;
		}
		else for (int i=marked.length-1; i>= 0; i--)
		{
			if (marked[i]) this.removeIndex(i);
		}
	}

	
	@Override protected final void keys_set(KeyFrame<Percent> data)
	{
		this.times = new float[data.size];
		this.values = new float[data.size];
		// The same class copies arrays directly; any other KeyFrame<Percent> is rebuilt through
		// its own keys_get and keys_add, which converts each Percent to its float.
		if (this.getClass() == data.getClass())
		{
			this.size = data.size;
			System.arraycopy(data.times, 0, this.times, 0, data.size);
			System.arraycopy(data.values, 0, this.values, 0, data.size);
		}
		else
		{
			this.size = 0;
			for (int i=0; i < data.size; i++)
			{
				KeyData<Percent> k = data.keys_get(i);
				keys_add(k.time, k.value);
			}
		}
	}
	
	
	@Override protected final boolean keys_set(int idx, float time, Percent val)
	{
		if (idx >= this.size) throw new ArrayIndexOutOfBoundsException(idx);
		this.times[idx] = time;
		((float[]) this.values)[idx] = val.get();
		return true;
	}

	
	/**
	 * Rebuilding through insert keeps keys sorted by time and skips a second key at a time already
	 * present.
	 */
	@Override protected final KeyFramePercent keys_subRange(int idx1, int idx2)
	{
		KeyFramePercent result = new KeyFramePercent(idx2 - idx1 + 1);
		for (int i=idx1; i <= idx2; i++)
		{
			KeyData<Percent> k = this.getIndex(i);
			result.insert(new KeyData<Percent>(k.time, k.value));
		}
		return result;
	}
	
	
	@Override protected final void keys_trimToSize()
	{
		int cursize = this.times.length;
		if (this.size < cursize)
		{
			// With size 0 this yields empty arrays; keys_ensureCapacity still recovers because
			// max(0 * 2, capacity) is capacity.
			int newsize = this.size;
			float[] t = new float[newsize];
			float[] v = new float[newsize];
			System.arraycopy(this.times, 0, t, 0, this.size);
			System.arraycopy(this.values, 0, v, 0, this.size);
			this.times = t;
			this.values = v;
		}
	}


}
