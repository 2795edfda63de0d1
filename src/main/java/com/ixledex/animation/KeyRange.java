/*
 * Holds the two keys around a sample time, by value and by key index, with the blend factor t
 * between them, and yields the sampled value. The range counts as a single value when both ends
 * are the same object or t is exactly 0 or 1, and then the end selected by t is used without
 * interpolation. reset marks it empty, with null ends and ids of -1. equals compares the ends by
 * identity, not content.
 */
package com.ixledex.animation;

import com.ixledex.util.IData;

public class KeyRange<T extends IData<T>> implements Cloneable
{
    private float t;

    private T previous;

    private int previousID;

    private T next;

    private int nextID;

    public KeyRange()
    {
        reset();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public final boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null || (getClass() != obj.getClass()))
        {
            return false;
        }
        KeyRange other = (KeyRange) obj;
        if (previous != other.previous || next != other.next || previousID != other.previousID || nextID != other.nextID || t != other.t)
        {
            return false;
        }
        return true;
    }

    public final T getNext()
    {
        return next;
    }

    public final int getNextID()
    {
        return nextID;
    }

    public final T getPrevious()
    {
        return previous;
    }

    public final int getPreviousID()
    {
        return previousID;
    }

    public final T getSingleValue()
    {
        // A t of exactly 1 picks next; any other t picks previous.
        return t == 1.0f ? next : getPrevious();
    }

    public final int getSingleValueID()
    {
        return t == 1.0f ? nextID : previousID;
    }

    public final float getT()
    {
        return t;
    }

    public final T getValue()
    {
        // Always returns a new object: a clone of the single end, or a clone of previous
        // overwritten by the blend. getValue(T) writes into the caller's object instead.
        return isSingleValue() ? getSingleValue().clone() : previous.clone().interpolate(previous, next, t);
    }

    public final T getValue(T interp)
    {
        if (isSingleValue())
        {
            interp.set(getSingleValue());
        }
        else
        {
            interp.interpolate(previous, next, t);
        }

        return interp;
    }

    public final boolean hasValue()
    {
        return (previous != null) || (next != null);
    }

    @Override
    public final int hashCode()
    {
        // Folds the ids and t bits, not the ends, into a long and xors its high half into the low
        // half; ranges equal under equals share ids and t, so they hash alike.
        final int prime = 31;
        long result = 1;
        result = (prime * result) + previousID;
        result = (prime * result) + nextID;
        result = (prime * result) + Float.floatToIntBits(t);
        return (int) (result ^ (result >> 32));
    }

    public final boolean isSingleValue()
    {
        return (previous == next) || (t == 0.0f) || (t == 1.0f);
    }

    public final void reset()
    {
        previous = null;
        previousID = -1;

        next = null;
        nextID = -1;

        t = 0.0f;
    }

    public final KeyRange<T> set(KeyRange<T> r)
    {
        previous = r.previous;
        previousID = r.previousID;
        next = r.next;
        nextID = r.nextID;
        t = r.t;
        return this;
    }

    /**
     * @return true if the key range has changed.
     */
    public final boolean set(int previousID, T previous, int nextID, T next, float t)
    {
        // Ends are compared by reference, so setting an equal but distinct object still counts as
        // a change.
        final boolean changed = (t != this.t) || (previous != this.previous) || (next != this.next) || (previousID != this.previousID) || (nextID != this.nextID);
        this.previousID = previousID;
        this.previous = previous;
        this.nextID = nextID;
        this.next = next;
        this.t = t;
        return changed;
    }

    @Override
    public final String toString()
    {
        return super.toString() + "(" + previousID + "," + nextID + "," + t + ")";
    }
}
