package com.ixledex.renderer;

import com.ixledex.math.Color4;
import com.ixledex.texture.TextureID;

/**
 * Render state applied by {@link Renderer#setRenderState(RenderState)} on the next render calls:
 * blending, face culling, depth test and write, and the color that replaces the GL color.
 */
public final class RenderState
{
	/**
	 * Faces to cull.
	 */
	public enum Cull
	{
		NONE,
		FRONT,
		BACK,
		BOTH;

		/**
		 * Both flags give BOTH, neither gives NONE.
		 */
		public static Cull of(boolean front, boolean back)
		{
			if(front)
			{
				return back ? BOTH : FRONT;
			}
			else
			{
				return back ? BACK : NONE;
			}
		}
	}

	/**
	 * No blending, no culling, depth test and depth write on.
	 */
	public static final RenderState	RENDERSTATE_DEFAULT					= new RenderState();
	public static final RenderState	RENDERSTATE_DEPTH_NOTEST			= new RenderState().setDepth(false, true);
	public static final RenderState	RENDERSTATE_DEPTH_NOTEST_NOWRITE	= new RenderState().setDepth(false, false);

	public TextureID.AlphaMode		blending	= TextureID.AlphaMode.No;
	public Cull						cull		= Cull.NONE;
	public boolean					depthTest	= true;
	public boolean					depthWrite	= true;
	public Color4					color		= new Color4(1, 1, 1, 1);

	private RenderState setDepth(boolean depthTest, boolean depthWrite)
	{
		this.depthTest = depthTest;
		this.depthWrite = depthWrite;
		return this;
	}
}
