package com.ixledex.material.graph.compiler;

import com.ixledex.IxleDex;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.nodes.VertexPosition;
import com.ixledex.math.MathFunc;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import app.render.FragmentOutputCode;
import app.render.MorphSkinCode;
import app.render.ShaderInterfaces;
import app.render.ShaderOutputs;
import app.render.VaryingPassNode;
import app.render.VertexPositionNode;

/**
 * Turns a MaterialGraph into GLSL vertex and fragment source. Blocks, names, scopes and varyings
 * gathered during compile() are kept on the instance and are never cleared.
 */
public final class Compiler {

	public static final String CLIP_PLANE_END = "#endif\n";
	public static final String CLIP_PLANE_ELSE = "#else\n";
	public static final String LIGHT_END = "#endif\n";
	public static final String LIGHT_ELSE = "#else\n";
	public static final String MAX_NUM_LIGHTS = "IXLEDEX_MAX_NUM_LIGHTS";
	public static final String NUM_LIGHTS = "IXLEDEX_NUM_LIGHTS";
	public static final String MAX_NUM_CLIP_PLANES = "IXLEDEX_MAX_NUM_CLIP_PLANES";
	public static final String NUM_CLIP_PLANES = "IXLEDEX_NUM_CLIP_PLANES";
	public static final String MORPH = "IXLEDEX_MORPHING";
	public static final String MORPH_NRMTAN = "IXLEDEX_MORPHING_NRMTAN";
	public static final String MORPH_UV = "IXLEDEX_MORPHING_UV";
	public static final String MORPHTARGETS = "IXLEDEX_MORPHTARGETS";
	public static final String MORPHTARGETS_NRMTAN = "IXLEDEX_MORPHTARGETS_NRMTAN";
	public static final String SKIN = "IXLEDEX_SKINNING";
	public static final String SKIN_NRMTAN = "IXLEDEX_SKINNING_NRMTAN";
	public static final ShaderPrecision V_P = ShaderPrecision.HIGHP;
	public static final ShaderPrecision N_P = ShaderPrecision.MEDIUMP;
	public static final ShaderPrecision UV_P = ShaderPrecision.MEDIUMP;
	public static final ShaderPrecision W_P = ShaderPrecision.MEDIUMP;
	public static final ShaderPrecision C_P = ShaderPrecision.LOWP;
	/**
	 * Under GL_ES the precision tokens become real qualifiers. Elsewhere they expand to nothing,
	 * so the same declarations compile in both.
	 */
	private static final String PRECISION_PREAMBLE = "#ifdef GL_ES\n#define " + ShaderPrecision.HIGHP + " highp\n#define "
			+ ShaderPrecision.MEDIUMP + " mediump\n#define " + ShaderPrecision.LOWP + " lowp\n#else\n#define "
			+ ShaderPrecision.HIGHP + " \n#define " + ShaderPrecision.MEDIUMP + " \n#define " + ShaderPrecision.LOWP
			+ " \n#endif\n\n";
	/**
	 * Example: i = 2 emits "#if IXLEDEX_NUM_LIGHTS > 2", so the guarded code exists only for
	 * a third light or more. Close it with LIGHT_END.
	 */
	public static final String LIGHT_START(int i) {
		return "#if " + NUM_LIGHTS + " > " + i + "\n";
	}
	public static final String CLIP_PLANE_START(int i) {
		return "#if " + NUM_CLIP_PLANES + " > " + i + "\n";
	}

	private Integer glslVersion;
	private String vertexShaderCode;
	private String fragmentShaderCode;

	/** Uniforms */
	private final Uniform diffuseMapUniform;
	private final Uniform diffuseCubeMapUniform;
	private final Uniform diffuse2MapUniform;
	private final Uniform normalMapUniform;
	private final Uniform heightMapUniform;
	private final Uniform opacityMapUniform;
	private final Uniform reflectMapUniform;
	private final Uniform reflectCubeMapUniform;
	private final Uniform refractMapUniform;
	private final Uniform refractCubeMapUniform;
	private final Uniform specularMapUniform;
	private final Uniform emissionMapUniform;
	private final Uniform lightmapMapUniform;

	private final MaterialGraph graph;
	private final int minGlslVersion;
	private final HashMap<Object,String> outputNames;
	private final HashMap<Object,Variable> variables;
	private final HashSet<String> usedVaryingNames;
	private final HashMap<String,Varying> varyings;
	private final Array<Block> blocks;
	private final HashMap<GraphNode,ShaderScope> nodeScopes;
	/**
	 * Nodes in this set are handed to the fragment scope through a VaryingPassNode.
	 */
	private final HashSet<GraphNode> vertexScopeNodes;
	private final HashMap<Block,ShaderScope> blockScopes;
	private final HashSet<Block> activeBlocks;
	/**
	 * -1 means nothing is registered. Only the highest index is kept.
	 */
	private int maxLightIndex;
	private int maxClipPlaneIndex;
	private final ShaderOutputs shaderOutputs;

	/** A vec3 including: Position in model view space, available in vertex scope. */
	public final Variable vMvVertVar;
	/** A vec4 including: Local position, available in vertex scope. */
	public final Variable positionVar;
	/** A vec3 including: Normal, available in vertex scope. */
	public final Variable normalVar;
	/** A vec3 including: Tangent, available in vertex scope. */
	public final Variable tangentVar;
	/** A vec2 including: Vertex texcoord 0. */
	public final Variable uvVar;
	/** A vec2 including: Vertex texcoord 1. */
	public final Variable uvSet2Var;
	/** A vec3 including: Normal, available in vertex scope. */
	public final Block normal;
	/** Normal variable in model view space, available in vertex scope. */
	public final Block nMvVert;
	/**
	 * This must be assigned by the TBN block before any alternative calls getTbnMatrix.
	 */
	private Variable tbnMatrixVar;
	/** TBN matrix in model view space, available in vertex scope. */
	public final Block tbn;
	/** A vec4 including position that is modified by the graph's position modifier. */
	public final Block position;
	/** Position in model view space, available in vertex scope. */
	public final Block vEyeMvVert;
	/**
	 * 1:1 access to {@link #vEyeMvVert vEyeMvVert} variable, but available in
	 * fragment scope.
	 */
	public final Block vEyeFrag;
	/**
	 * 1:1 access to {@link #vMvVertVar vMvVert} variable, but available in
	 * fragment scope.
	 */
	public final Block vMvFrag;
	/**
	 * A float: dot product of the model view normal and the direction to the
	 * eye, available in vertex and fragment scope.
	 */
	public final Block faceSide;
	/** Normal in eye space, fragment interpolated. */
	public final Block nEyeFrag;
	/** 1:1 access to uvVar variable, but available in fragment scope. */
	public final Block uv;
	/** 1:1 access to the uv attribute as a vec3, but available in fragment scope. */
	public final Block uv3;
	/** 1:1 access to uvSet2Var variable, but available in fragment scope. */
	public final Block uvSet2;
	public final Block[] lightsDirMvVert;
	public final Block[] lightsDirMv;
	public final Block[] lightsDirEye;
	public final Block[] halfVectorsMvVert;
	public final Block[] halfVectorsEyeFrag;

	/**
	 * Creates a compiler for the specified graph.
	 * Min GLSL-Version will be the engine's GLSL version.
	 * @param graph
	 */
	public Compiler(MaterialGraph graph) {
		this(graph, IxleDex.get().getGlslVersion());
	}

	/**
	 * Creates a compiler for the specified graph and minimal GLSL-Version.
	 * @param graph
	 * @param minGlslVersion
	 */
	public Compiler(MaterialGraph graph, int minGlslVersion) {

		// Uniforms
		diffuseMapUniform = new Uniform(ShaderUniform.BuiltIn.diffuseMap);
		// This shares the diffuseMap name with the 2D uniform. resolveCodeBlock takes the type
		// from the first visited block that registers a uniform of that name.
		diffuseCubeMapUniform = new Uniform(ShaderType.samplerCube, ShaderPrecision.NOP, -1, ShaderUniform.BuiltIn.diffuseMap.name(), null);
		diffuse2MapUniform = new Uniform(ShaderUniform.BuiltIn.diffuse2Map);
		normalMapUniform = new Uniform(ShaderUniform.BuiltIn.normalMap);
		heightMapUniform = new Uniform(ShaderUniform.BuiltIn.heightMap);
		opacityMapUniform = new Uniform(ShaderUniform.BuiltIn.opacityMap);
		reflectMapUniform = new Uniform(ShaderUniform.BuiltIn.reflectMap);
		reflectCubeMapUniform = new Uniform(ShaderUniform.BuiltIn.reflectCubemap);
		refractMapUniform = new Uniform(ShaderUniform.BuiltIn.refractMap);
		refractCubeMapUniform = new Uniform(ShaderUniform.BuiltIn.refractCubemap);
		specularMapUniform = new Uniform(ShaderUniform.BuiltIn.specularMap);
		emissionMapUniform = new Uniform(ShaderUniform.BuiltIn.emissionMap);
		lightmapMapUniform = new Uniform(ShaderUniform.BuiltIn.lightmapMap);

		this.graph = graph;
		this.minGlslVersion = minGlslVersion;
		outputNames = new HashMap<Object, String>();
		variables = new HashMap<Object, Variable>();
		usedVaryingNames = new HashSet<String>();
		varyings = new HashMap<String, Varying>();
		blocks = new Array<Block>();
		nodeScopes = new HashMap<GraphNode, ShaderScope>();
		vertexScopeNodes = new HashSet<GraphNode>();
		blockScopes = new HashMap<Block, ShaderScope>();
		activeBlocks = new HashSet<Block>();
		maxLightIndex = -1;
		maxClipPlaneIndex = -1;
		shaderOutputs = new ShaderOutputs();

		vMvVertVar = new Variable("positionMvVar", ShaderType.vec3, V_P);
		positionVar = new Variable("positionVar", ShaderType.vec4, V_P);
		normalVar = new Variable("normalVar", ShaderType.vec3, N_P);
		tangentVar = new Variable("tangentVar", ShaderType.vec3, N_P);
		uvVar = new Variable("uvVar", ShaderType.vec2, UV_P);
		uvSet2Var = new Variable("uvSet2Var", ShaderType.vec2, UV_P);

		// Vertex Normal
		{
			Block block = new Block();
			Variable nMvVertVar = getOrCreateVariableFor(block, ShaderType.vec3, N_P);
			CodeBlock vb = new CodeBlock("\t" + nMvVertVar.declaration() + " = " + normalVar + ";\n");
			vb.variables.add(normalVar.name);
			vb.declarations.add(nMvVertVar.name);
			block.vertex = vb;
			normal = block;
		}
		// Vertex Normal in model view space
		{
			Block block = new Block();
			Variable nMvVertVar = getOrCreateVariableFor(block, ShaderType.vec3, N_P);
			// findVariable throws unless the block was created earlier in this constructor, so the
			// blocks below are built in dependency order.
			Variable normalVar = findVariable(normal);
			CodeBlock vb = new CodeBlock("\t" + nMvVertVar.declaration() + " = " + ShaderUniform.BuiltIn.normalMatrix + " * "
					+ normalVar + ";\n" + "#ifdef " + SKIN_NRMTAN + "\n" + "\t" + nMvVertVar + " = normalize("
					+ nMvVertVar + ");\n" + "#endif\n"
			);
			vb.uniforms.put(ShaderUniform.BuiltIn.normalMatrix.name(), null);
			vb.dependsOn(this, normal);
			vb.declarations.add(nMvVertVar.name);
			block.vertex = vb;
			nMvVert = block;
		}
		// TBN model view
		{
			Block block = new Block();
			tbnMatrixVar = getOrCreateVariableFor(block, ShaderType.mat3, N_P);
			Variable nMvVertVar = findVariable(nMvVert);
			// The matrix columns are tangent, bitangent and normal, with the bitangent sign taken
			// from tbnOrientation. A vector multiplied on the left (v *= tbn) becomes (dot(v,tan),
			// dot(v,bitan), dot(v,nrm)), which is how the alternatives below move vectors into
			// tangent space.
			CodeBlock vb = new CodeBlock("\t" + tbnMatrixVar.declaration() + "; {\n" +
					"\t\t" + nMvVertVar.precision + " vec3 nrmMv = " + nMvVertVar + ";\n"
					+ "\t\t" + tangentVar.precision + " vec3 tanMv = normalize(" + ShaderUniform.BuiltIn.normalMatrix + " * "
					+ tangentVar + ");\n"
					+ "\t\t" + tbnMatrixVar + " = mat3(tanMv, cross(nrmMv, tanMv) * float(" + ShaderUniform.BuiltIn.tbnOrientation
					+ "), nrmMv);\n" +
					"\t}"
			);
			block.vertex = vb;
			vb.dependsOn(this, nMvVert);
			vb.variables.add(tangentVar.name);
			vb.uniforms.put(ShaderUniform.BuiltIn.normalMatrix.name(), null);
			vb.uniforms.put(ShaderUniform.BuiltIn.tbnOrientation.name(), null);
			vb.declarations.add(tbnMatrixVar.name);
			tbn = block;
		}
		// Vertex Position modifier in model space
		position = new VertexPositionNode(graph.getPositionModifier(),
			graph.isScreenSpace(), graph.isPositionModifierInEyeSpace()).getBlock(this, ShaderScope.Vertex);

		// Vertex Position in eye space
		{
			Block block = new Block();
			ShaderPrecision precision = V_P;
			Variable positionVar = findVariable(position);
			Variable positionMvBlockVar = getOrCreateVariableFor(block, ShaderType.vec3, precision);
			CodeBlock vb = new CodeBlock("\t" + vMvVertVar.declaration() + " = vec3(" + ShaderUniform.BuiltIn.modelviewMatrix + " * "
					+ positionVar.name + ");\n" + "\t"+ positionMvBlockVar.declaration() + " = " + vMvVertVar + ";\n"
			);
			vb.uniforms.put(ShaderUniform.BuiltIn.modelviewMatrix.name(), null);
			vb.dependsOn(this, position);
			vb.declarations.add(vMvVertVar.name);
			vb.declarations.add(positionMvBlockVar.name);
			block.vertex = vb;
			// Alternative: position multiplied by the TBN matrix
			Block altCode = block.withCode(vb.getCode(this, block, null)
					+ "\t" + positionMvBlockVar.name + " *= " + getTbnMatrix() + ";\n", null
			);
			// Listing the TBN matrix makes this alternative unresolved, and so inactive, unless
			// the tbn block is part of the shader.
			altCode.vertex.variables.add(getTbnMatrix().name);
			block.alternative = altCode;
			vEyeMvVert = block;
		}
		// Vertex Position in eye space made available for fragment scope
		{
			Block block = new Block();
			Variable positionMvBlockVar = findVariable(vEyeMvVert);
			Varying vPositionMvVertVar = createVarying(positionMvBlockVar.type, positionMvBlockVar.precision, -1);
			Variable positionMvBlockFragVar = getOrCreateVariableFor(block, vPositionMvVertVar.type, vPositionMvVertVar.precision);
			CodeBlock vb = new CodeBlock("\t" + vPositionMvVertVar.name + " = " + positionMvBlockVar.name + ";\n");
			vb.dependsOn(this, vEyeMvVert);
			vb.varyings.add(vPositionMvVertVar.name);
			CodeBlock fb = new CodeBlock("\t" + positionMvBlockFragVar.declaration() + " = " + vPositionMvVertVar.name + ";\n");
			fb.variables.add(vPositionMvVertVar.name);
			fb.declarations.add(positionMvBlockFragVar.name);
			block.vertex = vb;
			block.fragment = fb;
			vEyeFrag = block;
		}
		// Vertex Position in model view space made available for fragment scope
		{
			Block block = new Block();
			Variable variable = findVariable(vEyeFrag);
			Variable positionMvBlockFragVar = getOrCreateVariableFor(block, variable.type, variable.precision);
			CodeBlock fb = new CodeBlock("\t" + positionMvBlockFragVar.declaration() + " = " + variable.name + ";\n");
			fb.dependsOn(this, vEyeFrag);
			fb.declarations.add(positionMvBlockFragVar.name);
			block.fragment = fb;
			// When alternatives are active, vEyeFrag carries a tangent-space position. This
			// alternative sends the untransformed vMvVertVar through its own varying instead. Its
			// TBN dependency ties its activation to the same condition as the other alternatives.
			Block altCode = new Block();
			Varying vPositionMvVertVar = createVarying(variable.type, variable.precision, -1);
			altCode.vertex = new CodeBlock("\t" + vPositionMvVertVar.name + " = " + vMvVertVar.name + ";\n");
			altCode.vertex.dependsOn(this, vEyeMvVert);
			altCode.vertex.variables.add(getTbnMatrix().name);
			altCode.vertex.varyings.add(vPositionMvVertVar.name);
			altCode.fragment = new CodeBlock("\t" + positionMvBlockFragVar.declaration() + " = " + vPositionMvVertVar.name + ";\n");
			altCode.fragment.variables.add(vPositionMvVertVar.name);
			altCode.fragment.declarations.add(positionMvBlockFragVar.name);
			block.alternative = altCode;
			vMvFrag = block;
		}

		// FaceSide
		{
			Block block = new Block();
			Variable nMvVertVar = findVariable(nMvVert);
			Variable faceSideBlockVar = getOrCreateVariableFor(block, ShaderType.Float, nMvVertVar.precision);
			Varying faceSideVar = createVarying(faceSideBlockVar.type, faceSideBlockVar.precision, -1);
			// The eye sits at the origin in model-view space, so -position points at the eye.
			// Example: normal (0,0,1) and position (0,0,-5) give 1. A negative value means the
			// normal faces away.
			CodeBlock vb = new CodeBlock("\t" + faceSideBlockVar.declaration() + " = dot(" +
					nMvVertVar.name + ", -"+"normalize(" + vMvVertVar + "));\n"
					+ "\t" + faceSideVar.name + " = " + faceSideBlockVar.name + ";\n"
			);
			vb.dependsOn(this, nMvVert);
			vb.dependsOn(this, vEyeMvVert);
			vb.declarations.add(faceSideBlockVar.name);
			vb.varyings.add(faceSideVar.name);
			CodeBlock fb = new CodeBlock("\t" + faceSideBlockVar.declaration() + " = " + faceSideVar.name + ";\n");
			fb.variables.add(faceSideVar.name);
			fb.declarations.add(faceSideBlockVar.name);
			block.vertex = vb;
			block.fragment = fb;
			faceSide = block;
		}
		// Vertex Normal in eye space
		{
			Block block = new Block();
			Variable nMvVertVar = findVariable(nMvVert);
			Varying nVertVar = createVarying(nMvVertVar.type, nMvVertVar.precision, -1);
			Variable nEyeBlockVar = getOrCreateVariableFor(block, nVertVar.type, nVertVar.precision);
			CodeBlock vb = new CodeBlock("\t" + nVertVar.name + " = " + nMvVertVar.name + ";\n");
			vb.dependsOn(this, nMvVert);
			vb.varyings.add(nVertVar.name);
			// Interpolation shortens unit vectors between vertices, so the normal is renormalized
			// per fragment.
			CodeBlock fb = new CodeBlock("\t" + nEyeBlockVar.declaration() + " = normalize(" + nVertVar.name + ");\n");
			fb.variables.add(nVertVar.name);
			fb.declarations.add(nEyeBlockVar.name);
			block.vertex = vb;
			block.fragment = fb;
			// Alternative: normal multiplied by the TBN matrix
			Block altCode = block.withCode(vb.getCode(this, block, null)
					+ "\t" + nVertVar.name + " *= " + getTbnMatrix() + ";\n",
					fb.getCode(this, block, null)
			);
			altCode.vertex.variables.add(getTbnMatrix().name);
			block.alternative = altCode;
			nEyeFrag = block;
		}
		// Vertex UVs
		{
			Block block = new Block();
			Varying uvVar = createVarying(ShaderType.vec2, this.uvVar.precision, -1);
			Variable uvBlockVar = getOrCreateVariableFor(block, uvVar.type, uvVar.precision);
			CodeBlock vb = new CodeBlock("\t" + uvVar.name + " = " + this.uvVar + ";\n");
			vb.variables.add(this.uvVar.name);
			vb.varyings.add(uvVar.name);
			CodeBlock fb = new CodeBlock("\t" + uvBlockVar.declaration() + " = " + uvVar.name + ";\n"
			);
			fb.variables.add(uvVar.name);
			fb.declarations.add(uvBlockVar.name);
			block.vertex = vb;
			block.fragment = fb;
			uv = block;
		}
		// Vertex UV3
		{
			Block block = new Block();
			// The uv attribute is read as a vec3 under its own name. Because it is registered as a
			// user attribute, resolveCodeBlock takes this type when this block is the first
			// visited one that registers the name.
			Attribute attribute  = new Attribute(ShaderType.vec3, ShaderIn.uv.precision, -1, ShaderIn.uv.name(), null);
			block.userAttributes.add(attribute);
			Varying uv3Var = createVarying(attribute.type, attribute.precision, attribute.length);
			Variable uv3BlockVar = getOrCreateVariableFor(block, attribute.type, attribute.precision);
			CodeBlock vb = new CodeBlock("\t" + uv3Var.name + " = " + attribute.name + ";\n");
			vb.attributes.put(attribute.name, null);
			vb.varyings.add(uv3Var.name);
			CodeBlock fb = new CodeBlock("\t" + uv3BlockVar.declaration() + " = " + uv3Var.name + ";\n");
			fb.variables.add(uv3Var.name);
			fb.declarations.add(uv3BlockVar.name);
			block.vertex = vb;
			block.fragment = fb;
			uv3 = block;
		}
		// Vertex UV2
		{
			Block block = new Block();
			Varying uvSet2Var = createVarying(ShaderType.vec2, this.uvSet2Var.precision, -1);
			Variable uvSet2BlockVar = getOrCreateVariableFor(block, uvSet2Var.type, uvSet2Var.precision);
			CodeBlock vb = new CodeBlock("\t" + uvSet2Var.name + " = " + this.uvSet2Var + ";\n");
			vb.variables.add(this.uvSet2Var.name);
			vb.varyings.add(uvSet2Var.name);
			CodeBlock fb = new CodeBlock("\t" + uvSet2BlockVar.declaration() + " = " + uvSet2Var.name + ";\n"
			);
			fb.variables.add(uvSet2Var.name);
			fb.declarations.add(uvSet2BlockVar.name);
			block.vertex = vb;
			block.fragment = fb;
			uvSet2 = block;
		}

		// Each array holds exactly four entries, for light indices 0 to 3. The arrays are built in
		// this order because the later factories look up variables of blocks from the earlier
		// arrays, and findVariable throws when those blocks do not exist yet.
		lightsDirMvVert = new Block[] {
			createLightDirMvVert(0), createLightDirMvVert(1), createLightDirMvVert(2), createLightDirMvVert(3)
		};
		lightsDirMv = new Block[] {
			createLightDirMv(0), createLightDirMv(1), createLightDirMv(2), createLightDirMv(3)
		};
		lightsDirEye = new Block[] {
			createLightDirEye(0), createLightDirEye(1), createLightDirEye(2), createLightDirEye(3)
		};
		halfVectorsMvVert = new Block[] {
			createHalfVectorMvVert(0), createHalfVectorMvVert(1), createHalfVectorMvVert(2), createHalfVectorMvVert(3)
		};
		halfVectorsEyeFrag = new Block[] {
			createHalfVectorEyeFrag(0), createHalfVectorEyeFrag(1), createHalfVectorEyeFrag(2), createHalfVectorEyeFrag(3)
		};
	}


	private final Block createLightDirMvVert(int index) {
		Block block = new Block();
		Variable lightDirMvVertVar = getOrCreateVariableFor(block, ShaderType.vec3, V_P);
		// A w of 0 gives a directional light (the result is position.xyz). A w of 1 gives a point
		// light (light minus vertex). Example: light (0,10,0,1) and vertex (0,0,-5) give (0,10,5).
		CodeBlock vb = new CodeBlock(
				"\t" + lightDirMvVertVar.declaration()
				+ " = vec3(lightMaterial" + index + "_position) - " + vMvVertVar
				+ " * lightMaterial" + index + "_position.w;\n"
		);
		block.vertex = vb;
		vb.dependsOn(this, vEyeMvVert);
		vb.structures.add(BuiltInStruct.lightMaterialStruct(index).structCode);
		vb.uniforms.put(ShaderUniform.BuiltIn.lightMaterial(index).name(), null);
		vb.declarations.add(lightDirMvVertVar.name);
		return block;
	}

	/**
	 * The result is the node's own result scope intersected with those of all connected inputs,
	 * memoized per node. A node is stored only after its inputs, so the graph must be acyclic or
	 * this recursion never ends.
	 */
	private final ShaderScope computeResultScope(HashMap<GraphNode, ShaderScope> resultScopes, GraphNode node) {
		ShaderScope resultScope = resultScopes.get(node);
		if (resultScope == null) {
			resultScope = node.getResultScope();
			for (int i = 0; i < node.getNumInputs(); i += 1) {
				GraphNode parent = node.getInput(i).getConnection();
				if (parent != null) {
					ShaderScope other = computeResultScope(resultScopes, parent);
					resultScope = resultScope.intersection(other);
				}
			}
			resultScopes.put(node, resultScope);
			return resultScope;
		} else {
			return resultScope;
		}
	}

	/**
	 * Returns the scope where a node should be generated in.
	 * @param resultScopes the dictionary the results should be stored in
	 * @param bestScopes the dictionary that data for the scope selection (as well as summed results) should be stored in.
	 * @param node the node to resolve
	 * @param currentPipelineScope the current context in which the node is called.
	 * This is required for children calls if they appear to be scopeless.
	 * @param outputScope the expected output scope.
	 * For example, fragment output scope always returns Fragment. Should be Vertex or Fragment only, as they represent
	 * literal pipelines while other are contexts
	 */
	private final ShaderScope resolveNodeScope(
			HashMap<GraphNode, ShaderScope> resultScopes,
			HashMap<GraphNode, ShaderScope> bestScopes,
			GraphNode node, ShaderScope currentPipelineScope, ShaderScope outputScope) {
		// The first resolution of a node wins and is reused for later callers. A node that has no
		// definite scope of its own takes the scope of whoever reached it first.
		ShaderScope resolvedScope = nodeScopes.get(node);
		if (resolvedScope == null) {
			ShaderScope resultScope = resultScopes.get(node);
			ShaderScope bestScope = bestScopes.get(node);
			// resultScopes and bestScopes must already hold every reachable node, so
			// resolveNodeScopes computes both maps for all outputs before resolving.
			resolvedScope = resultScope.intersection((bestScope));
			switch (resolvedScope) {
			case Vertex:
			case Fragment:
				break;
			case None:
			case Both:
				// No definite scope: use the caller's scope
				resolvedScope = currentPipelineScope;
				break;
			default:
				throwInternalError();
			}
			nodeScopes.put(node, resolvedScope);
			// A node whose resolved scope cannot feed outputScope, as decided by higherScope, is
			// rejected with WrongShaderScopeException naming that node.
			ShaderScope action = outputScope.higherScope(resolvedScope);
			if (action != outputScope) {
				throw new WrongShaderScopeException(node);
			}
			for (int i = 0; i < node.getNumInputs(); i += 1) {
				GraphNode child = node.getInput(i).getConnection();
				if (child != null) {
					ShaderScope other = resolveNodeScope(resultScopes, bestScopes,
							child, resolvedScope, outputScope);
					// An input resolved in a different scope than its consumer is recorded, and
					// collectNodes then passes its value to the fragment scope through a varying.
					if (resolvedScope != other) {
						vertexScopeNodes.add(child);
					}
				}
			}
			return resolvedScope;
		} else {
			return resolvedScope;
		}
	}


	/**
	 * Returns the TBN matrix variable.
	 * @return TBN matrix variable
	 */
	private final Variable getTbnMatrix() {
		if (tbnMatrixVar == null) {
			throw new RuntimeException(); // Use this method only when TBN matrix exists
		}
		return tbnMatrixVar;
	}

	private final Variable findVariable(Object object) {
		Variable variable = variables.get(object);
		if (variable == null) {
			throwInternalError();
		}
		return variable;
	}

	private final Variable getOrCreateVariableFor(Object object, ShaderType type, ShaderPrecision precision) {
		Variable variable = variables.get(object);
		if (variable == null) {
			variable = new Variable(createVariableName(object), type, precision);
			variables.put(object, variable);
		}
		return variable;
	}

	/**
	 * An equal varying under the same name is shared. A different one is an internal error unless
	 * forceOverride is set. In that case it replaces the entry in the registry and in whichever
	 * interfaces already hold it.
	 */
	private final Varying registerVarying(String name, ShaderType type, ShaderPrecision precision, int length, boolean forceOverride) {

		Varying previous = varyings.get(name);
		Varying varying = new Varying(type, precision, length, name, null);
		if (previous == null) {
			varyings.put(name, varying);
		} else if (!previous.equals(varying)) {
			if (!forceOverride) {
				throwInternalError();
			}
			varyings.put(name, varying);
			if (shaderOutputs.vertexInterface.hasVarying(name)) {
				shaderOutputs.vertexInterface.replaceVarying(name, varying);
			}
			if (shaderOutputs.fragmentInterface.hasVarying(name)) {
				shaderOutputs.fragmentInterface.replaceVarying(name, varying);
			}
		} else {
			varying = previous;
		}
		return varying;
	}

	/**
	 * Names are "l" followed by the map size, so they stay unique as long as entries are never
	 * removed. Example: the third distinct object gets "l2". The same object always gets the same
	 * name.
	 */
	private final String createVariableName(Object object) {
		if (object == null) {
			// Internal error
			throwInternalError();
		}
		String variableName = outputNames.get(object);
		if (variableName == null) {
			variableName = "l" + outputNames.size();
			outputNames.put(object, variableName);
		}
		return variableName;
	}

	/**
	 * Visits the blocks of the output nodes and sets up the fragment outputs.
	 * Afterwards, we should be able to build declarations for all-non-alternative blocks
	 */
	private final void setupFragmentOutputs() {

		GraphNode positionNode = graph.getPositionModifier();
		GraphNode[] fragDatas = graph.getFragDatas();
		// Visit the position node first
		if (positionNode != null) {
			// The position walk uses its own traversal context. A node shared with the fragment
			// outputs is walked again there, and visitBlock ignores blocks already listed.
			collectNodes(positionNode, new Array<GraphNode>());
		}
		// Then, visit frag data nodes
		Array<GraphNode> traversalContext = new Array<GraphNode>();
		for (GraphNode fragDataNode : fragDatas) {
			collectNodes(fragDataNode, traversalContext);
		}
		// Position is always part of the vertex scope
		visitBlock(position, ShaderScope.Vertex);
		// Finally, setup gl output
		FragmentOutputCode fragmentOutputCode = new FragmentOutputCode(fragDatas);
		CodeBlock cb = new CodeBlock(fragmentOutputCode);
		int index = 0;
		for (GraphNode node : fragmentOutputCode.nodes) {
			if (!(node instanceof PredefinedGLOutput)) {
				String variableName = getOutputVariableName(node);
				cb.variables.add(variableName);
				index += 1;
			}
		}
		// index is the number of fragment outputs that are not PredefinedGLOutput.
		fragmentOutputCode.createOutput(cb, 110, ShaderPrecision.LOWP, index);
		Block block = new Block();
		block.fragment = cb;
		visitBlock(block, ShaderScope.Fragment);
	}

	/**
	 * A node's block is visited before its inputs, so `blocks` is not in dependency order.
	 * orderBlocks fixes that later.
	 */
	private final void collectNodes(GraphNode node, Array<GraphNode> traversalContext) {
		if (!traversalContext.contains(node)) {
			ShaderScope resolvedScope = nodeScopes.get(node);
			if (resolvedScope == null) {
				throwInternalError();
			}
			Block block = node.getBlock(this, resolvedScope);
			visitBlock(block, resolvedScope);
			// Nodes resolved in another scope than their consumer are passed to fragment scope
			if (vertexScopeNodes.contains(node)) {
				visitBlock(new VaryingPassNode(node).getBlock(this, ShaderScope.Fragment), ShaderScope.Fragment);
			}
			traversalContext.add(node);
			for (int i = 0; i < node.getNumInputs(); i += 1) {
				GraphNode input = node.getInput(i).getConnection();
				if (input != null) {
					collectNodes(input, traversalContext);
				}
			}
		}
	}

	/**
	 * Every variable a block reads must be declared by another listed block, using its active
	 * alternative when there is one, or for fragment code by a global declaration.
	 */
	private final void validateDeclarations(Block block, boolean isVertex) {

		CodeBlock cb = isVertex ? block.vertex : block.fragment;
		Array<String> variableDependencies = new Array<String>(cb.variables.size());
		variableDependencies.addAll(cb.variables);
		Array<String> declarations = new Array<String>();

		// If we search for fragment's declaration, add global declaration
		if (!isVertex) {
			block.getGlobalDeclarations(this, declarations);
		}

		for (Block existingBlock : blocks) {
			if (isBlockActif(existingBlock.alternative)) {
				existingBlock = existingBlock.alternative;
			}
			if (existingBlock == block) {
				continue;
			}
			// Add all declarations from existing blocks
			existingBlock.getDeclarations(this, declarations, isVertex);
		}
		Array<String> differences = new Array<String>();
		for (String variable : variableDependencies) {
			if (!declarations.contains(variable)) {
				// This variable is used (read), but was not declared yet. This can't be !
				differences.add(variable);
			}
		}
		if (!differences.isEmpty()) {
			// Internal error
			throwInternalError();
		}
	}

	private final void visitBlocks(CodeBlock shaderCode, ShaderScope scope) {
		for (Block subBlock : shaderCode.blocks) {
			visitBlock(subBlock, scope);
		}
	}

	/**
	 * The lookup order is the interface itself, then user uniforms or attributes of visited blocks
	 * (active alternative preferred), then the built-in enum. Anything else is an internal error.
	 * For an existing entry, an unconditional use clears its define, the same define keeps it, and
	 * a different define is an error. Example: first used under SKIN, then used without a define,
	 * the entry is declared without #ifdef.
	 */
	private void resolveCodeBlock(CodeBlock code, ShaderInterfaces shaderInterface, boolean vertexScope) {
		for (Map.Entry<String, String> entry : code.uniforms.entrySet()) {
			String name = entry.getKey();
			String defineConditional = entry.getValue();
			Uniform uniform = shaderInterface.findUniform(name);
			if (uniform == null) {
				Uniform builtIn = null;
				buildIn : {
					// Try and find a uniform corresponding to the block's name
					for (Block foundBlock : blocks) {
						if (isBlockActif(foundBlock.alternative)) {
							foundBlock = foundBlock.alternative;
						}
						for (Uniform blockUniform : foundBlock.userUniforms) {
							if (blockUniform.name.equals(name)) {
								builtIn = blockUniform;
								break buildIn;
							}
						}
					}
					// Else use the built-in uniform of that name
					for (ShaderUniform.BuiltIn builtInUniform : ShaderUniform.BuiltIn.values()) {
						if (builtInUniform.name().equals(name)) {
							builtIn = new Uniform(builtInUniform.type, builtInUniform.precision,
									builtInUniform.arrayLength, builtInUniform.name(), defineConditional);
							break buildIn;
						}
					}
					throwInternalError();
				}
				// add returning false means the entry already existed, which the findUniform check
				// should have excluded.
				if (builtIn == null || shaderInterface.findUniform(builtIn.name) != null || !shaderInterface.uniforms.add(builtIn)) {
					throwInternalError();
				}
			} else if (uniform.defineConditional == null) {
				// uniform is unconditional, OK !
			} else if (defineConditional == null || defineConditional.equals(uniform.defineConditional)) {
				// Uniform is used unconditionnaly
				uniform.defineConditional = defineConditional;
			} else {
				// Internal error
				throwInternalError();
			}
		}
		if (vertexScope) {
			// Input attributes
			for (Map.Entry<String, String> entry : code.attributes.entrySet()) {
				String name = entry.getKey();
				String defineConditional = entry.getValue();
				Attribute attribute = shaderInterface.findAttribute(name);
				if (attribute == null) {
					Attribute builtIn = null;
					buildIn : {
						// Try and find an attribute corresponding to the block's name
						for (Block foundBlock : blocks) {
							if (isBlockActif(foundBlock.alternative)) {
								foundBlock = foundBlock.alternative;
							}
							for (Attribute blockAttribute : foundBlock.userAttributes) {
								if (blockAttribute.name.equals(name)) {
									builtIn = blockAttribute;
									break buildIn;
								}
							}
						}
						// Else use the shader input of that name
						for (ShaderIn input : ShaderIn.values()) {
							if (input.name().equals(name)) {
								builtIn = new Attribute(input.type, input.precision, -1, input.name(), defineConditional);
								break buildIn;
							}
						}
						throwInternalError();
					}
					if (builtIn == null || shaderInterface.findAttribute(builtIn.name) != null || !shaderInterface.attributes.add(builtIn)) {
						throwInternalError();
					}
				} else if (attribute.defineConditional == null) {
					// Attribute is unconditional, OK !
				} else if (defineConditional == null || defineConditional.equals(attribute.defineConditional)) {
					// Attribute is used unconditionnaly
					attribute.defineConditional = defineConditional;	
				} else {
					// Internal error
					throwInternalError();
				}
			}
		}
		// Input varyings
		for (String varyingName : code.varyings) {
			if (shaderInterface.hasVarying(varyingName)) {
				// Variable is used: it's OK
			} else {
				// Every varying listed by a block must have been registered through
				// registerVarying.
				Varying varying = varyings.get(varyingName);
				if (varying == null) {
					// The variable make reference to a non-existing varying. This is an internal error.
					throwInternalError();
				}
				if (!shaderInterface.addVarying(varying)) {
					// The varying could not be added. This is an internal error.
					throwInternalError();
				}
			}
		}
	}

	/**
	 * Moves blocks from in to out, each block after the blocks declaring the variables it uses.
	 */
	private final void orderBlocks(Array<Block> out, Array<Block> in, boolean vertexScope) {
		boolean failed = false;
		while (!in.isEmpty()) {
			int numFound = 0;
			int index = in.size() - 1; // Start by end
			while (index >= 0) {
				Block block = in.get(index);
				CodeBlock codeBlock;
				if (vertexScope) {
					codeBlock = block.vertex;
				} else {
					codeBlock = block.fragment;
				}
				Array<String> dependencies = new Array<String>(codeBlock.variables.size());
				dependencies.addAll(codeBlock.variables);
				Array<String> declarations = new Array<String>();
				if (!vertexScope) {
					// If we search for fragment's declarations, add global initialized
					for (Block globalDeclaration : shaderOutputs.vertexBlocks) {
						if (isBlockActif(globalDeclaration.alternative)) {
							globalDeclaration = globalDeclaration.alternative;
						}
						globalDeclaration.getGlobalDeclarations(this, declarations);
					}
				}
				for (Block orderedBlock : out) {
					orderedBlock.getDeclarations(this, declarations, vertexScope);
				}
				// Find differences
				Array<String> differences = new Array<String>();
				for (String dependency : dependencies) {
					boolean found = false;
					for (String declaration :declarations) {
						if (declaration.equals(dependency)) {
							found = true;
							break;
						}
					}
					if (!found) {
						differences.add(dependency);
					}
				}
				if (differences.isEmpty()) {
					// No dependency remaining, verify that this dependency is not used later
					boolean safeDeclaration = true;
					for (String dependency : (vertexScope ? block.vertex : block.fragment).variables) {
						for (Block otherBlock : in) {
							if (otherBlock != block) {
								if ((vertexScope ? otherBlock.vertex : otherBlock.fragment).declarations.contains(dependency)) {
									safeDeclaration = false;
									break;
								}
							}
						}
						if (!safeDeclaration) {
							break;
						}
					}
					if (safeDeclaration) {
						// Valid shader code block
						if ((vertexScope ? block.vertex : block.fragment) == null) {
							// Internal error
							throwInternalError();
						}
						out.add(block);
						in.remove(index);
						numFound += 1;
					}
				}
				index -= 1;
			}
			// A pass that places nothing leaves `in` unchanged, so the next pass places nothing as
			// well and raises the internal error. Unresolvable or circular reads end here.
			if (numFound <= 0) {
				if (failed) {
					// Internal error
					throwInternalError();
				}
				failed = true;
			}
		}
	}

	private static void appendOutputs(StringBuilder sb, Array<Block> orderedBlocks, ShaderScope scope, int version) {
		int dec = 0;
		for (Block orderedBlock : orderedBlocks) {
			CodeBlock shaderCode = scope == ShaderScope.Vertex ? orderedBlock.vertex : orderedBlock.fragment;
			for (Output output : shaderCode.outputs) {
				// gl_ outputs are built into GLSL and must not be declared.
				if (!output.name.startsWith("gl_")) {
					sb.append(output.code(version, scope));
					sb.append("\n");
					dec += 1;
				}
			}
		}
		if (dec > 0) {
			sb.append("\n");
		}
	}

	private static void appendDefines(StringBuilder sb, ShaderOutputs shaderOutputs) {
		for (String define : shaderOutputs.defines) {
			sb.append("#define ");
			sb.append(define);
			sb.append("\n");
		}
		if (!shaderOutputs.defines.isEmpty()) {
			sb.append("\n");
		}
	}

	/**
	 * Consecutive entries with the same define share one #ifdef/#endif pair. An entry without a
	 * define neither opens nor closes a group.
	 */
	private static void appendDeclarations(StringBuilder sb, ShaderInterfaces shaderInterface, ShaderScope scope,
			int version) {
		if (scope == ShaderScope.Vertex) {
			String previousConditional = null;
			for (Attribute attribute : shaderInterface.attributes) {
				String defineConditional = attribute.defineConditional;
				if (defineConditional == null || Objects.equals(defineConditional, previousConditional)) {
					defineConditional = previousConditional;
				} else {
					if (previousConditional != null) {
						sb.append("#endif");
						sb.append("\n");
					}
					sb.append("#ifdef ");
					sb.append(defineConditional);
					sb.append("\n");	
				}
				sb.append(attribute.code(version, scope));
				sb.append("\n");
				previousConditional = defineConditional;
			}
			if (previousConditional != null) {
				sb.append("#endif");
				sb.append("\n");
			}
			if (!shaderInterface.attributes.isEmpty()) {
				sb.append("\n");
			}
		}

		// Uniforms
		String previousConditional = null;
		for (Uniform uniform : shaderInterface.uniforms) {
			String defineConditional = uniform.defineConditional;
			if (uniform.precision != null) {
				if (defineConditional == null || Objects.equals(defineConditional, previousConditional)) {
					defineConditional = previousConditional;
				} else {
					if (previousConditional != null) {
						sb.append("#endif");
						sb.append("\n");
					}
					sb.append("#ifdef ");
					sb.append(defineConditional);
					sb.append("\n");
				}
				sb.append(uniform.code(version, scope));
				sb.append("\n");
				previousConditional = defineConditional;
			} else if (uniform.type == ShaderType.LightMaterial) {
				// Light material uniforms without precision are not declared here
			} else {
				throw new IllegalStateException();
			}
		}
		if (previousConditional != null) {
			sb.append("#endif");
			sb.append("\n");
		}
		if (!shaderInterface.uniforms.isEmpty()) {
			sb.append("\n");
		}

		// Varying
		for (Varying varying : shaderInterface.varyings) {
			sb.append(varying.code(version, scope));
			sb.append("\n");
		}
		if (!shaderInterface.varyings.isEmpty()) {
			sb.append("\n");
		}
	}

	/**
	 * All result scopes and then all best scopes are computed before any node is resolved, because
	 * resolveNodeScope reads both maps for every reachable node.
	 */
	private final void resolveNodeScopes(GraphNode[] outputNodes, ShaderScope outputScope) {
		HashMap<GraphNode, ShaderScope> resultScopes = new HashMap<GraphNode, ShaderScope>();
		HashMap<GraphNode, ShaderScope> bestScopes = new HashMap<GraphNode, ShaderScope>();

		// Resolve result scopes
		for (GraphNode node : outputNodes) {
			computeResultScope(resultScopes, node);
		}

		// Resolve best scopes
		for (GraphNode node : outputNodes) {
			computeBestScope(bestScopes, node);
		}

		// Resolve actual scopes
		for (GraphNode node : outputNodes) {
			ShaderScope other = resolveNodeScope(resultScopes, bestScopes, node, outputScope, outputScope);
			// An output resolved in the vertex pipeline also needs its value passed to the
			// fragment scope, except for predefined GL outputs.
			if (other == ShaderScope.Vertex && !(node instanceof PredefinedGLOutput)) {
				vertexScopeNodes.add(node);
			}
		}
	}

	/**
	 * Blocks are deduplicated with Array.contains. The first visit records the block's scope, and
	 * sub-blocks are visited with the scope of the pipeline that holds them. Returns true only on
	 * the first visit.
	 */
	private final boolean visitBlock(Block block, ShaderScope scope) {
		boolean notVisited = !blocks.contains(block);
		if (notVisited) {
			blocks.add(block);
			blockScopes.put(block, scope);
			if (block.vertex != null) {
				visitBlocks(block.vertex, ShaderScope.Vertex);
			}
			if (block.fragment != null) {
				visitBlocks(block.fragment, ShaderScope.Fragment);
			}
		}
		return notVisited;
	}

	/**
	 * Returns true when all sub-blocks are visited and all variables used by the block are declared.
	 */
	private boolean hasUnresolvedVariables(Block block, boolean vertexScope) {
		for (Block subBlock : (vertexScope ? block.vertex : block.fragment).blocks) {
			if (!blocks.contains(subBlock)) {
				return false;
			}
		}
		// Validate dependencies
		CodeBlock cb = vertexScope ? block.vertex : block.fragment;
		Array<String> dependencies = new Array<String>(cb.variables.size());
		dependencies.addAll(cb.variables);
		Array<String> declarations = new Array<String>();
		if (!vertexScope) {
			// add global variables
			block.getGlobalDeclarations(this, declarations);
		}
		for (Block existingBlock : blocks) {
			if (isBlockActif(existingBlock.alternative)) {
				existingBlock = existingBlock.alternative;
				if (existingBlock == block) {
					// Internal error
					throw new IllegalStateException();
				}
			}
			// Add all declarations from existing blocks
			existingBlock.getDeclarations(this, declarations, vertexScope);
		}
		boolean resolved = true;
		for (String dependency : dependencies) {
			boolean found = false;
			for (String declaration : declarations) {
				if (declaration.equals(dependency)) {
					found = true;
					break;
				}
			}
			if (!found) {
				resolved = false;
				break;
			}
		}
		return resolved;
	}

	// ---------- Public scope ---------- //

	/**
	 * Set a code block for a specific shader scope.
	 * 
	 * @param shaderFunc the node reported when the scope is invalid.
	 * @param block the block that is to be affected with the new code.
	 * @param code the code that should be assigned into the block
	 * @param scope the scope to assign the code into, Vertex or Fragment.
	 */
	public final static void assignCodeWithScope(
			GraphNode shaderFunc, Block block, CodeBlock code, ShaderScope scope) {
		switch (scope) {
		case Vertex:
			block.vertex = code;
			break;
		case Fragment:
			block.fragment = code;
			break;
		default:
			throw new WrongShaderScopeException(shaderFunc);
		}
	}

	private final Block createLightDirMv(int index) {
		Block block = new Block();
		Variable lightDirMvVertVar = findVariable(lightsDirMvVert[index]);
		Varying lightDirMvVar = createVarying(lightDirMvVertVar.type, lightDirMvVertVar.precision, -1);
		Variable lightDirMvBlockVar = getOrCreateVariableFor(block, lightDirMvVertVar.type, lightDirMvVertVar.precision);
		CodeBlock vb = new CodeBlock("\t" + lightDirMvVar.name + " = " + lightDirMvVertVar + ";\n");
		vb.dependsOn(this, lightsDirMvVert[index]);
		vb.varyings.add(lightDirMvVar.name);
		CodeBlock fb = new CodeBlock("\t" + lightDirMvBlockVar.declaration() + " = " + lightDirMvVar.name + ";\n");
		fb.variables.add(lightDirMvVar.name);
		fb.declarations.add(lightDirMvBlockVar.name);
		block.vertex = vb;
		block.fragment = fb;
		return block;
	}

	/**
	 * Returns the best scope of a node, intersected with the best scopes of its inputs.
	 * 
	 * @param bestScopes the dictionary the results should be stored in.
	 * @param node the node to resolve
	 */
	private final ShaderScope computeBestScope(HashMap<GraphNode, ShaderScope> bestScopes, GraphNode node) {
		ShaderScope bestScope = bestScopes.get(node);
		if (bestScope != null) {
			return bestScope;
		} else {
			bestScope = node.getBestScope();
			for (int i = 0; i < node.getNumInputs(); i += 1) {
				GraphNode parent = node.getInput(i).getConnection();
				if (parent != null) {
					ShaderScope parentBestScope = computeBestScope(bestScopes, parent);
					bestScope = bestScope.intersection(parentBestScope);
				}
			}
			bestScopes.put(node, bestScope);
			return bestScope;
		}
	}

	/**
	 * This is a single pass in visiting order. An alternative counts as active for blocks checked
	 * after it but not for those checked before it. An alternative turns on only when all its
	 * sub-blocks were visited and every variable it reads is declared. TBN alternatives list the
	 * TBN matrix name, so they stay inactive unless the tbn block was visited.
	 */
	private void resolveActiveAlternatives() {
		for (Block block : blocks) {
			Block alternativeBlock = block.alternative;
			if (alternativeBlock != null && !isBlockActif(alternativeBlock)) {
				boolean activeAlternatives = true;
				if (alternativeBlock.vertex != null) {
					activeAlternatives &= hasUnresolvedVariables(alternativeBlock, true);
				}
				if (alternativeBlock.fragment != null) {
					activeAlternatives &= hasUnresolvedVariables(alternativeBlock, false);
				}
				if (activeAlternatives) {
					activeBlocks.add(alternativeBlock);
				}
			}
		}
	}

	private final Block createLightDirEye(int index) {
		Block block = new Block();
		Variable lightDirMvBlockVar = findVariable(lightsDirMv[index]);
		Variable lightDirEyeBlockVar = getOrCreateVariableFor(block, lightDirMvBlockVar.type, lightDirMvBlockVar.precision);
		CodeBlock fb = new CodeBlock("\t" + lightDirEyeBlockVar.declaration() + " = " + lightDirMvBlockVar + ";\n");
		block.fragment = fb;
		fb.dependsOn(this, lightsDirMv[index]);
		fb.declarations.add(lightDirEyeBlockVar.name);
		Block altCode = new Block();
		Variable lightDirMvVertVar = findVariable(lightsDirMvVert[index]);
		Varying lightDirMvVertVarying = createVarying(lightDirMvVertVar.type, lightDirMvVertVar.precision, -1);
		// This alternative hands the fragment a tangent-space light direction, using the same left
		// multiply by the TBN matrix.
		CodeBlock vb = new CodeBlock("\t" + lightDirMvVertVarying.name + " = " + lightDirMvVertVar + ";\n"
				+ "\t" + lightDirMvVertVarying.name + " *= " + getTbnMatrix() + ";\n");
		vb.dependsOn(this, lightsDirMvVert[index]);
		vb.variables.add(getTbnMatrix().name);
		vb.varyings.add(lightDirMvVertVarying.name);
		CodeBlock fb2 = new CodeBlock("\t" + lightDirEyeBlockVar.declaration() + " = " + lightDirMvVertVarying.name + ";\n");
		fb2.variables.add(lightDirMvVertVarying.name);
		fb2.declarations.add(lightDirEyeBlockVar.name);
		altCode.vertex = vb;
		altCode.fragment = fb2;
		block.alternative = altCode;
		return block;
	}

	/**
	 * This runs after alternatives are chosen, so reads made only by an active alternative still
	 * count. The morph/skin block is added last, and orderBlocks moves it ahead of its readers.
	 */
	private final void addVertexInputs() {
		boolean normalUsed = false;
		boolean tangentUsed = false;
		boolean uvUsed = false;
		boolean uvSet2Used = false;

		for (Block block : blocks) {
			if (isBlockActif(block.alternative)) {
				block = block.alternative;
			}
			if (block.vertex != null) {
				normalUsed |= block.vertex.variables.contains(normalVar.name);
				tangentUsed |= block.vertex.variables.contains(tangentVar.name);
				uvUsed |= block.vertex.variables.contains(uvVar.name);
				uvSet2Used |= block.vertex.variables.contains(uvSet2Var.name);
			}
		}

		// Add morphing and skinning block
		MorphSkinCode skinning = new MorphSkinCode(normalUsed, tangentUsed, uvUsed, uvSet2Used);
		visitBlock(skinning.buildBlock(this), ShaderScope.Vertex);
	}

	private final Block createHalfVectorMvVert(int index) {
		Block block = new Block();
		Variable lightDirMvVertVar = findVariable(lightsDirMvVert[index]);
		Variable halfRgbBlockVar = getOrCreateVariableFor(block, ShaderType.vec3, V_P);
		// The eye direction is -position, so this is the sum of the unit light and unit eye
		// directions and is left unnormalized. Example: light dir (0,1,0) and position (0,0,-1)
		// give (0,1,1).
		CodeBlock vb = new CodeBlock("\t" + halfRgbBlockVar.declaration() + " = normalize(" + lightDirMvVertVar
				+ ") - normalize(" + vMvVertVar + ");\n");
		vb.dependsOn(this, lightsDirMvVert[index]);
		vb.dependsOn(this, vEyeMvVert);
		vb.declarations.add(halfRgbBlockVar.name);
		block.vertex = vb;
		return block;
	}

	/**
	 * This only validates. Shader text is produced in buildShaderCode.
	 */
	private final void generateBlockCode() {

		for (int i = 0; i < blocks.size(); i += 1) {
			Block block = blocks.get(i);
			if (isBlockActif(block.alternative)) {
				block = block.alternative;
			}
			if (block.vertex != null) {
				validateDeclarations(block, true);
			}
			if (block.fragment != null) {
				validateDeclarations(block, false);
			}
		}
	}

	private final Block createHalfVectorEyeFrag(int index) {
		Block block = new Block();
		Variable halfVertexBlockVar = findVariable(halfVectorsMvVert[index]);
		Varying halfVar = createVarying(halfVertexBlockVar.type, halfVertexBlockVar.precision, -1);
		Variable halfBlockVar = getOrCreateVariableFor(block, halfVar.type, halfVar.precision);
		CodeBlock vb = new CodeBlock("\t" + halfVar.name + " = " + halfVertexBlockVar + ";\n");
		vb.dependsOn(this, halfVectorsMvVert[index]);
		vb.varyings.add(halfVar.name);
		CodeBlock fb = new CodeBlock("\t" + halfBlockVar.declaration() + " = " + halfVar.name + ";\n");
		fb.variables.add(halfVar.name);
		fb.declarations.add(halfBlockVar.name);
		block.vertex = vb;
		block.fragment = fb;
		Block altCode = block.withCode(vb.getCode(this, block, null)
				+ "\t" + halfVar.name + " *= " + getTbnMatrix() + ";\n",
				fb.getCode(this, block, null)
		);
		altCode.vertex.variables.add(getTbnMatrix().name);
		block.alternative = altCode;
		return block;
	}

	/**
	 * Only fragment blocks are pruned; every vertex block that was visited is kept and ordered.
	 * Vertex blocks are ordered first because fragment ordering reads the global declarations of
	 * shaderOutputs.vertexBlocks.
	 */
	private final void finalizeBlocks() {
		// Construct shader outputs
		Array<Block> existing = new Array<Block>(0);
		for (Block block : blocks) {
			if (isBlockActif(block.alternative)) {
				block = block.alternative;
			}
			// Add vertex code output
			if (block.vertex != null) {
				existing.add(block);
			}
		}
		// Order blocks
		orderBlocks(shaderOutputs.vertexBlocks, existing, true);

		// Construct fragment outputs
		existing = new Array<Block>(0);
		for (Block block : blocks) {
			if (isBlockActif(block.alternative)) {
				block = block.alternative;
			}
			// Add fragment code output
			if (block.fragment != null) {
				existing.add(block);
			}
		}
		// Discard non-output dead blocks
		for (int i = 0; i < existing.size(); i += 1) {
			Block block = existing.get(i);
			boolean deadCode = false;
			CodeBlock cb = block.fragment;
			if (cb.outputs.isEmpty()) {
				deadCode = true;
				loop : for (int j = 0; j < existing.size(); j += 1) {
					if (i != j) {
						for (String variable : existing.get(j).fragment.variables) {
							if (cb.declarations.contains(variable)) {
								deadCode = false;
								break loop;
							}
						}
					}
				}
			}
			if (deadCode) {
				existing.remove(i);
				// Restart from the first block
				i = -1;
			}
		}
		// Order fragment blocks
		orderBlocks(shaderOutputs.fragmentBlocks, existing, false);

		// Filter interface
		for (Block block : shaderOutputs.vertexBlocks) {
			resolveCodeBlock(block.vertex, shaderOutputs.vertexInterface, true);
		}
		for (Block block : shaderOutputs.fragmentBlocks) {
			resolveCodeBlock(block.fragment, shaderOutputs.fragmentInterface, false);
		}

		// Propagate varyings from vertex to fragment when they are used
		for (Varying varying : shaderOutputs.vertexInterface.varyings) {
			if (!shaderOutputs.fragmentInterface.hasVarying(varying.name)) {
				outer : for (Block block : shaderOutputs.fragmentBlocks) {
					if (block.fragment.variables.contains(varying.name)) {
						shaderOutputs.fragmentInterface.addVarying(varying);
						break outer;
					}
				}
			}
		}
		shaderOutputs.vertexInterface.sortAll();
		shaderOutputs.fragmentInterface.sortAll();
	}

	private final void buildShaderCode() {

		Array<Block> vertexBlocks = new Array<Block>();
		Array<Block> fragmentBlocks = new Array<Block>();
		vertexBlocks.addAll(shaderOutputs.vertexBlocks);
		fragmentBlocks.addAll(shaderOutputs.fragmentBlocks);

		int version = minGlslVersion;
		HashSet<String> usedVertexExtensions = new HashSet<String>();
		HashSet<String> usedVertexStructures = new HashSet<String>();
		HashSet<String> usedVertexFunctions = new HashSet<String>();
		HashSet<String> usedFragmentExtensions = new HashSet<String>();
		HashSet<String> usedFragmentStructures = new HashSet<String>();
		HashSet<String> usedFragmentFunctions = new HashSet<String>();
		for (Block block : vertexBlocks) {
			// The output version is the highest of minGlslVersion and every version a used block
			// requests.
			for (Integer glslVersion : block.vertex.versions) {
				version = MathFunc.max(version, glslVersion.intValue());
			}
			for (String extension : block.vertex.extensions) {
				usedVertexExtensions.add(extension);
			}
			for (String structure : block.vertex.structures) {
				usedVertexStructures.add(structure);
			}
			for (String function : block.vertex.functions) {
				usedVertexFunctions.add(function);
			}
		}
		for (Block block : fragmentBlocks) {
			for (Integer glslVersion : block.fragment.versions) {
				version = MathFunc.max(version, glslVersion.intValue());
			}
			for (String extension : block.fragment.extensions) {
				usedFragmentExtensions.add(extension);
			}
			for (String structure : block.fragment.structures) {
				usedFragmentStructures.add(structure);
			}
			for (String function : block.fragment.functions) {
				usedFragmentFunctions.add(function);
			}
		}
		// This is set before any block's getCode runs, so texture2DFunc and textureCubeFunc work
		// during code generation.
		glslVersion = version;

		StringBuilder vertexBodyBuilder = new StringBuilder();
		StringBuilder fragmentBodyBuilder = new StringBuilder();

		vertexBodyBuilder.append("void main() {");
		vertexBodyBuilder.append("\n");
		for (Block block : vertexBlocks) {
			// Generate code
			String code = block.vertex.getCode(this, block, blockScopes.get(block));
			if (code.length() > 0) {
				vertexBodyBuilder.append(code);
				vertexBodyBuilder.append("\n");
			}
		}
		vertexBodyBuilder.append("}");
		vertexBodyBuilder.append("\n");
		
		// Fragment code
		fragmentBodyBuilder.append("void main() {");
		fragmentBodyBuilder.append("\n");
		// This is declared at the top of main so any fragment block can write it.
		fragmentBodyBuilder.append(ShaderPrecision.LOWP + " vec4 IXLEDEX_FRAGCOLOR_VALUE;");
		fragmentBodyBuilder.append("\n");
		for (Block block : fragmentBlocks) {
			String code = block.fragment.getCode(this, block, blockScopes.get(block));
			if (code.length() > 0) {
				fragmentBodyBuilder.append(code);
				fragmentBodyBuilder.append("\n");
			}
		}
		fragmentBodyBuilder.append("}");
		fragmentBodyBuilder.append("\n");

		StringBuilder vertexSourceBuilder = new StringBuilder();
		StringBuilder fragmentSourceBuilder = new StringBuilder();

		// Header (version, precision)
		vertexSourceBuilder.append("/*\n *" + " ===================================\n"
				+ " * Shader generated by Bonzai Engine\n"
				+ " * http://engine.example/\n"
				+ " * Copyright @ 2007-2017 Alex Morgan\n"
				+ " * ===================================\n"
				+ " */\n\n");
		fragmentSourceBuilder.append("/*\n *" + " ===================================\n"
				+ " * Shader generated by Bonzai Engine\n"
				+ " * http://engine.example/\n"
				+ " * Copyright @ 2007-2017 Alex Morgan\n"
				+ " * ===================================\n"
				+ " */\n\n");

		// Without a #version directive GLSL assumes 1.10, so the directive is written only above
		// that. It must precede everything but comments, hence it comes before the precision
		// preamble.
		if (version > 110) {
			vertexSourceBuilder.append("#version ");
			vertexSourceBuilder.append(version);
			vertexSourceBuilder.append("\n");
			vertexSourceBuilder.append("\n");
			fragmentSourceBuilder.append("#version ");
			fragmentSourceBuilder.append(version);
			fragmentSourceBuilder.append("\n");
			fragmentSourceBuilder.append("\n");
		}
		vertexSourceBuilder.append(PRECISION_PREAMBLE);
		fragmentSourceBuilder.append(PRECISION_PREAMBLE);

		// Defines
		shaderOutputs.defines.add(MAX_NUM_LIGHTS + " " + (maxLightIndex + 1));
		shaderOutputs.defines.add(MAX_NUM_CLIP_PLANES + " " + (maxClipPlaneIndex + 1));
		appendDefines(vertexSourceBuilder, shaderOutputs);
		appendDefines(fragmentSourceBuilder, shaderOutputs);

		// Required extensions
		for (String use : usedVertexExtensions) {
			// GLSL defines a macro named after each supported extension, so unsupported extensions
			// are skipped instead of failing compilation.
			vertexSourceBuilder.append("#ifdef ");
			vertexSourceBuilder.append(use);
			vertexSourceBuilder.append("\n");
			vertexSourceBuilder.append("#extension ");
			vertexSourceBuilder.append(use);
			vertexSourceBuilder.append(" : enable");
			vertexSourceBuilder.append("\n");
			vertexSourceBuilder.append("#endif");
			vertexSourceBuilder.append("\n");
		}
		for (String use : usedFragmentExtensions) {
			fragmentSourceBuilder.append("#ifdef ");
			fragmentSourceBuilder.append(use);
			fragmentSourceBuilder.append("\n");
			fragmentSourceBuilder.append("#extension ");
			fragmentSourceBuilder.append(use);
			fragmentSourceBuilder.append(" : enable");
			fragmentSourceBuilder.append("\n");
			fragmentSourceBuilder.append("#endif");
			fragmentSourceBuilder.append("\n");
		}

		// Structures
		for (String use : usedVertexStructures) {
			vertexSourceBuilder.append(use);
			vertexSourceBuilder.append("\n");
		}
		for (String use : usedFragmentStructures) {
			fragmentSourceBuilder.append(use);
			fragmentSourceBuilder.append("\n");
		}

		appendDeclarations(vertexSourceBuilder, shaderOutputs.vertexInterface, ShaderScope.Vertex, version);
		appendDeclarations(fragmentSourceBuilder, shaderOutputs.fragmentInterface, ShaderScope.Fragment, version);

		appendOutputs(vertexSourceBuilder, vertexBlocks, ShaderScope.Vertex, version);
		appendOutputs(fragmentSourceBuilder, fragmentBlocks, ShaderScope.Fragment, version);

		// Functions
		for (String use : usedVertexFunctions) {
			vertexSourceBuilder.append(use);
			vertexSourceBuilder.append("\n");
		}
		for (String use : usedFragmentFunctions) {
			fragmentSourceBuilder.append(use);
			fragmentSourceBuilder.append("\n");
		}

		vertexShaderCode = vertexSourceBuilder.toString() + vertexBodyBuilder.toString();
		fragmentShaderCode = fragmentSourceBuilder.toString() + fragmentBodyBuilder.toString();
	}


	private static final void throwInternalError() {
		throw new CompilerException("Internal error");
	}


	//
	// Public methods
	//


	/**
	 * Compiles the graph into vertex and fragment shader code.
	 * @return this compiler
	 * @throws CompilerException
	 */
	public final Compiler compile() throws CompilerException {

		// Without at least one fragment output there is nothing to write, so compilation stops
		// here.
		GraphNode[] outputNodes = graph.getFragDatas();
		if (outputNodes == null || outputNodes.length == 0) {
			throw new CompilerException("Color not written");
		}

		GraphNode positionModifier = graph.getPositionModifier();
		// An eye-space VertexPosition cannot drive the position modifier. MaterialGraph's own
		// setting covers that case.
		if (positionModifier != null &&
				positionModifier.getClass() == VertexPosition.class &&
				((VertexPosition) positionModifier).isEyeSpace()) {
			throw new CompilerException(
					VertexPosition.class.getSimpleName() + " with world space property can't be connected to position modifier.\n"
							+ "Use MaterialGraph's world space property instead.");
		}

		GraphNode positionOutput = graph.getPositionModifier();
		GraphNode[] fragDataOutputs = graph.getFragDatas();

		// Position is resolved before the fragment outputs. nodeScopes keeps the first resolution,
		// so a node shared by both is fixed in the vertex pipeline.
		if (positionOutput != null) {
			resolveNodeScopes(new GraphNode[] { positionOutput }, ShaderScope.Vertex);
		}
		resolveNodeScopes(fragDataOutputs, ShaderScope.Fragment);

		// The order is required. Alternatives can only be judged once all blocks are collected.
		// Vertex inputs are detected from the chosen alternatives. Validation must see the
		// morph/skin block. Code generation needs the ordered, filtered blocks.
		setupFragmentOutputs(); // Setup fragment outputs (gl_FragColor, ...)
		resolveActiveAlternatives(); // Activate alternatives whose dependencies are met
		addVertexInputs(); // Add morphing and skinning block
		generateBlockCode(); // Validate block declarations
		finalizeBlocks(); // Order and clean blocks
		buildShaderCode(); // Build final vertex and fragment shader code

		return this;
	}
	
	
	/**
	 * Compile the graph and loads the shader.
	 * @param shader
	 * @throws CompilerException
	 */
	public final void compile(MaterialShader shader) throws CompilerException {
		compile();
		shader.set(vertexShaderCode, fragmentShaderCode);
	}
	

	/**
	 * Returns a new Varying, it's name is generated.
	 * @param type
	 * @param precision
	 * @param length
	 */
	public final Varying createVarying(ShaderType type, ShaderPrecision precision, int length) {
		return getOrCreateVarying(createVaryingName(), type, precision, length);
	}

	/**
	 * Returns a new unused varying name.
	 */
	public final String createVaryingName() {
		String name;
		int length = varyings.size();
		do {
			name = "v" + length++;
		} while (usedVaryingNames.contains(name));
		usedVaryingNames.add(name);
		return name;
	}
	
	
	public final String getFragmentShaderCode() {
		return fragmentShaderCode;
	}
	
	
	/**
	 * This unboxes glslVersion, which is null until compile() has reached buildShaderCode. Earlier
	 * calls throw NullPointerException.
	 */
	public final int getGlslVersion() {
		return glslVersion;
	}
	

	/**
	 * Returns the variable attached to input number index of the specified GraphNode.
	 * Returns null if input is disconnected and optional is true.
	 * @param node
	 * @param index
	 * @param optional
	 */
	public final Variable getInputVariable(GraphNode node, int index, boolean optional) {
		Variable inputVariable = null;
		GraphNode inputNode = node.getInput(index).getConnection();
		if (inputNode == null) {
			if (!optional) {
				throw new MissingInputException(node, index);
			}
		} else {
			inputVariable = findVariable(inputNode);
		}
		return inputVariable;
	}

	
	/**
	 * Returns the variable name attached to input number index of the specified GraphNode.
	 * Returns null if input is disconnected and optional is true.
	 * @param node
	 * @param index
	 * @param optional
	 */
	public final String getInputVariableName(GraphNode node, int index, boolean optional) {
		String inputName = null;
		GraphNode inputNode = node.getInput(index).getConnection();
		if (inputNode == null) {
			if (!optional) {
				throw new MissingInputException(node, index);
			}
		} else {
			inputName = getOutputVariableName(inputNode);
		}
		return inputName;
	}
	
	
	public final Variable getOrCreateOutputVariable(GraphNode node, ShaderType type, ShaderPrecision precision) {
		return getOrCreateVariableFor(node, type, precision);
	}
	

	/**
	 * Returns, or creates if unavailable, the variable of the specified block.
	 * 
	 * @param block Current block
	 * @param type
	 * @param precision
	 */
	public final Variable getOrCreateVariable(Block block, ShaderType type, ShaderPrecision precision) {
		return getOrCreateVariableFor(block, type, precision);
	}
	

	/**
	 * Returns an existing Varying or create it with the specified parameters. Throws exception
	 * if a Varying already exists with other parameters.
	 */
	protected final Varying getOrCreateVarying(String name, ShaderType type, ShaderPrecision precision, int length) {
		return registerVarying(name, type, precision, length, false);
	}
	
	
	/**
	 * Returns the variable attached to the output slot on the this GraphNode.
	 * @param node
	 */
	public final Variable getOutputVariable(GraphNode node) {
		return findVariable(node);
	}
	
	
	/**
	 * Returns the variable name attached to the output slot on the this GraphNode.
	 * @param node
	 */
	public final String getOutputVariableName(GraphNode node) {
		return createVariableName(node);
	}

	
	/**
	 * Returns the name of specific texture2D uniform for the specified mapType.
	 * The uniform is registered in the current block.
	 * @param block
	 * @param type
	 * @return uniform name or null if the map type has no texture2D uniform.
	 */
	public final String getTexture2DUnit(Block block, com.ixledex.material.Map.MapType type) {
		Uniform uniform = null;
		switch (type) {
		case Diffuse: uniform = diffuseMapUniform; break;
		case Diffuse2: uniform = diffuse2MapUniform; break;
		case Normal: uniform = normalMapUniform; break;
		case Height: uniform = heightMapUniform; break;
		case Opacity: uniform = opacityMapUniform; break;
		case Reflect: uniform = reflectMapUniform; break;
		case Refract: uniform = refractMapUniform; break;
		case Specular: uniform = specularMapUniform; break;
		case Emission: uniform = emissionMapUniform; break;
		case Lightmap: uniform = lightmapMapUniform; break;
		default: break;
		}
		if (uniform != null) {
			// The same Uniform instance is shared by every block that asks for this map.
			block.userUniforms.add(uniform);
			return uniform.name;
		} else {
			return null;
		}
	}
	
	
	/**
	 * Returns the name of specific cube texture uniform for the specified mapType.
	 * The uniform is registered in the current block.
	 * @param block
	 * @param type
	 * @return uniform name or null if the map type has no cube texture uniform.
	 */
	public final String getTexture3DUnit(Block block, com.ixledex.material.Map.MapType type) {
		Uniform uniform = null;
		switch (type) {
		case Diffuse: uniform = diffuseCubeMapUniform; break;
		case Reflect: uniform = reflectCubeMapUniform; break;
		case Refract: uniform = refractCubeMapUniform; break;
		default: break;
		}
		if (uniform != null) {
			block.userUniforms.add(uniform);
			return uniform.name;
		} else {
			return null;
		}
	}
	
	
	public final Variable getVariable(Block block) {
		return findVariable(block);
	}
	
	
	/**
	 * Returns an existing Varying or create it with the specified
	 * {@link ShaderIn} parameters. The varying name is the {@link ShaderIn#name()}
	 * with uppercase first character prepended with "v". Therefore,
	 * you may use {@link #setVarying(String, ShaderType, ShaderPrecision, int)}
	 * instead.
	 */
	public final Varying getVarying(ShaderIn input, ShaderType dataType, ShaderPrecision precision, int arrayLength) {
		final String name = input.name();
		final String varyingName = "v" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		return getOrCreateVarying(varyingName, dataType, precision, arrayLength);
	}
	
	
	public final String getVertexShaderCode() {
		return vertexShaderCode;
	}
	
	
	/**
	 * Returns the GLSL code for implicite conversion using variableType value.
	 * @param variableType
	 * @param variable
	 */
	public final String impliciteConversion(ShaderType variableType, Variable variable) {
		String conversion = null;
		if (variableType == ShaderType.vec4) {
			switch (variable.type) {
			case Float:
				conversion = "vec4(vec3(" + variable + "), 1.0)";
				break;
			case vec2:
				conversion = "vec4(" + variable + ", 0.0, 1.0)";
				break;
			case vec3:
				conversion = "vec4(" + variable + ", 1.0)";
				break;
			case vec4:
				conversion = variable.name;
				break;
			default: break;
			}
		} else if (variableType == ShaderType.vec3) {
			switch (variable.type) {
			case Float:
				conversion = "vec3(" + variable + ")";
				break;
			case vec2:
				conversion = "vec3(" + variable + ", 0.0)";
				break;
			case vec3:
				conversion = variable.name;
				break;
			default: break;
			}
		}
		if (conversion == null) {
			throw new CompilerException(
					"Implicit conversion from " + variable.type + " " + variableType + " not supported.");
		}
		return conversion;
	}
	
	
	protected final boolean isBlockActif(Block block) {
		return block != null && activeBlocks.contains(block);
	}
	
	
	/**
	 * Returns whenever a variable can be multiplied by a scalar.	
	 * @param variable
	 * @return true for float types
	 */
	public final boolean isGenType(Variable variable) {
		switch (variable.type) {
		case Float:
		case vec2:
		case vec3:
		case vec4:
			return true;
		default: 
			return false;
		}
	}
	
	
	/**
	 * Only the highest index matters. Example: registering 2 gives a maximum plane count of 3.
	 */
	public final void registerClippingPlane(int index) {
		maxClipPlaneIndex = MathFunc.max(maxClipPlaneIndex, index);
	}
	
	
	public final void registerLight(int index) {
		maxLightIndex = MathFunc.max(maxLightIndex, index);
	}
	
	
	/**
	 * Creates, modifies or returns a Varying.
	 * @param name
	 * @param type
	 * @param precision
	 * @param length
	 */
	public final Varying setVarying(String name, ShaderType type, ShaderPrecision precision, int length) {
		return registerVarying(name, type, precision, length, true);
	}
	

	/**
	 * Returns texture2D function name according to a GLSL version.
	 * @return texture if version >= 1.30, texture2D otherwise. 
	 */
	public final String texture2DFunc() {
		// This depends on glslVersion, so it may only be called once code generation has begun.
		// From 130 on, the overloaded texture function is used.
		return glslVersion >= 130 ? "texture" : "texture2D";
	}
	
	
	/**
	 * Returns textureCube function name according to a GLSL version.
	 * @return texture if version >= 1.30, textureCube otherwise. 
	 */
	public final String textureCubeFunc() {
		return glslVersion >= 130 ? "texture" : "textureCube";
	}
}
