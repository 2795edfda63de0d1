package com.ixledex.model.writer.bonzai;

import com.ixledex.IxleDex;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.io.Stream;
import com.ixledex.texture.Dds;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureWriterParam;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes TEX textures, read back by TexReader: the rows are kept bottom up and the channel modes
 * of the source texture are stored with them.
 */
public final class TexWriter extends Dds
{
	public static final String TEX_EXT = "tex";

	/**
	 * Reading goes through TexReader.
	 */
	@Override
	public final String[] getExtensions(boolean forWrite)
	{
		return forWrite ? new String[] { TEX_EXT } : new String[0];
	}

	@Override
	public final boolean isReadSupported(Stream stream)
	{
		return false;
	}

	@Override
	public final boolean isWriteSupported(Stream stream)
	{
		return TEX_EXT.equalsIgnoreCase(stream.getExtension());
	}

	@Override
	public final boolean isAllowFlip()
	{
		return false;
	}

	/**
	 * Compression can change what the modes would be computed from, so they are taken from the
	 * source texture.
	 */
	@Override
	public final void storeChannelModes(ITexture exportTex, ITexture textureForProperties)
	{
		final int threshold = IxleDex.get().getTextureAlphaTestTreshold();
		exportTex.setChannelMode(textureForProperties.getRgbMode(threshold), textureForProperties.getAlphaMode(threshold));
	}

	@Override
	public final void write(TextureWriterParam param, DdsHeader header, ITexture exportTex, byte[] dataByte) throws IOException
	{
		final int threshold = IxleDex.get().getTextureAlphaTestTreshold();
		OutputStream out;
		out = param.stream.openOut();
		try
		{
			final OutputStream os = JmfWriter.wrapOS(out, TEX_EXT, param.useLzmaCompression, param.encryptionKey,
					JmfWriter.VERSION_TEX_MODES | JmfWriter.VERSION_TEX_NOFLIP);
			final ByteOutputStream bytes = new ByteOutputStream(os);
			bytes.writeByte((byte) exportTex.getRgbMode(threshold).ordinal());
			bytes.writeByte((byte) exportTex.getAlphaMode(threshold).ordinal());
			header.write(bytes);
			bytes.writeBytes(dataByte, 0, dataByte.length);
			os.close();
		}
		finally
		{
			out.close();
		}
	}
}
