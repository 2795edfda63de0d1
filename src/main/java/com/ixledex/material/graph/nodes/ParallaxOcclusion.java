/*
 * Generates fragment-shader code that shifts a vec2 texture coordinate by searching a height map
 * along the direction toward the eye. getBlock runs first: it checks the fields and declares what
 * the fragment stage needs. That means the eye-space vertex and normal and the height map texture,
 * plus the modelview position and projection planes when depth correction is on. getCode then
 * emits the search, which writes the output uv, and draws its linear search, depth and
 * intersection snippets from SteepParallax and IntervalMapping. With a bumpScale of zero, neither
 * method requests those inputs, and the output is a plain copy of the input uv.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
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

public class ParallaxOcclusion extends GraphNode implements LazyCode {

	/**
	 * Which material map supplies the heights; getBlock rejects it when the compiler returns no
	 * texture unit for it.
	 */
	private Map.MapType heightMap;
	/**
	 * Channel of the height texel to read, 0 to 3 mapping to r, g, b, a in getCode.
	 */
	private int heightMapChannel;
	private boolean offsetLimiting;
	private boolean upward;
	private boolean inverseHeight;
	/**
	 * The per-fragment step count is interpolated between maxSteps at grazing angles and minSteps
	 * when viewed head-on.
	 */
	private int minSteps;
	private int maxSteps;
	private float bumpScale;
	/**
	 * Level of detail is used only when this exceeds 0.01, so the default of 0 turns it off.
	 */
	private float lodDistance;
	private float lodFadeRange;
	private boolean depthCorrection;
	
	public ParallaxOcclusion() {		
		super("uv");
		// Single input at index 0; getCode requires it to be a vec2.
		setInputs(new GraphInput[]{new GraphInput("uv")});
		heightMap = Map.MapType.Height;
		heightMapChannel = 0;
		offsetLimiting = false;
		upward = false;
		inverseHeight = false;
		minSteps = 8;
		maxSteps = 32;
		bumpScale = 0.06f;
		lodDistance = 0;
		lodFadeRange = 0;
		depthCorrection = false;
	}
	
	@Override
	public ShaderScope getBestScope() {
		return 	getResultScope();		
	}

	@Override
	public final Block getBlock(Compiler compiler, ShaderScope scope) {
		// The emitted code reads fragment-only data such as the interpolated eye vectors, so any
		// other scope is refused.
		if(scope != getResultScope()) {
			throw new WrongShaderScopeException(this);
		}
		Block block = new Block();		
		String inputUvVarName = compiler.getInputVariableName(this, 0, false);
        String outputUvVarName = compiler.getOutputVariableName(this);
        
        if (bumpScale < 0) {
        	throw new WrongFieldValueException(this, "bumpScale");
        }
        // For example, the defaults 8 and 32 pass, while minSteps 0, or maxSteps 4 with minSteps
        // 8, are rejected.
        if(minSteps <= 0 || maxSteps < minSteps) {
        	throw new WrongFieldValueException(this, "minSteps|maxSteps");
        }	
        if (heightMapChannel < 0 || heightMapChannel > 3){
        	throw new WrongFieldValueException(this, "heightMapChannel");
        }
        String heightMapUnit = compiler.getTexture2DUnit(block, heightMap);
        if(heightMapUnit == null) {
        	throw new WrongFieldValueException(this, "heightMap");
        }
        
        
    	CodeBlock fragmentStage = new CodeBlock(this);          
        
        // A zero scale makes getCode emit only a copy, so none of these varyings or uniforms are
        // pulled in.
        if (bumpScale != 0) { 
            fragmentStage.dependsOn(compiler, compiler.vEyeFrag);
            fragmentStage.dependsOn(compiler, compiler.nEyeFrag);            
            fragmentStage.uniforms.put(heightMapUnit, null);
            if(depthCorrection) {                
                fragmentStage.dependsOn(compiler, compiler.vMvFrag);
                fragmentStage.uniforms.put(ShaderUniform.BuiltIn.projPlanes.name(), null);
                SteepParallax.outputDepth(fragmentStage);
            }
        } 
        
        // The input is marked as read and the output as declared by this stage, so the compiler
        // knows this block consumes the uv and produces its result.
        fragmentStage.variables.add(inputUvVarName);
        fragmentStage.declarations.add(outputUvVarName);
        block.fragment = fragmentStage;
		return block;
	}
	
	public final float getBumpScale() {
		return bumpScale;
	}

	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope) {
		Variable inputUvVar = compiler.getInputVariable(this, 0, false);
		if(inputUvVar.type != ShaderType.vec2){
			throw new WrongInputTypeException(this, 0);
		}
		Variable outputUvVar = compiler.getOrCreateOutputVariable(this, ShaderType.vec2, inputUvVar.precision);
		String code;
		// Pass-through case, matching the empty dependency set chosen in getBlock.
		if(bumpScale == 0) {
			code = "\t" + outputUvVar.declaration()+" = "+inputUvVar+"; \n";
		} else {
			Variable vertexEye = compiler.getVariable(compiler.vEyeFrag);
			Variable vertexMv = depthCorrection ? compiler.getVariable(compiler.vMvFrag) : null;
	    	Variable normalEye = compiler.getVariable(compiler.nEyeFrag);
	    	
	    	String texture2dMap = compiler.getTexture2DUnit(block, heightMap);
	    	String channel;
	    	// Same range that getBlock checks; the default branch catches a value changed after
	    	// getBlock ran.
	    	switch (heightMapChannel) {
			case 0:
				channel = "r";
				break;
			case 1:
				channel = "g";
				break;
			case 2:
				channel = "b";
				break;
			case 3:
				channel = "a";
				break;
			default:
				throw new WrongFieldValueException(this, "heightMapChannel");
			}
	    	String invert = inverseHeight ? "1.0 - " : "";
    		// With lodDistance 10 and lodFadeRange 5, lodFactor is 1 up to eye distance 10, 0.5 at
    		// 12.5 and 0 from 15. Once it reaches 0, the whole search is skipped.
    		boolean useLOD = lodDistance > 0.01f;    		
	    	// EYE points from the vertex toward the eye, and Deye is its xy scaled by bumpScale
	    	// (and lodFactor). Without offset limiting, Deye is divided by EYE.z, so grazing views
	    	// give longer offsets. The step count is mix(max, min, dot(EYE, normal)): with
	    	// defaults and a dot of 0.5 that is int(20.0) = 20. vertexEyeZ is declared before the
	    	// LOD branch, so the depth write after its closing brace runs in every case.
	    	code = new StringBuilder()
				.append("\t").append(outputUvVar.declaration()).append("; {\n")
				.append(useLOD ?  "\t"+ShaderPrecision.HIGHP+" float lodFactor = 1.0 - smoothstep("+lodDistance+", "+(lodDistance+lodFadeRange)+", length("+vertexEye+"));\n" : "")
				.append(depthCorrection ?  "\t"+ShaderPrecision.HIGHP+" float vertexEyeZ = "+vertexMv+".z;\n" : "")
				.append("\t")
				.append(ShaderPrecision.HIGHP)
				.append(" vec3 EYE = -normalize(").append(vertexEye).append(");\n\t")
				.append(ShaderPrecision.HIGHP)
				.append(" vec2 Deye = EYE.xy * ").append(useLOD ? "lodFactor * " : "").append(bumpScale).append(";\n")
				.append(!offsetLimiting ?
						"	Deye /= EYE.z;\n"
						: "")
				.append(upward ? 
						"		"+outputUvVar+" = "+inputUvVar+" + Deye;\n" : 
						"		"+outputUvVar+" = "+inputUvVar+";\n")
				.append(useLOD ?  "	if(lodFactor > 0.0) {;\n" : "")	
				.append("	int linearSteps = int(mix(")
				.append((float) maxSteps).append(", ").append((float) minSteps).append(", dot(EYE, ").append(normalEye).append(")));\n")						
				.append(SteepParallax.linearSearch(compiler, "linearSteps", texture2dMap, channel, invert, outputUvVar.name, "Deye", true))				
				.append(IntervalMapping.intervalMappingIntersection(outputUvVar.name, "Deye"))
				.append(depthCorrection ? SteepParallax.correctDepth("vertexEyeZ", vertexMv.name, "EYE", useLOD ? "lodFactor * (1.0 - pointD)" : "(1.0 - pointD)", bumpScale) : "")
				.append(useLOD ? "\t}\n" : "")
				.append(depthCorrection ? SteepParallax.writeDepth("vertexEyeZ") : "")
				.append("\t}")
				.toString();
		}
		return code;				
	}
	
	public final com.ixledex.material.Map.MapType getHeightMap() {
		return heightMap;
	}
	public final int getHeightMapChannel() {
		return heightMapChannel;
	}

	public final float getLodDistance() {
		return lodDistance;
	}

	public final float getLodFadeRange() {
		return lodFadeRange;
	}

	public final int getMaxSteps() {
		return maxSteps;
	}

	public final int getMinSteps() {
		return minSteps;
	}
	
	@Override
	public ShaderScope getResultScope() {	   
        return ShaderScope.Fragment;
    }

	public final boolean isDepthCorrection() {
		return depthCorrection;
	}


	public final boolean isInverseHeight() {
		return inverseHeight;
	}	
	
	public final boolean isOffsetLimiting() {
		return offsetLimiting;
	}
	
	public final boolean isUpward() {
		return upward;
	}
	
	/**
	 * No range check here; getBlock rejects a negative scale when the shader is built.
	 */
	public final void setBumpScale(float bumpScale) {
		this.bumpScale = bumpScale;
	}

	public final void setDepthCorrection(boolean depthCorrection) {
		this.depthCorrection = depthCorrection;
	}

	public final void setHeightMap(Map.MapType heightMap) {
		this.heightMap = heightMap;
	}

	public final void setHeightMapChannel(int heightMapChannel) {
		this.heightMapChannel = heightMapChannel;
	}

	public final void setInverseHeight(boolean inverseHeight) {
		this.inverseHeight = inverseHeight;
	}

	public final void setLodDistance(float lodDistance) {
		this.lodDistance = lodDistance;
	}

	public final void setLodFadeRange(float lodFadeRange) {
		this.lodFadeRange = lodFadeRange;
	}

	/**
	 * Setters for steps and channel store any value; the ranges are enforced only in getBlock.
	 */
	public final void setMaxSteps(int maxSteps) {
		this.maxSteps = maxSteps;
	}

	public final void setMinSteps(int minSteps) {
		this.minSteps = minSteps;
	}

	public final void setOffsetLimiting(boolean offsetLimiting) {
		this.offsetLimiting = offsetLimiting;
	}

	public final void setUpward(boolean upward) {
		this.upward = upward;
	}

}
