package com.ixledex.renderer.deferred;

import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SamplerState;
import com.ixledex.renderer.Shapes;
import com.ixledex.shader.Shader;

/**
 * Full-screen pass: draws a quad covering -1..1 in x and y with the given shader, reading the
 * textures bound in {@link #samplerState}. Subclasses set their uniforms and samplers, then call
 * {@link #render(Renderer)}.
 */
public abstract class Compositor implements IDestroyable
{
	protected final Shader			shader;
	protected final SamplerState	samplerState;
	private final Batch				quad;

	public Compositor(Shader shader)
	{
		this.shader = shader;
		this.samplerState = new SamplerState();
		this.quad = Batch.newPersistent();
		Shapes.createQuadZ(this.quad, 2, 2, 0, 0, new Vec3(-1, -1, 0), false, null);
	}

	/**
	 * Loads the shader; a shader that fails to load is unloaded again and nothing is drawn.
	 */
	public void init(IGL gl)
	{
		if(shader != null && !shader.load(gl))
		{
			shader.unload(gl);
		}
	}

	@Override
	public void destroy(IGL gl)
	{
		quad.free();
		quad.destroy(gl);
		if(shader != null)
		{
			shader.unload(gl);
		}
	}

	/**
	 * Draws the quad without depth test or depth write. The samplers are unbound afterwards.
	 */
	public void render(Renderer renderer)
	{
		renderer.getSamplerState().bindSamplers(samplerState);
		renderer.setRenderState(RenderState.RENDERSTATE_DEPTH_NOTEST_NOWRITE);
		if(shader != null && shader.isLoaded())
		{
			renderer.render(quad, null, shader, 1);
		}
		renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
		renderer.getSamplerState().unbindSamplers(samplerState);
		samplerState.unbindSamplers();
	}
}
