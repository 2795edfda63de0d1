package com.ixledex.texture;

/**
 * Block-compressed texture.
 */
public interface ITextureCompressed extends ITexture
{
	Dds.DdsFormat getDdsFormat();

	Dds.DdsSwizzling getDdsSwizzling();

	/**
	 * Decodes level srcLevel of texture srcTexture into level dstLevel of texture dstTexture of dst.
	 */
	void uncompress(ITexture dst, int dstTexture, int dstLevel, int srcTexture, int srcLevel);
}
