package com.ixledex.material.graph.compiler;

import com.ixledex.util.Array;

public final class Block
{
	/**
	 * The vertex code.
	 */
	public CodeBlock vertex = null;
	/**
	 * The fragment code.
	 */
	public CodeBlock fragment = null;
	/**
	 * A list of user-defined uniforms used by this block.
	 */
	public final Array<Uniform> userUniforms = new Array<Uniform>(0);
	/**
	 * A list of attributes used by this block.
	 */
	public final Array<Attribute> userAttributes = new Array<Attribute>(0);

	/**
	 * An alternative to this {@link Block}. If set, this {@link Block} is no
	 * longer supposed to be accessed.
	 * <p>
	 * Accessing something which has an alternative causes an exception to be
	 * thrown.
	 * <p>
	 * Package-reserved.
	 */
	protected Block alternative = null;

	/**
	 * Get a list of declaration lines of this block.
	 * 
	 * @param compiler
	 *            The {@link Compiler} that is compiling this graph.
	 * @param lines
	 *            The output list of lines.
	 * @param isVertex
	 *            Selects whether the vertex code contributes its local
	 *            declarations and the fragment code its global ones, or the
	 *            other way round.
	 * @throws IllegalStateException
	 *             Thrown if the code of this {@link Block} is no longer
	 *             supposed to be accessed (if this {@link Block} has an
	 *             alternative).
	 * @throws NullPointerException
	 *             Thrown if lines is null.
	 */
	protected final void getDeclarations(Compiler compiler, Array<String> lines, boolean isVertex)
	{
		// Access is refused only when the alternative is active in the compilation the given
		// compiler is running.
		if (compiler.isBlockActif(alternative))
			throw new IllegalStateException();

		// Varyings are emitted by both local and global declarations, so with isVertex true the
		// vertex half gives varyings, uniform names and declarations, while the fragment half
		// gives only its varyings; false swaps the halves.
		if (isVertex)
		{
			// Either half may be null, and a missing half adds no lines.
			if (vertex != null)
				vertex.getLocalDeclarations(lines);
			if (fragment != null)
				fragment.getGlobalDeclarations(lines);
		}
		else
		{
			if (vertex != null)
				vertex.getGlobalDeclarations(lines);
			if (fragment != null)
				fragment.getLocalDeclarations(lines);
		}
	}

	/**
	 * Get a list of global declaration lines of both the vertex and the
	 * fragment code.
	 * 
	 * @param compiler
	 *            The {@link Compiler} that is compiling this graph.
	 * @param lines
	 *            The output list of lines.
	 * @throws IllegalStateException
	 *             Thrown if the code of this {@link Block} is no longer
	 *             supposed to be accessed (if this {@link Block} has an
	 *             alternative).
	 * @throws NullPointerException
	 *             Thrown if lines is null.
	 */
	protected final void getGlobalDeclarations(Compiler compiler, Array<String> lines)
	{
		if (compiler.isBlockActif(alternative))
			throw new IllegalStateException();

		if (vertex != null)
			vertex.getGlobalDeclarations(lines);
		if (fragment != null)
			fragment.getGlobalDeclarations(lines);
	}

	/**
	 * Create a new {@link Block} with the given {@link #vertex} and
	 * {@link #fragment} codes.
	 * <p>
	 * The new {@link Block} will have the same {@link Attribute}s and
	 * {@link Uniform}s as this {@link Block}.
	 * 
	 * @param vertex
	 *            The vertex shader code that will replace the vertex code
	 *            {@link #vertex} of this {@link Block}. If null, the new block
	 *            has no vertex code.
	 * @param fragment
	 *            The fragment shader code that will replace the fragment code
	 *            {@link #fragment} of this {@link Block}. If null, the new
	 *            block has no fragment code.
	 * @return The newly created {@link Block}.
	 */
	public final Block withCode(String vertex, String fragment)
	{
		// The new block starts with no alternative.
		Block block = new Block();
		// A non-null argument needs the matching half of this block to exist, because that half is
		// the copy source; otherwise this throws NullPointerException.
		if (vertex != null)
			block.vertex = this.vertex.withCode(vertex);
		if (fragment != null)
			block.fragment = this.fragment.withCode(fragment);
		// The lists are new, but the Uniform and Attribute objects in them are shared with this
		// block.
		block.userUniforms.addAll(userUniforms);
		block.userAttributes.addAll(userAttributes);
		return block;
	}
}
