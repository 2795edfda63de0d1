package com.ixledex.model.writer;

import com.ixledex.io.Stream;

/**
 * Settings for writing one resource: the stream, LZMA compression and the encryption key.
 */
public class WriterSettings implements Cloneable
{
	public Stream stream;

	public boolean lzmaCompression = false;

	/** Key to encrypt the resource with, or null to write it plain. */
	public byte[] key;

	public WriterSettings()
	{
	}

	/**
	 * The key array is shared, not copied.
	 */
	@Override
	public WriterSettings clone()
	{
		final WriterSettings copy = new WriterSettings();
		copy.stream = stream == null ? null : stream.clone();
		copy.lzmaCompression = lzmaCompression;
		copy.key = key;
		return copy;
	}
}
