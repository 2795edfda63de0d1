/*
 * Stand-in for the LZMA encoder that the engine loads by name ("net.contrapunctus.lzma.LzmaOutputStream",
 * Protocols and JmfWriter): the original library cannot be had, so this class hands the work to
 * org.tukaani:xz. It writes the .lzma format with an end marker, which LZMA.LzmaInputStream reads back.
 */
package net.contrapunctus.lzma;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

public class LzmaOutputStream extends FilterOutputStream
{
	private final OutputStream sink;

	public LzmaOutputStream(OutputStream out) throws IOException
	{
		super(new LZMAOutputStream(out, new LZMA2Options(), -1));
		sink = out;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}

	/**
	 * An .lzma stream cannot be flushed part way (xz's flush throws), so flush ends it: the engine
	 * flushes once all its data is written, and JmaWriter then adds more zip entries behind it.
	 * Writing after a flush throws.
	 */
	@Override
	public void flush() throws IOException
	{
		((LZMAOutputStream) out).finish();
		sink.flush();
	}
}
