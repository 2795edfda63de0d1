package com.ixledex.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class Reflection
{
	private Reflection()
	{
	}

	/**
	 * The fields declared by the class and by each of its superclasses, whatever their access.
	 */
	public static Iterable<Field> getAllFields(Class<?> type)
	{
		final Array<Field> fields = new Array<Field>();
		for (Class<?> c = type; c != null; c = c.getSuperclass())
		{
			for (Field field : c.getDeclaredFields())
			{
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * The method without parameters of that name, declared by the class or a superclass, made
	 * accessible.
	 */
	public static Method getMethod(Class<?> type, String name) throws NoSuchMethodException
	{
		for (Class<?> c = type; c != null; c = c.getSuperclass())
		{
			try
			{
				final Method method = c.getDeclaredMethod(name);
				method.setAccessible(true);
				return method;
			}
			catch (NoSuchMethodException e)
			{
				// look in the superclass
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name + "()");
	}
}
