/*
 * Converts an AnimGraph to and from tagged attribute data: write emits a params block and then the
 * keyframe, skeleton and morph roots, while parseTag and parseTagEnd rebuild the same structure as
 * tags arrive. Nodes are numbered on output so that a node reachable from several places is
 * written once in full and afterwards only by id, and on input nodesById maps those ids back to
 * the single instance. Node contents go through a shared Serializer whose context object stack
 * tells an input tag which parent it belongs to, so the push in parseTag and the pop in
 * parseTagEnd must stay paired.
 */
package com.ixledex.serialize;

import static com.ixledex.io.ParserUtils.parseBool;
import static com.ixledex.io.ParserUtils.writeBool;
import static com.ixledex.io.ParserUtils.writeFloat;
import static com.ixledex.io.ParserUtils.writeInt;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.animation.graph.GraphNode;
import com.ixledex.animation.graph.Params;
import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.io.ParserUtils;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.serialize.api.Serializer.Attrib;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Reads and writes an AnimGraph from/to a serialized file.
 */
public class AnimGraphRW implements ITagParser<AnimGraphRW.GraphTag, Enum<?>>
{
	enum GraphTag
	{
		params, paramBool, paramInt, paramFloat, keyframe, skeleton, morph, field, input, track, animation;

		/**
		 * valueOf throws for a name that matches no constant, and for null; that is caught, so an
		 * unknown tag yields null instead of failing the parse.
		 */
		public static GraphTag fromString(String name)
		{
			GraphTag tag = null;
			try
			{
				tag = GraphTag.valueOf(name);
			}
			catch (Throwable t)
			{
				// Ignore - unknown tag
			}
			return tag;
		}
	}

	// ===

	public AnimGraph									animGraph		= new AnimGraph();

	/**
	 * Only ids other than -1 are stored, so later tags carrying the same id get the same node
	 * instance.
	 */
	private final HashMap<Integer, GraphNode>			nodesById		= new HashMap<Integer, GraphNode>();

	private final Serializer							serializer		= new Serializer();
	private final Serializer.Context					serializerContext= serializer.createContext();

	// ===

	private final void writeNode(ITagWriter writer, GraphNode node, HashMap<GraphNode, Integer> ids, boolean displayDefault) throws IOException
	{
		// The id map is shared by the whole write: a node already in it is emitted as a bare id
		// reference, and its fields and inputs are not written again.
		Integer id = ids.get(node);
		if (id != null)
		{
			writer.writeTagAttribute(Attrib.id, writeInt(id));
		}
		else
		{
			String name = node.getName();
			if (name != null)
			{
				writer.writeTagAttribute(Attrib.name, name);
			}

			// The next id is the map size before insertion, giving 0, 1, 2 in first-visit order;
			// if the root takes 0 and its input takes 1, a second path to that input writes only
			// id 1. Registering before recursing also stops a cycle from recursing forever.
			id = ids.size();
			ids.put(node, id);
			writer.writeTagAttribute(Attrib.id, writeInt(id));

			serializer.write(serializerContext, writer, node); // Fields & values

			int numInputs = node.getNumInputs();
			// Null inputs are skipped, but the index attribute keeps each input's slot, so gaps
			// survive a round trip.
			for (int i = 0; i < numInputs; i++)
			{
				GraphNode input = node.getInput(i);
				if (input != null)
				{
					writer.writeTag(GraphTag.input);
					writer.writeTagAttribute(Attrib.index, writeInt(i));
					writeNode(writer, input, ids, displayDefault); // Recursively write the input node
					writer.endTag();
				}
			}
		}
	}

	public static final void writeAnimGraph(ITagWriter writer, AnimGraph animGraph, boolean displayDefaultValues) throws IOException
	{
		HashMap<GraphNode, Integer> ids = new HashMap<GraphNode, Integer>();
		AnimGraphRW parser = new AnimGraphRW();

		parser.write(writer, animGraph, ids, displayDefaultValues);
	}

	// ===

	public final AnimGraph get()
	{
		return animGraph;
	}

	@Override
	public <T extends Enum<T>> Class<T>[] getAttributeClasses()
	{
		return new Class[] { Attrib.class };
	}

	@Override
	public GraphTag getTag(String tag)
	{
		return GraphTag.fromString(tag);
	}

	@Override
	public void parseEnd()
	{
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public void parseTag(GraphTag tag, TagAttributes<GraphTag, Enum<?>> atts)
	{
		switch (tag)
		{
		// === bool ===

		case paramBool:
		{
			String name = atts.getAttribValue(Attrib.name); // not null
			boolean value = parseBool(atts.getAttribValue(Attrib.value));
			animGraph.getParams().setBool(name, value);
			break;
		}

		// === int ===

		case paramInt:
		{
			String name = atts.getAttribValue(Attrib.name); // not null
			int value = ParserUtils.parseInt(atts.getAttribValue(Attrib.value));
			animGraph.getParams().setInt(name, value);
			break;
		}

		// === float ===

		case paramFloat:
		{
			String name = atts.getAttribValue(Attrib.name); // not null
			float value = ParserUtils.parseFloat(atts.getAttribValue(Attrib.value));
			animGraph.getParams().setFloat(name, value);
			break;
		}

		// === animation nodes ===

		case keyframe:
		case skeleton:
		case morph:
		case input:
		{
			// A missing id becomes -1, which is never stored, so such a node is always created
			// anew and cannot be referenced later; a non-numeric id throws NumberFormatException.
			String idString = atts.getAttribValue(Attrib.id);
			int id = -1;
			if (idString != null)
			{
				id = Integer.parseInt(idString);
			}

			GraphNode node = nodesById.get(id);
			boolean referenced = node != null;
			if (node == null)
			{
				String type = atts.getAttribValue(Attrib.type);
				if (type != null)
				{
					// Check the old name
					type = Serializer.classNameForCompatibility(type);
				}
				try
				{
					node = (GraphNode) serializer.parseField(serializerContext, null, null, type, null, atts);
				}
				catch (Throwable t)
				{
					// Unchecked exceptions pass through unchanged and checked ones are wrapped,
					// because this callback declares no checked exceptions.
					if (t instanceof RuntimeException)
					{
						throw (RuntimeException) t;
					}
					throw new RuntimeException(t);
				}

				String name = atts.getAttribValue(Attrib.name);
				if (name != null)
				{
					node.setName(name);
				}
				if (id != -1)
				{
					nodesById.put(id, node);
				}
			}

			switch (tag)
			{
			case keyframe:
				// The cast requires the keyframe node to be an AnimNode; any other GraphNode type
				// raises ClassCastException.
				animGraph.setKeyFrameNode((AnimNode) node);
				break;
			case skeleton:
				animGraph.setSkeletonGraph(node);
				break;
			case morph:
				animGraph.setMorphGraph(node);
				break;

			case input:
			{
				// Input of the parent node
				int index = Integer.parseInt(atts.getAttribValue(Attrib.index));

				// The parent is the node whose tag encloses this input tag; it is still on the
				// context stack because its pop happens only in parseTagEnd.
				GraphNode parent = (GraphNode) serializerContext.peekObject();

				// Increase input capacity if required
				if (parent.getNumInputs() <= index)
				{
					try
					{
						// The no-arg addInput is looked up on the node's own class only and called
						// until the index fits, e.g. 2 inputs and index 3 means two calls; any
						// failure is swallowed and setInput then deals with the index.
						Method addInput = parent.getClass().getDeclaredMethod("addInput");
						while (parent.getNumInputs() <= index)
						{
							addInput.invoke(parent);
						}
					}
					catch (Throwable t)
					{
						// Ignore - this is just the safety move
					}
				}

				parent.setInput(index, node);
				break;
			}
			}

			// A node is pushed even when it was only referenced, so nested field and input tags
			// see it as the current object.
			serializerContext.pushObject(node);

			// Already known node: push an empty field
			if (referenced)
			{
				serializerContext.pushField(null);
			}
			break;
		}
		case field:
		{
			serializer.parseField(serializerContext, atts);
			break;
		}
		}
	}

	@Override
	public void parseTagContains(GraphTag tag, TagContains<GraphTag, Enum<?>> contains)
	{
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public void parseTagEnd(GraphTag tag, TagAttributes<GraphTag, Enum<?>> atts)
	{
		// The four node tags fall through to field, so each of these five tags pops the context
		// once when it closes; params tags touch no stack.
		switch (tag)
		{
		case keyframe:
		case skeleton:
		case morph:
		case input:

		case field:
			serializerContext.pop();
			break;
		}
	}

	// ===

	public final void write(ITagWriter writer, AnimGraph animGraph, HashMap<GraphNode, Integer> ids, boolean displayDefaultValues)
			throws IOException
	{
		Params params = animGraph.getParams();
		if (params.getNumParams() > 0)
		{
			writer.writeTag(GraphTag.params);
			for (String paramName : params.keySet())
			{
				if (params.isBool(paramName))
				{
					// Write boolean
					boolean value = params.getBool(paramName);
					writer.writeTag(GraphTag.paramBool);
					writer.writeTagAttribute(Attrib.name, paramName);
					writer.writeTagAttribute(Attrib.value, writeBool(value));
					writer.endTag();
				}

				if (params.isInt(paramName))
				{
					// Write int
					int value = params.getInt(paramName);
					writer.writeTag(GraphTag.paramInt);
					writer.writeTagAttribute(Attrib.name, paramName);
					writer.writeTagAttribute(Attrib.value, writeInt(value));
					writer.endTag();
				}

				if (params.isFloat(paramName))
				{
					// Write float
					float value = params.getFloat(paramName);
					writer.writeTag(GraphTag.paramFloat);
					writer.writeTagAttribute(Attrib.name, paramName);
					writer.writeTagAttribute(Attrib.value, writeFloat(value));
					writer.endTag();
				}
			}
			writer.endTag();
		}

		// Roots are written in keyframe, skeleton, morph order with one shared id map, so a node
		// used by several roots is written in full only under the first.
		AnimNode keyFrameNode = animGraph.getKeyFrameNode();
		if (keyFrameNode != null)
		{
			writer.writeTag(GraphTag.keyframe);
			writeNode(writer, keyFrameNode, ids, displayDefaultValues);
			writer.endTag();
		}

		GraphNode bonesNode = animGraph.getSkeletonGraph();
		if (bonesNode != null)
		{
			writer.writeTag(GraphTag.skeleton);
			writeNode(writer, bonesNode, ids, displayDefaultValues);
			writer.endTag();
		}

		GraphNode morphNode = animGraph.getMorphGraph();
		if (morphNode != null)
		{
			writer.writeTag(GraphTag.morph);
			writeNode(writer, morphNode, ids, displayDefaultValues);
			writer.endTag();
		}
	}

}
