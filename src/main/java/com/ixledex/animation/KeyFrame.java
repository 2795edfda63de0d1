package com.ixledex.animation;

import app.render.KeyFrameIterator;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.math.TransformArray;
import com.ixledex.util.IData;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

/**
 * Animation container for keyframe data. Contains keyframe times and values, optimized
 * internal access methods. KeyFrames do not understand animation looping on their
 * own, however each call to a KeyFrame containing data can accept an ID context
 * which contains animation looping data, so that the simpler KeyFrame class can be
 * used for storage.
 * 
 * Generics type T represents the class that this KeyFrame stores.
 */
public class KeyFrame<T extends IData<T>> implements Cloneable, Iterable<KeyData<T>>
{

	/**
	 * Returns the first unmarked index after idx, or marked.length when every later index is
	 * marked. Callers must check that bound before using the result as an index.
	 */
	private static final int nextUnmarked(int idx, boolean[] marked) 
	{
		final int max = marked.length-1;
		idx++;
		while (idx <= max && marked[idx]) idx++; 
		return idx;
	}
	
	/**
	 * Returns the first unmarked index before idx, or a negative value when none is left. From idx
	 * 0 it returns -1, and from -1 it returns -2.
	 */
	private static final int previousUnmarked(int idx, boolean[] marked) 
	{
		idx--;
		while (idx >= 0 && marked[idx]) idx--;
		return idx;
	}
	
	
	
	/**
	 * 
	 * Compression rule for automatic keyframe compression, used to determine comparison law
	 * based on data specific to internal workings of the data being looked at, such as animation data found in animation transformations.
	 * 
	 * Data inside this class does not deal with compression transformations from an outside entity. The decision to keep or remove
	 * a middle-point data is only based on the comparison of interpolation result based on neighbouring data (a, and c), and the actual
	 * value at the middle point (b).
	 * If the interpolation result is found to be too far away from the actual middle point value, then the compressor rule class must
	 * return false.
	 * 
	 */
	public static interface ICompressorRule<T extends IData<T>>
	{
		/** This method contains compression rule logic */
		public boolean isCompress(T source, T compResult);
	}
	
	
	
	/** Read bytes from ByteInputStream and rebuilds a KeyFrame instance. */
	public static final KeyFrame read(ByteInputStream in) throws IOException
	{
		// Format is one pad byte, the key count, the key times, a type code, then the values in
		// the layout that code selects. This must stay in step with write.
		in.readByte();  // pad
		final int keycount = in.readInt();
		float[] ktimes = new float[keycount];
		in.readFloats(ktimes, 0, keycount);
		
		KeyFrame kf;
		// The type code comes after the times, so the times are read before the storage class is
		// known. Unknown codes raise IOException.
		switch (in.readInt())
		{
			
			// Transform:
			case 0: {
				final Object[] values = new Object[keycount];
				for (int i=0; i < keycount; i++) values[i] = Transform.read(in);
				kf = new KeyFrame(keycount, ktimes, values);
				break;
			}
			
			// TransformArray:
			case 1: {
				TransformArray vals = TransformArray.read(in);
				kf = new KeyFrameTransform(keycount, ktimes, vals);
				break;
			}
			
			// Percent:
			case 2: {
				final Object[] values = new Object[keycount];
				for (int i=0; i < keycount; i++) values[i] = new Percent(in.readFloat());
				kf = new KeyFrame(keycount, ktimes, values);
				break;
			}
						
			// Percent (FLOAT ARRAY):
			case 3: {
				// Code 3 keeps the floats in a primitive array inside KeyFramePercent instead of
				// one Percent object per key.
				float[] values = new float[keycount];
				in.readFloats(values, 0, keycount);
				kf = new KeyFramePercent(keycount, ktimes, values);
				break;
			}
						
			// ERROR:
			default: throw new IOException();
		}
		
		return kf;
	}
	
	
	/** Write given KeyFrame instance to ByteOutputStream. Requires initial typing of the KeyFrame to know how to properly save. */
	public static final void write(ByteOutputStream out, KeyFrame<?> data, Class<?> datatype) throws IOException
	{
		// Mirrors read. Only the first size times are written, so spare capacity never reaches the
		// stream.
		out.writeByte((byte) 0);  // pad
		final int size = data.size;
		out.writeInt(size);
		out.writeFloats(data.times, 0, size);
		int code;
		// The runtime class is checked first, so a KeyFrameTransform or KeyFramePercent gets its
		// packed code whatever datatype says. datatype only decides for plain Object-array
		// storage.
		if (data.getClass() == KeyFrameTransform.class) 		  code = 1;
		else if (data.getClass() == KeyFramePercent.class)  code = 3;
		else if (datatype == Transform.class)  					    code = 0;
		else if (datatype == Percent.class)     				    code = 2;
		else throw new IOException();
		
		out.writeInt(code);
		switch (code)
		{
			
			// Transform:
			case 0: {
				Object[] values = (Object[]) data.values;
				for (int i=0; i < size; i++) ((Transform) values[i]).write(out);
				break;
			}
			
			// TransformArray:
			case 1: {
				TransformArray arr = ((TransformArray) data.values);
				arr.write(out);
				break;
			}
			
			// Percent:
			case 2: {
				Object[] values = (Object[]) data.values;
				for (int i=0; i < size; i++) out.writeFloat(((Percent) values[i]).get());
				break;
			}
						
			// Percent (FLOAT ARRAY):
			case 3: {
				out.writeFloats((float[]) data.values, 0, size);
				break;
			}
						
			// ERROR:
			default: throw new IOException();
		}
	}
	
	
	
	
	// **************************************** [INSTANCE MEMBERS] ********************************************** //
	
	/** Protected interpolation values array storage */
	protected Object values;
	/** Key times array */
	protected float[] times;
	/** Size of this KeyFrame, including KeyFrame frames. */
	public int size = 0;
	
	
	
	// **************************************** [CONSTRUCTORS] ************************************************** //
	
	public KeyFrame() { this(1); }
	
	public KeyFrame(int capacity) { keys_init(capacity); }
	
	
	/** Constructor wrapping already built time and value arrays. */
	protected KeyFrame(int size, float[] times, Object data) { this.size = size; this.times = times; this.values = data; }
	
	
	
	/** Binary search for a keyframe index which time is less or equal to the given time. Returns -1 if there is no keyframe. */
	protected final int binarySearch(float time)
	{
		// An empty KeyFrame gives -1. Callers that pass the result on to nextSearch need at least
		// one key.
		if (this.size == 0) return -1;
		int lo = 0; int hi = this.size - 1;
		while (true)
		{
			// The unsigned shift keeps the midpoint non-negative even if lo + hi overflows int.
			int i = (lo + hi) >>> 1;
			// Every move keeps times[lo] < time or times[hi] > time, and the loop ends when lo and
			// hi are adjacent or equal. A time before the first key returns 0, and a time after
			// the last returns size-1. Example: times {0, 1, 2} and time 1.5 end with lo 1, hi 2,
			// and 1 is returned.
			if (i == lo)
			{
				// Best pos found - determine which time value is the most just equal
				// or just less than current time.
				if (times[hi] <= time) return hi;
				return lo;
			}
			
			final float ktime = this.times[i];
			if (ktime == time) return i;
			else if (ktime < time) lo = i;
			else hi = i;
		}
	}
	
	
	/** Clear this KeyFrame instance's data. */
	public final void clear()
	{
		this.keys_clear();
	}

	
	/** Clone this KeyFrame instance. */
	@Override public final KeyFrame<T> clone()
	{
		return this.keys_clone();
	}

	
	/** 
	 * Compress keys that are useless into less keys.
	 *
	 * Takes in a rule object that is used to provide the implementation needed to determine how to compare XB animation values, or any other type of data depending
	 * on a custom implementation provided.
	 * 
	 * Returns the resulting count of removed keys.
	 */
	public int compress(ICompressorRule<T> rule)
	{
		int removeCount = 0;
		// Nothing can be compared with fewer than two keys.
		if (this.size <= 1) return 0;
		// Removals are only marked during the scan, so indexes stay stable until one bulk removal
		// at the end.
		boolean[] marked = new boolean[this.size];
		final int last = this.size-2;
		int cursor = 0;
		// cursor is always an unmarked key, and i and j are the next two unmarked keys after it.
		// Key i is therefore tested against its current neighbours, not the original ones.
		while (cursor < last)
		{			
			int i = nextUnmarked(cursor, marked);
			int j = nextUnmarked(i, marked);
			if (j >= this.size) break;  // j index out of range?
			
			// Only compress if key (i) can be considered "within" keys (cursor) and (j)
			KeyData<T> kbefore = getIndex(cursor);
			KeyData<T> kbtwn = getIndex(i);
			KeyData<T> kaftr = getIndex(j);
			// Gives where b sits between a and c in time. Example: a at 1.0, b at 1.5 and c at 3.0
			// give a ratio of 0.25.
			float ratio = (kbtwn.time - kbefore.time) / (kaftr.time - kbefore.time);
			// Interpolating into a clone leaves the stored value at a untouched.
			T lerp = kbefore.value.clone();
			lerp.interpolate(kbefore.value, kaftr.value, ratio);
			
			if (rule.isCompress(kbtwn.value, lerp))
			{
				// After a mark, cursor moves back two unmarked keys and the step below moves it
				// forward one, a net step back of one. The key before the removal is then
				// rechecked against its new neighbour. The clamp at -1 lets that forward step land
				// on index 0 again.
				marked[i] = true;
				removeCount++;
				// Step back so that earlier keys are checked again against their new neighbours
				cursor = MathFunc.max(-1, previousUnmarked(previousUnmarked(cursor, marked), marked));
			}		
			cursor = nextUnmarked(cursor, marked);
		}
		
		// Also consider the end point of the end of the data by comparing its interpolation ahead of its index.
		if (this.size - removeCount == 2)
		{
			// Only two keys are left: index 0, which the loop never marks, and one other. If the
			// rule accepts the second as matching the first, the second is dropped and a single
			// key remains.
			int i = nextUnmarked(-1, marked);
			int j = nextUnmarked(i, marked);
			if (rule.isCompress(this.getValueAt(i), this.getValueAt(j)))
			{
				marked[j] = true;
				removeCount++;
			}
		}
	
		
		// Remove all marked indexes at once. Shift happens only once (Strategy)
		if (removeCount > 0) keys_removeBulk(marked, removeCount);
		return removeCount;
	}
	
	
	/** Get last keyframe time. */
	public final float getEndTime()
	{
		// An empty KeyFrame reports 0 for both start and end time.
		if (this.size == 0) return 0.0f;
		return times[this.size-1];
	}


	/** 
	 * Returns key data at given index position.
	 * Throws ArrayIndexOutOfBoundsException if index is out of bounds.
	 * 
	 * Note that order isn't guaranteed when getting multiple successive keyframe data. Don't rely on the returned KeyData value if multiple time entries exist
	 * at the same time value, it might not be ordered the same as the insertion order into the KeyFrame instance.
	 */
	public final KeyData<T> getIndex(int idx)
	{
		return this.keys_get(idx);
	}


	/** 
	 * Get a valid keyframe index after the specified time position.
	 * 
	 * - If exactly on the time of a keyframe, that keyframe's index is returned.
	 * - If after the last keyframe, the last keyframe index is returned.
	 */
	public final int getKeyIndexAfter(float time)
	{
		// An exact hit keeps the same index. Otherwise the following key is used, clamped to the
		// last key.
		return this.nextSearch(this.binarySearch(time), time, null);
	}
	
	
	/** Get a valid keyframe index before the specified time position. 0 is returned if the given time is before the first KeyFrame, -1 if there is no keyframe. */
	public final int getKeyIndexBefore(float time)
	{
		return this.binarySearch(time);
	}
	
	
	/** Get keyframe range for given time value. Method Fills given KeyRange instance with data. Returns false if there is no data inside KeyFrame. */
	public final boolean getKeyRange(KeyRange<T> out, float time)
	{
		return this.fillKeyRange(out, time, null);
	}
		
	
	/* INTERNAL KEY RANGE */
	private final boolean fillKeyRange(KeyRange<T> out, float time, Animation animation)
	{
		int previous = this.binarySearch(time);
		if (previous < 0) return false;
		int next = this.nextSearch(previous, time, animation);
		return this.getKeyRange(out, previous, next, this.getT(previous, next, time, animation));
	}
	
	
	/** Template to returns an actual KeyRange object into which the required data is filled. Allows Subclasses like KeyFrameTransform to return typed subclasses. */
	protected boolean getKeyRange(KeyRange<T> out, int previous, int next, float t)
	{ return out.set(previous, this.keys_get_value(previous), next, this.keys_get_value(next), t); }
	
	
	/** 
	 * Get KeyRange object equivalent to given AnimID. This is a helper method. 
	 * 
	 * Returns false if KeyFrame contains no data.
	 */
	public final boolean getKeyRange(KeyRange<T> out, AnimNode anim)
	{
		// Without an AnimNode the value at time 0 is used and no looping applies.
		if (anim != null) return this.fillKeyRange(out, (float) anim.getCurrentTime(), anim.getCurrentAnimation());
		else return this.fillKeyRange(out, 0.0f, null);
	}


	/** Get first keyframe time. */
	public final float getStartTime()
	{
		if (this.size == 0) return 0.0f;
		return times[0];
	}

	
	/** Get the interpolation value between two KeyFrame indexes based on the time factor set here. */
	protected final float getT(int previous, int next, float time, Animation animation)
	{
		float t;
		// Past the animation end, t is the fraction of the loop duration elapsed since the end,
		// blending towards the key nextSearch picked for the loop time. Example: end 2.0,
		// loopDuration 0.5 and time 2.1 give t 0.2.
		if (animation != null && time > animation.end) t = (time - animation.end) / animation.loopDuration;
		else
		{
			final float k1 = this.keys_get_time(previous);
			final float k2 = this.keys_get_time(next);
			// Times past the next key clamp to 1. Before the first key both indexes are 0, so k1
			// equals k2 and t is 0. Example: k1 1.0, k2 3.0 and time 1.5 give t 0.25.
			if (k1 != k2) t = time > k2 ? 1.0f : ((time - k1) / (k2 - k1));
			else t = 0.0f;  // Hit keyframe exactly (side case)
		}
		return t;
	}
	
	
	/** Return time for get given KeyData index. */
	public final float getTimeAt(int i)
	{
		return keys_get_time(i);
	}
	
	
	/** Get value for given time. */
	public final void getValue(T out, float time)
	{
		this.getValue(out, time, null);
	}

	
	/** Template to return actual object. Allows Subclasses like KeyFrameTransform to return typed subclasses. */
	protected void getValue(T out, float time, Animation animation)
	{
		int previous = this.binarySearch(time);
		int next = this.nextSearch(previous, time, animation);
		float t = this.getT(previous, next, time, animation);
		T v1 = this.keys_get_value(previous);
		T v2 = this.keys_get_value(next);
		out.interpolate(v1, v2, t);
	}
	
	/** Get value at given AnimID. This is a helper method. */
	public final void getValue(T out, AnimNode anim)
	{
		if (anim != null) this.getValue(out, (float) anim.getCurrentTime(), anim.getCurrentAnimation());
		else this.getValue(out, 0.0f, null);
	}

	
	/** Get value for given index key. */
	public final T getValueAt(int i)
	{
		return keys_get_value(i);
	}
	

	/**
	 * Insert given keyframe data in order and returns the index. Only adds if keyframe is not present yet at that time.
	 * Returns index of inserted data. Returns -1 if an item is already present at given time.
	 */
	public final int insert(float time, T data)
	{
		// The first key needs no search.
		if (this.size <= 0)
		{
			if (this.keys_add(time, data)) return 0;
			else return -1;
		}
		else
		{
			boolean present = false;
			KeyRange<T> k = new KeyRange<T>();
			this.getKeyRange(k, time);
			// A key already at exactly this time leaves the KeyFrame unchanged, and -1 is
			// returned.
			if (k.isSingleValue() && this.times[k.getSingleValueID()] == time) present = true;
			
			if (!present)
			{
				// Example with times {1, 2}: 0.5 goes to index 0, 1.5 to index 1, and 3 to index 2
				// after the last key.
				int pos = k.getPreviousID();
				if ((!k.isSingleValue() && k.getPreviousID() != k.getNextID()) || this.getTimeAt(pos) < time) pos++;
				this.keys_insertElementAt(time, data, pos);
				return pos;
			}
			else return -1;
		}
	}
	

	/** Insert given KeyData for return .
	 * Only add if keyframe is not present yet at that time.
	 * Returns index of inserted data.
	 * Returns -1 if an item is already present at given time. */
	public final int insert(KeyData<T> k)
	{
		return this.insert(k.time, k.value);
		
	}
	
	/**
	 * Inserts given keyframe data at given location. 
	 * Assumes the ordering of keyframe times is managed by third-party class.
	 */
	public final void insertOrdered(float time, T data, int pos)
	{
		// Nothing checks order or duplicates here. A pos that breaks the sorted times breaks
		// binarySearch for all later lookups.
		this.keys_insertElementAt(time, data, pos);
		
	}
	

	/**
	 * Batch adds keyframes into this KeyFrame animation. Will not add a keyframe item to a time where a keyframe value is already present.
	 * Returns count of inserted elements.
	 */
	public final int insertTimes(Set<Float> times)
	{
		int count = 0;
		KeyRange<T> k = new KeyRange<T>();
		for (float time: times)
		{
			this.getKeyRange(k, time);
			if (!k.isSingleValue() || this.times[k.getSingleValueID()] != time)
			{
				// Each time is searched against the keys present so far, so the Set may be
				// iterated in any order.
				int pos = k.getPreviousID();
				if (this.times[pos] < time) pos++;
				this.keys_insertElementAt(time, k.getValue(), pos);
				count++;
			}
		}
		return count;
	}

	
	/**  Returns true if this KeyFrame contains no data frames. */
	public final boolean isEmpty()
	{
		return this.size == 0;
	}

	
	/** Returns KeyFrame data iterator. */
	@Override public final Iterator<KeyData<T>> iterator()
	{
		return new KeyFrameIterator(this);
	}


	/** Searches the KeyFrame`s next key value adequate for interpolation. */
	protected final int nextSearch(int pos, float time, Animation animation)
	{
		// pos must be a valid index. A key at or after time is itself the next key, which covers
		// exact hits and times before the first key. Otherwise the following key is used, clamped
		// to the last one.
		int next = this.times[pos] >= time ? pos : MathFunc.min(pos+1, this.size-1);
		// Past the animation end the next key wraps to the key at or before the loop time.
		if (animation != null && time > animation.end) next = binarySearch(animation.getLoopTime());
		return next;
	}


	/**
	 * Offsets all keyframe times by given value.
	 * All keyframe times will be modified.
	 * This method can be used to offset all keynode times to remove start-end time offsets.
	 * The keyframe times here are independent from animation start and end time (dictated by Animation instances).
	 */
	public final void offsetTime(float offset)
	{
		// This runs over the whole array, so spare slots past size are shifted too. Those slots
		// are overwritten when keys are added.
		for (int i=0; i < this.times.length; i++) this.times[i] += offset;
	}
	

	/** 
	 * Returns true if, based on the count value, it is more efficient to perform a single bulk removal. Otherwise, performs many single removals.
	 * Equally efficient is value is equally separated for both side.
	 * Default implementation will assume bulk procedure is faster if amount of indexes to remove is higher than half of the total size. 
	 */
	protected final boolean optiRemoveBulk(int n)
	{
		// Example: with 10 keys, the bulk path is used for 6 or more removals.
		return n > this.size / 2;
	}

	
	/** Remove keyframe at given position. */
	public final KeyData<T> removeIndex(int pos)
	{
		return this.keys_remove(pos);
	}
	
	
	/** Set KeyFrame data to from given KeyFrame. */
	public final void set(KeyFrame<T> data)
	{
		this.keys_set(data);
	}


	/** Set existing KeyData for given KeyData object at given keyframe index. Time position of data will be modified. */
	public final boolean setIndex(int idx, KeyData<T> val)
	{
		boolean set;
		// With the same time the key is replaced in place. Otherwise it is removed and re-inserted
		// so the times stay sorted. If another key already holds the new time, false is returned
		// and the old key stays removed.
		if (this.times[idx] == val.time)
		{
			set = keys_set(idx, val.time, val.value);
		}
		else
		{
			keys_remove(idx);
			set = this.insert(val.time, val.value) >= 0;
		}
		return set;
	}
	
	
	/** Set value for given index. */
	public final void setValueAt(int i, T data)
	{
		// The key keeps its time, and only the value changes.
		keys_set(i, times[i], data);
	}
	
	
	/** Get internal data size. */
	public final int size()
	{
		return size;
	}
	
	
	/** Create subset KeyFrame from data range for given start and end KeyFrame times, respectively. */
	public final KeyFrame<T> subRange(float timeStart, float timeEnd)
	{
		KeyRange<T> start = new KeyRange<T>();
		KeyRange<T> end = new KeyRange<T>();
		this.getKeyRange(start, timeStart);
		this.getKeyRange(end, timeEnd);
		// The range widens to the keys enclosing both times, so the subset still holds the keys
		// around timeStart and timeEnd.
		return this.subRange(start.getPreviousID(), end.getNextID());
	}

	
	/**
	 * Create a subset KeyFrame for data between the given keyframe indexes, inclusive.
	 * 
	 * - Start index is too high --> Only the first key is used.
	 * - End index is too high --> Only the key at the start index is used.
	 *
	 */
	public KeyFrame<T> subRange(int idx1, int idx2)
	{
		int i1; int i2;
		// Out-of-range indexes fall back to a single key instead of throwing. idx1 must not be
		// negative, and idx2 must not be below idx1.
		if (idx1 >= this.size) { i1 = 0; i2 = 0; }			
		else if (idx2 >= this.size) { i1 = idx1; i2 = idx1; }		
		else { i1 = idx1; i2 = idx2; }  		
		
		return this.keys_subRange(i1, i2);
	}

	
	/** Trim data arrays to actual data size. Has no impact on the stored data. */
	public final void trimToSize()
	{
		keys_trimToSize();
	}
	
	

	// **************************************** [KEYFRAME DATA ACCESS METHODS] ****************************************** //
	
	/** Adds a single KeyData value to the current KeyFrame instance. Returns true if the add operation is successful. */
	protected boolean keys_add(float time, T data)
	{
		// Ensure that internal data can hold one more value.
		keys_ensureCapacity(this.size + 1);
		
		// Insert value and increase size by one
		this.times[this.size] = time;
		((Object[]) this.values)[this.size] = data;
		this.size += 1;
		
		return true;
		
	}
	
	
	/** Clears the internal data, keeping the allocated arrays. */
	protected void keys_clear()
	{
		// The arrays are kept for reuse. Values are nulled so no removed data stays referenced.
		Arrays.fill(this.times, 0.0f);
		Arrays.fill((Object[]) this.values, null);
		this.size = 0;
	}
	
	
	/** 
	 * Implementation to clone KeyFrame data from this class. Each value is cloned.
	 * Allows KeyFrame subclasses to set clone data performantly.
	 */
	protected KeyFrame<T> keys_clone()
	{
		// Each value is cloned, so the copy shares no value objects. The result is always a plain
		// KeyFrame; subclasses override this to keep their storage type.
		KeyFrame<T> clone = new KeyFrame<T>(this.size);
		System.arraycopy(this.times, 0, clone.times, 0, this.size);
		for (int i=0; i < this.size; i++)
			((Object[]) clone.values)[i] = ((T) ((Object[]) this.values)[i]).clone();
		clone.size = this.size;
		return clone;
	}
	
	
	/**
	 * A fast method to ensure that this KeyFrame internal data can contain the given size amount of KeyList(s).
	 * Also used to ensure that a data add operation can be done.
	 * Has no effect on the KeyFrame`s data if it contains enough data already.
	 * May be overrided to allow customization of the internal array type.
	 */
	protected void keys_ensureCapacity(int capacity)
	{
		// Ensure that internal data can hold one more value.
		int cursize = this.times.length;
		if (capacity >= cursize)
		{
			// Growth happens even when capacity equals the length. The array doubles, or jumps
			// straight to capacity if that is larger. Example: length 4 and capacity 5 give 8.
			// After trimToSize on an empty KeyFrame the length is 0, and only the max with
			// capacity lets it grow.
			int newsize = MathFunc.max(cursize * 2, capacity);
			float[] t = new float[newsize];
			Object[] v = new Object[newsize];
			System.arraycopy(this.times, 0, t, 0, this.size);
			System.arraycopy(this.values, 0, v, 0, this.size);
			this.times = t;
			this.values = v;
		}
	}
	
	
	/** Internal method for getting keyframe data at given index. */
	public KeyData<T> keys_get(int idx)
	{
		// The check is against size, not array length, because slots past size are spare capacity.
		// A new KeyData is returned, holding the stored value object.
		if (idx >= this.size) throw new ArrayIndexOutOfBoundsException(idx);
		
		float time = this.times[idx];
		T val = (T) ((Object[]) this.values)[idx];
		return new KeyData<T>(time, val);
	}
	
	
	/** Internal method for getting the time value at given index. Throws ArrayIndexOutOfBoundsException if index is out of bounds. */
	protected float keys_get_time(int idx)
	{
		if (idx >= this.size) throw new ArrayIndexOutOfBoundsException(idx);
		return this.times[idx];
	}
	
	
	/** Internal method for getting the value at given index. Throws ArrayIndexOutOfBoundsException if index is out of bounds. */
	protected T keys_get_value(int idx)
	{
		if (idx >= this.size) throw new ArrayIndexOutOfBoundsException(idx);
		return (T) ((Object[]) this.values)[idx];
	}
	
	
	/** Initialize key frame data with given initial capacity. */
	protected void keys_init(int capacity)
	{
		// Initialize data arrays
		this.times = new float[capacity];
		this.values = new Object[capacity];
		this.size = 0;
		
	}
	
	
	/** Private method to insert data starting at given location. Throws ArrayIndexOutOfBoundsException if pos is out of bounds (0 <= pos <= size) */
	protected void keys_insertElementAt(float time, T data, int pos) 
	{
		// pos equal to size appends.
		if (pos < 0 || pos > this.size) throw new ArrayIndexOutOfBoundsException(pos);
		
		// Ensure internal data can hold one more value and insert
		this.keys_ensureCapacity(this.size + 1);
		if (this.size != pos)
		{
			// The arrays are read only now, since keys_ensureCapacity may have replaced them. The
			// tail then shifts one slot right to open pos.
			float[] t = this.times; Object[] v = (Object[]) this.values;
			System.arraycopy(t, pos, t, pos + 1, this.size - pos);
			System.arraycopy(v, pos, v, pos + 1, this.size - pos);
		}
		this.times[pos] = time;
		((Object[]) this.values)[pos] = data;
		this.size += 1;
		
	}


	/** Internal method to remove value at given index. Throws ArrayIndexOutOfBoundsException if index is out of bounds. */
	public KeyData<T> keys_remove(int pos)
	{
		if (pos >= this.size) throw new ArrayIndexOutOfBoundsException(pos);
		float time = this.times[pos];
		T val = (T) ((Object[]) this.values)[pos];
		int toshift = this.size - pos - 1;
		if (toshift > 0)
		{
			System.arraycopy(this.times, pos + 1, this.times, pos, toshift);
			System.arraycopy(this.values, pos + 1, this.values, pos, toshift);
		}
		this.size--;
		// The vacated last slot is cleared so no stale value stays referenced.
		this.times[this.size] = 0.0f;
		((Object[]) this.values)[this.size] = null;
		
		return new KeyData<T>(time, val);
	}
	
	
	/**
	 * Bulk keyframe key data removal at once with given parameters. Indexes are specified by the marks.
	 * Marked indexes will be removed, while the other ones will remain intact.
	 * Intended to reduce the drawbacks of an internal scheme that would loop an
	 * insanely high amount of times into the data and would shift multiple
	 * times for each removal, reducing overall performance. Example would be
	 * a keyframe remover method called with a single keyframe removal each time
	 * and looping through each keyframe by looking for a specific condition.
	 * This could be heavy if the number of keys is high.
	 * 
	 * Default implementation of this method follows the strategy of using direct removals 
	 * or using an optimized bulk operation, depending on how many indexes to remove at once.
	 * The drawback is that a removal call will be made for each marked element if direct
	 * removals are performed. 
	 * Performance can be improved by overriding this method in subclasses, at the cost of 
	 * complicating the class. 
	 * 
	 * Throws IllegalArgumentException if the bulk operation is used and the marks do not match the size.
	 */
	protected void keys_removeBulk(boolean[] marked, int removeCount)
	{
		// The bulk path compacts in one pass and needs a mark for every key. The other path
		// removes one key at a time and does not check the length.
		if (this.optiRemoveBulk(removeCount))
		{
			if (marked.length != this.size) throw new IllegalArgumentException();
			Object[] values = (Object[]) this.values;
			int havetoshift = 0;
			int s = 0; int i = 0;
			// s never passes i, so copying down in place never overwrites a kept key before it is
			// read.
			while (i < this.size)
			{
				if (marked[i]) havetoshift++;
				else
				{
					this.times[s] = this.times[i];
					values[s] = values[i];
					s++;
				}
				i++;
			}
			// The freed tail is cleared so slots past the new size hold no references.
			while (s < this.size)
			{	
				this.times[s] = 0.0f;
				values[s] = null;
				s++;
			}
			this.size -= havetoshift;
		}
		else for (int i=marked.length-1; i>= 0; i--)
		{
			// Walks from the end, so each removal leaves the indexes of marks still to be
			// processed unchanged.
			if (marked[i]) this.removeIndex(i);
		}
	}

	
	/** KeyFrame copy method - converts the internal data format of given KeyFrame to the KeyFrame format used here. KeyFrameTransform data is expanded into Transform objects. */
	protected void keys_set(KeyFrame<T> data)
	{	
		if (data.getClass() == KeyFrameTransform.class)
		{
			// KeyFrameTransform packs its values into a TransformArray. Each key is unpacked into
			// its own Transform so this Object-array storage can hold it.
			this.times = new float[data.size];
			this.values = new Object[data.size];
			this.size = data.size;
			System.arraycopy(data.times, 0, this.times, 0, data.size);
			TransformArray vals = (TransformArray) data.values;
			
			for (int i=0; i < data.size; i++)
			{
				Transform temp = new Transform();
				vals.get(i, temp);
				((Object[]) this.values)[i] = temp;
			}
		}
		else if (data.getClass() == KeyFramePercent.class)
		{
			this.times = new float[data.size];
			this.values = new Object[data.size];
			this.size = data.size;
			System.arraycopy(data.times, 0, this.times, 0, data.size);
			float[] vals = (float[]) data.values;
			for (int i=0; i < data.size; i++) ((Object[]) this.values)[i] = new Percent(vals[i]);
		}
		else
		{
			this.times = new float[data.size];
			this.values = new Object[data.size];
			this.size = data.size;
			System.arraycopy(data.times, 0, this.times, 0, data.size);
			// Only references are copied, so both KeyFrames share the same value objects
			// afterwards.
			System.arraycopy(data.values, 0, this.values, 0, data.size);			
		}
	}
	
	
	/** Set KeyFrame data at given index. Throws ArrayIndexOutOfBoundsException if index is out of bounds. */
	protected boolean keys_set(int idx, float time, T data)
	{
		if (idx >= this.size) throw new ArrayIndexOutOfBoundsException(idx);
		
		this.times[idx] = time;
		((Object[]) this.values)[idx] = data;
		return true;
	}
	

	/** Returns new KeyFrame instance containing sub-values of this instance, based on given indexes. Assumes indexes are correct. */
	protected KeyFrame<T> keys_subRange(int idx1, int idx2)
	{
		// Keys go through insert, which keeps them sorted and skips repeated times. Values are
		// shared with this KeyFrame, not cloned.
		KeyFrame<T> result = new KeyFrame<T>(idx2 - idx1 + 1);
		for (int i=idx1; i <= idx2; i++)
		{
			KeyData<T> k = this.getIndex(i);
			result.insert(new KeyData<T>(k.time, k.value));
		}
		return result;
	}
	
	
	/** Trims data arrays to actual data size. Internal collections created that are of the size of the actual data, disregarding allocated empty space. */
	protected void keys_trimToSize()
	{
		int cursize = this.times.length;
		if (this.size < cursize)
		{
			// A size of 0 yields empty arrays, and keys_ensureCapacity can still grow from there.
			int newsize = this.size;
			float[] t = new float[newsize];
			Object[] v = new Object[newsize];
			System.arraycopy(this.times, 0, t, 0, this.size);
			System.arraycopy(this.values, 0, v, 0, this.size);
			this.times = t;
			this.values = v;
		}
	}
	
	
	/**
	 * Adds all key times into given Set.
	 * That set will end up containing all of each keynode times found.
	 * If there is one key node at time 0.0, another one at 1.0 and a third at 3.0, 
	 * this method will call Set.add() thrice with those time values. 
	 * 
	 * Time will not be modified by this method, it will be relative to its original animation timing in seconds.
	 * There is no problem in reusing a same Set instance. Times will always be added even if already present.
	 */
	public void listKeyTimes(Set<Float> out)
	{
		for (int i=0; i < this.size; i++) out.add(this.times[i]);		
	}

	
	/**
	 * Adds all times in keyframe that are contained within given animation. 
	 * The keys immediately before the animation start and after the animation end are added as well.
	 * This allows all values in the Animation to be sampled using the added times, including the first and last value.
	 * 
	 * Time will not be modified by this method, it will be relative to its original animation timing in seconds.
	 */
	public void listKeyTimes(Set<Float> out, Animation anim)
	{
		KeyRange<T> start = new KeyRange<T>();
		KeyRange<T> end = new KeyRange<T>();
		this.getKeyRange(start, anim.start);
		this.getKeyRange(end, anim.end);
		
		// Runs from the key at or before anim.start to the key at or after anim.end, inclusive, so
		// both ends have their enclosing keys. At least one key is required.
		for (int i=start.getPreviousID(), max=end.getNextID(); i <= max; i++)
		{
			out.add(this.times[i]);
		}
	}
	
	
}
