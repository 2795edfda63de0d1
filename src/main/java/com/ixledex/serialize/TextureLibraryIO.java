/*
 * Holds a named collection of texture parameters that is loaded from, or saved to, a texture.json
 * or texture.xml file. Reading picks the JSON or XML parser by path suffix and returns the library
 * built by TextureLibraryParser. Writing passes the two flags writeDefaultValues, false by
 * default, and ignoreTarget, true by default, to TextureLibraryParser.writeTextureLibrary, so they
 * only affect writing.
 */
package com.ixledex.serialize;

import com.ixledex.io.JsonTagParser;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.model.asset.TextureLibrary;
import com.ixledex.texture.TextureParam;

import java.io.IOException;
import java.io.OutputStream;

import app.render.NamedEntries;
import app.render.TextureLibraryParser;

public final class TextureLibraryIO extends NamedEntries<TextureParam> {
	public static final String JSON_EXT = "texture.json";
	public static final String XML_EXT = "texture.xml";

	private boolean writeDefaultValues = false;
	private boolean ignoreTarget = true;

	public TextureLibraryIO(String name) {
		super(name);
	}

	public TextureLibraryIO(String name, TextureLibrary models) {
		super(name, models);
	}

	/**
	 * The suffix check ignores case and any path not ending in texture.json is parsed as XML; the
	 * stream is closed in finally.
	 */
	public static TextureLibraryIO read(Stream file) throws IOException {
		TextureLibraryParser parser = new TextureLibraryParser();

		try {
			if (file.getPath().toLowerCase().endsWith(JSON_EXT)) {
				JsonTagParser.parse(parser, file.open());
			} else {
				XmlTagParser.parse(parser, file.open());
			}
		} finally {
			file.close();
		}

		return parser.library;
	}

	public final boolean isIgnoreTarget() {
		return ignoreTarget;
	}

	public final boolean isWriteDefaultValues() {
		return writeDefaultValues;
	}

	public final void load(TextureLibrary library) {
		super.load(library);
	}

	public final void setIgnoreTarget(boolean ignoreTarget) {
		this.ignoreTarget = ignoreTarget;
	}

	public final void setWriteDefaultValues(boolean writeDefaultValues) {
		this.writeDefaultValues = writeDefaultValues;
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

		TextureLibraryParser.writeTextureLibrary(out, isXml, this, writeDefaultValues, ignoreTarget);
	}
}
