/*
 * Generates fragment-shader code for the vec3 color one light contributes: a sum of ambient,
 * diffuse and specular terms, optionally scaled by distance and spot attenuation. getBlock rejects
 * a node with all three terms off, registers the light, and declares the light material struct,
 * its uniform and the varyings each enabled term uses. getCode fetches that same set of variables,
 * so the two methods' conditions must stay in step. The emitted code sits between
 * Compiler.LIGHT_START and an #else branch that sets the output to zero. Input 0 is a required
 * vec3 normal; inputs 1 and 2 are an optional float specular factor and an optional int or float
 * two-sided switch.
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
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

public class PerPixelLighting extends GraphNode implements LazyCode {
	
	/**
	 * Indexes the compiler's per-light varying arrays and forms the "lightMaterial" uniform
	 * prefix, so it must lie within those arrays' length.
	 */
	private int lightIndex;
	private boolean ambient;
	private boolean diffuse;
	private boolean specular;
	private boolean twoSided;
	private boolean attenuateDistance;
	private LightAttenuationFunction attenuationFunction;
	private boolean attenuateSpot;
	
	public PerPixelLighting() {		
		super("color");	
		setInputs(new GraphInput[]{new GraphInput("normal"), new GraphInput("(specFactor)"), new GraphInput("(twoSided)")});
		lightIndex = 0;		
		ambient = false;
		diffuse = true;
		specular = false;
		twoSided = false;
		attenuateDistance = false;
		attenuationFunction = LightAttenuationFunction.exponential;
		attenuateSpot = false;
	}
	
	
	/**
	 * Emits a line setting att from the per-fragment dist declared in getCode. Linear uses only
	 * the x component: with x 0.1, dist 4 gives 0.6 and dist 12 clamps to 0. Any other function
	 * takes the default branch, 1 / (x + y*dist + z*dist*dist): with (1, 0, 0.25) and dist 2 that
	 * gives 0.5.
	 */
	static String attenuationCode(String attenuationVariable, LightAttenuationFunction function) {
		String code;
		switch (function) {
		case linear:
			code = "	att = clamp(1.0 - dist * "+attenuationVariable+".x, 0.0, 1.0);\n";
			break;
	
		default: //exponential
			code = "	att = 1.0 / dot("+attenuationVariable+", vec3(1.0, dist, dist * dist));\n";
			break;
		}		
		return code;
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
		if(scope != getResultScope()) {
			throw new WrongShaderScopeException(this);
		}
		String inputNormalVarName = compiler.getInputVariableName(this, 0, false);
		// Inputs 1 and 2 are requested as optional and yield null when unconnected, which later
		// branches test.
		String inputSpecFactorVarName = compiler.getInputVariableName(this, 1, true);
		String inputTwoSidedName = compiler.getInputVariableName(this, 2, true);
        String outputLightingVarName = compiler.getOutputVariableName(this);
        
        if(!ambient && !diffuse && !specular) {
			throw new WrongFieldValueException(this, "ambient|diffuse|specular");
		}
        compiler.registerLight(lightIndex);
		CodeBlock fragmentStage = new CodeBlock(this);
		
		fragmentStage.structures.add(BuiltInStruct.lightMaterialStruct(lightIndex).structCode);
		fragmentStage.uniforms.put(ShaderUniform.BuiltIn.lightMaterial(lightIndex).name(), null);
		
		fragmentStage.variables.add(inputNormalVarName);
		// The face side is needed only by the diffuse or specular normal, whether forced by the
		// field or chosen per fragment by input 2.
		if(diffuse || specular) {			
			if(inputTwoSidedName != null) {
				fragmentStage.variables.add(inputTwoSidedName);
			}
			//the face side is necessary in two sided shading mode
			if(twoSided || inputTwoSidedName != null) {
				fragmentStage.dependsOn(compiler, compiler.faceSide);			
			}
		}
		if(specular) {
			fragmentStage.dependsOn(compiler, compiler.halfVectorsEyeFrag[lightIndex]);
			if(inputSpecFactorVarName != null) {
				fragmentStage.variables.add(inputSpecFactorVarName);
			}
		}
		// Distance attenuation also needs the eye-space light direction, because dist is its
		// length.
		if(diffuse || specular || attenuateDistance) {
			fragmentStage.dependsOn(compiler, compiler.lightsDirEye[lightIndex]);
		}
		// The spot test uses the separate modelview light direction varying.
		if(attenuateSpot) {
			fragmentStage.dependsOn(compiler, compiler.lightsDirMv[lightIndex]);
		}
        
        fragmentStage.declarations.add(outputLightingVarName);
		
		Block block = new Block();
		block.fragment = fragmentStage;
		return block;
	}

	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope) {
		String halfVectorName = null;
		String specFactorName = null;
		String lightDirName = null;
		String faceSideName = null;
		String twoSidedName = null;
		String lightDirVectorName = null;
		
		Variable inputNormalVar = compiler.getInputVariable(this, 0, false);
		if(inputNormalVar.type != ShaderType.vec3){
			throw new WrongInputTypeException(this, 0);
		}
		// The half vector is used only for the specular term.
		if(specular) {			
			halfVectorName = compiler.getVariable(compiler.halfVectorsEyeFrag[lightIndex]).name;
			Variable inputSpecFactorVar = compiler.getInputVariable(this, 1, true);
	        //null if unused spec factor. 
	        if(inputSpecFactorVar != null) {
	        	if(inputSpecFactorVar.type != ShaderType.Float) {
		        	throw new WrongInputTypeException(this, 1);
		        }
		        specFactorName = inputSpecFactorVar.name;
	        }
		} 
		if(diffuse || specular) {
						
			Variable twoSidedVar = compiler.getInputVariable(this, 2, true);
			if(twoSidedVar != null) {
				// Both int and float switches are accepted because the emitted code wraps the
				// value in float().
				if(twoSidedVar.type != ShaderType.Int && twoSidedVar.type != ShaderType.Float) {
					throw new WrongInputTypeException(this, 2);
				} 
				twoSidedName = twoSidedVar.name;
			}
			if(twoSided || twoSidedName != null) {
				faceSideName = compiler.getVariable(compiler.faceSide).name;
			}
		}
		if(diffuse || specular || attenuateDistance) {
			lightDirName = compiler.getVariable(compiler.lightsDirEye[lightIndex]).name;
		}
		if(attenuateSpot) {
			lightDirVectorName = compiler.getVariable(compiler.lightsDirMv[lightIndex]).name;
		}
		
		
		// Output precision is fixed at Compiler.C_P rather than copied from the normal input.
		Variable outputLightingVar = compiler.getOrCreateOutputVariable(this, ShaderType.vec3, Compiler.C_P);
        
		StringBuilder code = new StringBuilder()
		.append("\t").append(outputLightingVar.declaration()).append("; {\n");
		
		//uniforms
		String material = "lightMaterial" + lightIndex;
		String normal = inputNormalVar.name;
        // Uniform members are named prefix plus suffix; light 2, for example, gives
        // lightMaterial2_diffuse.
        String ambientColor = material + "_ambient";
        String diffuseColor = material + "_diffuse";
        String specularColor = material + "_specular";
        String specularShininess = material + "_shininess";
        String lightPositionNormalized = material+"_position.w";
        String attenuation = material + "_attenuation";
        String spot = material + "_spot";
        String spotDir = material + "_spotDirection";
        String spotCosCutoff = material + "_spotCosCutoff";
        String spotExponent = material + "_spotExponent";
        
        // Opens the conditional block that the #else and #endif appended near the end close.
        code.append(Compiler.LIGHT_START(lightIndex));
        
        //precompute values
        if(diffuse || specular || attenuateDistance) {
        	// When dist is already computed, dividing by it normalizes the direction without a
        	// second length calculation.
        	if(attenuateDistance) {        	
        		code.append("	").append(Compiler.V_P).append(" float dist = length(").append(lightDirName).append(");\n")
		        .append("	").append(Compiler.V_P).append(" vec3 ld_ = ").append(lightDirName).append(" / dist;\n");
        	} else {
        		code.append("	").append(Compiler.V_P).append(" vec3 ld_ = normalize(").append(lightDirName).append(");\n");
        	}
        }
        
        if(diffuse || specular) {          	
        	code.append("	").append(Compiler.N_P).append(" vec3 nForLight;\n");
        	// mix(1.0, sign(face), float(t)) leaves the normal unchanged for t 0 and flips it on
        	// faces with negative sign for t 1. A connected input therefore overrides the twoSided
        	// field.
        	if(twoSidedName != null) {
        		code.append("	nForLight = mix(1.0, sign(").append(faceSideName).append("), float(").append(twoSidedName).append(")) * ").append(normal).append(";\n");
        	} else if(twoSided) {
        		code.append("	nForLight = sign(").append(faceSideName).append(") * ").append(normal).append(";\n");
        	} else {
        		code.append("	nForLight = ").append(normal).append(";\n");
        	}
        }	    
        
        
        if(diffuse) {
            code.append("	").append(Compiler.N_P).append(" float nDotL = max(dot(nForLight, ld_), 0.0);\n");
        } 
        
        if(specular) {	            
            // The specular term is the clamped cosine between normal and normalized half vector,
            // raised to the material shininess.
            code.append("	").append(Compiler.N_P).append(" float nDotHv = max(dot(nForLight, normalize(").append(halfVectorName).append(")), 0.0);\n")
            .append("	nDotHv = pow(nDotHv, ").append(specularShininess).append(");\n");
        }
        
       if(attenuateDistance || attenuateSpot) {
        	//light attenuation
        	code.append("	"). append(ShaderPrecision.MEDIUMP).append(" float att = 1.0;\n");
        	if(attenuateDistance) {				
        		code.append(attenuationCode(attenuation, attenuationFunction));
        	}
        	// A position w of 0 forces att back to 1, while a w of 1 keeps the computed distance
        	// attenuation.
        	code.append("	att = mix(1.0, att, ").append(lightPositionNormalized).append(");\n");
        	//spot angle        
        	if(attenuateSpot) {
        		// The spot factor is zero outside the cone via step against the cosine cutoff, and
        		// is otherwise shaped by the exponent. The _spot uniform then blends: 0 keeps att,
        		// 1 uses the spot factor.
        		code.append("	").append(ShaderPrecision.MEDIUMP).append(" float spotEffect = -dot(").append(spotDir).append(", normalize(").append(lightDirVectorName).append("));\n")
        		.append("	").append(ShaderPrecision.MEDIUMP).append(" float attSpotFactor = max(att * step(").append(spotCosCutoff).append(", spotEffect) * pow(spotEffect, ").append(spotExponent).append("), 0.0);\n")
        		.append("	att = mix(att, attSpotFactor, ").append(spot).append(");\n");
        	}
        	
        }
      
		// The " +" separators are added only after an earlier term. With ambient off and both
		// others on, this yields nDotL * diffuse + nDotHv * specular.
		code.append("	").append(outputLightingVar.name).append(" = ")
		.append((attenuateDistance || attenuateSpot) ? "att * " : "")
		.append("(\n		")        
        .append(ambient ? ambientColor : "");
		if(diffuse) {
			
			code.append(ambient ? " +\n		" : "")
			.append("nDotL * ").append(diffuseColor);			
		}
		if(specular) {
			
			code.append((ambient || diffuse) ? " +\n		" : "")
			.append((specFactorName != null) ? 
					"nDotHv * " + specFactorName + " * " + specularColor 
					: "nDotHv * " + specularColor);
		}
		
		// When the light block is compiled out, the output is still assigned, as zero.
		code.append("\n	);\n")
		.append("#else\n")
		.append("	").append(outputLightingVar.name).append(" = ").append(outputLightingVar.type).append("(0.0);\n#endif\n");
			
		code.append("	}\n");
        return code.toString();
	}

	public final int getLightIndex() {
		return lightIndex;
	}

	@Override
	public ShaderScope getResultScope() {	   
        return ShaderScope.Fragment;
    }

	public final boolean isAmbient() {
		return ambient;
	}

	public boolean isAttenuateDistance() {
		return attenuateDistance;
	}

	public final boolean isAttenuateSpot() {
		return attenuateSpot;
	}
    
	public final boolean isDiffuse() {
		return diffuse;
	}
	
	public final boolean isSpecular() {
		return specular;
	}
	
	public final boolean isTwoSided() {
		return twoSided;
	}
    
	public final void setAmbient(boolean ambient) {
		this.ambient = ambient;
	}

	public void setAttenuateDistance(boolean attenuateDistance) {
		this.attenuateDistance = attenuateDistance;
	}

	public final void setAttenuateSpot(boolean attenuateSpot) {
		this.attenuateSpot = attenuateSpot;
	}

	public void setAttenuationFunction(LightAttenuationFunction attenuationFunction) {
		this.attenuationFunction = attenuationFunction;
	}

	public final void setDiffuse(boolean diffuse) {
		this.diffuse = diffuse;
	}
	
	/**
	 * No bounds check here; an index beyond the per-light arrays fails in getBlock or getCode.
	 */
	public final void setLightIndex(int lightIndex) {
		this.lightIndex = lightIndex;
	}
	
	public final void setSpecular(boolean specular) {
		this.specular = specular;
	}
	
	public final void setTwoSided(boolean twoSided) {
		this.twoSided = twoSided;
	}	
}
