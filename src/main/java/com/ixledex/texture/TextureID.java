package com.ixledex.texture;

import com.ixledex.opengl.IGL;

import java.util.Objects;

/**
 * Values of an OpenGL texture.
 *
 */

public final class TextureID 
	implements Comparable<TextureID> {
	
	
	
	/**
	 * @see TextureID#getAlphaChannelMode()
	 * 
	 *
	 */
	public static enum AlphaMode{
		
		No,
		AlphaTest,
		AlphaBlend,
		Additive,
		AdditiveMax;
		
		
		
		/**
		 * Whether is {@link #AlphaBlend}, {@link #Additive} or {@link #AdditiveMax} mode.
		 * @return
		 */
		public final boolean isBlend() {
			
			// No and AlphaTest are the only modes that are not blends.
			return this == AlphaBlend || this == Additive || this == AdditiveMax;
		}
	}
	
	
	
	
	/** @see TextureID#getRgbChannelMode()*/
	public static enum RgbMode{
		
		No,
		BlackWhite,
		Grey,
		Rgb
	}
	
	
	

	
	
		
	
	/** @see #bind(IGL)*/
	public final int target;
	
	/** @see #bind(IGL)*/
	public final int id;
	
	
	
	/**
	 * Can be changed through set(String,int,int). compareTo orders by it, so change it only while
	 * the object is not held in a sorted collection.
	 */
	private String name;
	
	
	/** Texture format. */
	private int format;
	
	/** Size in bytes. */
	private int sizeInBytes;


	private final RgbMode rgbChannelMode;
	private final AlphaMode alphaChannelMode;
	
	/** Default: 0, something needs to be set! */
	private int width, height, depth;
	
	


	
	
	
	
	
	
	/**
	 * Constructor
	 * 
	 * @param name
	 * @param id
	 * @param texTarget
	 * @param width
	 * @param height
	 * @param depth
	 * @param rgbChannelMode
	 * @param alphaChannelMode
	 * @see #name
	 * @see #id
	 * @see #target
	 * @see #width
	 * @see #height
	 * @see #depth
	 * @see #rgbChannelMode
	 * @see #alphaChannelMode
	 */
	public TextureID(	String name,
						int id,
						int texTarget,
						int width,
						int height,
						int depth,
						RgbMode rgbChannelMode,
						AlphaMode alphaChannelMode ) {
		
		this.name = name;
		this.id = id;
		this.target = texTarget;
		
		this.width = width;
		this.height = height;
		this.depth = depth;

		this.rgbChannelMode = rgbChannelMode;
		this.alphaChannelMode = alphaChannelMode;
	}





	

	/**
	 * Compares texture name! (lexicographically)
	 * 
	 */
	@Override
	public final int compareTo(TextureID tex) {
		
		// Orders by name only, while equals compares most fields, so this can return 0 for objects
		// that are not equal. A null name throws here, whereas equals tolerates it.
		return this.name.compareTo( tex.name );
	}

	/**
	 * Compares everything of other texture.
	 */
	@Override
	public final boolean equals(Object obj) {
		
		boolean b = false;
		
		if( this == obj ) {
		
			b = true;
		}
		else if( obj != null && getClass() == obj.getClass() ) {
		
			final TextureID other = (TextureID)obj;
			
			b = false;
			
			// sizeInBytes is left out of the comparison.
			if( Objects.equals( this.name, other.name ) && 
				this.id == other.id &&
				this.target == other.target &&
				
				this.format == other.format &&
				
				this.width == other.width &&
				this.height == other.height &&
				this.depth == other.depth &&
				
				this.rgbChannelMode == other.rgbChannelMode &&
				this.alphaChannelMode == other.alphaChannelMode ) {

				b = true;
			}
		}
		
		return b;
	}

	/**
	 * Hash over the fields that cannot change, consistent with {@link #equals(Object)}.
	 */
	@Override
	public final int hashCode() {
		
		return Objects.hash( this.id, this.target, this.rgbChannelMode, this.alphaChannelMode );
	}

	
	/**
	 * Get {@link #alphaChannelMode}
	 * @return
	 */
	public final AlphaMode getAlphaChannelMode() {
		
		return alphaChannelMode;
	}

	/**
	 * Get {@link #depth}
	 * @return
	 */
	public final int getDepth() {
		
		return depth;
	}


	/**
	 * Get {@link #format}
	 * @return
	 */
	public final int getFormat() {
		
		return format;
	}

	/**
	 * Get {@link #height}
	 * @return
	 */
	public final int getHeight() {
		
		return height;
	}

	/**
	 * Get {@link #name}
	 * @return
	 */
	public final String getName() {
		
		return name;
	}

	/**
	 * Get {@link #rgbChannelMode}
	 * @return
	 */
	public final RgbMode getRgbChannelMode() {
		
		return rgbChannelMode;
	}

	/**
	 * Get {@link #sizeInBytes}
	 * @return
	 */
	public final int getSizeInBytes() {
		
		return sizeInBytes;
	}

	/**
	 * Get {@link #width}
	 * @return
	 */
	public final int getWidth() {
		
		return width;
	}




	/**
	 * Whether the texture have alpha which is 
	 * either stored as {@link AlphaMode#AlphaBlend},
	 * {@link AlphaMode#AlphaTest}, {@link AlphaMode#Additive}
	 * or {@link AlphaMode#AdditiveMax} 
	 * @return
	 */
	public final boolean hasAlphaChannel() {
		
		return this.alphaChannelMode != AlphaMode.No;
	}

	
	/**
	 * Whether the is any color present, which 
	 * includes BlackWhite and greyScale values
	 * @return
	 */
	public final boolean hasRgbChannel() {
		
		return this.rgbChannelMode != RgbMode.No;
	}
	
	
	
	
	
	/**
	 * Set this Texture as active one before rendering. 
	 * (binding)
	 * @param igl
	 */
	public final void bind( IGL igl ) {
			
		// unbind clears the same target by binding 0.
		igl.glBindTexture(this.target, this.id);
	}
	

	/**
	 * Whether the texture is not {@link RgbMode#Rgb}.
	 * @return
	 */
	public final boolean isGreyScale() {
		
		// No, BlackWhite and Grey all count as grey scale.
		return this.rgbChannelMode != RgbMode.Rgb;
	}
	
	
	/**
	 * Format is {@link AlphaMode#AlphaBlend}.
	 * @return
	 */
	public final boolean isAlphaBlendChannel() {
		
		return this.alphaChannelMode == AlphaMode.AlphaBlend;
	}
	
	/**
	 * Format is {@link AlphaMode#AlphaTest}.
	 * @return
	 */
	public final boolean isAlphaTestChannel() {
		
		return this.alphaChannelMode == AlphaMode.AlphaTest;
	}

	

	/**
	 * Set {@link #name}, {@link #width} and {@link #height}
	 * 
	 */
	public final void set(		String name,
									int width,
									int height ) {
	
		// format, sizeInBytes, depth and the modes stay unchanged.
		this.name = name;
		
		this.width = width;
		this.height = height;
	}

	

	/**
	 * Define {@link #format} and {@link #sizeInBytes}
	 * @param format
	 * @param sizeInBytes
	 */
	protected final void setFormatAndSize(int format, int sizeInBytes) {
		
		this.format = format;
		this.sizeInBytes = sizeInBytes;
	}
	

	/**
	 * Get {@link #name}
	 * @return
	 */
	@Override
	public final String toString() {
		
		return this.name;
	}
	
	
	/**
	 * Set this Texture no active one.
	 * @param igl
	 */
	public final void unbind( IGL igl ) {
		
		igl.glBindTexture(this.target, 0);
	}


}
