/*
 * Reads and writes a named library of model reader settings as XML or JSON, and supplies
 * createWriter, the writer factory that the graph library parsers also use. writeLibrary emits a
 * model_library tag with one model child per settings entry, named by its id, and lets ModelRW
 * write the body. During parsing, model_library creates modelLibrary. Each model start installs a
 * new ModelRW as sub-parser. The matching end tag takes that parser's settings, sets their id from
 * the name attribute and adds them to the library.
 */
package app.render;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.io.JsonWriter;
import com.ixledex.io.XmlWriter;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.serialize.ModelRW;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.io.OutputStream;

public final class ModelLibraryTagParser implements ITagParser {
	
	public ModelLibraryIO modelLibrary;
	
	
	// public static methods:
	public static final ITagWriter createWriter(OutputStream outputStream, boolean doWriteXml) throws IOException {

		ITagWriter writer;
		
		// true gives an XmlWriter, false a JsonWriter; the caller owns the writer and must close
		// it, as each writeLibrary does in its finally block.
		if(doWriteXml == true)
			writer = new XmlWriter(outputStream);
		else
			writer = new JsonWriter(outputStream);
		
		return writer;
	}
	
	public static final void writeLibrary(OutputStream outputStream, boolean doWriteXml, ModelLibraryIO readModelLibrary) throws IOException {
		
		ITagWriter writer = createWriter(outputStream, doWriteXml);
		
		try {
			writer.writeTag(ModelLibraryTag.model_library);
			writer.writeTagAttribute(Serializer.Attrib.name, readModelLibrary.getName());

			// write the ModelReaderSettings:
			for(ModelReaderSettings modelSettings : readModelLibrary.getEntries()) {
				writer.writeTag(ModelLibraryTag.model);
				writer.writeTagAttribute(Serializer.Attrib.name, modelSettings.getId());

				// the setting itself:
				ModelRW.writeModel(writer, modelSettings, readModelLibrary.isWriteDefaultValues());

				writer.endTag();
			}

			writer.endTag();
		}
		finally {
			writer.close();
		}
	}
	
	
	// members:
	enum ModelLibraryTag {
		model_library, model;
		
		public static ModelLibraryTag fromName(String name) {
			ModelLibraryTag t = null;
			try {
				t = ModelLibraryTag.valueOf(name);
			}
			catch (Throwable e) {
			}
			return t;
		}
	}
	
	
	// public methods:
	@Override
	public final void parseTag(Enum type, TagAttributes attributes) {
		
		ModelLibraryTag tag = (ModelLibraryTag) type;
		
		switch(tag) {
			case model_library:
				// create the model library:
				modelLibrary = new ModelLibraryIO(attributes.getAttribValue(Serializer.Attrib.name));
				break;
			case model:
				// A fresh ModelRW per model, so no state carries over between entries; parseTagEnd
				// fetches this same instance back with getSubTagParser.
				attributes.setSubTagParser(new ModelRW());
				break;
		}
	}
	
	@Override
	public final void parseTagEnd(Enum type, TagAttributes attributes) {
		
		ModelLibraryTag tag = (ModelLibraryTag) type;
		
		switch(tag) {
			case model:
				ModelRW modelRW = (ModelRW) attributes.getSubTagParser();
				ModelReaderSettings msr = modelRW.get();
				// The name attribute replaces whatever id the settings were read with.
				msr.id = attributes.getAttribValue(Serializer.Attrib.name);
				modelLibrary.add(msr);
				break;
		}
	}
	
	@Override
	public final Class[] getAttributeClasses() {
		return new Class[] {Serializer.Attrib.class};
	}
	@Override
	public final void parseEnd() {
	}
	
	@Override
	public final void parseTagContains(Enum tag, TagContains contains) {
	}
	
	@Override
	public final Enum getTag(String name) {
		return ModelLibraryTag.fromName(name);
	}
}
