/*
 * Stores the standard surface parameters: four colours, shininess, transparency, a flags int and
 * the inherited map list. Setters normalise values, and the flags int packs four booleans that
 * MaterialStandard reads and writes directly. equals compares exactly, while equalsForMerge allows
 * small differences. getMapAlphaMode derives a blending mode from the opacity and diffuse textures
 * through two lazily built lookup tables.
 */
package com.ixledex.material;

import com.ixledex.material.Map.MapType;
import com.ixledex.math.Color3;
import com.ixledex.math.MathFunc;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureID.AlphaMode;
import com.ixledex.texture.TextureID.RgbMode;

import java.util.Objects;

public final class SurfaceStandard extends AbstractSurface
{
	public final Color3 ambient = new Color3();
	public final Color3 diffuse = new Color3(1f, 1f, 1f);
	public final Color3 emission = new Color3();
	public final Color3 specular = new Color3();

	private float shininess = 128f;
	private float transparency = 0f;

	/**
	 * Bits: 1 use diffuse alpha, 2 force alpha test, 4 two-sided, 8 receive light; any other bits
	 * are copied and compared but have no accessor here.
	 */
	protected int flags = 0;


	SurfaceStandard()
	{
	}

	/**
	 * True when every channel is at most 1/255, that is, within one step of an 8-bit colour.
	 */
	private static final boolean isNearBlack(final Color3 c)
	{
		return c.r <= (1f / 255f) && c.g <= (1f / 255f) && c.b <= (1f / 255f);
	}

	private static int[] rgbChannelModeTable;// cache

	/**
	 * Maps each RgbMode ordinal to the case numbers switched on in getMapAlphaMode. A constant
	 * missing at run time raises NoSuchFieldError, which is swallowed, so its slot stays 0 and
	 * falls to the switch's default. The table is built on first use and kept in the static field.
	 */
	private static int[] getRgbChannelModeTable()
	{
		int[] rgbChannelModeTable = SurfaceStandard.rgbChannelModeTable;
		if (rgbChannelModeTable == null) {
			rgbChannelModeTable = new int[RgbMode.values().length];
			try {
				rgbChannelModeTable[RgbMode.BlackWhite.ordinal()] = 2;
			}
			catch (final NoSuchFieldError e) {
			}
			try {
				rgbChannelModeTable[RgbMode.Grey.ordinal()] = 3;
			}
			catch (final NoSuchFieldError e) {
			}
			try {
				rgbChannelModeTable[RgbMode.No.ordinal()] = 1;
			}
			catch (final NoSuchFieldError e) {
			}
			try {
				rgbChannelModeTable[RgbMode.Rgb.ordinal()] = 4;
			}
			catch (final NoSuchFieldError e) {
			}
			SurfaceStandard.rgbChannelModeTable = rgbChannelModeTable;
		}
		return rgbChannelModeTable;
	}

	private static int[] alphaChannelModeTable;// cache

	/**
	 * Same scheme for AlphaMode; Additive and AdditiveMax get codes 4 and 5, which getMapAlphaMode
	 * has no case for, so they yield No.
	 */
	private static int[] getAlphaChannelModeTable()
	{
		int[] alphaChannelModeTable = SurfaceStandard.alphaChannelModeTable;
		if (alphaChannelModeTable == null) {
			alphaChannelModeTable = new int[AlphaMode.values().length];
			try {
				alphaChannelModeTable[AlphaMode.Additive.ordinal()] = 4;
			}
			catch (final NoSuchFieldError e) {
			}
			try {
				alphaChannelModeTable[AlphaMode.AdditiveMax.ordinal()] = 5;
			}
			catch (final NoSuchFieldError e) {
			}
			try {
				alphaChannelModeTable[AlphaMode.AlphaBlend.ordinal()] = 3;
			}
			catch (final NoSuchFieldError e) {
			}
			try {
				alphaChannelModeTable[AlphaMode.AlphaTest.ordinal()] = 2;
			}
			catch (final NoSuchFieldError e) {
			}
			try {
				alphaChannelModeTable[AlphaMode.No.ordinal()] = 1;
			}
			catch (final NoSuchFieldError e) {
			}
			SurfaceStandard.alphaChannelModeTable = alphaChannelModeTable;
		}
		return alphaChannelModeTable;
	}

	@Override
	public final SurfaceStandard clone()
	{
		final SurfaceStandard m = new SurfaceStandard();
		m.set(this);
		return m;
	}

	@Override
	public final boolean equals(final Object o)
	{
		final boolean eq;
		if (this == o)
			eq = true;
		else if (o == null || this.getClass() != o.getClass())
			eq = false;
		else {
			final SurfaceStandard that = (SurfaceStandard) o;
			// Floats are compared exactly here; equalsForMerge is the tolerant match.
			eq = this.ambient.equals(that.ambient) && this.diffuse.equals(that.diffuse) && this.specular.equals(that.specular)
					&& this.emission.equals(that.emission) && this.shininess == that.shininess && this.transparency == that.transparency
					&& this.flags == that.flags && Objects.equals(this.maps, that.maps);
		}
		return eq;
	}

	public final boolean equalsForMerge(final SurfaceStandard other)
	{
		final boolean eq;
		if (this == other)
			eq = true;
		else {
			final Color3 tmp = new Color3();
			// Each colour pair passes when the Color3.distance result is near black. Shininess may
			// differ by up to 1 and transparency by up to 0.01, while flags and maps must match
			// exactly. Example: shininess 64 and 64.8 merge, but 64 and 65.5 do not.
			eq = isNearBlack(tmp.distance(this.ambient, other.ambient)) && isNearBlack(tmp.distance(this.diffuse, other.diffuse))
					&& isNearBlack(tmp.distance(this.specular, other.specular)) && isNearBlack(tmp.distance(this.emission, other.emission))
					&& MathFunc.abs(this.shininess - other.shininess) <= 1f && MathFunc.abs(this.transparency - other.transparency) <= .01f
					&& this.flags == other.flags && Objects.equals(this.maps, other.maps);
		}
		return eq;
	}

	/**
	 * When asked for and holding a texture, the opacity map decides first. Only if that yields No
	 * is the diffuse texture's alpha consulted, and only when flag 1 is set. Example: a Grey
	 * opacity texture with flag 2 set gives AlphaTest.
	 */
	public final AlphaMode getMapAlphaMode(final boolean includeOpacityMode)
	{
		AlphaMode alphaMode;
		if (includeOpacityMode) {
			final Map opacityMap = this.maps.get(MapType.Opacity);
			final TextureID texID = opacityMap == null ? null : opacityMap.getTextureID();
			if (texID != null)
				switch (getRgbChannelModeTable()[texID.getRgbChannelMode().ordinal()]) {
				// An opacity texture with no RGB returns No at once, skipping the diffuse alpha
				// check that the default case still reaches.
				case 1:// RgbMode.No:
					return AlphaMode.No;
				case 2:// RgbMode.BlackWhite:
					alphaMode = AlphaMode.AlphaTest;
					break;
				case 3:// RgbMode.Grey:
				case 4:// RgbMode.Rgb:
					alphaMode = isForceAlphaTest() ? AlphaMode.AlphaTest : AlphaMode.AlphaBlend;
					break;
				default:
					alphaMode = AlphaMode.No;
					break;
				}
			else
				alphaMode = AlphaMode.No;
		} else
			alphaMode = AlphaMode.No;
		if (alphaMode == AlphaMode.No)
			if (isUseDiffuseAlpha()) {
				final Map diffuseMap = this.maps.get(MapType.Diffuse);
				final TextureID texID = diffuseMap == null ? null : diffuseMap.getTextureID();
				if (texID != null) {
					final AlphaMode alphaMode2 = texID.getAlphaChannelMode();
					switch (getAlphaChannelModeTable()[alphaMode2.ordinal()]) {
					case 2:// AlphaMode.AlphaTest:
						alphaMode = AlphaMode.AlphaTest;
						break;
					case 3:// AlphaMode.AlphaBlend:
						alphaMode = isForceAlphaTest() ? AlphaMode.AlphaTest : AlphaMode.AlphaBlend;
						break;
					default:
						alphaMode = AlphaMode.No;
						break;
					}
				}
			}
		return alphaMode;
	}

	public final float getShininess()
	{
		return this.shininess;
	}

	public final float getTransparency()
	{
		return this.transparency;
	}

	public final boolean hasAlpha()
	{
		// Because setTransparency snaps values below 0.02 to 0, tiny transparencies never count as
		// alpha here.
		return this.transparency > 0;
	}

	public final boolean isForceAlphaTest()
	{
		return (this.flags & 2) != 0;
	}

	public final boolean isReceiveLight()
	{
		return (this.flags & 8) != 0;
	}

	public final boolean isTwoSided()
	{
		return (this.flags & 4) != 0;
	}

	public final boolean isUseDiffuseAlpha()
	{
		return (this.flags & 1) != 0;
	}

	public final void set(final SurfaceStandard other)
	{
		// Copies the inherited state first, then the fields declared here; clone relies on this.
		super.set(other);
		this.ambient.set(other.ambient);
		this.diffuse.set(other.diffuse);
		this.emission.set(other.emission);
		this.specular.set(other.specular);
		this.shininess = other.shininess;
		this.transparency = other.transparency;
		this.flags = other.flags;
	}

	public final void setForceAlphaTest(final boolean v)
	{
		if (v)
			this.flags |= 2;
		else
			this.flags &= ~2;
	}

	public final void setReceiveLight(final boolean v)
	{
		if (v)
			this.flags |= 8;
		else
			this.flags &= ~8;
	}

	public final void setShininess(final float v)
	{
		// Example: 200 becomes 128, and -5 becomes 0.
		this.shininess = MathFunc.clamp(v, 0f, 128f);
	}

	public final void setTransparency(float v)
	{
		// Values above 0.98 become 1 and values below 0.02 become 0: 0.99 gives 1, 0.015 gives 0
		// and 0.5 is kept.
		if (v > .98f)
			v = 1f;
		this.transparency = v < .02f ? 0 : v;
	}

	public final void setTwoSided(final boolean v)
	{
		if (v)
			this.flags |= 4;
		else
			this.flags &= ~4;
	}

	public final void setUseDiffuseAlpha(final boolean v)
	{
		if (v)
			this.flags |= 1;
		else
			this.flags &= ~1;
	}
}
