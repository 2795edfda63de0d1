/*
 * Reads a 3ds model. The settings stream is opened through a little-endian chunk reader, and the
 * first chunk must carry the main 3ds id. That chunk is then handed to Model3dsReader, which fills
 * the model. The chunk reader is attached to Model3dsReader only for the readFile call and is
 * closed in a finally block, even when the header check throws. After a successful load, an
 * optional rotation about X is applied, and settings.postProcess runs last.
 */
package com.ixledex.model.reader.ds3;

import com.ixledex.io.Stream;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;

import app.render.LittleEndianReader;
import app.render.Model3dsReader;

/** Loader for 3D Studio (max) model (*.3ds)  format.
 * 
 */
public final class Ds3Reader implements IModelReader {
	@Override
	public final boolean isSupported(final ModelReaderSettings settings) {
		return "3ds".equalsIgnoreCase(settings.getFormatExtension());
	}

	@Override
	public final void read(final Model model, final ModelReaderSettings settings) throws IOException {
		Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		
		final LittleEndianReader littleEndianReader = new LittleEndianReader(stream);
		littleEndianReader.stream.open(); 
		settings.fireStreamAccess_(stream);

		final Model3dsReader reader = new Model3dsReader(settings);
		try {
			reader.chunkReader = littleEndianReader;
			
			final LittleEndianReader.Ch ch = littleEndianReader.openChunk();
			// main chunk id of a 3ds file
			if (ch.type != 19789)
				throw new IOException("Wrong header:0x" + Integer.toHexString(ch.type));
			
			reader.readFile(model, ch);
			reader.chunkReader = null;
		} finally { littleEndianReader.close(); }
			
		// rotate -90 deg around X
		if (settings.animated && settings.options.isReader3dsSwapPosition()) {
			final Transform transform = new Transform();
			transform.setRotation( new Quat().setAxisAngle(Vec3.AXIS_X, -1.5707964F));
			model.transform(transform);
		}
		settings.postProcess(model);
	}
}
