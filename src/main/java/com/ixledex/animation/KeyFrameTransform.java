/*
 * Stores transform key frames as two parallel arrays sharing one capacity: float key times and a
 * TransformArray of values, with size counting the keys in use. The keys_* overrides do the
 * storage work for KeyFrame, copying transforms into and out of the array rather than handing out
 * stored elements. Reads go through fillTransform or direct copies, and each is checked against
 * size. The static multiply methods either combine two tracks by sampling both at the union of
 * their key times, or apply one matrix or transform to every key in place.
 */
package com.ixledex.animation;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.TransformArray;
import com.ixledex.memory.MemoryAllocator;

import java.util.Arrays;
import java.util.TreeSet;

public final class KeyFrameTransform extends KeyFrame<Transform>
{
    public KeyFrameTransform()
    {
        // Starts with room for one key; keys_ensureCapacity grows the arrays on the first add.
        this(1);
    }

    public KeyFrameTransform(int capacity)
    {
        super(capacity);
    }

    /**
     * Uses the given arrays as they are; keys_clone passes freshly copied ones here.
     */
    protected KeyFrameTransform(int size, float[] times, TransformArray values)
    {
        super(size, times, values);
    }

    /**
     * Copies key index into t instead of returning a stored element, so the caller's object is
     * independent of the array. Only the upper bound is checked against size, since slots between
     * size and capacity may hold stale data.
     */
    private final void fillTransform(Transform t, int index)
    {
        if (index >= size)
        {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        final TransformArray array = (TransformArray) values;
        array.get(index, t);
    }

    /**
     * With one operand null the other is returned as is, with no new track built; both null gives
     * null. Only when both exist is the product written into a new track.
     */
    public static final KeyFrame<Transform> multiply(KeyFrame<Transform> k1, KeyFrame<Transform> k2)
    {
        KeyFrame<Transform> r = k2;

        if (k1 != null)
        {
            if (k2 == null)
            {
                r = k1;
            }
            else
            {
                r = new KeyFrame<>();
                multiply(r, k1, k2);
            }
        }

        return r;
    }

    /**
     * The product is sampled at every key time of either input. For example, k1 keys at 0 and 2
     * and k2 keys at 1 give merged keys at 0, 1 and 2, each being k1's value times k2's value at
     * that time.
     */
    public static final void multiply(KeyFrame<Transform> dest, KeyFrame<Transform> k1, KeyFrame<Transform> k2)
    {
        // determine all required key time
        {
            final TreeSet<Float> times = new TreeSet<Float>();
            k1.listKeyTimes(times);
            k2.listKeyTimes(times);
            // The TreeSet sorts the times and drops duplicates, so keyTimes is ascending with each
            // time once.
            final float[] keyTimes = MathFunc.timeSetToArray(times);
            times.clear();

            // merge the list of key elements
            final Transform v1 = new Transform();
            final Transform v2 = new Transform();
            final KeyRange<Transform> range = new KeyRange<>();

            // When dest is also an input, writing into it would change values still being sampled
            // later in the loop, so results go to a temporary track and are copied in at the end.
            final boolean buffering = (dest == k1) || (dest == k2);
            final KeyFrame<Transform> merged = buffering ? new KeyFrame<Transform>(keyTimes.length) : dest;

            if (!buffering)
            {
                // Otherwise dest is emptied and sized for every merged key before the loop fills
                // it.
                dest.keys_init(keyTimes.length);
            }

            for (int i = 0; i < keyTimes.length; ++i)
            {
                final float currentTime = keyTimes[i];
                // The range holds the keys around currentTime and getValue either copies a key or
                // interpolates between the two.
                k1.getKeyRange(range, currentTime);
                range.getValue(v1);
                k2.getKeyRange(range, currentTime);
                range.getValue(v2);
                // A fresh Transform per key so no two inserted keys are handed the same object.
                final Transform newValue = new Transform();
                newValue.multiply(v1, v2);
                merged.insertOrdered(currentTime, newValue, i);
            }

            if (buffering)
            {
                dest.set(merged);
            }
        }
    }

    /**
     * One scratch matrix is reused for every key: each value is read, turned into a matrix,
     * combined with mat, turned back and stored at the same index, so key times are unchanged.
     * left decides whether mat is the right-hand or left-hand operand.
     */
    public static final void multiply(KeyFrame<Transform> dest, Mat4x4 mat, boolean left)
    {
        final Mat4x4 m = new Mat4x4();

        for (int i = 0; i < dest.size(); ++i)
        {
            final Transform t = dest.getValueAt(i);
            t.getMatrix(m);

            if (left)
            {
                m.multiply(m, mat);
            }
            else
            {
                m.multiply(mat, m);
            }

            t.setMatrix(m);
            dest.setValueAt(i, t);
        }
    }

    /**
     * Same as the matrix version but combines transforms directly, with t as the right-hand
     * operand when left is true and the left-hand one otherwise.
     */
    public static final void multiply(KeyFrame<Transform> dest, Transform t, boolean left)
    {
        for (int i = 0; i < dest.size(); ++i)
        {
            final Transform lt = dest.getValueAt(i);

            if (left)
            {
                lt.multiply(lt, t);
            }
            else
            {
                lt.multiply(t, lt);
            }

            dest.setValueAt(i, lt);
        }
    }

    @Override
    public final int compress(KeyFrame.ICompressorRule<Transform> rule)
    {
        // The base class removes the keys the rule rejects; the TransformArray is then compressed
        // separately, and the base count is returned.
        final int deletedCount = super.compress(rule);
        final TransformArray array = (TransformArray) values;
        array.compress();

        return deletedCount;
    }

    /**
     * Loads copies of keys index1 and index2 and the blend factor t into range, returning whether
     * range.set saw a change. When range already holds both ends, new copies come from
     * MemoryAllocator and the old ends go back to it; otherwise plain new Transforms are used.
     */
    @Override
    protected final boolean getKeyRange(KeyRange<Transform> range, int index1, int index2, float t)
    {
        final Transform previous = range.getPrevious();
        final Transform next = range.getNext();
        final boolean autoMemory = (previous != null) && (next != null);
        Transform v1 = null;
        Transform v2 = null;

        if (autoMemory)
        {
            v1 = MemoryAllocator.allocTransform();
            v2 = MemoryAllocator.allocTransform();
        }
        else
        {
            v1 = new Transform();
            v2 = new Transform();
        }

        fillTransform(v1, index1);
        fillTransform(v2, index2);

        final boolean changed = range.set(index1, v1, index2, v2, t);

        if (autoMemory)
        {
            // Freed only after range.set, since until then range still refers to these objects.
            MemoryAllocator.free(previous);
            MemoryAllocator.free(next);
        }

        return changed;
    }

    @Override
    protected final void getValue(Transform t, float time, Animation animation)
    {
        // binarySearch and nextSearch pick the two keys to blend, and getT gives the factor
        // between them; both key copies are pooled and freed before returning, so t holds the only
        // result.
        final int index1 = binarySearch(time);
        final int index2 = nextSearch(index1, time, animation);
        final float x = getT(index1, index2, time, animation);
        final Transform v1 = MemoryAllocator.allocTransform();
        final Transform v2 = MemoryAllocator.allocTransform();

        fillTransform(v1, index1);
        fillTransform(v2, index2);

        t.interpolate(v1, v2, x);

        MemoryAllocator.free(v1);
        MemoryAllocator.free(v2);
    }

    @Override
    protected final boolean keys_add(float time, Transform value)
    {
        // Appends at the end; nothing here checks that time follows the last key.
        keys_ensureCapacity(size + 1);

        times[size] = time;
        final TransformArray array = (TransformArray) values;
        array.set(size, value);

        ++size;

        return true;
    }

    @Override
    protected final void keys_clear()
    {
        // Only times are zeroed; with size 0 the stored transforms are unreachable through the
        // size checks.
        Arrays.fill(times, 0.0f);

        size = 0;
    }

    @Override
    protected final KeyFrame<Transform> keys_clone()
    {
        // The new times array is exactly size long, holding only the used keys.
        final float[] times2 = new float[size];
        final TransformArray values1 = (TransformArray) values;
        final TransformArray values2 = values1.clone();
        System.arraycopy(times, 0, times2, 0, size);
        return new KeyFrameTransform(size, times2, values2);
    }

    @Override
    protected final void keys_ensureCapacity(int capacity)
    {
        final int currentCapacity = times.length;

        // Grows when the request reaches the current length, not only past it, to at least double.
        // For example, with length 1 and size 0, adding a key asks for 1 and the arrays grow to 2.
        // Only the first size entries are copied across.
        if (capacity >= currentCapacity)
        {
            capacity = MathFunc.max(currentCapacity * 2, capacity);
            final float[] times2 = new float[capacity];
            final TransformArray values2 = new TransformArray(capacity);

            System.arraycopy(times, 0, times2, 0, size);
            values2.set((TransformArray) values, 0, 0, size);

            times = times2;
            values = values2;
        }
    }

    @Override
    public final KeyData<Transform> keys_get(int index)
    {
        if (index >= size)
        {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        final float time = times[index];
        // Returns a copy of the stored value paired with its time.
        final Transform value = new Transform();
        final TransformArray array = (TransformArray) values;
        array.get(index, value);
        return new KeyData<>(time, value);
    }

    @Override
    protected final float keys_get_time(int index)
    {
        if (index >= size)
        {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        return times[index];
    }

    @Override
    protected final Transform keys_get_value(int index)
    {
        final Transform t = new Transform();
        fillTransform(t, index);
        return t;
    }

    @Override
    protected final void keys_init(int capacity)
    {
        // Discards all existing keys and starts empty with the given capacity.
        times = new float[capacity];
        values = new TransformArray(capacity);
        size = 0;
    }

    @Override
    protected final void keys_insertElementAt(float time, Transform v, int index)
    {
        // index may equal size, which appends.
        if (index < 0 || index > size)
        {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        keys_ensureCapacity(size + 1);

        // move the elements if needed
        if (size != index)
        {
            System.arraycopy(times, index, times, (index + 1), size - index);

            final TransformArray array = (TransformArray) values;
            array.set(array, index, (index + 1), size - index);
        }

        times[index] = time;
        ((TransformArray) values).set(index, v);

        ++size;
    }

    @Override
    public final KeyData<Transform> keys_remove(int index)
    {
        if (index >= size)
        {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        final float time = times[index];
        final TransformArray as = (TransformArray) values;
        final Transform v = new Transform();
        as.get(index, v);

        // Keys after index shift one slot left. For example, with size 4 and index 1, residueSize
        // is 2 and entries 2 and 3 move to 1 and 2.
        final int residueSize = size - index - 1;
        if (residueSize > 0)
        {
            System.arraycopy(times, index + 1, times, index, residueSize);
            as.set(as, index + 1, index, residueSize);
        }
        --size;

        // Clears the time left in the vacated last slot.
        times[size] = 0.0f;

        return new KeyData<>(time, v);
    }

    @Override
    protected final void keys_removeBulk(boolean[] b, int bulkSize)
    {
        // b holds one flag per key, true meaning drop. On the batch path, survivors are compacted
        // in order in one pass; flags F,T,F,T on four keys keep keys 0 and 2 at slots 0 and 1 and
        // leave size 2.
        if (optiRemoveBulk(bulkSize))
        {
            if (b.length != size)
            {
                throw new IllegalArgumentException();
            }

            final TransformArray oldValues = (TransformArray) values;
            // Sized to times.length so the capacity is kept.
            final TransformArray newValues = new TransformArray(times.length);
            final Transform v = new Transform();
            int deletedCount = 0;
            int cursor = 0;
            for (int i = 0; i < size; ++i)
            {
                if (b[i])
                {
                    ++deletedCount;
                }
                else
                {
                    times[cursor] = times[i];
                    oldValues.get(i, v);
                    newValues.set(cursor, v);
                    ++cursor;
                }
            }

            for (int i = cursor; i < size; ++i)
            {
                times[i] = 0.0f;
            }

            values = newValues;
            size -= deletedCount;
        }
        else
        {
            // Walks from the end so each removal doesn't shift the indices of flags still to be
            // checked.
            for (int i = b.length - 1; i >= 0; --i)
            {
                if (b[i])
                {
                    removeIndex(i);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final void keys_set(KeyFrame<Transform> m)
    {
        // Same class: both arrays are copied directly at exactly m.size; otherwise keys are read
        // one by one through keys_get and appended in index order.
        if (getClass() == m.getClass())
        {
            times = new float[m.size];
            values = new TransformArray(m.size);
            size = m.size;
            System.arraycopy(m.times, 0, times, 0, m.size);
            TransformArray array = (TransformArray) (((KeyFrameTransform) m).values);
            ((TransformArray) values).set(array);
        }
        else
        {
            times = new float[m.size];
            values = new TransformArray(m.size);
            size = 0;
            for (int i = 0; i < m.size; ++i)
            {
                final KeyData<Transform> d = m.keys_get(i);
                keys_add(d.time, d.value);
            }
        }
    }

    @Override
    protected final boolean keys_set(int index, float time, Transform value)
    {
        if (index >= size)
        {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        // Overwrites in place; nothing here checks the new time against its neighbours.
        times[index] = time;
        ((TransformArray) values).set(index, value);

        return true;
    }

    @Override
    protected final KeyFrameTransform keys_subRange(int start, int end)
    {
        // start and end are both inclusive, so 2 to 4 gives three keys, matching the capacity.
        KeyFrameTransform k = new KeyFrameTransform((end - start) + 1);

        for (int i = start; i <= end; ++i)
        {
            final KeyData<Transform> v = getIndex(i);
            k.insert(new KeyData<>(v.time, v.value));
        }

        return k;
    }

    @Override
    protected final void keys_trimToSize()
    {
        final int currentCapacity = times.length;

        // Shrinks both arrays to exactly size; the next add then grows them again through
        // keys_ensureCapacity.
        if (size < currentCapacity)
        {
            float[] times2 = new float[size];
            TransformArray values2 = new TransformArray(size);
            System.arraycopy(times, 0, times2, 0, size);
            values2.set((TransformArray) values, 0, 0, size);
            times = times2;
            values = values2;
        }
    }
}
