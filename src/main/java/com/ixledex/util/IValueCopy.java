package com.ixledex.util;

/**
 * A value that copies another of its type into itself and returns itself.
 */
public interface IValueCopy<T>
{
	public T set(T value);
}
