/*
 * Builds a widget tree from a stream, choosing JSON or XML parsing from the path suffix, and
 * returns the root that UiTagParser assembled. The file also declares the tag, attribute and
 * keyword names used in those UI files.
 */
package com.ixledex.serialize;

import com.ixledex.io.JsonTagParser;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.io.log.Log;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.ui.widget.Widget;

import java.io.IOException;

import app.render.UiTagParser;

public final class UiIO {

	public static final String JSON_EXT = "ui.json";
	
	public static final String XML_EXT = "ui.xml";
	
	
	/**
	 * Clears the static caches that UiTagParser keeps across reads.
	 */
	public static final void free() {
		UiTagParser.clearCaches();
	}
	
	
	@SuppressWarnings("unchecked")
	public static <W extends Widget> W read(Stream stream, AssetManager assets) throws IOException {
		
		UiTagParser uiParser = new UiTagParser(assets);
		try{ 
			// The match ignores case; anything not ending in ui.json is parsed as XML.
			if (stream.getPath().toLowerCase().endsWith(JSON_EXT))
				JsonTagParser.parse(uiParser, stream.open());
			else 
				XmlTagParser.parse(uiParser, stream.open());
		}
		finally {
			stream.close();
		}
		// Unchecked cast: the W the caller picks is not checked here, so a mismatch only surfaces
		// as a ClassCastException where the caller uses the result.
		return (W) uiParser.root;
	}

	public enum UiTag {
		ui_xml,
		theme,
		widget,
		popup,
		menupopup,
		tooltip,
		layout,
		font,
		sprite,
		style,
		field,
		method,
		constraint;

		public static UiTag findTag(String xmlTag) {
			UiTag tag = null;
			try {
				tag = UiTag.valueOf(xmlTag);
			} catch(Throwable ex) {}
			return tag;
		}
	};
	
	public enum UiAttrib {
		classId,
		xml,
		name,	
		type,
		value,
		with,
		url,
		sprite,
		scale9,
		size,
		area,
		spritePath
	}
	
	public enum UiKeyword { // supported keywords
		None,
		vertical,
		horizontal,
		transparent,
		green,
		red, 
		blue,
		magenta,
		cyan,
		yellow,
		black,
		white;
		
		/**
		 * Never returns null: an unknown string yields None. The stack trace is logged only when
		 * the string is null or has no ';', so values containing ';' fall back to None quietly.
		 */
		public static UiKeyword findTag(String str) {
			UiKeyword tag;
			try {
				tag = UiKeyword.valueOf(str);
			} catch(Throwable ex) {
				if (str==null || !str.contains(";")) Log.printStack(ex);
				tag = None;
			}
			return tag;
		}
	}
}
