/*
 * Feeds the same small library of models, as XML and as JSON, to the engine's tag parsers and
 * checks that a recording ITagParser sees identical events. A tag reaches parseTag when it opens,
 * parseTagContains for its text and parseTagEnd when it closes, and parseEnd is called once at the
 * end. Names the grammar does not know are dropped.
 */
package com.ixledex.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TagParserTest
{
	enum Tag { library, model }

	enum Attrib { name, file }

	/** Records each tag with its parent, attributes and text, as a grammar of the engine does. */
	static final class Recorder implements ITagParser<Tag, Attrib>
	{
		final List<String> events = new ArrayList<String>();

		@Override
		public Tag getTag(String name)
		{
			try
			{
				// Unknown names give null, and neither <unknown/> nor "unknown" leaves any events.
				return Tag.valueOf(name);
			}
			catch (IllegalArgumentException e)
			{
				return null;
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T extends Enum<T>> Class<T>[] getAttributeClasses()
		{
			// The unchecked cast is needed because a generic Class array can't be created
			// directly.
			return new Class[] { Attrib.class };
		}

		@Override
		public void parseTag(Tag tag, TagAttributes<Tag, Attrib> attributes)
		{
			// Offset 0 is this tag, 1 its parent
			events.add(tag == Tag.library ? "library" : tag + " in " + attributes.getTagAt(1) + " " + attributes.getAttribValue(Attrib.name) + " " + attributes.getAttribValue(Attrib.file));
		}

		@Override
		public void parseTagContains(Tag tag, TagContains<Tag, Attrib> contains)
		{
			events.add("text " + tag + " " + contains.decodeString());
		}

		@Override
		public void parseTagEnd(Tag tag, TagAttributes<Tag, Attrib> attributes)
		{
			events.add("end " + tag);
		}

		@Override
		public void parseEnd()
		{
			events.add("done");
		}
	}

	private static final List<String> EXPECTED = List.of(
			"library",
			"model in library a a.obj", "end model",
			"model in library b b.obj", "end model",
			"end library", "done");

	private static ByteArrayInputStream in(String text)
	{
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void xmlAndJsonGiveTheSameTags() throws IOException
	{
		Recorder xml = new Recorder();
		// The size attribute has no Attrib constant and does not show up; the model tags still
		// record name and file.
		XmlTagParser.parse(xml, in("<library><model name=\"a\" file=\"a.obj\"/><unknown/><model name=\"b\" file=\"b.obj\" size=\"2\"/></library>"));
		assertEquals(EXPECTED, xml.events);

		Recorder json = new Recorder();
		// Here an object key is a tag, an array gives one tag per element, and string members
		// become attributes.
		JsonTagParser.parse(json, in("{\"library\":{\"model\":[{\"name\":\"a\",\"file\":\"a.obj\"},{\"name\":\"b\",\"file\":\"b.obj\",\"size\":\"2\"}],\"unknown\":{}}}"));
		assertEquals(EXPECTED, json.events);
	}

	@Test
	public void xmlTextBeforeAChildTagStaysWithItsParent() throws IOException
	{
		Recorder xml = new Recorder();
		XmlTagParser.parse(xml, in("<library>lib<model name=\"a\" file=\"a.obj\">mesh</model></library>"));
		// Text before the child tag is reported for library before model opens.
		assertEquals(List.of(
				"library", "text library lib",
				"model in library a a.obj", "text model mesh", "end model",
				"end library", "done"), xml.events);
	}

	@Test(expected = IOException.class)
	public void brokenJsonFails() throws IOException
	{
		// The input stops after a key with no value.
		JsonTagParser.parse(new Recorder(), in("{\"library\":{\"model\":"));
	}
}
