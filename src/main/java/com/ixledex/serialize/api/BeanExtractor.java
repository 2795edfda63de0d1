/*
 * Builds an index-based view of a class's properties from matching public setter and getter pairs,
 * so a serializer can read and write values by position. The constructor scans the public methods
 * in name order. It keeps each one-argument setX whose getX or isX returns exactly the setter's
 * parameter type, and fills four parallel arrays that share one index per property. Name lookups
 * map to that index, reads call the getter and writes call the setter. A default check compares a
 * value with what the getter returns on a freshly constructed instance.
 */
package com.ixledex.serialize.api;

import app.render.ExtractorSerializer;
import com.ixledex.util.Array;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

/**
 * 字段提取器
 */
public final class BeanExtractor<T> implements IExtractor<T>, Comparator<Method> {
	/**
	 * 类
	 */
	private final Class<T> type;

	/**
	 * 设置方法
	 */
	private final Method[] setters;

	/**
	 * 获取方法
	 */
	private final Method[] getters;

	/**
	 * 字段名称
	 */
	private final String[] fieldNames;

	/**
	 * field types
	 */
	private final Class<?>[] fieldTypes;

	public BeanExtractor(Class<T> classType) {
		this.type = classType;
		int numBeans = 0;
		Array<String> fieldNameList = new Array<String>();
		Array<Class<?>> fieldTypeList = new Array<Class<?>>();
		Array<Method> getterList = new Array<Method>();
		Array<Method> setterList = new Array<Method>();
		Method[] methods = classType.getMethods();
		// getMethods returns methods in no specified order, so sorting by name keeps property
		// indices stable across runs: setAlpha always comes before setBeta.
		Arrays.sort(methods, this);
		for (Method method : methods) {
			Class<?>[] parameterTypes = method.getParameterTypes();
			String baseName = method.getName();
			if (!(baseName.startsWith("set")))
				continue;
			if (parameterTypes.length != 1)
				continue;
			Method getMethod = null;
			try {
				// getMethod throws when no such method exists, and that exception is swallowed so
				// the is-prefixed fallback can run: setVisible tries getVisible first, then
				// isVisible.
				getMethod = classType.getMethod("get" + baseName.substring(3));
			} catch (Throwable t) {
			}
			if (getMethod == null)
				try {
					getMethod = classType.getMethod("is" + baseName.substring(3));
				} catch (Throwable t) {
				}
			if (getMethod == null)
				continue;
			Class<?> fieldType = parameterTypes[0];
			// The return type must be identical to the setter's parameter type, so setCount(int)
			// paired with Integer getCount() is skipped.
			if (getMethod.getReturnType() != fieldType)
				continue;
			// Lower-cases the first character after "set", so setMaxSize becomes maxSize.
			String fieldName = Character.toLowerCase(baseName.charAt(3)) + baseName.substring(4);
			if (fieldName.equals("name"))
				continue;

			fieldNameList.add(fieldName);
			fieldTypeList.add(fieldType);

			getterList.add(getMethod);
			setterList.add(method);

			// numBeans counts the accepted pairs and sizes all four arrays, so each array index
			// refers to the same property.
			numBeans++;
		}

		String[] fieldNamesArray = new String[numBeans];
		Class<?>[] fieldTypesArray = new Class<?>[numBeans];
		Method[] gettersArray = new Method[numBeans];
		Method[] settersArray = new Method[numBeans];

		fieldNameList.toArray(fieldNamesArray);
		fieldTypeList.toArray(fieldTypesArray);
		getterList.toArray(gettersArray);
		setterList.toArray(settersArray);

		this.setters = settersArray;
		this.getters = gettersArray;
		this.fieldNames = fieldNamesArray;
		this.fieldTypes = fieldTypesArray;
	}

	/**
	 * return a serializer for a class built out of this class' getter/setter pairs.
	 */
	public static <T> ISerializer<T> serializerOf(Class<T> classType) {
		return new BeanExtractor<T>(classType).getSerializer();
	}

	@Override
	public final int compare(Method o1, Method o2) {
		return o1.getName().compareTo(o2.getName());
	}

	@Override
	public final int getFieldIndex(String name) {
		for (int i = 0; i < fieldNames.length; ++i)
			if (fieldNames[i].equals(name))
				return i;
		return -1;
	}

	@Override
	public final String getFieldName(int index) {
		return fieldNames[index];
	}

	@Override
	public final Class<?> getFieldType(int index) {
		return fieldTypes[index];
	}

	@Override
	public final Object getFieldValue(T parent, int index) {
		Method getter = getters[index];
		Object value = null;
		try {
			// Any invocation failure yields null, which looks the same as a getter that really
			// returned null.
			value = getter.invoke(parent);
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
			// Builds a new instance through the no-argument constructor on every call. If
			// construction or the read fails, the result is false. A null value matches a null
			// default.
			isDefault = Objects.equals(value, getFieldValue(type.newInstance(), index));
		} catch (Throwable t) {
		}
		return isDefault;
	}

	@Override
	public final boolean setFieldValue(T parent, int index, Object value) throws Exception {
		Method setter = setters[index];
		// Invocation exceptions propagate, such as an argument of the wrong type, so true is
		// returned only when the call completed.
		setter.invoke(parent, value);
		return true;
	}
}
