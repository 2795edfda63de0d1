/*
 * Tells whether a value is kept: accept returns true to keep it.
 */
package com.ixledex.util;

public interface IFilter<T>
{
	public boolean accept(T value);
}
