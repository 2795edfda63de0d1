/*
 * Gives the same index-based property view as the accessor-based extractor, but built from public
 * instance fields. The constructor sorts the class's fields by name, drops static fields and one
 * called "name", and copies the rest into two parallel arrays. Reads and writes go straight
 * through Field.get and Field.set, and each field's type comes from its Field.
 */
package com.ixledex.serialize.api;

import app.render.ExtractorSerializer;
import com.ixledex.util.Array;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

/**
 * 字段提取器
 */
public final class FieldExtractor<T> implements IExtractor<T>, Comparator<Field> {

	/**
	 * 类
	 */
	private final Class<T> type;

	/**
	 * 字段
	 */
	private final Field[] fields;

	/**
	 * 字段名称
	 */
	private final String[] fieldNames;

	public FieldExtractor(Class<T> classType) {
		this.type = classType;
		Array<String> fieldNameList = new Array<String>();
		Array<Field> fieldsList = new Array<Field>();
	
		Field[] fieldsTemp = classType.getFields();
		
		// Sorting by name gives each field a stable index, because getFields returns fields in no
		// specified order.
		Arrays.sort(fieldsTemp, this);
		for (Field field : fieldsTemp) {
			// Static fields belong to the class rather than to the instance being serialized, so
			// they are skipped.
			if ((field.getModifiers() & Modifier.PUBLIC) == 0 || Modifier.isStatic(field.getModifiers()))
				continue;
			
			String fieldName = field.getName();
			if (fieldName.equals("name"))
				continue;

			fieldNameList.add(fieldName);
			fieldsList.add(field);
			
		}
		
		final int n = fieldNameList.size();
		
		String[] fieldNames = new String[n];
		Field[] fields = new Field[n];
		
		// The copy keeps positions aligned, so fieldNames[i] and fields[i] describe the same
		// field.
		for(int i=0;i < n;i++) {
			fieldNames[i] = fieldNameList.get(i);
			fields[i] = fieldsList.get(i);
		}
	
		this.fields = fields;
		this.fieldNames = fieldNames;
	}

	/**
	 * return a serializer for a class built out of this class' fields.
	 */
	public static <T> ISerializer<T> serializerOf(Class<T> classType) {
		return new FieldExtractor<T>(classType).getSerializer();
	}

	@Override
	public final int compare(Field o1, Field o2) {
		return o1.getName().compareTo(o2.getName());
	}

	public final Field getField(int index) {
		return fields[index];
	}

	@Override
	public final int getFieldIndex(String name) {
		for (int i = 0, fl = fieldNames.length; i < fl; ++i) {
			if (fieldNames[i].equals(name))
				return i;
		}
		return -1;
	}

	@Override
	public final String getFieldName(int index) {
		return fieldNames[index];
	}

	@Override
	public final Class<?> getFieldType(int index) {
		return fields[index].getType();
	}

	@Override
	public final Object getFieldValue(T parent, int index) {
		Field field = fields[index];
		Object value = null;
		try {
			// Any access failure is swallowed and reported as null.
			value = field.get(parent);
		} catch (Throwable t) {
		}
		return value;
	}

	@Override
	public final int getNumFields() {
		return fieldNames.length;
	}

	@Override
	public final ISerializer<T> getSerializer() {
		return new ExtractorSerializer<T>(this);
	}

	@Override
	public final Class<T> getType() {
		return type;
	}

	@Override
	public final boolean isDefaultFieldValue(int index, Object value) {
		boolean isDefault = false;
		try {
			// Compares the value with the field on a new no-argument instance, and returns false
			// if construction fails.
			isDefault = Objects.equals(value, getFieldValue(type.newInstance(), index));
		} catch (Throwable t) {
		}
		return isDefault;
	}

	@Override
	public final boolean setFieldValue(T parent, int index, Object value) throws Exception {
		Field field = fields[index];
		// A value of the wrong type makes Field.set throw, and that exception propagates to the
		// caller.
		field.set(parent, value);
		return true;
	}

}
