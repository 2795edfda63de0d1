/*
 * Writes a Motion through JmfWriter.wrapOS, using the settings' compression and key and no extra
 * header flags.
 */
package com.ixledex.model.writer.bonzai;

import com.ixledex.io.ByteOutputStream;
import com.ixledex.model.Motion;
import com.ixledex.model.writer.WriterSettings;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a motion file, read back by JafReader.
 */
public final class JafWriter
{
	public final void write(Motion motion, WriterSettings settings) throws IOException
	{
		OutputStream out;
		out = settings.stream.openOut();
		try
		{
			final OutputStream os = JmfWriter.wrapOS(out, "jaf", settings.lzmaCompression, settings.key, 0);
			motion.write(new ByteOutputStream(os));
			// The wrapper is closed first, so it can finish its output while the raw stream is
			// still open. The finally block closes the raw stream on every path.
			os.close();
		}
		finally
		{
			out.close();
		}
	}
}
