/*
 * Reads and writes a named library of animation graphs as XML or JSON through the tag parser
 * interface. writeLibrary emits an outer animGraphs tag with one named animGraph child per entry,
 * and AnimGraphRW writes each graph body. During parsing, animGraphs creates animGraphLibrary.
 * Each animGraph start points the shared animGraphRW at a fresh AnimGraph and installs it as
 * sub-parser. The matching end tag stores the result under the tag's name attribute, so the outer
 * tag must come first.
 */
package app.render;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.GraphNode;
import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.serialize.AnimGraphLibraryIO;
import com.ixledex.serialize.AnimGraphRW;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public final class AnimGraphTagParser implements ITagParser {
	
	/**
	 * One reader is reused for every graph; parseTag resets its animGraph before each graph is
	 * read, so each entry gets its own object.
	 */
	private final AnimGraphRW animGraphRW = new AnimGraphRW();
	public AnimGraphLibraryIO animGraphLibrary;
	
	
	// public static methods:
	public static final void writeLibrary(OutputStream outputStream, boolean doWriteXml, AnimGraphLibraryIO readAnimLibrary) throws IOException {
		
		ITagWriter writer = ModelLibraryTagParser.createWriter(outputStream, doWriteXml);
		
		try {
			// Created once per library, so the node-to-index map is shared by every graph written
			// in this call.
			HashMap<GraphNode, Integer> indexMap = new HashMap<GraphNode, Integer>();
			AnimGraphRW animGraphWriter = new AnimGraphRW();
		
			writer.writeTag(AnimGraphTag.animGraphs);
			writer.writeTagAttribute(Serializer.Attrib.name, readAnimLibrary.getName());

			// write the anim graphs:
			for(XmlEntry<AnimGraph> animGraphSetting : readAnimLibrary.getEntries()) {
				writer.writeTag(AnimGraphTag.animGraph);
				writer.writeTagAttribute(Serializer.Attrib.name, animGraphSetting.name);

				// the anim graph itself:
				animGraphWriter.write(writer, animGraphSetting.value, indexMap, readAnimLibrary.isWriteDefaultValues());

				writer.endTag();
			}

			writer.endTag();
		}
		finally {
			// Runs even when a write throws, so the writer is closed on every path.
			writer.close();
		}
	}
	
	
	// members:
	enum AnimGraphTag {
		animGraphs, animGraph;
		
		/**
		 * Returns null instead of throwing for a name that is not a constant, including a null
		 * name, because the exception from valueOf is swallowed.
		 */
		public static AnimGraphTag fromName(String name) {
			AnimGraphTag t = null;
			try {
				t = AnimGraphTag.valueOf(name);
			}
			catch (Throwable e) {
			}
			return t;
		}
	}
	
	
	// public methods:
	@Override
	public final void parseTag(Enum type, TagAttributes attributes) {
		
		AnimGraphTag tag = (AnimGraphTag) type;
		
		switch(tag) {
			case animGraphs:
				// create the anim graph library:
				animGraphLibrary = new AnimGraphLibraryIO(attributes.getAttribValue(Serializer.Attrib.name));
				break;
			case animGraph:
				animGraphRW.animGraph = new AnimGraph();
				attributes.setSubTagParser(animGraphRW);
				break;
		}
	}
	
	@Override
	public final void parseTagEnd(Enum type, TagAttributes attributes) {
		
		AnimGraphTag tag = (AnimGraphTag) type;
		
		switch(tag) {
			case animGraph:
				String id = attributes.getAttribValue(Serializer.Attrib.name);
				animGraphLibrary.add(new XmlEntry<AnimGraph>(id, animGraphRW.get()));
				break;
		}
	}
	
	@Override
	public final Class[] getAttributeClasses() {
		return new Class[] {Serializer.Attrib.class};
	}
	@Override
	public final void parseEnd() {}
	
	@Override
	public final void parseTagContains(Enum tag, TagContains contains) {}
	
	@Override
	public final Enum getTag(String name) {
		return AnimGraphTag.fromName(name);
	}
}
