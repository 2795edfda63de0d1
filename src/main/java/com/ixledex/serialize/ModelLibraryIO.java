/*
 * Keeps a named list of ModelReaderSettings that describes a model library. read parses it from
 * XML or JSON through ModelLibraryTagParser, and write sends it back through the same class.
 * Building one from a ModelLibrary stamps each settings entry with its model's id, and load
 * registers one AsyncModel per entry with an AssetManager.
 */
package com.ixledex.serialize;

import com.ixledex.io.JsonTagParser;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.ModelLibrary;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import app.render.ModelLibraryTagParser;
import app.render.ModelReaderSettingsComparator;

/** List of models readerSettings. You can use it to create a simple model library for your AssetManager and load it within
 * AssetManager. */
public final class ModelLibraryIO {

	/**
	 * These suffixes are also the format strings that write accepts and streamToFormat returns.
	 */
	public static final String XML_EXT = "model.xml";
	public static final String JSON_EXT = "model.json";

	/** Returns format specifier: <name>.model.xml becomes model.xml and <name>.model.json becomes model.json.
	 * @param libraryName model library stream named ____.model.xml or ____.model.json
	 * @return the part of the name after the second-to-last dot. */
	public static final String streamToFormat (Stream libraryName) {
		// Example: "rocks.model.xml" loses ".xml" to give "rocks.model", then ".model" to give
		// "rocks", and the substring from index 6 is "model.xml". A name with fewer than two dots
		// makes substring throw.
		String uri = libraryName.getName();
		String dotLast = uri.substring(0, uri.lastIndexOf("."));
		String dotLast2 = dotLast.substring(0, dotLast.lastIndexOf("."));
		return uri.substring(dotLast2.length() + 1);
	}

	public static ModelLibraryIO read (Stream libraryStream) throws IOException {
		final ModelLibraryTagParser tagParser = new ModelLibraryTagParser();
		try {
			// JSON is chosen by a case-insensitive path suffix, and anything else is parsed as
			// XML. The stream is closed in finally even if parsing throws.
			if (libraryStream.getPath().toLowerCase().endsWith(JSON_EXT)) {
				JsonTagParser.parse(tagParser, libraryStream.open());
			} else {
				XmlTagParser.parse(tagParser, libraryStream.open());
			}
		} finally {
			libraryStream.close();
		}
		ModelLibraryIO modelLibrary = tagParser.modelLibrary;
		return modelLibrary;
	}

	private final Array<ModelReaderSettings> entries;
	private String name;
	private boolean writeDefaultValues = false;

	public ModelLibraryIO (String name) {
		this.name = name;
		entries = new Array<ModelReaderSettings>();
	}

	public ModelLibraryIO (String name, ModelLibrary models) {
		this.name = name;
		this.entries = new Array<ModelReaderSettings>();
		Iterator<Map.Entry<ModelReaderSettings, AsyncModel>> it = models.iterator();
		while (it.hasNext()) {
			Map.Entry<ModelReaderSettings, AsyncModel> entry = it.next();
			ModelReaderSettings m = entry.getKey();
			// The settings object is the library's own key, so assigning id changes it inside the
			// library as well.
			m.id = entry.getValue().getID();
			entries.add(m);
		}
	}

	public final void add (ModelReaderSettings rs) {
		entries.add(rs);
	}

	public final ModelReaderSettings find (String subPath) {
		for (ModelReaderSettings readerSettings : entries) {
			// Linear search that returns the first entry whose id equals subPath, or null. A null
			// subPath throws.
			if (subPath.equals(readerSettings.getId())) {
				return readerSettings;
			}
		}
		return null;
	}

	public final Array<ModelReaderSettings> getEntries () {
		return entries;
	}

	public final String getName () {
		return name;
	}

	public final boolean isWriteDefaultValues () {
		return writeDefaultValues;
	}

	public final void load (AssetManager assets) {
		for (ModelReaderSettings readerSettings : entries) {
			// Each entry's id serves as the path the AsyncModel loads from.
			AsyncModel asyncModel = new AsyncModel(assets, readerSettings.getId());
			assets.models.add(readerSettings, asyncModel);
		}
	}

	public final void setName (String name) {
		this.name = name;
	}

	public final void setWriteDefaultValues (boolean writeDefaultValues) {
		this.writeDefaultValues = writeDefaultValues;
	}

	public final void sort (boolean descending) {
		// Sorts in place, so later getEntries calls see the new order.
		Collections.sort(entries, new ModelReaderSettingsComparator(descending));
	}

	@Override
	public final String toString () {
		return this.name;
	}

	public final void write (OutputStream os, String format) throws IOException {
		boolean xml;
		// Only the exact XML_EXT or JSON_EXT strings are accepted. Anything else throws before any
		// output is written.
		if (XML_EXT.equals(format)) {
			xml = true;
		} else if (JSON_EXT.equals(format)) {
			xml = false;
		} else {
			throw new IllegalArgumentException("Bad format: " + format);
		}
		ModelLibraryTagParser.writeLibrary(os, xml, this);
	}

}
