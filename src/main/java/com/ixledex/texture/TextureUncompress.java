package com.ixledex.texture;

/**
 * How a shader decodes a texture sample: as plain rgba, or as a normal stored in rgb, in the
 * green and red channels, or in the alpha and red channels (z rebuilt from x and y).
 */
public enum TextureUncompress
{
	rgba,
	normal,
	normalGr,
	normalAl
}
