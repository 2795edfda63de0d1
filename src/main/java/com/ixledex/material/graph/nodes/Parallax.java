/*
 * Generates fragment shader code that shifts a vec2 texture coordinate along the view direction by
 * a height read from a chosen texture channel, producing parallax mapping. getBlock validates the
 * settings and declares the needed texture uniform and eye vector dependency, but only when
 * bumpScale is nonzero. getCode emits the matching GLSL. It can refine the height over several
 * samples and fade the offset out with eye distance. When bumpScale is zero, the node just copies
 * uv.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map.MapType;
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

public class Parallax extends GraphNode implements LazyCode {
	
	private MapType heightMap;
	/**
	 * Index into the sampled texel: 0 to 3 select r, g, b, a; anything else fails compilation.
	 */
	private int heightMapChannel;
	/**
	 * When false, the offset is divided by the eye vector's z, so it grows without bound as the
	 * view becomes grazing; when true, that division is skipped.
	 */
	private boolean offsetLimiting;
	/**
	 * When true, sampling starts from uv + Deye instead of uv.
	 */
	private boolean upward;
	/**
	 * Reads the height as 1.0 minus the texel channel.
	 */
	private boolean inverseHeight;

	// Number of height refinement steps
	private int linearSteps;

	// Height scale and bias
	private float bumpScale;
	/**
	 * Added after scaling; the defaults 0.06 and -0.04 give height = texel * 0.06 - 0.04.
	 */
	private float bumpBias;

	// Distance based LOD
	private float lodDistance, lodFadeRange;
	
	public Parallax() {
		
		super("uv");
		setInputs(new GraphInput("uv"));
		
		heightMap = MapType.Height;
		heightMapChannel = 0;
		
		offsetLimiting = true;
		upward = false;
		inverseHeight = false;
		
		linearSteps = 1;
		bumpScale = 0.06f;
		bumpBias = -0.04f;
		
		lodDistance = 0f;
		lodFadeRange = 0f;
		
	}
	
	/**
	 * Emits only the terms that change the value. (1, 0) gives an empty string, (0.06, 0) gives "
	 * * 0.06", and (0.06, -0.04) gives " * 0.06 + -0.04".
	 */
	protected static String scaleBias(float scale, float bias) {
		
		return scale != 1f && bias != 0f ? " * " + scale + " + " + bias :
			   scale != 1f ? " * " + scale :
			   bias != 0f ? " + " + bias : "";
		
	}
	
	@Override
	public ShaderScope getBestScope() {
		// Always Fragment, since getBlock rejects every other scope.
		return getResultScope();
	}
	
	@Override
	public final Block getBlock(Compiler compiler, ShaderScope scope) {
		
		if(scope != getResultScope())
			throw new WrongShaderScopeException(this);
		
		Block block = new Block();
		
		String uv = compiler.getInputVariableName(this, 0, false);
		String expr = compiler.getOutputVariableName(this);
		
		// A negative scale is refused; zero turns the effect off and makes the node a plain copy
		// of uv.
		if(bumpScale < 0f)
			throw new WrongFieldValueException(this, "bumpScale");
		
		// Values 0 and 1 both produce a single height sample, because the refinement loop starts
		// at 1.
		if(linearSteps < 0)
			throw new WrongFieldValueException(this, "linearSteps");
		
		if(heightMapChannel < 0 || heightMapChannel > 3)
			throw new WrongFieldValueException(this, "heightMapChannel");
		
		// Resolved even when bumpScale is zero, so a missing height map fails compilation
		// regardless.
		String heightFrag = compiler.getTexture2DUnit(block, heightMap);
		
		if(heightFrag == null)
			throw new WrongFieldValueException(this, "heightMap");
		
		CodeBlock codeBlock = new CodeBlock(this);
		
		// The eye vector and the texture are needed only when getCode actually samples, which is
		// the same bumpScale != 0 condition.
		if(bumpScale != 0f) {
			
			codeBlock.dependsOn(compiler, compiler.vEyeFrag);
			codeBlock.uniforms.put(heightFrag, null);
			
		}
		
		codeBlock.variables.add(uv);
		codeBlock.declarations.add(expr);
		
		block.fragment = codeBlock;
		
		return block;
		
	}
	
	public final float getBumpBias() {
		return bumpBias;
	}
	
	public final float getBumpScale() {
		return bumpScale;
	}
	
	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope) {
		
		Variable uv = compiler.getInputVariable(this, 0, false);
		
		// Only vec2 coordinates are accepted; the output keeps uv's precision.
		if(uv.type != ShaderType.vec2)
			throw new WrongInputTypeException(this, 0);
		
		Variable expr = compiler.getOrCreateOutputVariable(this, ShaderType.vec2, uv.precision);
		
		if(bumpScale != 0f) {
			
			Variable eye = compiler.getVariable(compiler.vEyeFrag);
			
			String map = compiler.getTexture2DUnit(block, heightMap);
			String channel;
			
			switch(heightMapChannel) {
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
			
			String inverse = inverseHeight ? "1.0 - " : "";
			
			// Fading is enabled only above 0.01. lodFactor = 1 - smoothstep(d, d + fade,
			// distance), or 1 - step(d, distance) when d + fade does not exceed d. With d 10 and
			// fade 5, distance 12.5 gives 0.5, and from 15 on the offset
			// is zero.
			boolean lodSmooth = lodDistance > 0.01f;
			String lodFactor = lodSmooth ? " * lodFactor" : "";
			
			// %s is a placeholder for the sampling coordinate, filled in by String.format. The LOD
			// factor multiplies the scaled and biased height.
			String heightExpr = "((" + inverse + compiler.texture2DFunc() + "(" + map + ", %s)." + channel + ")" + scaleBias(bumpScale, bumpBias) + ")" + lodFactor;
			
			// EYE is the negated normalized eye vector. Its xy part, optionally divided by z,
			// becomes the direction Deye, and the first height is sampled at the starting
			// coordinate.
			String result = "\t" + expr.declaration() + "; {\n" +
							(lodSmooth ? "\t" + ShaderPrecision.HIGHP + " float lodFactor = 1.0 - " + ((lodDistance + lodFadeRange) > lodDistance ? "smoothstep(" + lodDistance + ", " + (lodDistance + lodFadeRange) + ", " : "step(" + lodDistance + ", ") + "length(" + eye + "));\n" : "") +
							"\t" + ShaderPrecision.HIGHP + " vec3 EYE = -normalize(" + eye + ");\n" +
							"\t" + ShaderPrecision.HIGHP + " vec2 Deye = EYE.xy;\n" +
							(!offsetLimiting ? "\tDeye /= EYE.z;\n" : "") +
							(!upward ? "\t" + expr + " = " + uv + ";\n" : "\t" + expr + " = " + uv + " + Deye;\n") +
							(lodSmooth ? "\tif(lodFactor > 0.0) {;\n" : "") +
							"\t" + ShaderPrecision.HIGHP + " float height = " + String.format(heightExpr, expr.name) + ";\n" +
							"\t" + ShaderPrecision.HIGHP + " vec2 Duv = Deye * height;\n";
			
			// Each extra step averages the current height with one sampled at the offset
			// coordinate. linearSteps 3 makes two passes, for three samples in total.
			for(int i = 1; i < linearSteps; i++) {
				result += "\theight = 0.5 * (height + " + String.format(heightExpr, expr.name + " + Duv") + ");\n" +
						  "\tDuv = Deye * height;\n";
			}
			
			// Applies the final offset, then closes the lodFactor branch, when emitted, and the
			// enclosing scope. Fragments beyond the fade range keep the starting coordinate.
			return result + "\t" + expr.name + " += Duv;\n" + (lodSmooth ? "\t}\n" : "") + "\t}\n";
			
		}
		else return "\t" + expr.declaration() + " = " + uv + "; \n";
		
	}
	
	public final MapType getHeightMap() {
		return heightMap;
	}
	
	public final int getHeightMapChannel() {
		return heightMapChannel;
	}

	public final int getLinearSteps() {
		return linearSteps;
	}
	
	public final float getLodDistance() {
		return lodDistance;
	}
	
	public final float getLodFadeRange() {
		return lodFadeRange;
	}
	
	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Fragment;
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
	
	public final void setBumpBias(float bumpBias) {
		this.bumpBias = bumpBias;
	}
	
	public final void setBumpScale(float bumpScale) {
		this.bumpScale = bumpScale;
	}
	
	public final void setHeightMap(MapType heightMap) {
		this.heightMap = heightMap;
	}
	
	public final void setHeightMapChannel(int heightMapChannel) {
		this.heightMapChannel = heightMapChannel;
	}
	
	public final void setInverseHeight(boolean inverseHeight) {
		this.inverseHeight = inverseHeight;
	}

	public void setLinearSteps(int linearSteps) {
		this.linearSteps = linearSteps;
	}
	
	public final void setLodDistance(float lodDistance) {
		this.lodDistance = lodDistance;
	}
	
	public final void setLodFadeRange(float lodFadeRange) {
		this.lodFadeRange = lodFadeRange;
	}
	
	public final void setOffsetLimiting(boolean offsetLimiting) {
		this.offsetLimiting = offsetLimiting;
	}
	
	public final void setUpward(boolean upward) {
		this.upward = upward;
	}
	
}
