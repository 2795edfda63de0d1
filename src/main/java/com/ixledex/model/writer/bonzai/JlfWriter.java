/*
 * Serializes a Lights collection through JmfWriter's stream wrapping. The output gets a "JLF"
 * header and flag byte, then an optionally encrypted and LZMA-compressed body.
 */
package com.ixledex.model.writer.bonzai;

import com.ixledex.io.ByteOutputStream;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.model.writer.WriterSettings;

import java.io.IOException;
import java.io.OutputStream;

public final class JlfWriter
{
	protected static final OutputStream write(Lights<Light> lights, WriterSettings settings, OutputStream out) throws IOException
	{
		out = JmfWriter.wrapOS(out, "jlf", settings.lzmaCompression, settings.key, 0);
		final ByteOutputStream bytes = new ByteOutputStream(out);
		lights.write(bytes);
		// Flushes the wrapped stream so buffered bytes reach the underlying output before it is
		// returned.
		out.flush();
		return out;
	}

	public final void write(Lights<Light> lights, WriterSettings settings) throws IOException
	{
		OutputStream out;
		out = settings.stream.openOut();
		try
		{
			write(lights, settings, out).close();
		}
		finally
		{
			out.close();
		}
	}
}
