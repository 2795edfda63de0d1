/*
 * Loads and saves a library of named MaterialGraph entries in JSON or XML: read runs a
 * MaterialGraphTagParser over a file and returns the library that parser builds, while write hands
 * this object to the same parser class to serialize it in the requested format.
 */
package com.ixledex.serialize;

import com.ixledex.io.JsonTagParser;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.model.asset.MaterialGraphLibrary;

import java.io.IOException;
import java.io.OutputStream;

import app.render.MaterialGraphTagParser;
import app.render.NamedEntries;

public final class MaterialGraphLibraryIO extends NamedEntries<MaterialGraph>
{
	public static final String	JSON_EXT	= "material.json";
	public static final String	XML_EXT		= "material.xml";

	private boolean				writeDefaultValues	= false;

	public MaterialGraphLibraryIO(String path)
	{
		super(path);
	}

	public MaterialGraphLibraryIO(String path, MaterialGraphLibrary library)
	{
		super(path, library);
	}

	public final static MaterialGraphLibraryIO read(Stream file) throws IOException
	{
		MaterialGraphTagParser parser = new MaterialGraphTagParser();
		try
		{
			// The suffix check ignores case, and any path not ending in material.json is parsed as
			// XML rather than rejected.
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

		return parser.materialGraphLibrary;
	}

	public final boolean isWriteDefaultValues()
	{
		return writeDefaultValues;
	}

	public final void load(MaterialGraphLibrary t)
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
		MaterialGraphTagParser.writeLibrary(out, xml, this);
	}
}
