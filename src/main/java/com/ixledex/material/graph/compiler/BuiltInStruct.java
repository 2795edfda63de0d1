package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

/**
 * The GLSL declarations of a built-in uniform whose value is a structure. Each field is its own
 * uniform named "parent_field", as {@link com.ixledex.shader.LightMaterial} looks them up.
 * 
 */
public final class BuiltInStruct
{
	private static final BuiltInStruct[] lightMaterialStructs = new BuiltInStruct[ShaderUniform.BuiltIn.MAX_NUM_LIGHTS];

	static
	{
		for (int i = 0; i < lightMaterialStructs.length; i++)
		{
			String parent = ShaderUniform.BuiltIn.lightMaterial(i).name();
			lightMaterialStructs[i] = new BuiltInStruct(
					field(ShaderType.vec3, Compiler.C_P, parent, "ambient")
					+ field(ShaderType.vec3, Compiler.C_P, parent, "diffuse")
					+ field(ShaderType.vec3, Compiler.C_P, parent, "specular")
					+ field(ShaderType.Float, ShaderPrecision.MEDIUMP, parent, "shininess")
					+ field(ShaderType.vec4, Compiler.V_P, parent, "position")
					+ field(ShaderType.vec3, Compiler.N_P, parent, "spotDirection")
					+ field(ShaderType.Float, ShaderPrecision.MEDIUMP, parent, "spotExponent")
					+ field(ShaderType.Float, ShaderPrecision.MEDIUMP, parent, "spot")
					+ field(ShaderType.Float, ShaderPrecision.MEDIUMP, parent, "spotCosCutoff")
					+ field(ShaderType.vec3, ShaderPrecision.MEDIUMP, parent, "attenuation"));
		}
	}

	/**
	 * The declaration lines of the structure's uniforms.
	 */
	public final String structCode;

	private BuiltInStruct(String structCode)
	{
		this.structCode = structCode;
	}

	private static String field(ShaderType type, ShaderPrecision precision, String parent, String field)
	{
		return new Uniform(type, precision, -1, parent + "_" + field, null).code(0, ShaderScope.None) + "\n";
	}

	/**
	 * The uniforms of the light and material values of light index (0 to
	 * {@link ShaderUniform.BuiltIn#MAX_NUM_LIGHTS}-1).
	 */
	public static final BuiltInStruct lightMaterialStruct(int index)
	{
		return lightMaterialStructs[index];
	}
}
