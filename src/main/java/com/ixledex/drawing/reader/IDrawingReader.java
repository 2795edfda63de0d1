package com.ixledex.drawing.reader;

import com.ixledex.drawing.Drawing;

import java.io.IOException;

/**
 * Reads a drawing of one file format.
 */
public interface IDrawingReader {
	public boolean isSupported(DrawingReaderSettings settings);

	public Drawing read(DrawingReaderSettings settings) throws IOException;
}
