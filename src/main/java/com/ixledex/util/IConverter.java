/*
 * Turns one IN value into an OUT value, as Iterables.map does.
 */
package com.ixledex.util;

public interface IConverter<OUT, IN>
{
	public OUT convert(IN value);
}
