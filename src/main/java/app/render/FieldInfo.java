/*
 * Pairs a field name with its type; instances compare by name only, so sorting orders them
 * alphabetically.
 */
package app.render;

final class FieldInfo implements Comparable
{
	final Class<?> type;
	final String name;

	
	public FieldInfo(String name, Class<?> type)
	{
		this.name = name;
		this.type = type;
	}
	

	@Override
	public final int compareTo(Object o)
	{
		FieldInfo fi = (FieldInfo) o;
		return name.compareTo(fi.name);
	}


	@Override
	public final String toString()
	{
		return name;
	}
}
