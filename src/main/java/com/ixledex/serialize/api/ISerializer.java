package com.ixledex.serialize.api;

import java.util.Map;

/**
 * Reads and writes the named fields of objects of one class for the {@link Serializer}.
 *
 * @param <T> type of the serialized objects
 */
public interface ISerializer<T>
{
	/**
	 * A new object for the tag's attributes; classId is the name the object is read under.
	 */
	public T alloc(Map<String, String> attributes, Serializer.IFieldAccess fieldAccess, String classId) throws Exception;

	/**
	 * The attributes to write on the object's tag, or null for none.
	 */
	public Map<String, String> getAttributes(T owner);

	public Object getField(T owner, String name);

	/**
	 * @return false when the object has no such field.
	 */
	public boolean setField(T owner, String name, Object value) throws Exception;

	public String getFieldName(int index);

	public Class<?> getFieldType(int index);

	public int getNumFields();

	public Class<?> getSerializeClass();

	/**
	 * The type name written to and read from files.
	 */
	public String getSerializeType();

	public boolean isDefaultValue(String fieldName, Object value);

	public boolean isFieldActive(String name);

	public void setFieldActive(String name, boolean active);
}
