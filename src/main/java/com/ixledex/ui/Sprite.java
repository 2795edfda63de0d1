/*
 * Describes a rectangular region of a texture, given as a UV range, with an optional fixed pixel
 * size and scale-9 border insets. When no fixed size is set, sizes come from the texture's
 * dimensions times the UV span. A size can be fixed later, once, through setSizeOnLoad. The
 * scale-9 getters return border thicknesses in UI-scaled pixels, and inner UV bounds that sit
 * inside the outer ones by each inset's share of the sprite's size.
 */
package com.ixledex.ui;

import com.ixledex.math.MathFunc;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.widget.Insets;

public class Sprite {
	
	/**
	 * Set to 1.0f by the constructor chain and never changed afterwards.
	 */
	public final float alpha;
	public final Texture texture;
	/**
	 * Zero or below means no fixed size, so the size comes from the texture; the texture-only
	 * constructors pass -1.
	 */
	private int fixedWidth;
	private int fixedHeight;
	public final float uStart;
	public final float vStart;
	public final float uEnd;
	public final float vEnd;
	/**
	 * Border thicknesses in unscaled pixels; the constructors without insets supply an empty
	 * Insets.
	 */
	private final Insets scale9Insets;
	
	public Sprite(Texture texture) {
		this(texture, new Insets());
	}
	
	public Sprite(Texture texture, int width, int height, float uStart, float vStart, float uEnd, float vEnd) {
		this(texture, width, height, uStart, vStart, uEnd, vEnd, new Insets());
	}
	
	public Sprite(Texture texture, int width, int height, float uStart, float vStart, float uEnd, float vEnd, Insets scale9Insets) {
		this.alpha = 1.0f;
		this.texture = texture;
		this.fixedWidth = width;
		this.fixedHeight = height;
		this.uStart = uStart;
		this.vStart = vStart;
		this.uEnd = uEnd;
		this.vEnd = vEnd;
		this.scale9Insets = scale9Insets;
	}

	public Sprite(Texture texture, int width, int height, Insets scale9Border) {
		this(texture, width, height, 0.0f, 0.0f, 1.0f, 1.0f, scale9Border);
	}

	public Sprite(Texture texture, Insets scale9Border) {
		this(texture, -1, -1, scale9Border);
	}

	/**
	 * Returns the fixed width, or, when none is set, the texture width times the absolute U span,
	 * or 0 if the texture has no ID yet. For example, a 256-wide texture with U from 0.25 to 0.75
	 * gives 128. The result is not UI-scaled.
	 */
	private final int computeWidth() {
		int fixedWidth = this.fixedWidth;
		if(fixedWidth <= 0) {
			TextureID texture = getTextureID();
			if(texture == null) {
				fixedWidth = 0;
			} else {
				fixedWidth = (int) (texture.getWidth() * MathFunc.abs(uEnd - uStart));
			}
		}
		return fixedWidth;
	}

	private final int computeHeight() {
		int fixedHeight = this.fixedHeight;
		if(fixedHeight <= 0) {
			TextureID texture = getTextureID();
			if(texture == null) {
				fixedHeight = 0;
			} else {
				fixedHeight = (int) (texture.getHeight() * MathFunc.abs(vEnd - vStart));
			}
		}
		return fixedHeight;
	}

	/**
	 * Only a fixed height goes through UI.scale; a texture-derived height is returned as computed.
	 */
	public final int getHeight() {
		if(fixedHeight > 0) {
			return UI.scale(computeHeight());
		} else {
			final TextureID texture = getTextureID();
			return texture == null ? 0 : (int) (texture.getHeight() * MathFunc.abs(vEnd - vStart));
		}
	}

	public final int getScale9Bottom() {
		return UI.scale(scale9Insets.bottom);
	}

	public final int getScale9Height() {
		return UI.scale(scale9Insets.bottom) + UI.scale(scale9Insets.top);
	}

	public final int getScale9Left() {
		return UI.scale(scale9Insets.left);
	}

	public final int getScale9Right() {
		return UI.scale(scale9Insets.right);
	}

	public final int getScale9Top() {
		return UI.scale(scale9Insets.top);
	}

	protected float getScale9UEnd() {
		final int width = computeWidth();
		// Pulls the right edge in by the inset's fraction of the width: uStart 0, uEnd 1, width 32
		// and right inset 4 give 1 - 4*1/32 = 0.875.
		return uEnd - scale9Insets.right * (uEnd - uStart) / width;
	}

	protected final float getScale9UStart() {
		final int width = computeWidth();
		return uStart + scale9Insets.left * (uEnd - uStart) / width;
	}

	protected float getScale9VEnd() {
		final int height = computeHeight();
		// Pairs the top inset with vEnd and the bottom inset with vStart, matching the same
		// pairing in getScale9VStart.
		return vEnd - scale9Insets.top * (vEnd - vStart) / height;
	}

	protected final float getScale9VStart() {
		final int height = computeHeight();
		return vStart + scale9Insets.bottom * (vEnd - vStart) / height;
	}

	public final int getScale9Width() {
		return UI.scale(scale9Insets.left) + UI.scale(scale9Insets.right);
	}

	public final Texture getTexture() {
		return texture;
	}

	public final TextureID getTextureID() {
		return texture.get();
	}

	public final int getWidth() {
		if(fixedWidth > 0) {
			return UI.scale(computeWidth());
		} else {
			final TextureID texture = getTextureID();
			return texture == null ? 0 : (int) (texture.getWidth() * MathFunc.abs(uEnd - uStart));
		}
	}

	public final boolean hasScale9Border() {
		return scale9Insets.hasBorder();
	}

	/**
	 * Throws if either dimension is already fixed, so the size can be set only once, and only on a
	 * sprite built without one, such as by the texture-only constructors.
	 */
	public final void setSizeOnLoad(int width, int height) throws IllegalStateException {
		if(fixedWidth > 0 || fixedHeight > 0) {
			throw new IllegalStateException();
		}
		fixedWidth = width;
		fixedHeight = height;
	}
	
}
