package com.ixledex.io;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Tag and Attrib are the enums naming the elements and attributes this parser handles.
 */
public interface ITagParser<Tag extends Enum<?>, Attrib extends Enum<?>> {
	/**
	 * Utility class that holds tag attributes
	 */
	public static final class TagAttributes<Tag extends Enum<?>, Attrib extends Enum<?>> {
		protected final HashMap<String, String> map;
		protected ITagParser<?, ?> subTagParser;
		private final TagHierarchy<Tag> hierarchy;

		TagAttributes(final TagHierarchy<Tag> hierarchy) {
			this.hierarchy = hierarchy;
			this.map = new HashMap<String, String>();
		}

		public final String getAttribValue(final Attrib attrib) {
			// Values are keyed by the enum constant's name(), so a parsed attribute name must
			// equal that name exactly.
			return this.map.get(attrib.name());
		}

		/**
		 * Put parsed attributes into a map given as parameter
		 * 
		 * @param attrMap Attribute map to fill
		 */
		public final void getAttributes(final Map<String, String> attrMap) {
			attrMap.putAll(this.map);
		}

		public final ITagParser<?, ?> getSubTagParser() {
			return this.subTagParser;
		}

		public final Tag getTagAt(final int depth) {
			return this.hierarchy.getTagAt(depth);
		}

		public final void setSubTagParser(final ITagParser<?, ?> subTagParser) {
			this.subTagParser = subTagParser;
		}
	}

	/**
	 * Utility class that holds the text content of a currently parsed tag
	 */
	public static final class TagContains<Tag extends Enum<?>, Attrib extends Enum<?>> {
		protected final TagAttributes<Tag, Attrib> attributes;
		/**
		 * The array is stored, not copied; decoding reads whatever it holds when called.
		 */
		protected final char[] ch;
		protected final int start;
		protected final int length;

		TagContains(final TagAttributes<Tag, Attrib> attributes, final char[] ch, final int start, final int length) {
			this.attributes = attributes;
			this.ch = ch;
			this.start = start;
			this.length = length;
		}

		private final String decodeText(final boolean trim) {
			String string = new String(this.ch, this.start, this.length);
			if (trim) string = string.trim();
			// Text that is empty, or empty after trimming, becomes null rather than "".
			return string.length() == 0 ? null : string;
		}

		/**
		 * Returns null for empty text or text ParserUtils cannot parse.
		 */
		public final Float decodeFloat() {
			Float f = null;
			final String string = this.decodeString();
			if (string != null) {
				try {
					f = ParserUtils.parseFloat(string);
				} catch (Throwable t) {
				}
			}
			return f;
		}

		@Deprecated
		public final float[] decodeFloatArray(final int size) {
			float[] array = null;
			final String string = this.decodeString();
			if (string != null) {
				final StringTokenizer tokenizer = new StringTokenizer(string);
				array = new float[size];
				for (int i = 0; i < array.length; i++) {
					try {
						array[i] = ParserUtils.parseFloat(tokenizer.nextToken());
					} catch (Exception e) {
						array = null;
						break;
					}
				}

			}
			return array;
		}

		public final String decodeString() {
			return decodeText(true);
		}

		public final String decodeStringNoTrim() {
			return decodeText(false);
		}

		public final TagAttributes<Tag, Attrib> getAttributes() {
			return this.attributes;
		}
	}

	/**
	 * Interface to define tag hierarchy.
	 */
	public interface TagHierarchy<Tag> {
		/**
		 * Get a parent tag by its depth
		 * 
		 * @param depth depth to find 
		 */
		public Tag getTagAt(int depth);
	}

	/**
	 * Get a tag enum from its name.
	 * 
	 * @param name Tag name
	 * @return tag enum
	 */
	public Tag getTag(String name);

	/**
	 * Get all attribute classes that are used for this parser and its sub parsers.
	 * 
	 * @return an array of classes
	 */
	public <T extends Enum<T>> Class<T>[] getAttributeClasses();

	/**
	 * Called just at the end of parsing when no more parseTag() call.
	 */
	public void parseEnd();

	/**
	 * Called at start tag found.
	 */
	public void parseTag(Tag tag, TagAttributes<Tag, Attrib> attributes);

	/**
	 * Called with the text content of the tag currently being parsed.
	 */
	public void parseTagContains(Tag tag, TagContains<Tag, Attrib> contains);

	/**
	 * Called at tail tag found.
	 */
	public void parseTagEnd(Tag tag, TagAttributes<Tag, Attrib> attributes);
}
