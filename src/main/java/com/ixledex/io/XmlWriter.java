package com.ixledex.io;

import com.ixledex.util.Array;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * The start tag is left without its '>' until the next content, child tag or end tag decides how
 * it ends. That is how an empty element can still become ' />'.
 */
public final class XmlWriter implements ITagWriter {
	/** The buffered writer encapsulated by the XmlWriter. */
	private BufferedWriter writer;
	
	/** The currently open tags. */
	private final Array<Tag> tags;
	
	/** A flag indicating whether the current tag is empty. */
	private boolean tagEmpty;
	
	/**
	 * A flag indicating whether the current start tag has already been closed,
	 * that is, if attributes can no longer be written to it.
	 */
	private boolean startTagClosed;
	
	/** A flag indicating whether a tag should be written on a new line. */
	private boolean tagOnNewLine;
	
	/** A flag indicating whether new lines should be indented. */
	private boolean autoIndent;
	
	/**
	 * Creates a new XmlWriter writing to the given stream.
	 * 
	 * @param stream The stream to write to.
	 * @throws IOException If there was an I/O error creating the xml writer.
	 */
	public XmlWriter(OutputStream stream) throws IOException {
		writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
		tags = new Array<>();
		tagEmpty = true;
		// True here means no start tag is waiting for its '>', so the first writeTag does not emit
		// a stray '>' after the header.
		startTagClosed = true;
		tagOnNewLine = true;
		autoIndent = true;
		
		//Write XML header.
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
	}

	/**
	 * Null becomes the literal text null. '&' is replaced first so the ampersands of the entities
	 * added afterwards are not escaped again. For example, a<b becomes a&lt;b.
	 */
	private static String escape(final String s) {
		return s == null
			? "null"
			: s	.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
	
	/**
	 * Closes the current start tag if it's still open.
	 * 
	 * @throws IOException If there was an I/O error.
	 */
	private final void closeStartTag() throws IOException {
		// startTagClosed is false only between writeTag and the first content, child tag or endTag.
		// Writing '>' flips it back, so the '>' is written once.
		if(!startTagClosed) {
			startTagClosed = true;
			writer.write(">");
		}
	}

	/**
	 * Writes a new line and indents if the current tags are set to be on a new
	 * line.
	 * 
	 * @throws IOException If there was an I/O error.
	 */
	private final void newLineAndIndent() throws IOException {
		if(tagOnNewLine) writer.newLine();
		if(autoIndent) {
			// One tab is written per open tag, so the root gets none and its children get one.
			// endTag pops before calling this, so an end tag lines up with its start tag.
			for(int i = 0; i < tags.size(); i++) writer.write("\t");
		}
	}
	
	@Override
	public final void close() throws IOException {
		// The writer is closed even when an unclosed tag is reported. Only the innermost unclosed
		// tag is named.
		try {
			//Throw an exception if there are tags that are not closed.
			if(!tags.isEmpty())
				throw new IOException("Tag not closed (" + tags.pop() + ")");
		} finally {
			//Make sure to close the writer in any case.
			writer.close();
		}
	}

	@Override
	public final void endTag() throws IOException {
		//Pop current tag.
		final Tag tag = tags.pop();
		
		// tagEmpty is still true only if nothing followed writeTag. The start tag is then still
		// missing its '>', and ' />' finishes it.
		if(tagEmpty) {
			//If the tag is empty, the end tag can be rolled up into the start
			//tag.
			writer.write(" />");
		} else {
			//Write a new line and indent if the tag has child tags.
			if(tag.length > 0) newLineAndIndent();
			
			//Write the tag.
			writer.write("</");
			writer.write(tag.name);
			writer.write(">");
		}
		
		//Reset flags.
		tagEmpty = false;
		// tagEmpty is cleared so the parent, now current again, gets a full end tag rather than '
		// />'.
		startTagClosed = true;
	}

	public final void setAutoIndent(boolean value) {
		this.autoIndent = value;
	}

	public final void setTagOnNewLine(boolean value) {
		this.tagOnNewLine = value;
	}

	@Override
	public final void writeTag(Object name) throws IOException {
		final String s = name.toString();
		
		//Close start tag, if needed.
		closeStartTag();
		
		//Write a new line and indent.
		newLineAndIndent();
		
		//Write the tag.
		writer.write("<");
		writer.write(s);
		
		//Increment the parent tag's child count so we know whether its end tag
		//goes on a new line.
		if(!tags.isEmpty()) tags.peek().length++;
		
		//Push current tag.
		tags.add(new Tag(s));
		
		//Reset flags.
		startTagClosed = false;
		tagEmpty = true;
	}

	@Override
	public final void writeTagAttribute(Object name, String value) throws IOException {
		// Attributes are written wherever the writer currently is. They land in the start tag only
		// between writeTag and any content or child tag.
		final String s = name.toString();
		
		//Write the attribute.
		writer.write(" ");
		writer.write(s);
		
		//Check for double quotes in the (escaped) value. If found, use single
		//quotes to enclose content.
		if(escape(value).contains("\"")) {
			writer.write("='");
			writer.write(escape(value));
			writer.write("'");
		} else {
			writer.write("=\"");
			writer.write(escape(value));
			writer.write("\"");
		}
	}

	@Override
	public final void writeTagContent(String content) throws IOException {
		//Close the start tag.
		closeStartTag();
		
		//Write the escaped text.
		writer.write(escape(content));
		
		//Set flags. Note that the return of that escaped text is not guaranteed
		//to return the same text it was given! Special characters will cause
		//the input text to be expanded.
		tagEmpty = false;
	}
}
