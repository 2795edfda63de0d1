package com.ixledex.renderer;

import com.ixledex.texture.TextureID;

import java.util.HashMap;

/**
 * Named texture sampler bindings.
 */
public final class SamplerState
{
	/**
	 * One texture per sampler name. Binding a name again replaces its texture.
	 */
	private final HashMap<String, TextureID> bindings;
	
	public SamplerState()
	{
		bindings = new HashMap<String, TextureID>();
	}
	
	public final void bindSampler(String name, TextureID id)
	{
		bindings.put(name, id);
	}

	/**
	 * Bind given state's texture assignments for this state. Given bindings replace existing bindings.
	 */
	public final void bindSamplers(SamplerState samplerState)
	{
		bindings.putAll(samplerState.bindings);
	}
	
	/**
	 * @return	Set of texture bindings associated with this sampling state.
	 */
	public final HashMap<String, TextureID> samplers()
	{
		// Returns the live map, so changes made through it alter this state.
		return bindings;
	}

	protected final void set(SamplerState samplerState)
	{
		// Cleared first so names missing from the given state are dropped rather than kept.
		bindings.clear();
		bindings.putAll(samplerState.bindings);
	}

	public final void unbindSampler(String textureName)
	{
		bindings.remove(textureName);
	}

	/**
	 * Clear all texture bindings.
	 */
	public final void unbindSamplers()
	{
		bindings.clear();
	}

	/**
	 * Remove given state's texture assignments for this state.
	 */
	public final void unbindSamplers(SamplerState samplerState)
	{
		// Removes by name only, whatever texture the given state binds to it.
		if(!samplerState.bindings.isEmpty())
		{
			for(String texture : samplerState.bindings.keySet())
			{
				bindings.remove(texture);
			}
		}
	}
}
