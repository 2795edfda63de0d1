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
	public LzmaOutputStream(OutputStream out) throws IOException
	{
		super(new LZMAOutputStream(out, new LZMA2Options(), -1));
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}
}
