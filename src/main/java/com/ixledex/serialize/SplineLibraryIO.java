/*
 * Holds a named collection of splines that is loaded from, or saved to, a spline.json or
 * spline.xml file. Reading picks the JSON or XML parser by path suffix and lets SplineLibraryRW
 * build the library; writing hands the entries to SplineLibraryRW.writeLibrary.
 */
package com.ixledex.serialize;

import com.ixledex.io.JsonTagParser;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.model.asset.SplineLibrary;
import com.ixledex.spline.Spline;

import java.io.IOException;
import java.io.OutputStream;

import app.render.NamedEntries;

public final class SplineLibraryIO extends NamedEntries<Spline> {
	public static final String JSON_EXT = "spline.json";
	public static final String XML_EXT = "spline.xml";

	/**
	 * The suffix check ignores case and any path not ending in spline.json is parsed as XML; the
	 * stream is closed in finally, and the result is null if no spline_library tag was read.
	 */
	public static SplineLibraryIO read(Stream file) throws IOException {
		SplineLibraryRW rw = new SplineLibraryRW();

		try {
			if (file.getPath().toLowerCase().endsWith(JSON_EXT)) {
				JsonTagParser.parse(rw, file.open());
			} else {
				XmlTagParser.parse(rw, file.open());
			}
		} finally {
			file.close();
		}

		return rw.library;
	}

	public SplineLibraryIO(String name) {
		super(name);
	}

	public SplineLibraryIO(String name, SplineLibrary models) {
		super(name, models);
	}

	public final void load(SplineLibrary library) {
		super.load(library);
	}

	@Override
	public final void write(OutputStream out, String format) throws IOException {
		boolean isXml;
		// The format must equal one of the extension constants exactly, otherwise an
		// IllegalArgumentException is thrown.
		if (XML_EXT.equals(format)) {
			isXml = true;
		} else if (JSON_EXT.equals(format)) {
			isXml = false;
		} else {
			throw new IllegalArgumentException("Bad format: " + format);
		}

		SplineLibraryRW.writeLibrary(out, isXml, this);
	}
}
