/*
 * Turns a JSON stream into the start and end callbacks of an ITagParser. The ContentHandler
 * methods first build a tree of JsonNode entries, using nodeStack for the open entries and objects
 * and containerStack for the objects that hold an array's key. When the outermost object closes,
 * walkTree visits that tree depth first. Each object-valued entry whose key a parser recognises
 * becomes a tag, and its string-valued leaf children become that tag's attributes. During the
 * walk, frameStack and parsers track the tag path and the active parser.
 */
package com.ixledex.io;

import com.ixledex.util.Array;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JsonTagParser implements ContentHandler{
	
	/**
	 * Stack of active parsers. The bottom one is the parser given to parse. A sub-tag parser is
	 * pushed only while its tag's subtree is walked, so after a complete walk the size is back to
	 * one.
	 */
	private final Array<ITagParser<?, ?>> parsers = new Array<ITagParser<?,?>>();
	private final Array<TagFrame> frameStack = new Array<TagFrame>();
	private final Array<JsonNode> nodeStack = new Array<JsonNode>();
	/**
	 * Objects that hold the key of an open array. Each object element of the array is added to the
	 * top one as a new entry with the same key.
	 */
	private final Array<JsonNode> containerStack = new Array<JsonNode>();
	
	private JsonTagParser(final ITagParser<?, ?> parser) {
		this.parsers.add(parser);
	}

	/**
	 * Only entries whose value is an object become tags; primitive entries are read as attributes
	 * of their parent. A key that no parser recognises is skipped together with its whole subtree.
	 * Depth therefore rises only through recognised tags, and a frame of depth d sits at index d
	 * of frameStack.
	 */
	private final void walkTree(final JsonNode parent, final int depth) {
		for(final JsonNode child : parent.children) {
			if(child.value instanceof JsonNode) {
				final JsonNode subNode = (JsonNode) child.value;
				boolean isSubCtx = false;
				ITagParser subTagParser = null;
				Enum tag = null;
				
				// A sub-tag parser offered by the enclosing frame's attributes is tried first. If
				// it knows the key, it becomes the active parser until this tag ends.
				if(frameStack.isEmpty() == false) {
					subTagParser = frameStack.peek().attributes.getSubTagParser();
					if(subTagParser != null) {
						tag = subTagParser.getTag(child.key);
						if(tag != null) {
							parsers.push(subTagParser);
							isSubCtx = true;
						}
					}
				}
				if(tag == null) {
					subTagParser = parsers.peek();
					tag = subTagParser.getTag(child.key);
					if(tag == null) {continue;}
				}
								
				final TagFrame frame = new TagFrame(frameStack, tag, depth);
				for(final JsonNode attrNode : subNode.children) {
					// An attribute is a leaf with a string value; a key that findTagAttribute does
					// not map is dropped.
					final boolean isAttr = attrNode.children.isEmpty() && attrNode.value instanceof String;
					if(isAttr) {
						final String attr = XmlTagParser.findTagAttribute(subTagParser, attrNode.key);
						if(attr != null) {
							final String value = (String) attrNode.value;
							frame.attributes.map.put(attr, value);
						}
					}
				}
				
				// The frame is pushed before parseTag so the parser can read a hierarchy that
				// includes this tag. It is popped only after parseTagEnd.
				frameStack.push(frame);
				subTagParser.parseTag(tag, frame.attributes);
				
				walkTree(subNode, depth + 1);
				
				subTagParser.parseTagEnd(tag, frame.attributes);
				frameStack.pop();
				
				if(isSubCtx) {
					parsers.pop();
				}
			}
		}
	}
	
	/**
	 * Any failure, including the IllegalStateException thrown on an unbalanced tree, reaches the
	 * caller as the IOException returned by ParserUtils.toIOException.
	 */
	public static void parse(ITagParser<?, ?> parser, InputStream in) throws IOException {
		try {
			JsonTagParser tagHandler = new JsonTagParser(parser);
			(new JSONParser()).parse(new InputStreamReader(in), tagHandler);
		} catch(Throwable e) {
			throw ParserUtils.toIOException(e);
		}
	}
	
	@Override
	public final boolean endArray() throws ParseException, IOException {
		containerStack.pop();
		return true;
	}

	@Override
	public final void endJSON() throws ParseException, IOException {
		// Both stacks must be empty once the document ends; otherwise an object or array was left
		// open.
		if(!nodeStack.isEmpty() || !containerStack.isEmpty()) {
			throw new IllegalStateException();
		}
	}

	@Override
	public final boolean endObject() throws ParseException, IOException {
		final JsonNode node = nodeStack.pop();
		// Only popping the root object leaves the stack empty, so the walk and parseEnd run once,
		// at the end of the outermost object.
		if(nodeStack.isEmpty()) {
			walkTree(node, 0);
			if(parsers.size() != 1) {
				throw new IllegalStateException();
			}
			parsers.peek().parseEnd();
		}
		return true;
	}

	@Override
	public final boolean endObjectEntry() throws ParseException, IOException {
		nodeStack.pop();
		return true;
	}

	@Override
	public final boolean primitive(final Object value) throws ParseException, IOException {
		// The value goes on the entry currently open. A second primitive under the same entry,
		// such as a second element of a primitive array, throws IllegalStateException.
		final JsonNode node = nodeStack.peek();
		if(node.value != null) {
			throw new IllegalStateException();
		}
		node.value = value == null ? null : value.toString();
		return true;
	}

	@Override
	public final boolean startArray() throws ParseException, IOException {
		// The array's entry is lifted off so that the object owning it can be recorded as the
		// container, then the entry is put back.
		final JsonNode val = nodeStack.pop();
		containerStack.push(nodeStack.peek());
		nodeStack.push(val);
		return true;
	}

	@Override
	public final void startJSON() throws ParseException, IOException {
		nodeStack.clear();
		containerStack.clear();
	}

	@Override
	public final boolean startObject() throws ParseException, IOException {
		final JsonNode node = new JsonNode();
		if(nodeStack.isEmpty() == false) {
			JsonNode parent = nodeStack.peek();
			// A parent that already has a value is an array entry whose earlier element was
			// filled. A fresh sibling entry with the same key is therefore added to the container
			// and replaces it on the stack. For example, {"a":[{},{}]} yields two entries keyed a.
			if(parent.value != null) {
				final JsonNode newParent = new JsonNode();
				newParent.key = parent.key;
				containerStack.peek().children.add(newParent);
				nodeStack.pop();
				nodeStack.push(newParent);
				parent = newParent;
			}
			parent.value = node;
		}
		nodeStack.push(node);
		return true;
	}

	@Override
	public final boolean startObjectEntry(final String key) throws ParseException, IOException {
		final JsonNode node = new JsonNode();
		node.key = key;
		nodeStack.peek().children.add(node);
		nodeStack.push(node);
		return true;
	}
	
	static final class JsonNode {
		Object value;
		String key;
		Array<JsonNode> children = new Array<JsonNode>();
		
		@Override
		public final String toString() {
			return key;
		}
	}
	
	static final class TagFrame implements ITagParser.TagHierarchy {
		
		private final Array<TagFrame> frames;
		private Object tag;
		private int depth;
		
		final ITagParser.TagAttributes attributes;
		
		TagFrame(final Array<TagFrame> stack, final Object tag, final int depth) {
			this.frames = stack;
			this.tag = tag;
			this.depth = depth;
			this.attributes = new ITagParser.TagAttributes(this);
		}
		
		@Override
		public final Object getTagAt(final int offset) {
			// Offset 0 gives this frame's own tag, and each step up gives an ancestor. For depth 2
			// and offset 1, the frame at index 1 (the parent) is read.
			return frames.get(depth - offset).tag;
		}
		
	}
}
