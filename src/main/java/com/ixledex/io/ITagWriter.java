/*
 * Declares a closeable writer that opens tags, adds attributes and closes them with endTag, plus a
 * Tag record of name, content flag and offset span.
 */
package com.ixledex.io;

import java.io.Closeable;
import java.io.IOException;

public interface ITagWriter extends Closeable {
	/**
	 * Utility class to represent a written tag.
	 */
	public class Tag {
		final String name;
		boolean hasContent;
		int startOffset;
		int length;

		public Tag(String name) {
			this.name = name;
			this.hasContent = false;
			this.startOffset = 0;
			this.length = 0;
		}

		/**
		 * Gives the offset just past the tag; for example, start 10 and length 5 give 15.
		 */
		final int getEndOffset() {
			return startOffset + length;
		}

		@Override
		public final String toString() {
			return this.name;
		}
	}

	void endTag() throws IOException;

	void writeTag(Object tag) throws IOException;

	void writeTagAttribute(Object attribName, String attribValue) throws IOException;

	@Deprecated
	void writeTagContent(String content) throws IOException;
}
