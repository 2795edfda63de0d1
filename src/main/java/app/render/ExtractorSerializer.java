/*
 * Adapts an IExtractor to the ISerializer contract. The listing methods (getNumFields,
 * getFieldName, getFieldType) read a snapshot array holding the extractor's fields minus those
 * marked inactive, sorted by name. getField, setField and isDefaultValue instead look names up
 * through the extractor's own index. setFieldActive edits the inactive set and rebuilds the
 * snapshot, so positional indices always refer to the sorted active list, not the extractor's
 * numbering.
 */
package app.render;

import com.ixledex.serialize.api.IExtractor;
import com.ixledex.serialize.api.ISerializer;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.util.Array;

import java.util.Arrays;
import java.util.Map;

/**
 * Wraps around a extractor for use with the serializer.<br>
 *
 * @param <T> type of object for serialization
 * @see IExtractor
 * @see Serializer
 */
public final class ExtractorSerializer<T> implements ISerializer<T>
{
	private final IExtractor<T> extractor;
	private final Class<T> type;
	private final Array<String> inactiveFields;
	/**
	 * Replaced whole on each rebuild; e.g. extractor fields z, a, m with m inactive give [a, z],
	 * so index 1 is z.
	 */
	private FieldInfo[] fields;


	public ExtractorSerializer(IExtractor<T> extractor)
	{
		this.extractor = extractor;
		this.type = extractor.getType();
		this.inactiveFields = new Array<String>();
		// Must follow the inactiveFields assignment, since rebuildFields reads it.
		rebuildFields();
	}


	private final void rebuildFields()
	{
		int n = extractor.getNumFields();
		Array<FieldInfo> fields = new Array<FieldInfo>(n);

		for (int i = 0; i < n; i++)
		{
			String name = extractor.getFieldName(i);
			if (!inactiveFields.contains(name))
			{
				fields.add(new FieldInfo(name, extractor.getFieldType(i)));
			}
		}

		FieldInfo[] f = new FieldInfo[fields.size()];
		fields.toArray(f);
		// Sorting uses FieldInfo.compareTo, so the order is by field name.
		Arrays.sort(f);
		this.fields = f;
	}


	@Override
	public final T alloc(Map<String, String> attributes, Serializer.IFieldAccess fieldAccess, String classId) throws Exception
	{
		// getAttributes writes none, so only a null or empty map is accepted; creation needs an
		// accessible no-arg constructor.
		if (attributes == null || attributes.isEmpty())
		{
			return type.newInstance();
		}
		throw new IllegalArgumentException();
	}


	@Override
	public final Map<String, String> getAttributes(T owner)
	{
		return null;
	}


	@Override
	public final Object getField(T owner, String name)
	{
		if (name == null)
		{
			return null;
		}

		// The extractor's own index is used here, so an inactive field can still be read by name.
		int index = extractor.getFieldIndex(name);
		if (index >= 0)
		{
			return extractor.getFieldValue(owner, index);
		}
		throw new IllegalArgumentException();
	}


	@Override
	public final String getFieldName(int index)
	{
		return fields[index].name;
	}


	@Override
	public final Class<?> getFieldType(int index)
	{
		return fields[index].type;
	}


	@Override
	public final int getNumFields()
	{
		return fields.length;
	}


	@Override
	public final Class<T> getSerializeClass()
	{
		return type;
	}


	@Override
	public final String getSerializeType()
	{
		return getSerializeClass().getName();
	}


	@Override
	public final boolean isDefaultValue(String fieldName, Object value)
	{
		int index = extractor.getFieldIndex(fieldName);
		if (index >= 0)
		{
			return extractor.isDefaultFieldValue(index, value);
		}
		throw new IllegalArgumentException();
	}


	@Override
	public final boolean isFieldActive(String name)
	{
		return !inactiveFields.contains(name);
	}


	@Override
	public final boolean setField(T owner, String name, Object value) throws Exception
	{
		int index = extractor.getFieldIndex(name);
		// An unknown name yields false instead of throwing, and the short-circuit keeps a negative
		// index from reaching setFieldValue.
		return index >= 0 && extractor.setFieldValue(owner, index, value);
	}


	@Override
	public final void setFieldActive(String name, boolean active)
	{
		if (!active)
		{
			inactiveFields.add(name);
		}
		else
		{
			inactiveFields.remove(name);
		}
		rebuildFields();
	}
}
