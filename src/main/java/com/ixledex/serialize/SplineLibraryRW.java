/*
 * Reads and writes the outer layer of a spline library: a spline_library root tag carrying the
 * library name and one spline tag per entry. When parsing, the root tag creates the
 * SplineLibraryIO, each spline tag hands its nested tags to a fresh SplineRW sub-parser, and the
 * spline's end tag collects that parser's result and adds it under the tag's name. Writing emits
 * the same layout, using SplineRW.writeSpline for each spline's contents.
 */
package com.ixledex.serialize;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.spline.Spline;

import java.io.IOException;
import java.io.OutputStream;

import app.render.ModelLibraryTagParser;

final class SplineLibraryRW implements ITagParser {
	public enum Tag {
		spline_library, spline;

		/**
		 * Returns null for unknown or null names because every Throwable thrown by valueOf is
		 * swallowed.
		 */
		public static Tag findTag(String name) {
			Tag result = null;
			try {
				result = Tag.valueOf(name);
			} catch (Throwable t) {
				// ignore
			}
			return result;
		}
	}

	/**
	 * The writer is closed in the finally block even when writing an entry fails.
	 */
	public static final void writeLibrary(OutputStream out, boolean isXml, SplineLibraryIO splineLibrary) throws IOException {
		ITagWriter writer = ModelLibraryTagParser.createWriter(out, isXml);
		try {
			writer.writeTag(Tag.spline_library);
			writer.writeTagAttribute(Serializer.Attrib.name, splineLibrary.getName());

			for (XmlEntry<Spline> splineEntry : splineLibrary.getEntries()) {
				writer.writeTag(Tag.spline);
				writer.writeTagAttribute(Serializer.Attrib.name, splineEntry.name);
				SplineRW.writeSpline(writer, splineEntry.value);
				writer.endTag();
			}
			writer.endTag();
		} finally {
			writer.close();
		}
	}

	/**
	 * Set when the spline_library tag is parsed and returned by SplineLibraryIO.read.
	 */
	SplineLibraryIO library;

	@Override
	public final Class[] getAttributeClasses() {
		Class[] attributeClasses = new Class[] { Serializer.Attrib.class };
		return attributeClasses;
	}

	@Override
	public final Enum getTag(String name) {
		return Tag.findTag(name);
	}

	@Override
	public final void parseEnd() {
	}

	@Override
	public final void parseTag(Enum tag0, TagAttributes attributes0) {
		Tag tag = (Tag) tag0;
		TagAttributes<Tag, Serializer.Attrib> attributes = (TagAttributes<Tag, Serializer.Attrib>) attributes0;
		switch (tag) {
		case spline_library: {
			String name = attributes.getAttribValue(Serializer.Attrib.name);
			library = new SplineLibraryIO(name);
			break;
		}

		case spline: {
			// Nested tags of this spline are handled by the new SplineRW until the spline's end
			// tag.
			attributes.setSubTagParser(new SplineRW());
			break;
		}
		}
	}

	@Override
	public final void parseTagContains(Enum tag, TagContains contains) {
	}

	@Override
	public final void parseTagEnd(Enum tag0, TagAttributes attributes0) {
		Tag tag = (Tag) tag0;
		TagAttributes<Tag, Serializer.Attrib> attributes = (TagAttributes<Tag, Serializer.Attrib>) attributes0;
		switch (tag) {
		case spline: {
			// The name comes from the end tag's attributes, and the spline is taken from the
			// sub-parser installed when the tag opened.
			String name = attributes.getAttribValue(Serializer.Attrib.name);

			SplineRW srw = (SplineRW) attributes.getSubTagParser();
			Spline spline = srw.get();
			library.add(new XmlEntry<Spline>(name, spline));
			break;
		}

		}
	}

}
