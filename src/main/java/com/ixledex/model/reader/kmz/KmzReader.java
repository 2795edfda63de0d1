/*
 * Reads a KMZ archive. doc.kml is parsed through a zip: path into the archive, and the link href
 * found by KmlTagParser names the model file. That file is loaded from the same archive by
 * ColladaReader. A cloned settings object is pointed at the inner file, so the caller's settings
 * object is not handed to the COLLADA load.
 */
package com.ixledex.model.reader.kmz;

import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.dae.ColladaReader;

import java.io.IOException;

import app.render.KmlTagParser;

/** KMZ is a zipped KML container, so unwrapping it.
 * 
 */
public final class KmzReader implements IModelReader {
	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		return "kmz".equalsIgnoreCase(settings.getFormatExtension());
	}
	@Override
	public final void read(final Model model, final ModelReaderSettings settings) throws IOException {
		final String zipRoot = "zip:" + settings.stream.getPath() + "!/";
		
		final Stream kmlStream = new Stream(zipRoot + "doc.kml");

		final KmlTagParser parser = new KmlTagParser();

		// The KML stream is closed in finally even if parsing throws.
		try { XmlTagParser.parse(parser, kmlStream.open()); } finally { kmlStream.close(); }
		
		final String collada = parser.linkHref;
		
		ModelReaderSettings s = settings.clone();
		s.stream = new Stream(zipRoot + collada);
		s.addPathInTextureFinder = false;
		// Textures referenced by the COLLADA file are prefixed with its folder inside the archive.
		// A slash is appended if absent so names join as a path, and the folder is not added to
		// the texture finder.
		s.prependTexturePath = s.stream.getLocation();
		if (!s.prependTexturePath.endsWith("/")) s.prependTexturePath += "/";
		
		model.name = settings.getId();
		
		// delegate to collada loader
		final ColladaReader r = new ColladaReader();
		r.read(model, s, true);
	}
}
