/*
 * Converts a MaterialGraph to and from a tag stream. Writing walks depth-first from the position
 * modifier and fragment colour roots. Each node gets a numeric id when first reached, and later
 * visits emit only that id, so shared nodes are written once. Reading rebuilds nodes through the
 * Serializer, keeps them in nodesById so a repeated id reuses the same instance, and pushes each
 * node on the serializer context so nested field and input tags apply to it. parseTagEnd pops what
 * parseTag pushed, and the serializer is set up to map the field name worldSpace to eyeSpace.
 */
package com.ixledex.serialize;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.io.ParserUtils;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.nodes.MathFunction;
import com.ixledex.serialize.api.BeanExtractor;
import com.ixledex.serialize.api.ISerializer;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.util.HashMap;

/** Parses a serialized material graph from tags and writes a material graph to a {@link ITagWriter}. */
public class MaterialGraphRW implements ITagParser<MaterialGraphRW.Tag, Enum<?>> {

	enum Tag {
		screenSpace,
		positionModifierInEyeSpace,
		@Deprecated positionModifierInWorldSpace,
		positionModifier,
		color,
		field,
		input;

		/**
		 * Returns null for an unknown or null name instead of letting valueOf throw, because every
		 * Throwable is swallowed.
		 */
		public static Tag fromName(String name) {
			Tag tag = null;
			try {
				tag = valueOf(name);
			} catch (Throwable e) {
				// Suppress
			}
			return tag;
		}
	}

	/**
	 * Holds nodes parsed so far, keyed by their id attribute; nodes read without an id are never
	 * stored here.
	 */
	private final HashMap<Integer, GraphNode> nodesById;
	private final Serializer serializer;
	private final Serializer.Context context;
	public MaterialGraph materialGraph;

	public MaterialGraphRW () {
		this.materialGraph = new MaterialGraph();
		this.nodesById = new HashMap<Integer, GraphNode>();
		this.serializer = new Serializer();
		// worldSpace -> eyeSpace
		final HashMap<String, String> nameMap = new HashMap<String, String>();
		nameMap.put("worldSpace", "eyeSpace");
		this.serializer.setFieldNameMap(nameMap);
		this.context = this.serializer.createContext();
	}

	private final void writeNode (ITagWriter writer, GraphNode node, HashMap<GraphNode, Integer> nodeMap,
		boolean writeDefaultValues) throws IOException {
		// A node already in nodeMap gets only its id, with no fields or inputs, which also stops
		// recursion on cycles or shared subgraphs.
		Integer idx = nodeMap.get(node);
		if (idx != null) {
			writer.writeTagAttribute(Serializer.Attrib.id, ParserUtils.writeInt(idx));
		} else {
			// Ids are handed out in visit order (0, 1, 2, …) and stored before recursing into
			// inputs, so a node reached again through its own inputs is written as an id only.
			final int id = nodeMap.size();
			nodeMap.put(node, id);
			writer.writeTagAttribute(Serializer.Attrib.id, ParserUtils.writeInt(id));
			final ISerializer serializerNode = BeanExtractor.serializerOf(node.getClass());
			// The input count is not written as a field, because connected inputs are written
			// below as nested input tags.
			serializerNode.setFieldActive("numInputs", false);
			String name = node.getName();
			// save the name unless a function field holds a MathFunction with the same name
			if (name != null) {
				final int numFields = serializerNode.getNumFields();
				boolean saveName = true;
				// For example, a node named "sin" whose function field holds a MathFunction whose
				// name() is also "sin" gets no name attribute. The check needs the exact
				// MathFunction class, not a subclass.
				for (int i = 0; i < numFields; i++) {
					final String fieldName = serializerNode.getFieldName(i);
					if (fieldName.equals("function")) {
						Object fieldValue = serializerNode.getField(node, fieldName);
						if (fieldValue != null) {
							if (fieldValue.getClass() == MathFunction.class) {
								if (name.equals(((MathFunction)fieldValue).name())) {
									saveName = false;
									break;
								}
							}
						}
					}
				}
				if (saveName) {
					writer.writeTagAttribute(Serializer.Attrib.name, name);
				}
			}
			this.serializer.serialize(this.context, writer, serializerNode, node);
			int numInputs = node.getNumInputs();
			// Unconnected inputs are skipped, so the reader connects only the indices that appear
			// in input tags.
			for (int i = 0; i < numInputs; ++i) {
				GraphNode linkModifier = node.getInput(i).getConnection();
				if (linkModifier != null) {
					writer.writeTag(Tag.input);
					writer.writeTagAttribute(Serializer.Attrib.index, ParserUtils.writeInt(i));
					writeNode(writer, linkModifier, nodeMap, writeDefaultValues);
					writer.endTag();
				}
			}
		}
	}

	/**
	 * Each call uses a fresh nodeMap, so ids restart at 0 for every graph written.
	 */
	public static final void writeMaterialGraph (ITagWriter writer, MaterialGraph materialGraph, boolean writeDefaultValues)
		throws IOException {
		HashMap<GraphNode, Integer> nodeMap = new HashMap<GraphNode, Integer>();
		new MaterialGraphRW().write(writer, materialGraph, nodeMap, writeDefaultValues);
	}

	public final MaterialGraph get () {
		return this.materialGraph;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Enum<T>> Class<T>[] getAttributeClasses () {
		return new Class[] {Serializer.Attrib.class};
	}

	@Override
	public Tag getTag (String name) {
		return Tag.fromName(name);
	}

	@Override
	public void parseEnd () {
		// Nothing to do
	}

	@Override
	public void parseTag (Tag tag, TagAttributes<Tag, Enum<?>> attributes) {
		switch (tag) {
		// Flag tags only set booleans and push nothing on the context. The deprecated world-space
		// tag sets the same eye-space flag.
		case screenSpace:
			this.materialGraph.setScreenSpace(true);
			break;
		case positionModifierInEyeSpace:
		case positionModifierInWorldSpace:
			this.materialGraph.setPositionModifierInEyeSpace(true);
			break;
		case positionModifier:
		case color:
		case input:
			// A missing id becomes -1, which is never registered, so such a node cannot be
			// referenced again. A non-numeric id makes parseInt throw.
			String strId = attributes.getAttribValue(Serializer.Attrib.id);
			int id = strId != null ? Integer.parseInt(strId) : -1;
			// An id seen before returns the same instance, so a node written in full once and
			// later by id alone is shared in the rebuilt graph.
			GraphNode existingNode = this.nodesById.get(id);
			GraphNode newNode = existingNode;
			if (existingNode == null) {
				Object parent = null;
				String name = null;
				String type = attributes.getAttribValue(Serializer.Attrib.type);
				if (type != null) {
					// Stored type names are mapped through classNameForCompatibility before the
					// node class is resolved.
					type = Serializer.classNameForCompatibility(type);
				}
				try {
					// Checked exceptions from parsing are wrapped in RuntimeException, and runtime
					// ones are rethrown unchanged.
					newNode = (GraphNode)this.serializer.parseField(this.context, parent, name, type, null, attributes);
				} catch (Throwable e) {
					if (e instanceof RuntimeException) {
						throw (RuntimeException)e;
					}
					throw new RuntimeException(e);
				}
				String nodeName = attributes.getAttribValue(Serializer.Attrib.name);
				if (nodeName != null) {
					newNode.setName(nodeName);
				}
				if (id != -1) {
					this.nodesById.put(id, newNode);
				}
			}
			switch (tag) {
			case positionModifier:
				this.materialGraph.setPositionModifier(newNode);
				break;
			case color:
				this.materialGraph.setFragColor(newNode);
				break;
			case input:
				// The index attribute is required, since parseInt throws on null. The parent is
				// the node on top of the context, pushed by the enclosing tag. It must be read
				// before pushing newNode, or the node would be connected to itself.
				int idx = Integer.parseInt(attributes.getAttribValue(Serializer.Attrib.index));
				((GraphNode)this.context.peekObject()).connect(idx, newNode); 
				break;
			default:
				break;
			}
			this.context.pushObject(newNode);
			if (existingNode != null) {
				this.context.pushField(null);
			}
			break;
		case field:
			// The field value is applied to the object currently on top of the context.
			this.serializer.parseField(this.context, attributes);
			break;
		}
	}
	@Override
	public void parseTagContains (Tag tag, TagContains<Tag, Enum<?>> tagContains) {
		// Nothing to do
	}

	@Override
	public void parseTagEnd (Tag tag, TagAttributes<Tag, Enum<?>> attributes) {
		switch (tag) {
		case positionModifier:
		case color:
		case field:
		case input:
			// Node and field tags are popped once each. Flag tags pushed nothing, so they are not
			// listed.
			this.context.pop();
			break;
		}
	}

	public final void write (ITagWriter writer, MaterialGraph materialGraph, HashMap<GraphNode, Integer> nodeMap,
		boolean writeDefaultValues) throws IOException {
		// Flags come first, then the position modifier, then colour, all sharing one nodeMap. A
		// node reachable from both roots is written in full under positionModifier and as an id
		// under color, so the reader always sees the full node first.
		final GraphNode positionModifier = materialGraph.getPositionModifier();
		if (materialGraph.isPositionModifierInEyeSpace()) {
			writer.writeTag(Tag.positionModifierInEyeSpace);
			writer.endTag();
		}
		if (materialGraph.isScreenSpace()) {
			writer.writeTag(Tag.screenSpace);
			writer.endTag();
		}
		if (positionModifier != null) {
			writer.writeTag(Tag.positionModifier);
			writeNode(writer, positionModifier, nodeMap, writeDefaultValues);
			writer.endTag();
		}
		final GraphNode fragColor = materialGraph.getFragColor();
		if (fragColor != null) {
			writer.writeTag(Tag.color);
			writeNode(writer, fragColor, nodeMap, writeDefaultValues);
			writer.endTag();
		}
	}

}
