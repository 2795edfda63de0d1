/*
 * Reads an X3D document into a Model: X3dParser is fed the XML stream, collects group nodes and
 * loose shapes, and then builds meshes from each root group before pruning the resulting mesh
 * list.
 */
package com.ixledex.model.reader.x3d;

import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.io.InputStream;

import app.render.X3dParser;
import app.render.X3dTypes;

/**
 * Reads X3D models.
 */
public final class X3dReader implements IModelReader {
	
	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		return "x3d".equalsIgnoreCase(settings.getFormatExtension());
	}
	
	@Override
    public final void read(Model model, ModelReaderSettings importer) throws IOException {
		final Stream stream = importer.stream;
		model.name = importer.getId();
		importer.registerPath(model.assets, stream.getLocation());
		
		X3dParser parser = new X3dParser(importer, model.assets);
		
		InputStream in = stream.open();
		importer.fireStreamAccess_(stream);
		try {
			XmlTagParser.parse(parser, in);
		} finally {
			// The stream is closed even when parsing throws, and building is then skipped.
			stream.close();
		}
		
		/* Shapes outside of any group are wrapped in a new group
		 * so they are built like the others. */
		if (!parser.shapes.isEmpty()) {
			X3dTypes.GroupNode travGroup = new X3dTypes.GroupNode();
			travGroup.shapes.set(parser.shapes);
			parser.shapes.clear();
			parser.rootNodes.add(travGroup);
		}

		// Root groups are built in the order the parser collected them, including the wrapper
		// group added above.
		for (X3dTypes.GroupNode root : parser.rootNodes) {
			parser.buildMesh(model, model.getMeshes(), root);
		}
		
		// Pruning runs once all roots have added their meshes.
		parser.pruneMeshes(model.getMeshes());
		
		importer.postProcess(model);
    }
}
