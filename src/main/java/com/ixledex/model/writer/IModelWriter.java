package com.ixledex.model.writer;

import com.ixledex.model.Model;

import java.io.IOException;

/**
 * A model file format writer.
 */
public interface IModelWriter
{
	void write(Model model, ModelWriterSettings settings) throws IOException;
}
