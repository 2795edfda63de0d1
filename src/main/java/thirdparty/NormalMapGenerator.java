package thirdparty;

import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.format.TextureByte;

/**
 * <p>
 * Create normal maps from height / bump maps.
 * </p>
 * 
 * <p>
 * To convert an old style bump map to a normal map, you can use the following code:
 * </p>
 * 
 * <pre>
 * ITexture bm {@literal<-} ... // some bump map
 * 
 * NormalMapGenerator.convertToDot3(bm, 2, true);
 * </pre>
 */
public final class NormalMapGenerator
{

	private NormalMapGenerator()
	{
	}

	/**
	 * Maps [-1, 1] to [0, 1] before byte conversion, so a component of 0 packs as the middle
	 * value.
	 */
	private static final byte packNormalComponent(float f)
	{
		return (Color4.floatToByte((f * 0.5f) + 0.5f));
	}

	public static ITexture convertToDot3(ITexture src,
		int channel,
		boolean flipY)
	{
		int srcDepth = src.getDepth();
		final int srcWidth = src.getWidth();
		final int srcHeight = src.getHeight();
		int srcDepthLvl;
		int srcWidthLvl;
		int srcHeightLvl;

		TextureByte dst = new TextureByte(3, srcWidth, srcHeight, srcDepth, false, src.getNumTextures(), src.getNumLevels());

		int numTex = src.getNumTextures();
		int numLvl = src.getNumLevels();

		for (int textures = 0; textures < numTex; ++textures)
		{
			srcDepthLvl = srcDepth;
			srcWidthLvl = srcWidth;
			srcHeightLvl = srcHeight;

			for (int lvl = 0; lvl < numLvl; ++lvl)
			{
				for (int z = 0; z < srcDepthLvl; ++z)
				{
					for (int y = 0; y < srcHeightLvl; ++y)
					{
						for (int x = 0; x < srcWidthLvl; ++x)
						{
							// sobel filter
							float du = sobelFilterX(src, textures, lvl, x, y, z, channel);
							float dv = sobelFilterY(src, textures, lvl, x, y, z, channel);

							// Normal from the gradients; the sobel sums are not divided by 8.
							float dx = -du, dy = dv, dz = 1;
							if (flipY)
							{
								dy = -dy;
							}

							// Normalize the newly-derived normal, and change from -1 to 1 range
							// to the 0 to 1 range
							float invLen = 1f / MathFunc.sqrt(dx * dx + dy * dy + dz * dz);

							int col = 0;
							// The mask is needed because byte is signed: without it, a value of
							// 128 or more sign-extends and sets the higher bytes. The layout is x
							// in bits 0-7, y in bits 8-15 and z in bits 16-23.
							col |= packNormalComponent(dx * invLen) & 0xFF;
							col |= (packNormalComponent(dy * invLen) & 0xFF) << 8;
							col |= (packNormalComponent(dz * invLen) & 0xFF) << 16;

							dst.setColor(textures, lvl, x, y, z, col);
						}
					}
				}

				// Level sizes halve and clamp at 1, e.g. a width of 5 gives 5, 2, 1, 1. They
				// restart at full size for each texture.
				srcDepthLvl = MathFunc.max(srcDepthLvl / 2, 1);
				srcWidthLvl = MathFunc.max(srcWidthLvl / 2, 1);
				srcHeightLvl = MathFunc.max(srcHeightLvl / 2, 1);
			}
		}

		return dst;
	}

	/**
	 * Horizontal Sobel: the right column minus the left column, weighted 1, 2, 1, with each sample
	 * scaled to [0, 1].
	 */
	public static final float sobelFilterX(ITexture texture,
		int texIndex,
		int level,
		int x,
		int y,
		int slice,
		int channel)
	{
		float du = 0f;

		final int lvlWidth = texture.getLevelWidth(level);
		final int lvlHeight = texture.getLevelHeight(level);

		int temp;
		float u00a;

		// Get the pixels to run the filter on
		temp = texture.getChannel(texIndex, level, channel, (-1 + x + lvlWidth) % lvlWidth, (-1 + y + lvlHeight) % lvlHeight, slice) & 0xFF;
		u00a = -(float) temp / 255f;
		// apply sobel filter
		du += u00a;

		temp = texture.getChannel(texIndex, level, channel, (-1 + x + lvlWidth) % lvlWidth, (0 + y + lvlHeight) % lvlHeight, slice) & 0xFF;
		u00a = -2f * (float) temp / 255f;
		// apply sobel filter
		du += u00a;

		temp = texture.getChannel(texIndex, level, channel, (-1 + x + lvlWidth) % lvlWidth, (1 + y + lvlHeight) % lvlHeight, slice) & 0xFF;
		u00a = -(float) temp / 255f;
		// apply sobel filter
		du += u00a;

		temp = texture.getChannel(texIndex, level, channel, (1 + x + lvlWidth) % lvlWidth, (-1 + y + lvlHeight) % lvlHeight, slice) & 0xFF;
		u00a = (float) temp / 255f;
		// apply sobel filter
		du += u00a;

		temp = texture.getChannel(texIndex, level, channel, (1 + x + lvlWidth) % lvlWidth, (0 + y + lvlHeight) % lvlHeight, slice) & 0xFF;
		u00a = 2f * (float) temp / 255f;
		// apply sobel filter
		du += u00a;

		temp = texture.getChannel(texIndex, level, channel, (1 + x + lvlWidth) % lvlWidth, (1 + y + lvlHeight) % lvlHeight, slice) & 0xFF;
		u00a = (float) temp / 255f;
		// apply sobel filter
		du += u00a;

		return (du);
	}

	/**
	 * Vertical Sobel: row y - 1 minus row y + 1, weighted 1, 2, 1. The result is positive when the
	 * row above is brighter.
	 */
	public static final float sobelFilterY(ITexture texture,
		int texIndex,
		int level,
		int x,
		int y,
		int slice,
		int channel)
	{
		final int lvlWidth = texture.getLevelWidth(level);
		final int lvlHeight = texture.getLevelHeight(level);

		float dv = 0f;
		int temp;
		float v00a;

		temp = texture.getChannel(texIndex, level, channel, (-1 + x + lvlWidth) % lvlWidth, (1 + y + lvlHeight) % lvlHeight, slice) & 0xFF;
		v00a = -(float) temp / 255f;
		// apply sobel filter
		dv += v00a;

		temp = texture.getChannel(texIndex, level, channel, (0 + x + lvlWidth) % lvlWidth, (1 + y + lvlHeight) % lvlHeight, slice) & 0xFF;
		v00a = 2f * -(float) temp / 255f;
		// apply sobel filter
		dv += v00a;

		temp = texture.getChannel(texIndex, level, channel, (1 + x + lvlWidth) % lvlWidth, (1 + y + lvlHeight) % lvlHeight, slice) & 0xFF;
		v00a = -(float) temp / 255f;
		// apply sobel filter
		dv += v00a;

		temp = texture.getChannel(texIndex, level, channel, (-1 + x + lvlWidth) % lvlWidth, (-1 + y + lvlHeight) % lvlHeight, slice) & 0xFF;
		v00a = (float) temp / 255f;
		// apply sobel filter
		dv += v00a;

		temp = texture.getChannel(texIndex, level, channel, (0 + x + lvlWidth) % lvlWidth, (-1 + y + lvlHeight) % lvlHeight, slice) & 0xFF;
		v00a = 2f * temp / 255f;
		// apply sobel filter
		dv += v00a;

		temp = texture.getChannel(texIndex, level, channel, (1 + x + lvlWidth) % lvlWidth, (-1 + y + lvlHeight) % lvlHeight, slice) & 0xFF;
		v00a = (float) temp / 255f;
		// apply sobel filter
		dv += v00a;

		return (dv);
	}
}
