/*
 * Computes a banded (toon) diffuse term for one light in the fragment shader from a vec3 normal,
 * yielding a vec3 color. getBlock registers the light and adds its material struct and uniform. It
 * declares dependencies on the eye-space light direction and, as flags require, on face side and
 * the model-view light direction. getCode emits a braced GLSL block that sorts N·L through four
 * thresholds into four factors, optionally scaled by distance and spot attenuation. Both methods
 * read the same flags and light index, so declared dependencies match the emitted code only if
 * those settings stay unchanged between the calls.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.light.LightAttenuationFunction;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.BuiltInStruct;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

/**
 * Node for computing toon lighting
 */
public class ToonLighting extends GraphNode implements LazyCode {
	/**
	 * Selects the light: the registered light, the struct, uniform and lightMaterialN_ names in
	 * the code, and the lightsDirEye and lightsDirMv entries all use this index.
	 */
	private int lightIndex;
	private boolean ambient, twoSided, attenuateDistance;
	private LightAttenuationFunction attenuationFunction;
	private boolean attenuateSpot;

	/**
	 * Create node for computing toon lighting
	 */
	public ToonLighting() {
		super("color");
		// Input 0 is the required normal; inputs 1 and 2 are optional vec4 thresholds and factors,
		// and input 3 is an optional per-fragment two-sided switch.
		this.setInputs(new GraphInput("normal"), new GraphInput("(toonTresholds)"),
				new GraphInput("(toonFactors)"), new GraphInput("(twoSided)"));
		this.lightIndex = 0;
		this.ambient = false;
		this.twoSided = false;
		this.attenuateDistance = false;
		this.attenuationFunction = LightAttenuationFunction.exponential;
		this.attenuateSpot = false;
	}

	public LightAttenuationFunction getAttenuationFunction() {
		return attenuationFunction;
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler compiler, ShaderScope scope) {
		if (scope != getResultScope())
			throw new WrongShaderScopeException(this);
		String nml = compiler.getInputVariableName(this, 0, false);
		String tsd = compiler.getInputVariableName(this, 3, true);
		String out = compiler.getOutputVariableName(this);
		compiler.registerLight(lightIndex);

		CodeBlock fragment = new CodeBlock(this);
		fragment.structures.add(BuiltInStruct.lightMaterialStruct(lightIndex).structCode);
		fragment.uniforms.put(ShaderUniform.BuiltIn.lightMaterial(lightIndex).name(), null);

		fragment.variables.add(nml);
		if (tsd != null)
			fragment.variables.add(tsd);
		// Face side is needed both for the fixed twoSided flag and whenever the switch input is
		// connected, matching the two ways getCode flips the normal.
		if (twoSided || (tsd != null))
			fragment.dependsOn(compiler, compiler.faceSide);

		String thr = compiler.getInputVariableName(this, 1, true);
		if (thr != null)
			fragment.variables.add(thr);
		String ftr = compiler.getInputVariableName(this, 2, true);
		if (ftr != null)
			fragment.variables.add(ftr);

		fragment.dependsOn(compiler, compiler.lightsDirEye[lightIndex]);
		// The model-view light direction feeds only the spot term, which getCode emits only when
		// distance attenuation is also on.
		if (attenuateDistance && attenuateSpot)
			fragment.dependsOn(compiler, compiler.lightsDirMv[lightIndex]);

		fragment.declarations.add(out);
		Block res = new Block();
		res.fragment = fragment;
		return res;
	}

	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope) {
		Variable nml = compiler.getInputVariable(this, 0, false);
		if (nml.type != ShaderType.vec3)
			throw new WrongInputTypeException(this, 0);

		String flipMultiplier = null,
				face = null;
		Variable tsd = compiler.getInputVariable(this, 3, true);
		if (tsd != null) {
			// The switch may arrive as int or float; the generated code wraps it in float(), so
			// either type works.
			if (tsd.type != ShaderType.Int && tsd.type != ShaderType.Float) // int but represented as float
				throw new WrongInputTypeException(this, 3);
			flipMultiplier = tsd.name;
		}
		if (twoSided || (flipMultiplier != null)) {
			face = compiler.getVariable(compiler.faceSide).name;
		}

		Variable ld = compiler.getVariable(compiler.lightsDirEye[lightIndex]);
		String ldMv = null;
		// ldMv is fetched whenever spot attenuation is on, but the code reads it only inside the
		// distance-attenuation branch.
		if (attenuateSpot)
			ldMv = compiler.getVariable(compiler.lightsDirMv[lightIndex]).name;

		Variable out = compiler.getOrCreateOutputVariable(this, ShaderType.vec3, Compiler.C_P);
		String defaultDeclarations = "",
				thresholdsName = null;
		Variable thr = compiler.getInputVariable(this, 1, true);
		// The if-chain takes the first threshold exceeded, so supplied thresholds need descending
		// order x > y > z > w for every band to be reachable.
		if (thr != null) {
			if (thr.type != ShaderType.vec4)
				throw new WrongInputTypeException(this, 1);
			thresholdsName = thr.name;
		} else {
			// Defaults are declared inside the braced block, so they stay local. With them, nDotL
			// 0.6 fails the 0.9 and 0.7 tests, passes 0.5 and gives toonAtt 0.5, while nDotL 0.2
			// passes none and leaves 0.0.
			defaultDeclarations += "\t" + ShaderPrecision.MEDIUMP + " vec4 toonTresholds = vec4(0.9, 0.7, 0.5, 0.25);\n";
			thresholdsName = "toonTresholds";
		}
		String factorsName = null;
		Variable ft = compiler.getInputVariable(this, 2, true);
		if (ft != null) {
			if (ft.type != ShaderType.vec4)
				throw new WrongInputTypeException(this, 2);
			factorsName = ft.name;
		} else {
			defaultDeclarations += "\t" + ShaderPrecision.MEDIUMP + " vec4 toonFactors = vec4(0.9, 0.7, 0.5, 0.25);\n";
			factorsName = "toonFactors";
		}

		// The output is declared before the brace, so it outlives the block. Distance attenuation
		// reuses the light vector's length to normalise it. Two-sided mode multiplies the normal
		// by sign(face). With the switch s, mix(1.0, sign(face), s) keeps it at s=0 and flips back
		// faces at s=1. The spot step is 1 only when the spot effect reaches the cutoff, and the
		// light's spot value mixes that with distance attenuation. The result is att * (ambient +
		// toonAtt * diffuse); the #else branch of the conditional opened by LIGHT_START writes
		// zero.
		String res = "\t" + out.declaration() + "; {\n" +
		defaultDeclarations +
		Compiler.LIGHT_START(lightIndex) +
				(attenuateDistance ?
					("\t" + Compiler.V_P + " float dist = length(" + ld.name + ");\n" +
					"\t" + Compiler.V_P + " vec3 ld_ = " + ld.name + " / dist;\n")
						:
				("\t" + Compiler.V_P + " vec3 ld_ = normalize(" + ld.name + ");\n")) +
				"\t" + Compiler.N_P + " vec3 nForLight;\n" +
				((flipMultiplier != null) ? ("\tnForLight = mix(1.0, sign(" + face + "), float(" + flipMultiplier + ")) * " + nml.name + ";\n")
						:
				(twoSided ? ("\tnForLight = sign(" + face + ") * " + nml.name + ";\n")
						:
				("\tnForLight = " + nml.name + ";\n"))) +
				"\t" + Compiler.N_P + " float nDotL = max(dot(nForLight, ld_), 0.0);\n" +
				"\t" + Compiler.C_P + " float toonAtt = 0.0;\n" +
				"\tif(nDotL > " + thresholdsName + ".x) {\n" +
				"\t\ttoonAtt = " + factorsName + ".x;\n" +
				"\t} else if(nDotL > " + thresholdsName + ".y) {\n" +
				"\t\ttoonAtt = " + factorsName + ".y;\n" +
				"\t} else if(nDotL > " + thresholdsName + ".z) {\n" +
				"\t\ttoonAtt = " + factorsName + ".z;\n" +
				"\t} else if(nDotL > " + thresholdsName + ".w) {\n" +
				"\t\ttoonAtt = " + factorsName + ".w;\n" +
				"\t}\n" +
				(attenuateDistance ?
						("\t" + ShaderPrecision.LOWP + " float " +
					PerPixelLighting.attenuationCode("lightMaterial" + lightIndex + "_attenuation", attenuationFunction) +
								(attenuateSpot ? (
										"\t" + ShaderPrecision.LOWP + " float spotEffect = -dot(lightMaterial" + lightIndex + "_spotDirection" + ", normalize(" + ldMv + "));\n" +
							"\t" + ShaderPrecision.LOWP + " float attSpotFactor = step(lightMaterial" + lightIndex + "_spotCosCutoff, spotEffect);\n" +
												"\tatt = mix(att, attSpotFactor, lightMaterial" + lightIndex + "_spot);\n") : "")
								)
						: "") +
				"\t" + out.name + " = " + (attenuateDistance ? "att * " : "") +"(" + (ambient ? ("lightMaterial" + lightIndex + "_ambient + ") : "") +
						"toonAtt * lightMaterial" + lightIndex + "_diffuse);\n" +
				"#else\n" +
				"\t" + out.name + " = " + out.type + "(0.0);\n" +
				"#endif\n" +
		"\t}\n";
		return res;
	}

	/**
	 * Get light index
	 * @return light index
	 */
	public final int getLightIndex() {
		return this.lightIndex;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Fragment;
	}

	/**
	 * Check ambient flag
	 * @return ambient flag
	 */
	public final boolean isAmbient() {
		return this.ambient;
	}

	public boolean isAttenuateDistance() {
		return attenuateDistance;
	}

	/**
	 * Check basic spot flag
	 * @return spot attenuation flag
	 */
	public final boolean isAttenuateSpot() {
		return this.attenuateSpot;
	}

	/**
	 * Check two-sided flag
	 * @return two-sided flag
	 */
	public final boolean isTwoSided() {
		return this.twoSided;
	}

	/**
	 * Set ambient flag
	 * @param ambient ambient flag
	 */
	public final void setAmbient(boolean ambient) {
		this.ambient = ambient;
	}

	public void setAttenuateDistance(boolean attenuateDistance) {
		this.attenuateDistance = attenuateDistance;
	}

	/**
	 * Set basic spot flag
	 * @param spot spot attenuation flag
	 */
	public final void setAttenuateSpot(boolean spot) {
		this.attenuateSpot = spot;
	}

	public void setAttenuationFunction(LightAttenuationFunction attenuationFunction) {
		this.attenuationFunction = attenuationFunction;
	}

	/**
	 * Set light index
	 * @param lightIndex light index
	 */
	public final void setLightIndex(int lightIndex) {
		this.lightIndex = lightIndex;
	}

	/**
	 * Set two-sided flag
	 * @param twoSided two-sided flag
	 */
	public final void setTwoSided(boolean twoSided) {
		this.twoSided = twoSided;
	}

}
