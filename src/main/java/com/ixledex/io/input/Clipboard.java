package com.ixledex.io.input;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

/**
 * The system clipboard, through AWT where it is there. Where AWT is absent or headless (Android),
 * the text stays in this process, so copy and paste still work inside the application.
 */
public final class Clipboard
{
	private static Object content;

	private Clipboard()
	{
	}

	public static void copyOs(String text)
	{
		content = text;
		try
		{
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
		}
		catch (Throwable t)
		{
			// no system clipboard: the copy stays in this process
		}
	}

	/**
	 * @return the clipboard text, or null when it holds none
	 */
	public static Object pasteOs()
	{
		try
		{
			return Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		}
		catch (Throwable t)
		{
			return content;
		}
	}
}
