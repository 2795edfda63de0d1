package com.ixledex.model.reader;

import com.ixledex.model.Model;

import java.io.IOException;

/**
 * A model file format reader. IxleDex creates readers by their class, so an implementation needs a
 * public constructor without arguments.
 */
public interface IModelReader
{
	/**
	 * Tells whether this reader handles the format of the settings, usually by its extension.
	 */
	boolean isSupported(ModelReaderSettings settings);

	/**
	 * Reads the stream of the settings into the model.
	 */
	void read(Model model, ModelReaderSettings settings) throws IOException;
}
