/*
 * Stand-in for LZMA.LzmaInputStream of the LZMA SDK, which JmfReader and Protocols load by name to
 * read .lzma data. It hands the decoding on to org.tukaani:xz (LZMAInputStream).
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
