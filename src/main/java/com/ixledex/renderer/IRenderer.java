package com.ixledex.renderer;

/**
 * Draws one kind of object with the state the {@link Renderer} has set up.
 *
 * @param <R> the type of the rendered objects
 */
public interface IRenderer<R>
{
	void render(R object);
}
