/*
 * Stand-in for the LZMA decoder that the engine loads by name ("LZMA.LzmaInputStream", Protocols and
 * JmfReader): the original library cannot be had, so this class hands the work to org.tukaani:xz.
 */
package LZMA;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.tukaani.xz.LZMAInputStream;

public class LzmaInputStream extends FilterInputStream
{
	public LzmaInputStream(InputStream in) throws IOException
	{
		super(new LZMAInputStream(in));
	}
}
