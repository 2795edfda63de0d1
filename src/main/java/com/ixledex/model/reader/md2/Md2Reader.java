/*
 * Reads a little-endian MD2 model. The header supplies offsets and counts, and the reader seeks to
 * each section in turn: skin names, texture coordinates, triangles and frames. It fills a morph
 * reader, which writes them into the Model. When a texture stream is given, a standard material
 * with a diffuse map and a derived bump-map path is then attached, and the model is
 * post-processed.
 */
package com.ixledex.model.reader.md2;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;

import java.io.IOException;
import java.nio.ByteOrder;

import app.render.Md3MorphReader;

/**
 * MD2 reader.
 */
public final class Md2Reader implements IModelReader {
	@Override
	public final boolean isSupported(final ModelReaderSettings settings) {
		return "md2".equalsIgnoreCase(settings.getFormatExtension());
	}
	
	@Override
	public final void read(final Model model, final ModelReaderSettings settings) throws IOException {
		final Stream stream = settings.stream;
		
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		
		final ByteInputStream byteStream = new ByteInputStream(stream, ByteOrder.LITTLE_ENDIAN);
		
		byteStream.open();
		settings.fireStreamAccess_(stream);
		
		try {
			Md3MorphReader md2Reader = new Md3MorphReader();
			
			md2Reader.header = new Md3MorphReader.Header(byteStream);
			int version = md2Reader.header.version;
			// Only header version 8 is accepted; any other value aborts before any section is
			// read.
			if (version != 8) {
				md2Reader.header = null;
				throw new IOException("Wrong header version: " + version);
			}
			
			// read shader names
			byteStream.seek(md2Reader.header.skinOffset);
			md2Reader.shaderNames = new String[md2Reader.header.shaderCount];
			// Each skin name occupies a fixed 64-byte null-terminated slot, so shaderCount times
			// 64 bytes are consumed.
			for (int i = 0; i < md2Reader.header.shaderCount; i++) {
				md2Reader.shaderNames[i] = byteStream.readStringNullTerminatedFixedLength(64);
			}
			
			byteStream.seek(md2Reader.header.texCoordOffset);
			md2Reader.texCoords = new Md3MorphReader.TexCoords(byteStream, md2Reader.header);
			byteStream.seek(md2Reader.header.triangleOffset);
			md2Reader.triangles = new Md3MorphReader.Triangles(byteStream, md2Reader.header.triangleCount);
			
			// read model frames
			byteStream.seek(md2Reader.header.frameOffset);
			int frameCount;
			// Without animation only the first frame is read, since frames follow one another from
			// frameOffset; a header with 40 frames then still yields a one-element array.
			if (settings.animated) {
				frameCount = md2Reader.header.frameCount;
			} else {
				frameCount = 1;
			}
			
			md2Reader.frames = new Md3MorphReader.Frame[frameCount];
			
			for (int i = 0; i < frameCount; i++) {
				md2Reader.frames[i] = new Md3MorphReader.Frame(byteStream, md2Reader.header.vertexCount);
			}
			
			// save model
			md2Reader.loadModel(model, settings);
			
			// clear model data
			md2Reader.header = null;
			// The parsed sections are released after loadModel and are not used again here.
			md2Reader.shaderNames = null;
			md2Reader.texCoords = null;
			md2Reader.triangles = null;
			md2Reader.frames = null;
		} finally {
			byteStream.close();
		}
		
		// apply texture
		if (settings.textureStream != null && !model.getMeshes().isEmpty()) {
			final Stream textureStream = settings.textureStream;
			model.assets.getTextureFinder().addFolder(textureStream.getLocation());
			
			final MaterialStandard material = new MaterialStandard(ModelReaderSettings.materialName(textureStream.getName(), true, true));
			MapList surfaceStandard = material.getSurfaceDefault().getMapList();
			model.addMaterial(material);
			
			Map map = new Map(Map.MapType.Diffuse);
			map.setTexture(model.assets, settings.textureName(textureStream.getName()));
			surfaceStandard.put(map);
			String path = map.getTextureName();
			String bumpMap = null;
			// The bump path inserts _bump before the extension, so skins/hero.png becomes
			// skins/hero_bump.png; a name with no extension gets no normal map.
			String ext = new Stream(path).getExtension();
			if (ext != null) {
				bumpMap = path.substring(0, path.length() - ext.length() - 1) + "_bump." + ext;
			}
			if (bumpMap != null) {
				map = new Map(Map.MapType.Normal);
				map.setTexture(model.assets, settings.textureName(bumpMap));
				surfaceStandard.put(map);
			}
			
			Utils.setMaterialKey(model, material.getName());
		}
		
		settings.postProcess(model);
	}
}
