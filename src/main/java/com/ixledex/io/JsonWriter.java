/*
 * Writes a nested tag structure as JSON text through a buffered writer. The whole output is
 * wrapped in one object, opened by the constructor and closed by close. Each tag becomes a quoted
 * key whose value is either an object, opened lazily on its first child or attribute, or a single
 * value from writeTagContent. tagStack holds the open tags and their counters, which
 * writeSeparator reads to place commas, line breaks and tab indentation. Calls must nest, with
 * each writeTag matched by an endTag before close.
 */
package com.ixledex.io;

import com.ixledex.util.Array;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

final public class JsonWriter implements ITagWriter {

	private BufferedWriter writer;
	/**
	 * Open tags, innermost on top. A tag's length counts its child tags, and its startOffset
	 * counts its attributes or content.
	 */
	private final Array<ITagWriter.Tag> tagStack;

	private boolean closed;

	private boolean tagOnNewLine;
	private boolean attributeOnNewLine;
	private boolean autoIndent;
	private boolean optimizeValue;

	public JsonWriter(final OutputStream out) throws IOException {
		this(out, false);
	}

	public JsonWriter(final OutputStream out, final boolean optimizeValue) throws IOException {
		super();
		this.writer = new BufferedWriter(new OutputStreamWriter(out));
		this.tagStack = new Array<ITagWriter.Tag>();
		this.closed = false;
		// Compact mode turns off tag line breaks and indentation as well as allowing unquoted
		// values.
		this.tagOnNewLine = !optimizeValue;
		this.attributeOnNewLine = false;
		this.autoIndent = !optimizeValue;
		this.optimizeValue = optimizeValue;
		writer.write("{");
	}

	/**
	 * Writes a tag's opening brace once, on its first child, attribute or empty close; hasContent
	 * records that the tag is now an object.
	 */
	private final void openTag(final ITagWriter.Tag t) throws IOException {
		if (t.hasContent == false) {
			t.hasContent = true;

			writer.write("{");
		}
	}

	private final void writeQuoted(final String x, boolean force) throws IOException {
		// With optimizeValue on and quoting not forced, a value is quoted only if it contains one
		// of these delimiters. For example, abc is written bare while a:b is quoted. Keys are
		// always forced.
		if(force == false && optimizeValue) {
			final String[] delimiters = {"{","}",":",",","\\"};
			force = false; //quote only if a delimiter is present
			for(String d : delimiters) {
				if(x != null && x.contains(d)) {force = true; break;}
			}
		} else {
			force = true;
		}
		if(force)
			writer.write("\"");
		// Backslashes are escaped before quotes so the backslashes added for quotes are not
		// doubled. A null value is written as the text null.
		writer.write(x == null ? "null" : x
				.replace("\\", "\\\\")
				.replace("\"", "\\\""));
		if(force)
			writer.write("\"");
	}

	private final void writeSeparator(final boolean entry, final boolean open) throws IOException {
		// A positive end offset means the current tag already has output, so the next item needs a
		// comma first.
		final int offset = tagStack.isEmpty() ? 0 : tagStack.peek().getEndOffset();
		boolean newline = false;
		if (offset > 0) {
			newline = (entry == false && tagOnNewLine || entry && attributeOnNewLine);

			if (open == false) {
				writer.write(",");
			} else {
				final ITagWriter.Tag t = tagStack.peek();
				// On closing, the line break is dropped for a tag with no child tags when
				// attributes are not on their own lines. It is also dropped when both the end
				// offset and startOffset are one.
				newline = newline && !(t.length == 0 && (!attributeOnNewLine || offset == 1 && t.startOffset == 1));
			}

			if (newline) {
				writer.newLine();
			}
		} else {
			if (tagStack.isEmpty() == false && entry == false && tagOnNewLine) {
				writer.newLine();
				newline = true;
			}
		}

		// The closing tag is popped before indenting so the closing brace is indented to the level
		// of the tag's key.
		if (open) {
			tagStack.pop();
		}
		
		if (newline && autoIndent) {
			final int n = tagStack.size();
			for (int i = 0; i < n; i++) {
				writer.write("\t");
			}
		}
	}

	@Override
	public final void close() throws IOException {
		try {
			// Open tags make close fail with an IOException, but the finally block still closes
			// the underlying writer.
			if (tagStack.isEmpty() == false) {
				throw new IOException("Tag not closed (" + tagStack.pop() + ")");
			}
			// The outer closing brace is written only once, even if close is called again.
			if (closed == false) {
				closed = true;
	
				writer.write("}");
			}
		} finally {
			writer.close();
		}
	}

	@Override
	public final void endTag() throws IOException {
		final Tag t = tagStack.peek();
		final int offset = t.getEndOffset();

		// A tag with nothing written is opened here, so it ends as an empty object {}.
		if (t.hasContent == false && offset == 0) {
			openTag(t);
		}
		
		if (t.hasContent) {
			writeSeparator(false, true);
			
			writer.write("}");
		} else if (t.getEndOffset() == 1 && t.startOffset == 1) {
			writeSeparator(false, true);
		} else {
			throw new IOException();
		}
	}

	public final void setAttributeOnNewLine(final boolean attributeOnNewLine) {
		this.attributeOnNewLine = attributeOnNewLine;
	}

	public final void setAutoIndent(final boolean autoIndent) {
		this.autoIndent = autoIndent;
	}

	public final void setOptimizeValue(final boolean optimizeValue) {
		this.optimizeValue = optimizeValue;
	}

	public final void setTagOnNewLine(final boolean tagOnNewLine) {
		this.tagOnNewLine = tagOnNewLine;
	}

	@Override
	public final void writeTag(final Object tag) throws IOException {
		// A child tag turns its enclosing tag into an object and adds to its length. A top-level
		// tag sits directly in the root object.
		final boolean last = tagStack.isEmpty() == false;

		if (last) {
			final ITagWriter.Tag t = tagStack.peek();
			openTag(t);
		}

		final String x = tag.toString();

		writeSeparator(false, false);
		
		writeQuoted(x, true);
		
		writer.write(":");

		if (last) {
			final ITagWriter.Tag t = tagStack.peek();
			t.length++;
		}

		tagStack.add(new ITagWriter.Tag(x));

	}

	@Override
	public final void writeTagAttribute(final Object name, final String value) throws IOException {

		final ITagWriter.Tag t = tagStack.peek();
		openTag(t);

		final String x = name.toString();

		writeSeparator(true, false);
		
		writeQuoted(x, true);
		writer.write(":");
		writeQuoted(value, false);

		if (tagStack.isEmpty() == false) {
			t.startOffset++;
		}
	}

	@Override
	public final void writeTagContent(final String content) throws IOException {
		final ITagWriter.Tag t = tagStack.peek();
		final int offset = t.getEndOffset();

		// Content is the tag's whole value, so it is refused once anything has been written in the
		// tag.
		if (offset > 0) {
			throw new IOException("Json does not support contents when attributes are specified");
		}

		writeQuoted(content, false);
		
		t.startOffset++;
	}

}
