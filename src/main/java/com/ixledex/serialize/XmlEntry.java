package com.ixledex.serialize;

/**
 * A named value of a library file; entries sort by name.
 */
public final class XmlEntry<T> implements Comparable<XmlEntry<T>>
{
	public final String name;
	public final T value;

	public XmlEntry(String name, T value)
	{
		this.name = name;
		this.value = value;
	}

	@Override
	public final int compareTo(XmlEntry<T> other)
	{
		return name.compareTo(other.name);
	}
}
