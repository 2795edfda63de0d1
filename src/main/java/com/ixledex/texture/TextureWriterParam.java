package com.ixledex.texture;

import com.ixledex.io.Stream;

/**
 * Options of {@link ITextureIO#writeTexture(TextureWriterParam, ITexture)}.
 */
public final class TextureWriterParam
{
	public final Stream			stream;
	/** Format of a DDS file, or null to choose it from the texture and the flags below. */
	public Dds.DdsFormat		ddsFormat;
	public Dds.DdsSwizzling		ddsSwizzling	= Dds.DdsSwizzling.NoSwizzling;
	/** Key of the engine's encrypted texture files, or null. */
	public byte[]				encryptionKey;
	/** Prefer the compressions of OpenGL ES (ETC1). */
	public boolean				openGLEsCompression;
	/** Compress with the default format of the texture. */
	public boolean				useDefaultCompression;
	public boolean				useLzmaCompression;

	public TextureWriterParam(Stream stream)
	{
		this.stream = stream;
	}
}
