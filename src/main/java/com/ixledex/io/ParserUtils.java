/*
 * Static text conversions for engine files. Each list parser splits the text into tokens and
 * converts each token with the matching single-value parser. The vector, quaternion and color
 * parsers take the first two, three or four values of such a list. The writers join values with
 * one space, so the matching parser reads their output back. A per-thread ClassLoader, set through
 * setContext, steers forName and getResource.
 */
package com.ixledex.io;

import com.ixledex.math.Color3;
import com.ixledex.math.Color4;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2i;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3i;
import com.ixledex.math.Vec4;
import com.ixledex.math.Vec4i;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * Static helpers to turn text values of the engine's files into values and back. Lists of values
 * are written separated by a space; when read, spaces, tabs, line breaks and commas all separate
 * values.
 */
public final class ParserUtils
{
	/**
	 * StringTokenizer merges runs of separators, so "1, 2" and "1 2" both give two tokens and no
	 * token is ever empty.
	 */
	private static final String SEPARATORS = " ,\t\n\r\f";
	/**
	 * Used both to write hex ints and to strip the prefix again when parsing them.
	 */
	private static final String HEX_PREFIX = "0x";

	/** The ClassLoader forName and getResource use, set per thread around a read. */
	private static final ThreadLocal<ClassLoader> context = new ThreadLocal<ClassLoader>();

	private ParserUtils()
	{
	}

	// ---------- Class loading and resources ----------------------------------

	/**
	 * Sets the ClassLoader that forName and getResource use on the calling thread; null restores
	 * the default one.
	 */
	public static void setContext(ClassLoader loader)
	{
		// Removing the entry makes context.get() return null, which forName and getResource read
		// as "use the default loader".
		if (loader == null)
			context.remove();
		else
			context.set(loader);
	}

	public static Class<?> forName(String className) throws ClassNotFoundException
	{
		ClassLoader loader = context.get();
		// Without a context loader, the one-argument Class.forName uses the loader that loaded
		// ParserUtils.
		return loader != null ? Class.forName(className, true, loader) : Class.forName(className);
	}

	/**
	 * Finds a class path resource; the path is absolute, with or without its leading '/'.
	 */
	public static URL getResource(String path)
	{
		// ClassLoader.getResource wants names without a leading '/', so "/tex/a.png" becomes
		// "tex/a.png" here and gets the '/' back for the Class.getResource fallback.
		String name = path.startsWith("/") ? path.substring(1) : path;
		ClassLoader loader = context.get();
		if (loader != null)
		{
			URL url = loader.getResource(name);
			// When the context loader lacks the resource, the search falls through to this class's
			// own loader.
			if (url != null)
				return url;
		}
		return ParserUtils.class.getResource("/" + name);
	}

	public static File createTempFile(String prefix, String suffix) throws IOException
	{
		return File.createTempFile(prefix, suffix);
	}

	// ---------- Misc ---------------------------------------------------------

	public static IOException toIOException(Throwable t)
	{
		// Returns an IOException as it is rather than wrapping it a second time.
		return t instanceof IOException ? (IOException)t : new IOException(t);
	}

	public static IOException toIOException(String message, Throwable t)
	{
		return new IOException(message, t);
	}

	/**
	 * Compares two strings, null coming first.
	 */
	public static int compare(String a, String b)
	{
		// Same reference, including both null, is equal; a single null sorts before any string.
		if (a == b)
			return 0;
		if (a == null)
			return -1;
		if (b == null)
			return 1;
		return a.compareTo(b);
	}

	public static void yield()
	{
		Thread.yield();
	}

	// ---------- Parsing ------------------------------------------------------

	public static boolean parseBool(String value)
	{
		// Surrounding whitespace is trimmed; any other text than "true", ignoring case, gives
		// false.
		return Boolean.parseBoolean(value.trim());
	}

	public static int parseInt(String value)
	{
		// Integer parsing rejects surrounding whitespace, so it is trimmed first; Float.parseFloat
		// and Double.parseDouble already ignore it.
		return Integer.parseInt(value.trim());
	}

	public static long parseLong(String value)
	{
		return Long.parseLong(value.trim());
	}

	public static float parseFloat(String value)
	{
		return Float.parseFloat(value);
	}

	public static double parseDouble(String value)
	{
		return Double.parseDouble(value);
	}

	/**
	 * Parses an int written by writeHexInt; the "0x" prefix is optional.
	 */
	public static int parseHexInt(String value)
	{
		String s = value.trim();
		// Both prefix spellings have the same length, so one substring strips either.
		if (s.startsWith(HEX_PREFIX) || s.startsWith("0X"))
			s = s.substring(HEX_PREFIX.length());
		// Unsigned parsing lets "0xffffffff" read back as -1, which is what writeHexInt writes for
		// -1.
		return Integer.parseUnsignedInt(s, 16);
	}

	private static String[] split(String value)
	{
		StringTokenizer tokens = new StringTokenizer(value, SEPARATORS);
		// Empty text, or text holding only separators, gives an empty array.
		String[] result = new String[tokens.countTokens()];
		for (int i = 0; i < result.length; i++)
			result[i] = tokens.nextToken();
		return result;
	}

	public static boolean[] parseBools(String value)
	{
		String[] tokens = split(value);
		boolean[] result = new boolean[tokens.length];
		for (int i = 0; i < tokens.length; i++)
			result[i] = parseBool(tokens[i]);
		return result;
	}

	public static int[] parseInts(String value)
	{
		String[] tokens = split(value);
		int[] result = new int[tokens.length];
		for (int i = 0; i < tokens.length; i++)
			result[i] = parseInt(tokens[i]);
		return result;
	}

	public static float[] parseFloats(String value)
	{
		String[] tokens = split(value);
		float[] result = new float[tokens.length];
		for (int i = 0; i < tokens.length; i++)
			result[i] = parseFloat(tokens[i]);
		return result;
	}

	/**
	 * Parses enum constant names into an array whose component type is the given enum class.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Enum<?>[] parseEnums(Class<?> enumClass, String value)
	{
		String[] tokens = split(value);
		// Array.newInstance gives the array the enum's own component type, so it can be cast to
		// that enum's array type. Enum.valueOf is case-sensitive and throws
		// IllegalArgumentException for an unknown name.
		Enum<?>[] result = (Enum<?>[])Array.newInstance(enumClass, tokens.length);
		for (int i = 0; i < tokens.length; i++)
			result[i] = Enum.valueOf((Class<? extends Enum>)enumClass, tokens[i]);
		return result;
	}

	public static Vec2 parseVec2(String value)
	{
		// Values past the ones needed are ignored, while too few throw
		// ArrayIndexOutOfBoundsException; for example "1, 2" passed to parseVec3 fails on v[2].
		float[] v = parseFloats(value);
		return new Vec2(v[0], v[1]);
	}

	public static Vec2i parseVec2i(String value)
	{
		int[] v = parseInts(value);
		return new Vec2i(v[0], v[1]);
	}

	public static Vec3 parseVec3(String value)
	{
		float[] v = parseFloats(value);
		return new Vec3(v[0], v[1], v[2]);
	}

	public static Vec3i parseVec3i(String value)
	{
		int[] v = parseInts(value);
		return new Vec3i(v[0], v[1], v[2]);
	}

	public static Vec4 parseVec4(String value)
	{
		float[] v = parseFloats(value);
		return new Vec4(v[0], v[1], v[2], v[3]);
	}

	public static Vec4i parseVec4i(String value)
	{
		int[] v = parseInts(value);
		Vec4i result = new Vec4i();
		result.set(v[0], v[1], v[2], v[3]);
		return result;
	}

	/**
	 * Parses x, y, z, w as written by writeQuat.
	 */
	public static Quat parseQuat(String value)
	{
		float[] v = parseFloats(value);
		return new Quat(v[0], v[1], v[2], v[3]);
	}

	public static Color3 parseColor3(String value)
	{
		float[] v = parseFloats(value);
		return new Color3(v[0], v[1], v[2]);
	}

	public static Color4 parseColor4(String value)
	{
		float[] v = parseFloats(value);
		return new Color4(v[0], v[1], v[2], v[3]);
	}

	// ---------- Writing ------------------------------------------------------

	public static String writeBool(boolean value)
	{
		return Boolean.toString(value);
	}

	public static String writeInt(int value)
	{
		return Integer.toString(value);
	}

	public static String writeHexInt(int value)
	{
		// toHexString writes negative values as unsigned two's complement without padding, so -1
		// becomes "0xffffffff" and 10 becomes "0xa".
		return HEX_PREFIX + Integer.toHexString(value);
	}

	public static String writeFloat(float value)
	{
		return Float.toString(value);
	}

	public static String writeBools(boolean[] values)
	{
		StringBuilder sb = new StringBuilder();
		// Puts a space before every value but the first; an empty array gives "".
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
				sb.append(' ');
			sb.append(values[i]);
		}
		return sb.toString();
	}

	public static String writeInts(int[] values)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
				sb.append(' ');
			sb.append(values[i]);
		}
		return sb.toString();
	}

	public static String writeFloats(float... values)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
				sb.append(' ');
			sb.append(values[i]);
		}
		return sb.toString();
	}

	public static String writeEnums(Enum<?>[] values)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
				sb.append(' ');
			// name() rather than toString(), so that parseEnums' Enum.valueOf can read the result
			// back.
			sb.append(values[i].name());
		}
		return sb.toString();
	}

	public static String writeVec2(Vec2 v)
	{
		return writeFloats(v.x, v.y);
	}

	public static String writeVec3(Vec3 v)
	{
		return writeFloats(v.x, v.y, v.z);
	}

	public static String writeVec3i(Vec3i v)
	{
		return writeInts(new int[] { v.x, v.y, v.z });
	}

	public static String writeVec4(Vec4 v)
	{
		return writeFloats(v.x, v.y, v.z, v.w);
	}

	public static String writeQuat(Quat q)
	{
		return writeFloats(q.getX(), q.getY(), q.getZ(), q.getW());
	}

	public static String writeColor3(Color3 c)
	{
		return writeFloats(c.r, c.g, c.b);
	}
}
