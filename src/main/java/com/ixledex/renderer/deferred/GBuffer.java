package com.ixledex.renderer.deferred;

import com.ixledex.opengl.GLEnums.Attachment;
import com.ixledex.opengl.GLEnums.DataType;
import com.ixledex.opengl.GLEnums.Format;
import com.ixledex.opengl.GLEnums.InternalFormat;
import com.ixledex.opengl.IGL;

/**
 * Builds the G-buffer that the MRT surface types write: Color0 holds the diffuse color with the
 * specular intensity in alpha, Color1 the packed normal (xy) and the eye-space depth (z), the
 * optional Color2 the screen-space derivatives of the eye depth, and Depth the depth buffer.
 */
public final class GBuffer
{
	private final boolean	derivative;
	private final boolean	depthTexture;

	public GBuffer()
	{
		this(false, false);
	}

	/**
	 * @param derivative add the derivative target (Color2)
	 * @param depthTexture keep depth in a texture that can be sampled, else in a renderbuffer
	 */
	public GBuffer(boolean derivative, boolean depthTexture)
	{
		this.derivative = derivative;
		this.depthTexture = depthTexture;
	}

	/**
	 * The framebuffer still needs {@link Framebuffer#init(IGL, int, int)} with its size.
	 */
	public final Framebuffer create(IGL gl)
	{
		final Framebuffer fb = new Framebuffer();

		fb.attach(gl, new RenderTarget(RenderTarget.Type.Texture, Format.RGBA, DataType.UByte), Attachment.Color0);
		fb.attach(gl, new RenderTarget(RenderTarget.Type.Texture, Format.RGBA, DataType.Float, InternalFormat.RGBA16f),
				Attachment.Color1);
		if(derivative)
		{
			fb.attach(gl, new RenderTarget(RenderTarget.Type.Texture, Format.RG, DataType.Float, InternalFormat.RG16f),
					Attachment.Color2);
			fb.setMRTAttachments(new Attachment[] { Attachment.Color0, Attachment.Color1, Attachment.Color2 });
		}
		else
		{
			fb.setMRTAttachments(new Attachment[] { Attachment.Color0, Attachment.Color1 });
		}
		if(depthTexture)
		{
			fb.attach(gl, new RenderTarget(RenderTarget.Type.Texture, Format.Depth, DataType.UInt), Attachment.Depth);
		}
		else
		{
			fb.attach(gl, new RenderTarget(RenderTarget.Type.RenderBuffer, Format.Depth, DataType.UInt, InternalFormat.D16),
					Attachment.Depth);
		}

		return fb;
	}

	public static RenderTarget getDepth(Framebuffer fb)
	{
		return fb.getRenderTarget(Attachment.Depth);
	}

	public static RenderTarget getDiffuseSpec(Framebuffer fb)
	{
		return fb.getRenderTarget(Attachment.Color0);
	}

	public static RenderTarget getNormalPos(Framebuffer fb)
	{
		return fb.getRenderTarget(Attachment.Color1);
	}

	public static RenderTarget getDerivative(Framebuffer fb)
	{
		return fb.getRenderTarget(Attachment.Color2);
	}
}
