package com.ixledex.util;

/**
 * A stack of values together with a pool of freed instances to reuse.
 */
public final class StackGarbager<T>
{
	private final Class<T> type;
	private final Array<T> stack = new Array<T>();
	private final Array<T> pool = new Array<T>();

	/**
	 * @param type class used to make new instances when the pool is empty, or null to make none.
	 */
	public StackGarbager(Class<T> type)
	{
		this.type = type;
	}

	/**
	 * A freed instance, else a new one of the class, else null when no class was given.
	 */
	public final T alloc()
	{
		if (!pool.isEmpty())
		{
			return pool.pop();
		}
		if (type == null)
		{
			return null;
		}
		try
		{
			return type.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Gives the instance back to the pool for a later alloc.
	 */
	public final void free(T value)
	{
		pool.push(value);
	}

	public final void push(T value)
	{
		stack.push(value);
	}

	public final T pop()
	{
		return stack.pop();
	}

	public final T peek()
	{
		return stack.peek();
	}

	/**
	 * Replaces the top of the stack.
	 */
	public final void set(T value)
	{
		stack.set(stack.size() - 1, value);
	}

	public final int size()
	{
		return stack.size();
	}

	public final boolean isEmpty()
	{
		return stack.isEmpty();
	}
}
