package com.ixledex.serialize.api;

/**
 * Indexed access to the fields of objects of one class.
 *
 * @param <T> type of the objects
 */
public interface IExtractor<T>
{
	/**
	 * @return the index of the field, or -1 when there is none of that name.
	 */
	public int getFieldIndex(String name);

	public String getFieldName(int index);

	public Class<?> getFieldType(int index);

	public Object getFieldValue(T parent, int index);

	public int getNumFields();

	public ISerializer<T> getSerializer();

	public Class<T> getType();

	/**
	 * Whether the value equals the field's value in a newly made object.
	 */
	public boolean isDefaultFieldValue(int index, Object value);

	public boolean setFieldValue(T parent, int index, Object value) throws Exception;
}
