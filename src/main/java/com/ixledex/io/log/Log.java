package com.ixledex.io.log;

/**
 * The engine's log: messages go to the standard output, stack traces to the error output.
 */
public class Log
{
	private Log()
	{
	}

	public static void print(String text)
	{
		System.out.print(text);
	}

	public static void println(String text)
	{
		System.out.println(text);
	}

	public static void printf(String format, Object... args)
	{
		System.out.printf(format, args);
	}

	public static void printStack(Throwable t)
	{
		t.printStackTrace();
	}
}
