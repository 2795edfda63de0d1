/*
 * Holds thirteen texture sampling and storage settings as a mutable value object. An instance is
 * filled either with the defaults of the no-argument constructor or with every value through the
 * full constructor. Setters return the same instance so calls can be chained, for example new
 * TextureParam().setMipmap(true).setLodBias(0.5f). clone() builds a separate object, while
 * set(param) overwrites this one in place. Both copy every field, so a new field has to be added
 * to the constructor, clone and set together or it will be silently dropped.
 */
package com.ixledex.texture;

public final class TextureParam implements Cloneable
{
	// ######################## Fields ######################## //
	private boolean mipmap;					// mipmap (default = false)
	private float anisotropicDegree;		// anisotropicDegree (default = 1)
	private int minFilter;					// minFilter (default = GL_NEAREST)
	private int magFilter;					// magFilter (default = GL_LINEAR)
	private int wrapS;						// wrapS (default = GL_REPEAT)
	private int wrapT;						// wrapT (default = GL_REPEAT)
	private int wrapR;						// wrapR (default = GL_REPEAT)
	private int target;						// target (default = GL_TEXTURE_2D)
	private int numChannelBits;				// numChannelBits (default = -1)
	private int alphaTestThreshold;			// alphaTestTH (default = 5)
	private int compression;				// compression (default = 0)
	private int compressionSwizzling;		// compressionSwizzling (default = 0)
	private float lodBias;					// lodBias (default = 0)
	
	////////////////////// Constructors ////////////////////// //
	public TextureParam()
	{
		// 9728 = GL_NEAREST, 9729 = GL_LINEAR, 10497 = GL_REPEAT, 3553 = GL_TEXTURE_2D
		this(false, 1, 9728, 9729, 10497, 10497, 10497, 3553, -1,
			5, 0, 0, 0.0f);
	}
	/**
	 * Arguments come in the same order as the field declarations. The no-argument constructor also
	 * runs through here, and its int literal 1 for anisotropicDegree widens to 1.0f. No value is
	 * range-checked or validated, so each one is stored exactly as given.
	 */
	public TextureParam(boolean mipmap, float anisotropicDegree, int minFilter, int magFilter,
		int wrapS, int wrapT, int wrapR, int target, int numChannelBits, int alphaTestThreshold,
		int compression, int compressionSwizzling, float lodBias)
	{
		// Set parameters
		this.mipmap = mipmap;
		this.anisotropicDegree = anisotropicDegree;
		this.minFilter = minFilter;
		this.magFilter = magFilter;
		this.wrapS = wrapS;
		this.wrapT = wrapT;
		this.wrapR = wrapR;
		this.target = target;
		this.numChannelBits = numChannelBits;
		this.alphaTestThreshold = alphaTestThreshold;
		this.compression = compression;
		this.compressionSwizzling = compressionSwizzling;
		this.lodBias = lodBias;
	}
	
	/////////////////////// Utilities //////////////////////// // 
	@Override
	public final TextureParam clone()
	{
		// Builds the copy through the full constructor instead of super.clone(), so no
		// CloneNotSupportedException has to be handled. Every field is a primitive, so the copy
		// shares no state with this instance and later setter calls on either one leave the other
		// unchanged.
		return new TextureParam(mipmap, anisotropicDegree, minFilter, magFilter, wrapS, wrapT,
			wrapR, target, numChannelBits, alphaTestThreshold, compression, compressionSwizzling,
				lodBias);
	}
	
	////////////////////// Get/Set methods /////////////////// // 
	public final int getAlphaTestThreshold()
	{
		return alphaTestThreshold;
	}
	public final float getAnisotropicDegree()
	{
		return anisotropicDegree;
	}
	public final int getCompression()
	{
		return compression;
	}
	public final int getCompressionSwizzling()
	{
		return compressionSwizzling;
	}
	public final float getLodBias()
	{
		return lodBias;
	}
	public final int getMagFilter()
	{
		return magFilter;
	}
	public final int getMinFilter()
	{
		return minFilter;
	}
	public final int getNumChannelBits()
	{
		return numChannelBits;
	}
	public final int getTarget()
	{
		return target;
	}
	public final int getWrapR()
	{
		return wrapR;
	}
	public final int getWrapS()
	{
		return wrapS;
	}
	public final int getWrapT()
	{
		return wrapT;
	}
	public final boolean isMipmap()
	{
		return mipmap;
	}
	/**
	 * Dereferences param directly, so a null argument throws NullPointerException. Passing this
	 * instance itself only assigns each field to itself. Returns this so the call can start a
	 * setter chain, for example target.set(source).setMipmap(false).
	 */
	public final TextureParam set(TextureParam param)
	{
		// Copy texture's parameters
		this.mipmap = param.mipmap;
		this.anisotropicDegree = param.anisotropicDegree;
		this.minFilter = param.minFilter;
		this.magFilter = param.magFilter;
		this.wrapS = param.wrapS;
		this.wrapT = param.wrapT;
		this.wrapR = param.wrapR;
		this.target = param.target;
		this.numChannelBits = param.numChannelBits;
		this.alphaTestThreshold = param.alphaTestThreshold;
		this.compression = param.compression;
		this.compressionSwizzling = param.compressionSwizzling;
		this.lodBias = param.lodBias;
		
		// Return
		return this;
	}
	/**
	 * Like every setter below, this stores the value without any check and returns this for
	 * chaining. A threshold of -3, for instance, is kept as -3.
	 */
	public final TextureParam setAlphaTestThreshold(int alphaTestThreshold)
	{
		this.alphaTestThreshold = alphaTestThreshold;
		return this;
	}
	public final TextureParam setAnisotropicDegree(float anisotropicDegree)
	{
		this.anisotropicDegree = anisotropicDegree;
		return this;
	}
	public final TextureParam setCompression(int compression)
	{
		this.compression = compression;
		return this;
	}
	public final TextureParam setCompressionSwizzling(int compressionSwizzling)
	{
		this.compressionSwizzling = compressionSwizzling;
		return this;
	}
	public final TextureParam setLodBias(float lodBias)
	{
		this.lodBias = lodBias;
		return this;
	}
	public final TextureParam setMagFilter(int magFilter)
	{
		this.magFilter = magFilter;
		return this;
	}
	public final TextureParam setMinFilter(int minFilter)
	{
		this.minFilter = minFilter;
		return this;
	}
	public final TextureParam setMipmap(boolean mipmap)
	{
		this.mipmap = mipmap;
		return this;
	}
	public final TextureParam setNumChannelBits(int numChannelBits)
	{
		this.numChannelBits = numChannelBits;
		return this;
	}
	public final TextureParam setTarget(int target)
	{
		this.target = target;
		return this;
	}
	public final TextureParam setWrapR(int wrapR)
	{
		this.wrapR = wrapR;
		return this;
	}
	public final TextureParam setWrapS(int wrapS)
	{
		this.wrapS = wrapS;
		return this;
	}
	public final TextureParam setWrapT(int wrapT)
	{
		this.wrapT = wrapT;
		return this;
	}
}
