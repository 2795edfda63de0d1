/*
 * Reads and writes a named library of material graphs as XML or JSON through the tag parser
 * interface. writeLibrary emits an outer materialGraphs tag, then one materialGraph child per
 * entry named by the entry name, and lets MaterialGraphRW write each graph body. During parsing,
 * materialGraphs creates materialGraphLibrary. Each materialGraph start gives the shared
 * materialGraphRW a fresh MaterialGraph and installs it as sub-parser. The matching end tag adds
 * the parsed graph under its name attribute, so the library tag must be seen before any graph tag.
 */
package app.render;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.serialize.MaterialGraphLibraryIO;
import com.ixledex.serialize.MaterialGraphRW;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public final class MaterialGraphTagParser implements ITagParser {
	
	/**
	 * A single reader serves every graph in the document; parseTag swaps in a new MaterialGraph
	 * before each one, so earlier entries are not overwritten.
	 */
	private final MaterialGraphRW materialGraphRW = new MaterialGraphRW();
	public MaterialGraphLibraryIO materialGraphLibrary;
	
	
	// public static methods:
	public static final void writeLibrary(OutputStream outputStream, boolean doWriteXml, MaterialGraphLibraryIO readMaterialLibrary) throws IOException {
		
		ITagWriter writer = ModelLibraryTagParser.createWriter(outputStream, doWriteXml);
		
		try {
			// One map for the whole call, so node indices are shared across all graphs written
			// into this library.
			HashMap<GraphNode, Integer> indexMap = new HashMap<GraphNode, Integer>();
			MaterialGraphRW materialGraphWriter = new MaterialGraphRW();
		
			writer.writeTag(MaterialGraphTag.materialGraphs);
			writer.writeTagAttribute(Serializer.Attrib.name, readMaterialLibrary.getName());

			// write the material graphs:
			for(XmlEntry<MaterialGraph> materialGraphSetting : readMaterialLibrary.getEntries()) {
				writer.writeTag(MaterialGraphTag.materialGraph);
				writer.writeTagAttribute(Serializer.Attrib.name, materialGraphSetting.name);

				// the material graph itself:
				materialGraphWriter.write(writer, materialGraphSetting.value, indexMap, readMaterialLibrary.isWriteDefaultValues());

				writer.endTag();
			}

			writer.endTag();
		}
		finally {
			// Closing happens in finally, so the writer is released whether or not a write throws.
			writer.close();
		}
	}
	
	
	// members:
	enum MaterialGraphTag {
		materialGraphs, materialGraph;
		
		/**
		 * Any failure in valueOf, including an unknown or null name, is caught and yields null
		 * rather than an exception.
		 */
		public static MaterialGraphTag fromName(String name) {
			MaterialGraphTag t = null;
			try {
				t = MaterialGraphTag.valueOf(name);
			}
			catch (Throwable e) {
			}
			return t;
		}
	}
	
	
	// public methods:
	@Override
	public final void parseTag(Enum type, TagAttributes attributes) {
		
		MaterialGraphTag tag = (MaterialGraphTag) type;
		
		switch(tag) {
			case materialGraphs:
				// create the material graph library:
				materialGraphLibrary = new MaterialGraphLibraryIO(attributes.getAttribValue(Serializer.Attrib.name));
				break;
			case materialGraph:
				materialGraphRW.materialGraph = new MaterialGraph();
				attributes.setSubTagParser(materialGraphRW);
				break;
		}
	}
	
	@Override
	public final void parseTagEnd(Enum type, TagAttributes attributes) {
		
		MaterialGraphTag tag = (MaterialGraphTag) type;
		
		switch(tag) {
			case materialGraph:
				// The entry key comes from the name attribute of the same tag whose end is being
				// handled.
				String id = attributes.getAttribValue(Serializer.Attrib.name);
				materialGraphLibrary.add(new XmlEntry<MaterialGraph>(id, materialGraphRW.get()));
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
		return MaterialGraphTag.fromName(name);
	}
}
