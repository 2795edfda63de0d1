/*
 * Checks that the text ParserUtils writes parses back to equal values, and that malformed text
 * raises the expected exceptions.
 */
package com.ixledex.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;

import org.junit.Test;

import com.ixledex.math.Quat;
import com.ixledex.math.Vec3;

public class ParserUtilsTest
{
	enum Mode { Solid, Wire }

	@Test
	public void writtenValuesParseBack()
	{
		Vec3 v = new Vec3(1.5f, -2, 1e-3f);
		assertEquals(v, ParserUtils.parseVec3(ParserUtils.writeVec3(v)));
		Quat q = new Quat(0, 0.7071f, 0, 0.7071f);
		assertEquals(q, ParserUtils.parseQuat(ParserUtils.writeQuat(q)));
		// 0xff8000ff has its top bit set and is negative as an int, so the hex round trip must
		// keep the sign.
		assertEquals(0xff8000ff, ParserUtils.parseHexInt(ParserUtils.writeHexInt(0xff8000ff)));
		assertArrayEquals(new int[] { 3, -1, 7 }, ParserUtils.parseInts(ParserUtils.writeInts(new int[] { 3, -1, 7 })));
		// The enum class is passed so the names can be turned back into constants, in the order
		// written.
		Enum<?>[] modes = ParserUtils.parseEnums(Mode.class, ParserUtils.writeEnums(new Mode[] { Mode.Wire, Mode.Solid }));
		assertArrayEquals(new Mode[] { Mode.Wire, Mode.Solid }, modes);
	}

	@Test
	public void badInputFails()
	{
		try
		{
			// Two values for a three-part vector fail with an index error rather than being
			// padded.
			ParserUtils.parseVec3("1 2");
			throw new AssertionError("too few values");
		}
		catch (ArrayIndexOutOfBoundsException expected)
		{
		}
		try
		{
			ParserUtils.parseInt("ten");
			throw new AssertionError("not a number");
		}
		catch (NumberFormatException e)
		{
			// toIOException keeps the parse failure as the cause.
			IOException io = ParserUtils.toIOException("bad value", e);
			assertSame(e, io.getCause());
		}
	}
}
