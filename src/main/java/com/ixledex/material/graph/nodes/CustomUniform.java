/*
 * Graph node that copies a named uniform into an output variable. getBlock validates the name
 * before any code is built. It must be non-null and non-empty, must not start with "gl_" or equal
 * a listed GLSL keyword, and must be an ASCII identifier. A valid name yields a one-line
 * assignment and a user uniform entry on the Block. The node's result scope is Both, so the
 * requested scope goes with the code to Compiler.assignCodeWithScope.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Uniform;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

/**
 * Adds a read-only uniform to the shader. It is similar to add an input to a
 * basic node.
 * 
 */
public class CustomUniform extends GraphNode
{
	/**
	 * Null until set or copied from a built-in; getBlock rejects null or empty.
	 */
	private String uniformName;
	private ShaderType type;
	private ShaderPrecision precision;

	public CustomUniform()
	{
		super(null);
		setInputs(new GraphNode.GraphInput[0]);
		this.uniformName = null;
		// Defaults to a high-precision float until changed or copied from a built-in.
		this.type = ShaderType.Float;
		this.precision = ShaderPrecision.HIGHP;
	}

	public CustomUniform(ShaderUniform.BuiltIn builtIn)
	{
		this();
		this.uniformName = builtIn.name();
		this.type = builtIn.type;
		this.precision = builtIn.precision;
	}

	/**
	 * A lazy method that only checks for common invalid characters, not for the
	 * full GLSL specification.
	 */
	private static boolean isIdentifierStart(char c)
	{
		// Accepts only ASCII letters and underscore; getBlock also allows digits after the first
		// character.
		return ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_');
	}

	@Override
	public ShaderScope getBestScope()
	{
		return getResultScope();
	}

	@Override
	public final Block getBlock(Compiler compiler, ShaderScope scope)
	{
		// For example "" and "gl_Color" fail here before the keyword and character checks run.
		boolean good = (uniformName != null && uniformName.length() > 0 && !uniformName.startsWith("gl_"));
		if (good)
		{
			final String[] keywords = new String[] { "main", "define", "uniform", "attribute", "varying", "if", "for", "while", "else", "break",
				"continue", "return", "discard", "const", "in", "out", "inout", "precision", "invariant", "struct",
				"mat2", "mat3", "mat4", "vec2", "vec3", "vec4", "ivec2", "ivec3", "ivec4", "bvec2", "bvec3",
				"bvec4", "sampler2D", "samplerCube", "asm", "class", "union", "enum", "typedef", "template", "this",
				"packed", "goto", "switch", "default", "inline", "noinline", "volatile", "public", "static",
				"extern", "external", "interface", "flat", "long", "short", "double", "half", "fixed", "unsigned",
				"superp", "input", "output", "hvec2", "hvec3", "hvec4", "dvec2", "dvec3", "dvec4", "fvec2", "fvec3",
				"fvec4", "sampler1D", "sampler3D", "sampler1DShadow", "sampler2DShadow", "sampler2DRect",
				"sampler3DRect", "sampler2DRectShadow", "sizeof", "cast", "namespace", "using", "layout", "flat",
				"coherent", "restrict", "readonly", "writeonly", "centroid", "smooth", "noperspective",
				"atomic_uint", "patch", "sample", "subroutine", "lowp", "mediump", "highp" };
			// Only exact matches fail, so "mainColor" or "Vec3" pass.
			for (String keyword : keywords)
			{
				if (uniformName.equals(keyword))
				{
					good = false;
					break;
				}
			}
		}
		if (good)
		{
			// "_tint2" passes; "2tint" fails at index 0, and "my-tint" fails at the hyphen.
			for (int i = 0; i < uniformName.length(); ++i)
			{
				char c = uniformName.charAt(i);
				if (i == 0)
				{
					if (!isIdentifierStart(uniformName.charAt(0)))
					{
						good = false;
						break;
					}
				}
				else
				{
					if (!(isIdentifierStart(c) || (c >= '0' && c <= '9')))
					{
						good = false;
						break;
					}
				}
			}
		}

		// Every failed check ends here, reported against the field "uniformName".
		if (!good)
			throw new WrongFieldValueException(this, "uniformName");

		// The output variable takes this node's type and precision, and the code assigns the
		// uniform to it.
		Variable output = compiler.getOrCreateOutputVariable(this, type, precision);
		CodeBlock code = new CodeBlock('\t' + output.declaration() + " = " + uniformName + ";\n");
		code.uniforms.put(uniformName, null);
		code.declarations.add(output.name);
		Block block = new Block();
		// Passes -1 as length and null as the conditional; in TypedInput's fields these mean a
		// non-array, unconditional variable.
		block.userUniforms.add(new Uniform(type, precision, -1, uniformName, null));
		// Unlike the fixed-scope nodes, the scope is not checked here; it is handed to the
		// compiler helper with the code.
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}

	public final ShaderPrecision getPrecision()
	{
		return precision;
	}

	@Override
	public ShaderScope getResultScope()
	{
		return ShaderScope.Both;
	}

	public final ShaderType getType()
	{
		return type;
	}

	public final String getUniformName()
	{
		return uniformName;
	}

	public final void setPrecision(ShaderPrecision precision)
	{
		this.precision = precision;
	}

	public final void setType(ShaderType type)
	{
		this.type = type;
	}

	public final void setUniformName(String uniformName)
	{
		this.uniformName = uniformName;
	}
}
