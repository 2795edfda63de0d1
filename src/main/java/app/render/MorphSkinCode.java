/*
 * Generates the vertex-shader code that loads position and, per the constructor flags, normal,
 * tangent and uv into compiler variables, then optionally skins them. buildBlock records every
 * uniform and attribute that code may read, each paired with the preprocessor define guarding it,
 * plus the variables it declares, and wraps this object as the vertex part of a Block. getCode
 * later supplies the text, where defines pick plain copies, two-frame morphing or four morph
 * targets at shader compile time, followed by an optional four-bone skinning pass. Both methods
 * read the same flags, so declared inputs and emitted code stay in step.
 */
package app.render;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderUniform.BuiltIn;

/**
 * Vertex shader code for morphing, morph targets and skinning of position, normal, tangent and uv.
 */
public final class MorphSkinCode implements LazyCode {

	/**
	 * Set once in the constructor; each flag adds inputs and declarations in buildBlock and
	 * matching assignment lines in getCode.
	 */
	private final boolean hasNormal;
	private final boolean hasTangent;
	private final boolean hasUv;
	private final boolean hasUvSet2;
	
	public MorphSkinCode(boolean hasNormal, boolean hasTangent, boolean hasUv, boolean hasUvSet2) {
		this.hasNormal      = hasNormal;
		this.hasTangent     = hasTangent;
		this.hasUv          = hasUv;
		this.hasUvSet2      = hasUvSet2;
	}

	//accumulates the four weighted bone influences of a vertex
	private final String buildSkinCode() {
		// Unrolled four times: c selects swizzle .x, .y, .z or .w, so influence c takes its bone
		// index and weight from the same component, e.g. c=2 reads the bone matrix at
		// int(skinIDs.z) scaled by skinWeights.z.
		String result = "";
		for (int c = 0; c < 4; c++) {
			String cString = (c == 0 ? ".x" : (c == 1 ? ".y" : (c == 2 ? ".z" : ".w")));
			// Each influence sits in its own braces so weight and skinMatrix can be redeclared
			// four times; the accumulators and attrib values it adds into are declared by getCode
			// before this text, and the normal and tangent lines share the IXLEDEX_SKINNING_NRMTAN
			// guard used there.
			result +=
			"\t{\n" +
			"\t\t" + Compiler.W_P + " float weight = " + ShaderIn.skinWeights + cString + ";\n" +
			"\t\t" + BuiltIn.skinMatrices.precision + ' ' + BuiltIn.skinMatrices.type + " skinMatrix = " + BuiltIn.skinMatrices + "[int(" + ShaderIn.skinIDs + cString + ")];\n" +
			"\t\tskinPos += (skinMatrix * attribPos) * weight;\n" +
			((hasNormal || hasTangent) ? (
			"#ifdef IXLEDEX_SKINNING_NRMTAN\n" +
			(hasNormal ? "\t\tskinNrm += (skinMatrix * attribNrm) * weight;\n" : "") +
			(hasTangent ? "\t\tskinTan += (skinMatrix * attribTan) * weight;\n" : "") +
			"#endif\n"
			) : "") +
			"\t}\n";
		}
	    return result;
	};
	
	/**
	 * Each map value is the innermost define under which getCode reads that input; null entries
	 * are read in every branch.
	 */
	public final Block buildBlock(Compiler compiler) {
		CodeBlock block = new CodeBlock(this);
		
		//morphing
		block.uniforms  .put(BuiltIn.t      .name(), "IXLEDEX_MORPHING");
		block.attributes.put(ShaderIn.vertex2     .name(), "IXLEDEX_MORPHING");
		//morphing+targeting
		block.uniforms  .put(BuiltIn.targetWeight0.name(), "IXLEDEX_MORPHTARGETS");
		block.uniforms  .put(BuiltIn.targetWeight1.name(), "IXLEDEX_MORPHTARGETS");
		block.uniforms  .put(BuiltIn.targetWeight2.name(), "IXLEDEX_MORPHTARGETS");
		block.uniforms  .put(BuiltIn.targetWeight3.name(), "IXLEDEX_MORPHTARGETS");
		block.attributes.put(ShaderIn.targetPos0  .name(), "IXLEDEX_MORPHTARGETS");
		block.attributes.put(ShaderIn.targetPos1  .name(), "IXLEDEX_MORPHTARGETS");
		block.attributes.put(ShaderIn.targetPos2  .name(), "IXLEDEX_MORPHTARGETS");
		block.attributes.put(ShaderIn.targetPos3  .name(), "IXLEDEX_MORPHTARGETS");
		//skinning
		block.uniforms  .put(BuiltIn.skinMatrices .name(), "IXLEDEX_SKINNING");
		block.attributes.put(ShaderIn.skinIDs        .name(), "IXLEDEX_SKINNING");
		block.attributes.put(ShaderIn.skinWeights    .name(), "IXLEDEX_SKINNING");
		//source values
		block.attributes.put(ShaderIn.vertex         .name(), null);//no morphing
		// Position is always declared; the other compiler variables join declarations only with
		// their flag, matching the variables getCode assigns.
		block.declarations.add(compiler.positionVar.name);
		if (hasNormal) {
			block.attributes.put(ShaderIn.normal          .name(), null);//no morphing
			// Normal and tangent morph inputs use the separate NRMTAN defines because getCode
			// falls back to copying the unmorphed attribute when those are not set.
			block.attributes.put(ShaderIn.normal2         .name(), "IXLEDEX_MORPHING_NRMTAN");
			block.attributes.put(ShaderIn.targetNrm0      .name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
			block.attributes.put(ShaderIn.targetNrm1      .name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
			block.attributes.put(ShaderIn.targetNrm2      .name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
			block.attributes.put(ShaderIn.targetNrm3      .name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
			block.declarations.add(compiler.normalVar.name);
		}
		if (hasTangent) {
			block.attributes.put(ShaderIn.tangent         .name(), null);//no morphing
			block.attributes.put(ShaderIn.tangent2        .name(), "IXLEDEX_MORPHING_NRMTAN");
			block.attributes.put(ShaderIn.targetTan0      .name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
			block.attributes.put(ShaderIn.targetTan1      .name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
			block.attributes.put(ShaderIn.targetTan2      .name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
			block.attributes.put(ShaderIn.targetTan3      .name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
			block.declarations.add(compiler.tangentVar.name);
		}
		if (hasUv) {
			block.attributes.put(ShaderIn.uv              .name(), null);//no morphing
			block.attributes.put(ShaderIn.uv2             .name(), "IXLEDEX_MORPHING_UV");
			block.declarations.add(compiler.uvVar.name);
		}
		if (hasUvSet2) {
			// The second uv set has no morph inputs; getCode copies it unchanged in every branch
			// and never skins it.
			block.attributes.put(ShaderIn.uvSet2           .name(), null);
			block.declarations.add(compiler.uvSet2Var.name);
		}
		
		Block result = new Block();
		result.vertex = block;
		return result;
	}

	@Override
	public final String getCode(Compiler compiler, Block block, ShaderScope requestScope) {
		// declaration() text is used where a variable is first assigned; the skinning section uses
		// the plain form to reassign variables already declared above it.
		Variable position = compiler.positionVar;
		Variable normal   = compiler.normalVar;
		Variable tangent  = compiler.tangentVar;
		Variable uv       = compiler.uvVar;
		Variable uvSet2   = compiler.uvSet2Var;
		// The ifdef/elif chain makes morphing win when both morph defines are set, and each branch
		// declares every enabled variable exactly once. Morphing: t=0.25 gives vertex +
		// 0.25*(vertex2 - vertex) with w 1.0. Targets: vertex plus each targetPosK times
		// targetWeightK, so weights 0.5, 0, 0, 0 add half of targetPos0; uv is copied unmorphed
		// there.
		String code =
		//position, normal, tangent and uv with morphing
		"#ifdef IXLEDEX_MORPHING\n" +
		"\t" + position.declaration() + " = vec4(mix(" + ShaderIn.vertex + ", " + ShaderIn.vertex2 + ", " + BuiltIn.t + "), 1.0);\n" +
		(!hasNormal ? "" :
		("#ifdef IXLEDEX_MORPHING_NRMTAN\n" +
		"\t" + normal.declaration() + " = mix(" + ShaderIn.normal + ", " + ShaderIn.normal2 + ", " + BuiltIn.t + ");\n" +
		"#else\n" +
		"\t" + normal.declaration() + " = " + ShaderIn.normal + ";\n" +
		"#endif\n"
	    )) +
		(!hasTangent ? "" :
		("#ifdef IXLEDEX_MORPHING_NRMTAN\n" +
		"\t" + tangent.declaration() + " = mix(" + ShaderIn.tangent + ", vec3(" + ShaderIn.tangent2 + "), " + BuiltIn.t + ");\n" +
		"#else\n" +
		"\t" + tangent.declaration() + " = " + ShaderIn.tangent + ";\n" +
		"#endif\n"
		)) +
		(!hasUv ? "" :
		("#ifdef IXLEDEX_MORPHING_UV\n" +
		"\t" + uv.declaration() + " = mix(" + ShaderIn.uv + ", " + ShaderIn.uv2 + ", " + BuiltIn.t + ");\n" +
		"#else\n" +
		"\t" + uv.declaration() + " = " + ShaderIn.uv + ";\n" +
		"#endif\n"
		)) +
		(hasUvSet2 ? ("\t" + uvSet2.declaration() + " = " + ShaderIn.uvSet2 + ";\n") : "") +
		"#elif defined IXLEDEX_MORPHTARGETS\n" +
		"\t" + position.declaration() + " = vec4(" + ShaderIn.vertex + "\n" +
		"\t\t+ " + ShaderIn.targetPos0 + " * " + BuiltIn.targetWeight0 + "\n" +
		"\t\t+ " + ShaderIn.targetPos1 + " * " + BuiltIn.targetWeight1 + "\n" +
		"\t\t+ " + ShaderIn.targetPos2 + " * " + BuiltIn.targetWeight2 + "\n" +
		"\t\t+ " + ShaderIn.targetPos3 + " * " + BuiltIn.targetWeight3 + "\n" +
		"\t, 1.0);\n" +
		(!hasNormal ? "" :
		("#ifdef IXLEDEX_MORPHTARGETS_NRMTAN\n" +
		"\t" + normal.declaration() + " = " + ShaderIn.normal + "\n" +
		"\t\t+ " + ShaderIn.targetNrm0 + " * " + BuiltIn.targetWeight0 + "\n" +
		"\t\t+ " + ShaderIn.targetNrm1 + " * " + BuiltIn.targetWeight1 + "\n" +
		"\t\t+ " + ShaderIn.targetNrm2 + " * " + BuiltIn.targetWeight2 + "\n" +
		"\t\t+ " + ShaderIn.targetNrm3 + " * " + BuiltIn.targetWeight3 + "\n" +
		"\t;\n" +
		"#else\n" +
		"\t" + normal.declaration() + " = " + ShaderIn.normal + ";\n" +
		"#endif\n"
		)) +
		(!hasTangent ? "" :
		("#ifdef IXLEDEX_MORPHTARGETS_NRMTAN\n" +
		"\t" + tangent.declaration() + " = " + ShaderIn.tangent + "\n" +
		"\t\t+ " + ShaderIn.targetTan0 + " * " + BuiltIn.targetWeight0 + "\n" +
		"\t\t+ " + ShaderIn.targetTan1 + " * " + BuiltIn.targetWeight1 + "\n" +
		"\t\t+ " + ShaderIn.targetTan2 + " * " + BuiltIn.targetWeight2 + "\n" +
		"\t\t+ " + ShaderIn.targetTan3 + " * " + BuiltIn.targetWeight3 + "\n" +
		"\t;\n" +
		"#else\n" +
		"\t" + tangent.declaration() + " = " + ShaderIn.tangent + ";\n" +
		"#endif\n"
		)) +
		(!hasUv ? "" : ("\t" + uv.declaration() + " = " + ShaderIn.uv + ";\n")) +
		(!hasUvSet2 ? "" : ("\t" + uvSet2.declaration() + " = " + ShaderIn.uvSet2 + ";\n")) +
		"#else\n" +
		"\t" + position.declaration() + " = vec4(" + ShaderIn.vertex + ", 1.0);\n" +
		(!hasNormal ? "" : ("\t" + normal.declaration() + " = " + ShaderIn.normal + ";\n")) +
		(!hasTangent ? "" : ("\t" + tangent.declaration() + " = " + ShaderIn.tangent + ";\n")) + 
		(!hasUv ? "" : ("\t" + uv.declaration() + " = " + ShaderIn.uv + ";\n")) +
		(!hasUvSet2 ? "" : ("\t" + uvSet2.declaration() + " = " + ShaderIn.uvSet2 + ";\n")) +
		"#endif\n" +
		//skinning
		"#ifdef IXLEDEX_SKINNING\n" +
		"\t{\n" +
		"\t" + Compiler.V_P + " vec4 skinPos = vec4(0.0);\n" +
		"\t" + Compiler.V_P + " vec4 attribPos = " + position + ";\n" +
		(!hasNormal && !hasTangent ? "" : (
		"#ifdef IXLEDEX_SKINNING_NRMTAN\n" +
		(!hasNormal ? "" : 
		("\t" + Compiler.N_P + " vec4 skinNrm = vec4(0.0);\n" +
		"\t" + Compiler.N_P + " vec4 attribNrm = vec4(" + normal + ", 0.0);\n"
		)) +
		(!hasTangent ? "" :
		("\t" + Compiler.N_P + " vec4 skinTan = vec4(0.0);\n" +
		"\t" + Compiler.N_P + " vec4 attribTan = vec4(" + tangent + ", 0.0);\n"
		)) +
		"#endif\n"
		)) +
		this.buildSkinCode() +
		"\t" + position + " = vec4(vec3(skinPos) / skinPos.w, 1.0);\n" +
		(!hasNormal && !hasTangent ? "" : (
		"#ifdef IXLEDEX_SKINNING_NRMTAN\n" +
		(!hasNormal  ? "" : ("\t" + normal  + " = vec3(skinNrm);\n")) +
		(!hasTangent ? "" : ("\t" + tangent + " = vec3(skinTan);\n")) +
		"#endif\n"
		)) +
		"\t}\n" +
		"#endif\n";
		// In the appended skinning pass, position keeps w 1.0 while normal and tangent are widened
		// with w 0.0, so bone translation moves only the position. If the bone matrices keep w at
		// 1, skinPos.w is the sum of weights and the divide rescales by it, e.g. weights 0.5 and
		// 0.3 give w 0.8 and a 1/0.8 scale; normals and tangents are summed without that divide or
		// any renormalization.
		return code;
	}
}
