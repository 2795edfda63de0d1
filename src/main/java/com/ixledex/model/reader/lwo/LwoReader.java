/*
 * Loads a LightWave object: it checks that the stream opens with a FORM chunk whose four-byte type
 * names a known file version, then, for LWO2, reads the object and hands it with optional scene
 * motion to a builder that fills the Model.
 */
package com.ixledex.model.reader.lwo;

import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;

import app.render.BigEndianReader;
import app.render.LwoModelBuilder;
import app.render.LwoScene;
import app.render.LwsSceneReader;
import app.render.MotionData;

/**
 * LightWave 3D object reader.
 */
public final class LwoReader implements IModelReader {
	
	protected static final boolean DEBUG = false;
	
	public LwoReader() {
	}
	
	@Override
	public final boolean isSupported(final ModelReaderSettings settings) {
		return "lwo".equalsIgnoreCase(settings.getFormatExtension());
	}
	
	@Override
	public final void read(final Model model, final ModelReaderSettings settings) throws IOException {
		final Stream stream = settings.stream;
		
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		
		app.render.LwoReader lwoReader = new app.render.LwoReader();
		
		lwoReader.reader = new BigEndianReader(stream);
		
		try {
			// The stream is opened through the chunk reader, so the finally block below must close
			// it even when header parsing throws.
			lwoReader.reader.stream.open();
			settings.fireStreamAccess_(stream);
			lwoReader.name = settings.stream.getName();
			
			BigEndianReader.Ch formHeader = lwoReader.reader.openChunk();
			LwoScene.FormType readFormType;
			
			try {
				// Any failure to map the chunk ID to a FormType is reported as an IOException.
				readFormType = LwoScene.FormType.valueOf(formHeader.id);
			} catch (Throwable t) {
				throw new IOException("Unable to read FORM chunk.");
			}
			
			// An ID that maps to some other FormType is rejected with an unchecked exception
			// instead.
			if (readFormType != LwoScene.FormType.FORM) {
				throw new RuntimeException();
			}
			final byte[] formTypeBytes = new byte[4];
			lwoReader.reader.readBytes(formHeader, formTypeBytes);
			LwoScene.FileVersion readFileVersion;
			try {
				readFileVersion = LwoScene.FileVersion.valueOf(new String(formTypeBytes));
			} catch (Throwable t) {
				throw new IOException("LWO format not supported: " + new String(formTypeBytes));
			}
			
			switch (readFileVersion) {
				case LWO2:
					final LwoModelBuilder builder = lwoReader.readObject(formHeader);
					MotionData.LwoItemList lio;
					// Scene motion is read only when animation is requested and a separate scene
					// stream was given; otherwise the builder receives null motion data.
					if (settings.animated && settings.animationStream != null) {
						Stream animationStream = settings.animationStream;
						lio = new LwsSceneReader().readScene(animationStream, settings);
					} else {
						lio = null;
					}
					builder.load(lio, model, settings);
					break;
				// Other recognised versions build nothing, yet the model is still post-processed
				// below.
				default:
					break;
			}
		} finally {
			lwoReader.reader.close();
			lwoReader.reader = null;
			lwoReader.name = null;
		}
		// Post-processing runs after the reader is closed, and only if reading did not throw.
		settings.postProcess(model);
	}
	
}
