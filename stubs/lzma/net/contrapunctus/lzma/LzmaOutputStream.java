/*
 * Stand-in for net.contrapunctus.lzma.LzmaOutputStream (lzmajio), which JmfWriter and Protocols
 * load by name to write .lzma data. It hands the encoding on to org.tukaani:xz (LZMAOutputStream),
 * with the default options and an end marker, since the size is not known in advance.
 */
package net.contrapunctus.lzma;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

public class LzmaOutputStream extends FilterOutputStream
{
	public LzmaOutputStream(OutputStream out) throws IOException
	{
		super(new LZMAOutputStream(out, new LZMA2Options(), -1));
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}

	/**
	 * An .lzma stream cannot be flushed part way; everything is written out by close.
	 */
	@Override
	public void flush()
	{
	}

	@Override
	public void close() throws IOException
	{
		out.close();
	}
}
