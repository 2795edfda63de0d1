/*
 * Loads a theme from a stream by picking JSON or XML parsing from the path's suffix and feeding
 * the tags to a UiParser that applies them to the given Theme.
 */
package com.ixledex.serialize;

import com.ixledex.io.JsonTagParser;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.ui.Theme;

import java.io.IOException;

import app.render.UiParser;

public final class ThemeIO {

	public static final String JSON_EXT = "theme.json";
	
	public static final String XML_EXT = "theme.xml";
	
	
	private ThemeIO() {}


	public static void read(Stream stream, AssetManager assets, Theme theme) throws IOException {
		
		UiParser uiParser = new UiParser(assets, theme);
		try{ 
			// The suffix test ignores case; any path not ending in theme.json, whatever its
			// ending, goes to the XML parser.
			if (stream.getPath().toLowerCase().endsWith(JSON_EXT))
				JsonTagParser.parse(uiParser, stream.open());
			else 
				XmlTagParser.parse(uiParser, stream.open());
		}
		finally {
			stream.close();
		}
	}
}
