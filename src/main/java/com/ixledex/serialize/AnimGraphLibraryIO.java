/*
 * Loads and saves a library of named AnimGraph entries in JSON or XML: read runs an
 * AnimGraphTagParser over a file and returns the library that parser builds, while write hands
 * this object to the same parser class to serialize it in the requested format.
 */
package com.ixledex.serialize;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.JsonTagParser;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.model.asset.AnimGraphLibrary;

import java.io.IOException;
import java.io.OutputStream;

import app.render.AnimGraphTagParser;
import app.render.NamedEntries;

public final class AnimGraphLibraryIO extends NamedEntries<AnimGraph>
{
	public static final String	JSON_EXT	= "anim.json";
	public static final String	XML_EXT		= "anim.xml";

	private boolean				writeDefaultValues	= false;

	public AnimGraphLibraryIO(String path)
	{
		super(path);
	}

	public AnimGraphLibraryIO(String path, AnimGraphLibrary library)
	{
		super(path, library);
	}

	public final static AnimGraphLibraryIO read(Stream file) throws IOException
	{
		AnimGraphTagParser parser = new AnimGraphTagParser();
		try
		{
			// The suffix check ignores case, and any path not ending in anim.json is parsed as XML
			// rather than rejected.
			if (file.getPath().toLowerCase().endsWith(JSON_EXT))
			{
				JsonTagParser.parse(parser, file.open());
			}
			else
			{
				XmlTagParser.parse(parser, file.open());
			}
		}
		finally
		{
			// The stream is closed even when opening or parsing throws, so a failed read does not
			// leave it open.
			file.close();
		}

		return parser.animGraphLibrary;
	}

	public final boolean isWriteDefaultValues()
	{
		return writeDefaultValues;
	}

	public final void load(AnimGraphLibrary t)
	{
		super.load(t);
	}

	/**
	 * Also writes default values. The default setting is false.
	 */
	public final void setWriteDefaultValues(boolean write)
	{
		writeDefaultValues = write;
	}

	@Override
	public final void write(OutputStream out, String format) throws IOException
	{
		boolean xml;
		// The format must equal one of the two extension constants exactly, case included; any
		// other value, including null, throws.
		if (XML_EXT.equals(format))
		{
			xml = true;
		}
		else
		if (JSON_EXT.equals(format))
		{
			xml = false;
		}
		else
		{
			throw new IllegalArgumentException("Bad format: " + format);
		}
		AnimGraphTagParser.writeLibrary(out, xml, this);
	}
}
