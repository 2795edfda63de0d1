/*
 * Drives a SAX parse through a stack of ITagParser instances: the active parser maps each element
 * name to an enum tag, and each recognised element gets a TagFrame with its attributes and
 * buffered text. A frame's attributes may name a sub-parser that takes over the children it
 * recognises; it is popped when that child ends. Unrecognised elements push a null frame, and
 * everything beneath them is skipped. Text collects in one shared 1024-char buffer, flushed before
 * a child starts and when an element ends.
 */
package com.ixledex.io;

import com.ixledex.io.ITagParser.TagAttributes;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that dispatches XML tags to ITagParser instances.
 */
public final class XmlTagParser extends DefaultHandler {

	/**
	 * One entry per open element: depth is its index in tags, and textLength stays -1 until text
	 * arrives.
	 */
	final class TagFrame implements ITagParser.TagHierarchy {

		final Enum<?> tag;
		private int depth;
		final boolean pushedParser;
		final TagAttributes attributes;
		protected int textLength;

		TagFrame(@SuppressWarnings("hiding") final Enum<?> tag, final int depth, final boolean pushedParser) {
			this.tag = tag;
			this.depth = depth;
			this.pushedParser = pushedParser;
			attributes = new TagAttributes<>(this);
			textLength = -1;
		}

		/**
		 * Walks up the tag stack from this frame: i = 0 is this element's own tag and i = 1 its
		 * parent's, so at depth 2 with i = 1 it reads tags.get(1).
		 */
		@Override
		public final Object getTagAt(final int i) {
			TagFrame f = tags.get(depth - i);
			return f.tag;
		}

	}

	private final Array<ITagParser<?, ?>> parsers;
	protected final Array<TagFrame> tags;
	/**
	 * Shared by all frames; only the innermost frame writes to it, because a parent's text is
	 * flushed before a child frame is pushed.
	 */
	private final char[] buffer;

	private XmlTagParser(ITagParser<?, ?> parser) {
		parsers = new Array<>();
		tags = new Array<>();
		buffer = new char[1024];
		parsers.add(parser);
	}

	/**
	 * Checks each attribute enum class in order and returns the name of the first constant that
	 * matches exactly; an unmatched name returns null, and startElement drops that attribute.
	 */
	static String findTagAttribute(ITagParser<?, ?> parser, String name) {
		for (Class<?> t : parser.getAttributeClasses()) {
			try {
				Enum<?> e = Enum.valueOf((Class) t, name);
				return e.name();
			} catch (Throwable ignored) {
			}
		}
		return null;
	}

	/**
	 * Hands any collected text to the active parser, then marks the frame as holding none.
	 */
	private final void flushText(TagFrame top) {
		if (top.textLength > 0) {
			((ITagParser) parsers.peek()).parseTagContains(top.tag, new ITagParser.TagContains<>(top.attributes, buffer, 0, top.textLength));
		}
		top.textLength = -1;
	}

	/**
	 * Turns off external DTD loading and external entities where the factory supports them,
	 * ignoring unsupported features, then parses with a fresh handler; SAX and configuration
	 * errors surface as IOException.
	 */
	public static void parse(ITagParser<?, ?> parser, InputStream stream) throws IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Throwable ignored) {

			}
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (Throwable ignored) {

			}
			try {
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Throwable ignored) {

			}
			SAXParser saxParser = factory.newSAXParser();
			InputSource source = new InputSource(stream);
			XmlTagParser handler = new XmlTagParser(parser);
			saxParser.parse(source, handler);
		} catch (SAXException e) {
			throw ParserUtils.toIOException(e);
		} catch (ParserConfigurationException e) {
			throw ParserUtils.toIOException(e);
		}
	}

	@Override
	public final void characters(final char[] ch, final int start, final int length) throws SAXException {
		TagFrame top = tags.peek();
		if (top != null) {
			if (top.textLength < 0) {
				top.textLength = 0;
			}
			if (top.textLength + length <= buffer.length) {
				System.arraycopy(ch, start, buffer, top.textLength, length);
				top.textLength += length;
			} else {
				flushText(top);
				top.textLength = 0;
				if (top.textLength + length <= buffer.length) {
					System.arraycopy(ch, start, buffer, top.textLength, length);
					top.textLength += length;
				} else {
					((ITagParser) parsers.peek()).parseTagContains(top.tag, new ITagParser.TagContains<>(top.attributes, ch, start, length));
				}
			}
		}
	}

	@Override
	public final void endDocument() throws SAXException {
		// Only the root parser may remain at document end; otherwise IllegalStateException is
		// thrown.
		if (parsers.size() != 1) {
			throw new IllegalStateException();
		}
		parsers.peek().parseEnd();
	}

	@Override
	public final void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
		// The end event goes to the parser that was active for this element, before a sub-parser
		// pushed for it is removed; null frames are popped without callbacks.
		TagFrame top = tags.peek();
		if (top != null) {
			flushText(top);
			((ITagParser) parsers.peek()).parseTagEnd(top.tag, top.attributes);
			if (top.pushedParser) {
				parsers.pop();
			}
		}
		tags.pop();
	}

	@Override
	public final void startElement(final String namespaceURI, final String localName, final String qName, final Attributes attributes)
			throws SAXException {

		boolean pushedParser = false;
		ITagParser currentParser = null;
		String tagName;
		Enum<?> tag = null;

		// Children of a null frame get no lookup, so an unrecognised element hides its whole
		// subtree.
		if (tags.isEmpty() || tags.peek() != null) {
			tagName = (qName != null && qName.length() > 0) ? qName : localName;
			if (!tags.isEmpty()) {
				flushText(tags.peek());
				// The parent's attributes may name a sub-parser; it is pushed only if it
				// recognises this child, otherwise the active parser tries.
				currentParser = tags.peek().attributes.getSubTagParser();
				if (currentParser != null) {
					tag = (Enum<?>) currentParser.getTag(tagName);
					if (tag != null) {
						parsers.push(currentParser);
						pushedParser = true;
					}
				}
			}

			if (tag == null) {
				currentParser = parsers.peek();
				tag = (Enum<?>) currentParser.getTag(tagName);
			}
		}

		if (tag != null) {
			TagFrame tf = new TagFrame(tag, tags.size(), pushedParser);
			for (int i = 0; i < attributes.getLength(); ++i) {
				String name = attributes.getLocalName(i);
				// Falls back to the qualified name when no local name is reported.
				if (name.length() == 0) {
					name = attributes.getQName(i);
				}
				String n = findTagAttribute(currentParser, name);
				if (n != null) {
					String val = attributes.getValue(i);
					tf.attributes.map.put(n, val);
				}
			}
			tags.push(tf);
			// Called after the push, so getTagAt from inside parseTag sees this frame at i = 0.
			currentParser.parseTag((Enum) tag, tf.attributes);
		} else {
			tags.push(null);
		}
	}

}
