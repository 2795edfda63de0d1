/*
 * Keeps elements in the first size slots of an Object array, which grows before every insertion by
 * a fixed step or by doubling and never shrinks. Removal shifts later elements left and nulls the
 * freed slot. Structural changes bump AbstractList's modCount, so the inherited iterators fail
 * fast when the list changes during iteration; set(int, T) leaves it alone. The stack methods work
 * on the end of the list and throw IndexOutOfBoundsException when it is empty.
 */
package com.ixledex.util;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.RandomAccess;

/**
 * Growable list backed by a plain array, also used as a stack (push, pop, peek on the end).
 * The backing array is reachable through {@link #fastAccess()}; only its first size() entries are valid.
 */
public class Array<T> extends AbstractList<T> implements RandomAccess, Cloneable
{
	private Object[] elements;
	private int size;
	/** Number of slots added when the array grows, 0 doubles the capacity. */
	private final int growStep;

	public Array()
	{
		// Ten slots, doubled each time they fill up.
		this(10, 0);
	}

	public Array(int capacity)
	{
		this(capacity, 0);
	}

	public Array(int capacity, int growStep)
	{
		this.elements = new Object[capacity];
		this.growStep = growStep;
	}

	@SafeVarargs
	public static <E> Array<E> of(E... values)
	{
		final Array<E> array = new Array<E>(values.length);
		System.arraycopy(values, 0, array.elements, 0, values.length);
		array.size = values.length;
		return array;
	}

	private final void ensureCapacity(int capacity)
	{
		if (capacity > elements.length)
		{
			// Example: with growStep 0 and 10 slots, an 11th element grows the array to 20; with
			// growStep 5 it grows to 15.
			int newCapacity = growStep > 0 ? elements.length + growStep : elements.length * 2;
			// Covers a request larger than one step, e.g. addAll of 30 elements into a full
			// 10-slot array goes straight to 40. It also covers an empty array, whose doubling
			// stays 0.
			if (newCapacity < capacity)
			{
				newCapacity = capacity;
			}
			elements = Arrays.copyOf(elements, newCapacity);
		}
	}

	private final void checkIndex(int index)
	{
		if (index < 0 || index >= size)
		{
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
	}

	@Override
	public final int size()
	{
		return size;
	}

	@Override
	public final boolean isEmpty()
	{
		return size == 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final T get(int index)
	{
		checkIndex(index);
		return (T) elements[index];
	}

	@SuppressWarnings("unchecked")
	@Override
	public final T set(int index, T value)
	{
		checkIndex(index);
		final T old = (T) elements[index];
		elements[index] = value;
		return old;
	}

	@Override
	public final boolean add(T value)
	{
		modCount++;
		ensureCapacity(size + 1);
		elements[size++] = value;
		return true;
	}

	@Override
	public final void add(int index, T value)
	{
		if (index < 0 || index > size)
		{
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
		modCount++;
		ensureCapacity(size + 1);
		// Moves the elements from index on one slot right; when index equals size nothing moves
		// and the value is appended.
		System.arraycopy(elements, index, elements, index + 1, size - index);
		elements[index] = value;
		size++;
	}

	@Override
	public final boolean addAll(Collection<? extends T> values)
	{
		// Taking a copy first means adding this list to itself copies its elements as they were
		// before it grew.
		final Object[] a = values.toArray();
		modCount++;
		ensureCapacity(size + a.length);
		System.arraycopy(a, 0, elements, size, a.length);
		size += a.length;
		// True only when something was appended, as Collection.addAll asks.
		return a.length != 0;
	}

	/**
	 * Appends every element of the iterable.
	 */
	public final void addElements(Iterable<? extends T> values)
	{
		for (T value : values)
		{
			add(value);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public final T remove(int index)
	{
		checkIndex(index);
		modCount++;
		final T old = (T) elements[index];
		final int numMoved = size - index - 1;
		if (numMoved > 0)
		{
			System.arraycopy(elements, index + 1, elements, index, numMoved);
		}
		// The vacated last slot is nulled so the list keeps no reference to the removed element.
		elements[--size] = null;
		return old;
	}

	@Override
	public final boolean remove(Object value)
	{
		final int index = indexOf(value);
		if (index < 0)
		{
			return false;
		}
		remove(index);
		return true;
	}

	@Override
	public final void clear()
	{
		modCount++;
		Arrays.fill(elements, 0, size, null);
		size = 0;
	}

	@Override
	public final int indexOf(Object value)
	{
		for (int i = 0; i < size; i++)
		{
			// A null value matches null slots; any other value matches through equals.
			if (value == null ? elements[i] == null : value.equals(elements[i]))
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public final boolean contains(Object value)
	{
		return indexOf(value) >= 0;
	}

	@Override
	public final Object[] toArray()
	{
		return Arrays.copyOf(elements, size);
	}

	@SuppressWarnings("unchecked")
	@Override
	public final <E> E[] toArray(E[] out)
	{
		if (out.length < size)
		{
			// When out is too small, a new array of out's runtime type is returned instead of out.
			return (E[]) Arrays.copyOf(elements, size, out.getClass());
		}
		System.arraycopy(elements, 0, out, 0, size);
		if (out.length > size)
		{
			// The null after the last copied element marks where the list ended.
			out[size] = null;
		}
		return out;
	}

	/**
	 * Grows with nulls or truncates to the given size.
	 */
	public final void setSize(int newSize)
	{
		modCount++;
		if (newSize > size)
		{
			// The slots between the old size and newSize are already null, because each removal,
			// clear and truncation nulls what it frees.
			ensureCapacity(newSize);
		}
		else
		{
			Arrays.fill(elements, newSize, size, null);
		}
		size = newSize;
	}

	/**
	 * Replaces the contents by those of the given array and returns this.
	 */
	public final Array<T> set(Array<? extends T> values)
	{
		modCount++;
		ensureCapacity(values.size);
		System.arraycopy(values.elements, 0, elements, 0, values.size);
		if (values.size < size)
		{
			// Nulls the leftover tail when the new contents are shorter than the old ones.
			Arrays.fill(elements, values.size, size, null);
		}
		size = values.size;
		return this;
	}

	/**
	 * @return the backing array; only the first size() entries are valid.
	 */
	public final Object[] fastAccess()
	{
		return elements;
	}

	public final void push(T value)
	{
		add(value);
	}

	public final T pop()
	{
		return remove(size - 1);
	}

	public final T peek()
	{
		return get(size - 1);
	}

	public final T removeLast()
	{
		return remove(size - 1);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Array<T> clone()
	{
		try
		{
			final Array<T> copy = (Array<T>) super.clone();
			// The copy gets its own backing array, so adding to or removing from one list does not
			// show in the other, though both hold the same element objects.
			copy.elements = Arrays.copyOf(elements, elements.length);
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot happen, since this class implements Cloneable.
			throw new InternalError(e);
		}
	}
}
