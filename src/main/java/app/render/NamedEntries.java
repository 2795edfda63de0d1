/*
 * Keeps a renamable list of name/value entries that can be copied in from an AssetLibrary,
 * searched by name, sorted, and copied back into a library; subclasses define how write outputs
 * them.
 */
package app.render;

import com.ixledex.model.asset.AssetLibrary;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * A named collection of entries.
 */
public abstract class NamedEntries<T>
{
	private final Array<XmlEntry<T>> entries;
	private String name;


	public NamedEntries(String name)
	{
		this.name = name;
		this.entries = new Array<XmlEntry<T>>();
	}


	public NamedEntries(String name, AssetLibrary<String, T> library)
	{
		this.name = name;
		this.entries = new Array<XmlEntry<T>>();

		for (Map.Entry<String, T> entry : library)
		{
			entries.add(new XmlEntry<T>(entry.getKey(), entry.getValue()));
		}
	}


	public final void add(XmlEntry<T> entry)
	{
		entries.add(entry);
	}


	public final T find(String name)
	{
		for (XmlEntry<T> entry : entries)
		{
			// Linear scan: with duplicate names the earliest entry wins, and Objects.equals lets a
			// null name match an entry named null.
			if (Objects.equals(entry.name, name))
			{
				return entry.value;
			}
		}
		return null;
	}


	public final Array<XmlEntry<T>> getEntries()
	{
		// Returns the live list, so a caller's changes affect find, load and sort.
		return entries;
	}


	public final String getName()
	{
		return name;
	}


	public final void load(AssetLibrary<String, T> library)
	{
		for (XmlEntry<T> entry : entries)
		{
			// Copies in list order; a name repeated in the list reaches library.add once per
			// entry.
			library.add(entry.name, entry.value);
		}
	}


	public final void setName(String name)
	{
		this.name = name;
	}


	public final void sort()
	{
		Collections.sort(entries);
	}


	@Override
	public final String toString()
	{
		return name;
	}


	public abstract void write(OutputStream stream, String name) throws IOException;
}
