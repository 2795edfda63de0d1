package com.ixledex.texture;

import com.ixledex.io.Stream;

import java.io.IOException;

/**
 * Reader and writer of one or several texture file formats, registered in {@link TextureIO}.
 */
public interface ITextureIO
{
	/**
	 * @param forWrite true for the extensions this codec writes, false for those it reads
	 */
	String[] getExtensions(boolean forWrite);

	boolean isReadSupported(Stream stream);

	boolean isWriteSupported(Stream stream);

	ITexture readTexture(Stream stream) throws IOException;

	void writeTexture(TextureWriterParam param, ITexture texture) throws IOException;
}
