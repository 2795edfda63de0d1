/*
 * Owns the GL storage for one framebuffer attachment: either a 2D texture (multisampled when more
 * than one sample is usable) or a renderbuffer, chosen once by Type. init allocates or resizes
 * that storage, reusing an existing GL id and skipping work when the size is unchanged. attach and
 * dettach act on whichever framebuffer is currently bound, so the caller must bind it first.
 * Format, DataType and an optional InternalFormat select the GL formats and also drive the byte
 * estimate in getMemoryUsage.
 */
package com.ixledex.renderer.deferred;

import com.ixledex.math.MathFunc;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLEnums.Attachment;
import com.ixledex.opengl.GLEnums.DataType;
import com.ixledex.opengl.GLEnums.Format;
import com.ixledex.opengl.GLEnums.InternalFormat;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureLoader;

public final class RenderTarget implements IDestroyable
{
	public enum Type
	{
		Texture,
		RenderBuffer;
	}
	
	private static final int FRAMEBUFFER = 36160;
	private static final int RENDERBUFFER = 36161;
	private static final int TEXTURE_2D = 3553;
	private static final int TEXTURE_2D_MULTISAMPLE = 37120;
	private static final int TEXTURE_WRAP_S = 10242;
	private static final int TEXTURE_WRAP_T = 10243;
	private static final int TEXTURE_MAG_FILTER = 10240;
	private static final int TEXTURE_MIN_FILTER = 10241;
	private static final int CLAMP_TO_EDGE = 33071;
	private static final int LINEAR = 9729;
	private static final int DEPTH_COMPONENT = 6402;
	private static final int ALPHA = 6406;
	private static final int RGBA = 6408;
	private static final int LUMINANCE_ALPHA = 6410;
	
	private final Type type;
	/**
	 * Clamped to at least 1 here, and at init further capped to the driver maximum.
	 */
	private final int samples;
	
	private final Format format;
	private final DataType dataType;
	/**
	 * May be null; init then passes the format enum as the internal format.
	 */
	private final InternalFormat internalFormat;
	
	/**
	 * A renderBufferId of 0 means no renderbuffer exists; width and height stay -1 until a
	 * successful init.
	 */
	private int renderBufferId, width = -1, height = -1;
	
	private TextureID texture;
	
	public RenderTarget(Type type, Format format, DataType dataType)
	{
		this(type, format, dataType, null);
	}
	
	public RenderTarget(Type type, Format format, DataType dataType, InternalFormat internalFormat)
	{
		this(type, format, dataType, internalFormat, 1);
	}

	public RenderTarget(Type type, Format format, DataType dataType, InternalFormat internalFormat, int samples)
	{
		texture = null;
		this.type = type;
		this.format = format;
		this.dataType = dataType;
		this.internalFormat = internalFormat;
		this.samples = MathFunc.max(samples, 1);
	}
	
	/**
	 * Float targets need the textureFloat extension; other data types are always accepted.
	 */
	private final boolean isSupported(IGL igl)
	{
		if(dataType == DataType.Float && !igl.isSupported(GLApiExt.textureFloat))
			return false;
		return true;
	}
	
	/**
	 * Uses texture.target rather than a fixed target, so a multisampled texture is attached with
	 * its own target; throws if init has not succeeded.
	 */
	protected final void attach(IGL igl, Attachment attachment)
	{
		if(!isValid())
			throw new IllegalStateException();
		int glAttachment = attachment.getGLEnum();
		if(isTexture())
			igl.glFramebufferTexture2D(FRAMEBUFFER, glAttachment, texture.target, texture.id, 0);
		else igl.glFramebufferRenderbuffer(FRAMEBUFFER, glAttachment, RENDERBUFFER, renderBufferId);
	}
	
	@Override
	public final void destroy(IGL igl)
	{
		if(texture != null)
		{
			igl.glDeleteTexture(texture.id);
			texture = null;
		}
		if(renderBufferId != 0)
		{
			igl.glDeleteRenderbuffer(renderBufferId);
			renderBufferId = 0;
		}
	}
	
	/**
	 * Clears the attachment point by binding object 0; it needs no valid storage, so it is safe to
	 * call before init.
	 */
	protected final void dettach(IGL igl, Attachment attachment)
	{
		int glAttachment = attachment.getGLEnum();
		if(isTexture())
			igl.glFramebufferTexture2D(FRAMEBUFFER, glAttachment, TEXTURE_2D, 0, 0);
		else igl.glFramebufferRenderbuffer(FRAMEBUFFER, glAttachment, RENDERBUFFER, 0);
	}

	public final DataType getDataType()
	{
		return dataType;
	}
	
	public final Format getFormat()
	{
		return format;
	}
	
	public final int getHeight()
	{
		return height;
	}
	
	public final InternalFormat getInternalFormat()
	{
		return internalFormat;
	}
	
	/**
	 * Returns 0 until init has succeeded. Example: RGBA, UByte, 1920x1080, 1 sample gives
	 * 4*1920*1080*1*1 = 8294400 bytes.
	 */
	public final int getMemoryUsage()
	{
		int usage = 0;
		if(isValid())
		{
			final int dimSize;
			switch(format)
			{
				case Alpha:
				case Luminance:
				case Red:
				{ 
					dimSize = 1;
				} break;
				case LuminanceAlpha:
				case RG:
				{
					dimSize = 2;
				} break;
				case RGB:
				{
					dimSize = 3;
				} break;
				case RGBA:
				{
					dimSize = 4;
				} break;
				case Depth:
				{
					// A depth target with no internal format is counted as D32, 4 bytes; other
					// depth internal formats count as 3 bytes.
					InternalFormat check = internalFormat != null? internalFormat : InternalFormat.D32; 
					switch(check)
					{
						case D32: { dimSize = 4; } break;
						case D16: { dimSize = 2; } break;
						default:
						{
							dimSize = 3;
						} break;
					}
				} break;
				default:
				{
					dimSize = 0;
				} break;
			}
			final int pixelSize;
			switch(dataType)
			{
				case Byte:
				case UByte:
				{ 
					pixelSize = 1;
				} break;
				case UShort:
				{
					pixelSize = 2;
				} break;
				case UInt:
				{
					pixelSize = 4;
				} break;
				case Float:
				{
					// Half-float internal formats count 2 bytes per channel; null or any other
					// float format counts 4.
					InternalFormat check = internalFormat != null? internalFormat : InternalFormat.R32f;
					switch(check)
					{
						case R16f:
						case RG16f:
						case RGB16f:
						case RGBA16f:
						{
							pixelSize = 2;
						} break;
						default:
						{
							pixelSize = 4;
						} break;
					}
				} break;
				default:
				{
					pixelSize = 0;
				} break;
			}
			// All factors are ints, so a very large product wraps, e.g. RGBA Float 4096x4096 with
			// 8 samples is 2^31 bytes.
			usage += dimSize * width * height * pixelSize * samples;
		}
		return usage;
	}
	
	public final int getRenderBuffer()
	{
		if(!isRenderBuffer())
			throw new IllegalStateException();
		return renderBufferId;
	}
	
	public final int getSamples()
	{
		return samples;
	}
	
	public final TextureID getTexture()
	{
		if(!isTexture())
			throw new IllegalStateException();
		return texture;
	}
	
	public final Type getType()
	{
		return type;
	}
	
	public final int getWidth()
	{
		return width;
	}
	
	public final boolean init(IGL igl, int width, int height)
	{
		final int type, format, internalFormat;
		type = dataType.getGLEnum();
		format = this.format.getGLEnum();
		// -1 marks no internal format; each allocation below then falls back to the format enum.
		internalFormat = this.internalFormat == null? -1 : this.internalFormat.getGLEnum();
		if(isTexture())
		{
			if(texture != null && this.width == width && this.height == height)
				return true;
			if(!isSupported(igl))
				return false;
			
			// If the driver maximum is 1, a request for 4 samples gives maxSamples 1 and a plain
			// 2D texture.
			int maxSamples = MathFunc.min(samples, TextureLoader.getMaxSamples(igl));
			boolean multisample = maxSamples > 1;
			
			int texId;
			int target;
			// An existing texture keeps its original target, so a resize never switches between
			// multisample and plain storage.
			if(texture == null)
			{
				texId = igl.glGenTexture();
				target = multisample? TEXTURE_2D_MULTISAMPLE : TEXTURE_2D;
			}
			else
			{
				texId = texture.id;
				target = texture.target;
			}
			igl.glBindTexture(target, texId);
			if(multisample)
				igl.glTexImage2DMultisample(target, maxSamples, internalFormat != -1? internalFormat : format, width, height, false);
			else
			{
				// Null data allocates uninitialized storage; clamp-to-edge and linear filtering
				// are set each time the texture is allocated.
				igl.glTexImage2D(target, 0, internalFormat != -1? internalFormat : format, width, height, 0, format, type, null);
				igl.glTexParameter(target, TEXTURE_WRAP_S, CLAMP_TO_EDGE);
				igl.glTexParameter(target, TEXTURE_WRAP_T, CLAMP_TO_EDGE);
				
				igl.glTexParameter(target, TEXTURE_MAG_FILTER, LINEAR);
				igl.glTexParameter(target, TEXTURE_MIN_FILTER, LINEAR);
			}
			igl.glBindTexture(target, 0);
			
			// Depth formats are tagged Grey; alpha, luminance-alpha and RGBA formats are tagged
			// for alpha blending.
			texture = new TextureID(null, texId, target, width, height, 1, format == DEPTH_COMPONENT? TextureID.RgbMode.Grey : TextureID.RgbMode.Rgb, format == ALPHA || format == LUMINANCE_ALPHA || format == RGBA? TextureID.AlphaMode.AlphaBlend : TextureID.AlphaMode.No);
		}
		else
		{
			if(renderBufferId != 0 && this.width == width && this.height == height)
				return true;
			if(!isSupported(igl))
				return false;
			
			// The renderbuffer id is generated once; on a resize only its storage is respecified.
			if(renderBufferId == 0)
				renderBufferId = igl.glGenRenderbuffer();
			igl.glBindRenderbuffer(RENDERBUFFER, renderBufferId);
			
			int maxSamples = MathFunc.min(samples, TextureLoader.getMaxSamples(igl));
			if(maxSamples > 1)
				igl.glRenderbufferStorageMultisample(RENDERBUFFER, maxSamples, internalFormat != -1? internalFormat : format, width, height);
			else igl.glRenderbufferStorage(RENDERBUFFER, internalFormat == -1? format : internalFormat, width, height);
			
			igl.glBindRenderbuffer(RENDERBUFFER, 0);
		}
		// The size is recorded only after allocation, so a failed support check leaves the old
		// size and storage in place.
		this.width = width;
		this.height = height;
		return true;
	}
	
	public final boolean isRenderBuffer()
	{
		return !isTexture();
	}
	
	public final boolean isTexture()
	{
		return type == Type.Texture;
	}
	
	public final boolean isValid()
	{
		if(isTexture())
			return texture != null;
		else return renderBufferId != 0;
	}
}
