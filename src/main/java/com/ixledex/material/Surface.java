package com.ixledex.material;

import com.ixledex.texture.TextureID;

/**
 * A surface defined only by its maps, its shader and how it is blended.
 */
public final class Surface extends AbstractSurface
{
	private TextureID.AlphaMode alphaMode = TextureID.AlphaMode.No;

	public Surface()
	{
	}

	@Override
	public final Surface clone()
	{
		final Surface s = new Surface();
		s.set(this);
		s.alphaMode = this.alphaMode;
		return s;
	}

	public final TextureID.AlphaMode getAlphaMode()
	{
		return this.alphaMode;
	}

	public final void setAlphaMode(final TextureID.AlphaMode alphaMode)
	{
		this.alphaMode = alphaMode;
	}
}
