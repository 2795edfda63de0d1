package com.ixledex.material.graph.compiler;

import com.ixledex.util.Array;

import java.util.HashMap;

/**
 * A {@link CodeBlock} is part of a {@link Block}. It represents either its
 * vertex shader part or its fragment shader part.
 * 
 */
public final class CodeBlock
{

    /**
     * A list of GLSL structures defined by this {@link CodeBlock}.
     */
    public final Array<String> structures;
    /**
     * A list of GLSL functions defined by this {@link CodeBlock}.
     */
    public final Array<String> functions;
    /**
     * A list of GLSL declarations defined by this {@link CodeBlock}.
     */
    public final Array<String> declarations;
    /**
     * A list of {@link Block}s on which this block depends.
     */
    public final Array<Block> blocks;
    /**
     * A list of name of variable, or expression that is included in this
     * {@link Block}.
     */
    public final Array<String> variables;
    /**
     * A list of attributes used by this {@link CodeBlock}.
     */
    public final HashMap<String, String> attributes;
    /**
     * A list of uniforms used by this {@link CodeBlock}.
     */
    public final HashMap<String, String> uniforms;
    /**
     * A list of varying variables defined by this {@link CodeBlock}.
     */
    public final Array<String> varyings;
    /**
     * A list of outputs of this {@link CodeBlock}.
     */
    public final Array<Output> outputs;
    /**
     * A list of language extensions used by this {@link CodeBlock}.
     */
    public final Array<String> extensions;
    /**
     * A list of language versions used by this {@link CodeBlock}.
     */
    public final Array<Integer> versions;

    /**
     * Code that has been delivered. Either {@link #code} or {@link #lazyCode}
     * is null.
     */
    private final String code;
    /**
     * Code that will be delivered when needed. Either {@link #code} or
     * {@link #lazyCode} is null.
     */
    private final LazyCode lazyCode;

    /**
     * Create a new {@link CodeBlock} whose code will be delivered later.
     * 
     * @param lazyCode
     *            The {@link LazyCode} object whose
     *            {@link LazyCode#getCode(com.ixledex.material.graph.compiler.Compiler, Block, ShaderScope)}
     *            will deliver the code.
     */
    public CodeBlock(LazyCode lazyCode)
    {
	// Each public constructor passes null for the other source, so exactly one of code and
	// lazyCode is set.
	this(lazyCode, null);
    }

    private CodeBlock(LazyCode lazy, String code)
    {
	this.code = code;
	this.lazyCode = lazy;
	this.structures = new Array<String>();
	this.functions = new Array<String>();
	this.declarations = new Array<String>(0);
	this.blocks = new Array<Block>(0);
	this.variables = new Array<String>(0);
	this.attributes = new HashMap<String, String>(0);
	this.uniforms = new HashMap<String, String>(0);
	this.varyings = new Array<String>(0);
	this.outputs = new Array<Output>(0);
	this.extensions = new Array<String>(0);
	this.versions = new Array<Integer>(0);
    }

    /**
     * Create a new {@link CodeBlock} with the given code.
     * 
     * @param code
     *            The snippet of GLSL code represented by this {@link CodeBlock}
     *            .
     */
    public CodeBlock(String code)
    {
	this(null, code);
    }

    public final void dependsOn(Compiler compiler, Block block)
    {
	// Null is refused before anything is added, so blocks and variables never receive an entry for
	// it.
	if (block == null)
	    throw new IllegalArgumentException();

	blocks.add(block);
	// The variable name is looked up when the dependency is recorded and is stored next to any
	// names added directly to variables.
	Variable variable = compiler.getVariable(block);
	variables.add(variable.name);
    }

    /**
     * Get a snippet of GLSL code that represents this {@link CodeBlock}.
     * 
     * @param compiler
     *            The {@link Compiler} that is compiling this graph.
     * @param scope
     *            The {@link ShaderScope} of the delivered code. Must be
     *            {@link ShaderScope#Vertex} or {@link ShaderScope#Fragment}
     *            when the code is delivered lazily.
     * @return A snippet of GLSL code representing this {@link CodeBlock}.
     */
    public final String getCode(Compiler compiler, Block self, ShaderScope scope)
    {
	// Lazy code is generated on every call rather than cached.
	if (this.lazyCode != null)
	{
	    // Lazy code needs a concrete scope, so Both or null is rejected; plain code below is
	    // returned for any scope.
	    if (scope != ShaderScope.Vertex && scope != ShaderScope.Fragment)
		throw new IllegalArgumentException();

	    return this.lazyCode.getCode(compiler, self, scope);
	}

	return code;
    }

    /**
     * Get a list of global declaration lines (the varyings) of this
     * {@link CodeBlock}.
     * 
     * @param lines
     *            The output list of lines.
     * @throws NullPointerException
     *             Thrown if lines is null.
     */
    protected final void getGlobalDeclarations(Array<String> lines)
    {
	// Only varyings count as global, because they are shared between the vertex and fragment
	// stages.
	lines.addAll(this.varyings);
    }

    /**
     * Get a list of declarations (varyings, uniforms, temporary variables) used
     * by this {@link CodeBlock}, in the same total order.
     * 
     * @param lines
     *            The output list of declarations for this {@link CodeBlock}.
     * @throws NullPointerException
     *             Thrown if lines is null.
     */
    protected final void getLocalDeclarations(Array<String> lines)
    {
	// The order is varyings, then uniform names, then declarations. Uniforms come from a HashMap,
	// so their relative order is not defined, and only the keys are emitted.
	lines.addAll(this.varyings);
	lines.addAll(this.uniforms.keySet());
	lines.addAll(this.declarations);
    }

    /**
     * Get the variable name of the varying variable. Only one must exist,
     * otherwise an internal error occurred.
     * 
     * @return The variable name of the varying variable.
     * @throws CompilerException
     *             Thrown if there is not exactly one varying variable exactly.
     */
    public final String varying()
    {
	// Zero varyings and more than one varying both count as an internal error.
	if (varyings.size() != 1)
	    throw new CompilerException("Internal error");
	return varyings.get(0);
    }

    /**
     * Create a copy of this {@link CodeBlock}, except it uses the given GLSL
     * code block. Other lists are shallow-copied, but this {@link CodeBlock}
     * must not be tampered after this call, because items in each list are
     * shared with the new {@link CodeBlock}.
     * 
     * @param code
     *            The snippet of GLSL code represented by this
     *            {@link CodeBlock}.
     * @return The newly created {@link CodeBlock}.
     */
    public final CodeBlock withCode(String code)
    {
	// The copy always holds plain code, even when this block is lazy, so lazyCode is not carried
	// over.
	CodeBlock block = new CodeBlock(code);
	block.structures.addAll(this.structures);
	block.functions.addAll(this.functions);
	block.declarations.addAll(this.declarations);
	block.blocks.addAll(this.blocks);
	block.variables.addAll(this.variables);
	// Attribute and uniform entries are copied key by key, and entries with the same key are kept
	// once.
	block.attributes.putAll(this.attributes);
	block.uniforms.putAll(this.uniforms);
	block.varyings.addAll(this.varyings);
	block.outputs.addAll(this.outputs);
	block.extensions.addAll(this.extensions);
	block.versions.addAll(this.versions);
	return block;
    }
}
