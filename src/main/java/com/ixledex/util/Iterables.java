/*
 * Builds iterables that do no work until they are iterated. Each call to iterator() starts a new
 * pass over the sources, so the views follow later changes to them.
 */
package com.ixledex.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Lazy views over iterables.
 */
public final class Iterables
{
	private Iterables()
	{
	}

	/**
	 * Each element of the source, converted when it is reached.
	 */
	public static <O, I> Iterable<O> map(final Iterable<I> source, final IConverter<O, I> converter)
	{
		return new Iterable<O>()
		{
			@Override
			public Iterator<O> iterator()
			{
				final Iterator<I> it = source.iterator();
				return new Iterator<O>()
				{
					@Override
					public boolean hasNext()
					{
						return it.hasNext();
					}

					@Override
					public O next()
					{
						// The converter runs on every next call, so iterating twice converts each
						// element twice.
						return converter.convert(it.next());
					}
				};
			}
		};
	}

	/**
	 * The elements of first, then those of second.
	 */
	public static <T> Iterable<T> concat(final Iterable<? extends T> first, final Iterable<? extends T> second)
	{
		return new Iterable<T>()
		{
			@Override
			public Iterator<T> iterator()
			{
				return new Iterator<T>()
				{
					private Iterator<? extends T> it = first.iterator();
					private boolean onFirst = true;

					@Override
					public boolean hasNext()
					{
						// Moves to second only once, when first runs dry. An empty first goes
						// straight to second, and repeated hasNext calls skip nothing.
						if (!it.hasNext() && onFirst)
						{
							onFirst = false;
							it = second.iterator();
						}
						return it.hasNext();
					}

					@Override
					public T next()
					{
						if (!hasNext())
						{
							throw new NoSuchElementException();
						}
						return it.next();
					}
				};
			}
		};
	}
}
