package com.ixledex.drawing.reader;

import com.ixledex.drawing.Drawing;
import com.ixledex.io.ReaderSettings;
import com.ixledex.io.Stream;
import com.ixledex.renderer.DrawingRenderer;
import com.ixledex.visibility.VolumeType;

/**
 * Settings for reading a drawing.
 */
public class DrawingReaderSettings extends ReaderSettings {
	/** Bounding volumes computed after reading, as for models; 0 computes none. */
	public int boundingVolumeGenerated = VolumeType.BOX.volumeOptions;

	public DrawingReaderSettings(Stream stream) {
		super(stream);
	}

	/**
	 * Runs after the drawing is read: computes the bounding volumes asked for.
	 */
	public void postProcess(Drawing drawing) {
		if (boundingVolumeGenerated != 0) {
			DrawingRenderer.bv(drawing, boundingVolumeGenerated);
		}
	}
}
