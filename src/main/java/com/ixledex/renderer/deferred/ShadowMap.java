/*
 * Renders shadow maps for one light over a deferred G-buffer. The camera's depth range is split
 * logarithmically into one to four partitions, and each partition gets a fitted box, a light view
 * and a light projection. Each partition's map is rendered, optionally filtered, and added into a
 * screen-space shadow buffer. ShadowMapCommand runs a frame in this order: init rebuilds what the
 * setters marked dirty, and update measures the partition boxes and fits the light matrices. Then
 * each partition runs start, the geometry draw, endShadowPass, blurShadowMap and accumulate. The
 * dirty flags, the per-partition arrays and currentPartition are the state these steps share.
 */
package com.ixledex.renderer.deferred;

import com.ixledex.IxleDex;
import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.light.Light;
import com.ixledex.light.LightType;
import com.ixledex.math.Int;
import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Mat4x4Array;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.memory.BufferPool;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.pipeline.Command;
import com.ixledex.pipeline.ICommandPlugin;
import com.ixledex.pipeline.PipelinePluginApi;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SamplerState;
import com.ixledex.renderer.Shapes;
import com.ixledex.scene.SceneView;
import com.ixledex.shader.ComputeShader;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderState;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.texture.TextureID;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.FloatBuffer;

public class ShadowMap implements IDestroyable
{
	/**
	 * The chosen value picks both the SM_ define in the generated fragment shader and, in init,
	 * the pre-blur conversion and the channel layout of the filter targets; pcf has no case of its
	 * own there and gets the ssm targets.
	 */
	public enum ShadowFilter
	{
		ssm,		//Basic shadow test
		pcf,		//Percentage Closer Filtering
		vsm,		//Variance Shadow Maps
		esm,		//Exponential Shadow Maps
		sevsm,		//Exponential Variance Shadow Maps using only the positive exponent
		evsm		//Exponential Variance Shadow Maps
	}
	
	/**
	 * Pipeline plugin that runs one whole shadow pass per execute; light and occluders must be
	 * supplied through update before the first execute, since init dereferences the light.
	 */
	public static class ShadowMapCommand implements ICommandPlugin
	{
		public static final String SHADOWMAP_FRAMEBUFFER_DEFERRED = "deferred";
		public static final String SHADOWMAP_FRAMEBUFFER_SHADOW = "shadow";
		public static final String SHADOWMAP_GEOMETRY_NOMAT = "NoMat";
		
		/**
		 * The owning shadow map; instances are only made by ShadowMap.getCommand, so each
		 * ShadowMap has at most one command.
		 */
		private final ShadowMap shadowMap;
		private boolean debugMode;
		private int debugPartition;
		private Light light;
		private Array<IBoundable> occluders;
		
		private ShadowMapCommand(ShadowMap shadowMap)
		{
			this.shadowMap = shadowMap;
			setDebugMode(false, -1);
		}
		
		/**
		 * The scene view is set first, so the projection and modelview stacks hold the camera
		 * matrices that init, update and accumulate read.
		 */
		@Override
		public void execute(PipelinePluginApi api)
		{
			final IGLApi glApi = api.getGLApi();
			final IGL gl = api.getGL();
			final GLc glc = gl.getGLc();
			final MatrixStack projStack;
			final MatrixStack viewStack;
			final Mat4x4 proj;
			final Mat4x4 view;
			final boolean init;
			final boolean canDraw;
			Framebuffer framebuffer;
			Renderer renderer;
			
			api.execute(Command.view("scene"));

			projStack = glc.getProjection();
			viewStack = glc.getModelview();
			proj = projStack.peek();
			view = viewStack.peek();
			
			// init may rebuild shaders, targets and the framebuffer; drawing happens only if that
			// succeeded and every required resource reports ready.
			init = shadowMap.init(gl, light, proj);
			
			canDraw = init && shadowMap.isInitialized(gl);
			
			if(canDraw)
			{
				// Binds the default framebuffer before taking the renderer and the deferred
				// G-buffer, so nothing still targets the previous framebuffer.
				api.execute(Command.framebuffer(null));
				
				renderer = api.bindRenderer();
				
				framebuffer = api.getFramebuffer(SHADOWMAP_FRAMEBUFFER_DEFERRED);
				
				if(!debugMode) //No update in debug mode.
				{
					renderer.setDefaultStates();
					// Refits partition boxes and light matrices from this frame's G-buffer depth;
					// debug mode skips this, so the previous frame's boxes and matrices stay in
					// use.
					shadowMap.update(gl, api.getSceneView(), GBuffer.getDepth(framebuffer), light, occluders);
				}
				
				final boolean debugSinglePartition;
				int i;
				int n;
				
				// A negative debugPartition (the constructor passes -1) draws every partition; 0
				// to 3 draws only that one.
				debugSinglePartition = debugPartition >= 0;
				
				// Counts only partitions that were actually drawn, so the first drawn one (n == 0)
				// overwrites the shadow buffer and later ones blend additively, even when debug
				// mode skips earlier partitions.
				n = 0;
				
				for(i = 0; i < shadowMap.getNumPartitions(); ++i)
				{
					if(!debugSinglePartition || i == debugPartition)
					{
						// start binds the shadow framebuffer and pushes the light matrices that
						// the material-less geometry draw then uses.
						shadowMap.start(glApi, i);
						
						api.execute(Command.draw(SHADOWMAP_GEOMETRY_NOMAT));
						
						// Must follow the draw: it pops the matrices pushed by start, re-enables
						// color writes and ends the shadow framebuffer.
						shadowMap.endShadowPass(glApi);
						
						final boolean unbindRenderer;
						
						// The renderer is released while a blur filter runs and taken back
						// afterwards; with no filter the renderer stays bound throughout.
						unbindRenderer = shadowMap.preBlur != null || shadowMap.mainBlur != null;
						
						if(unbindRenderer)
							api.unbindRenderer();
						
						shadowMap.blurShadowMap(glApi);
						
						if(unbindRenderer)
							api.bindRenderer();
						
						// Accumulation writes into the pipeline's shadow framebuffer, and the
						// default framebuffer is restored afterwards for the next partition's
						// start.
						api.execute(Command.framebuffer(SHADOWMAP_FRAMEBUFFER_SHADOW));
						
						shadowMap.accumulate(renderer, proj, view, framebuffer, n++);
						
						api.execute(Command.framebuffer(null));
						
						// In single-partition debug mode the loop ends right after the chosen
						// partition.
						if(debugSinglePartition)
							break;
					}
				}
			}
		}

		@Override
		public void register(PipelinePluginApi api)
		{
		}
		
		/**
		 * Setting debugMode freezes the partition fit; debugPartition selects one partition to
		 * draw, or all when negative.
		 */
		public void setDebugMode(boolean debugMode, int debugPartition)
		{
			this.debugMode = debugMode;
			this.debugPartition = debugPartition;
		}

		@Override
		public void unregister(PipelinePluginApi api)
		{
		}
		
		/**
		 * Stores references only; the light and occluder list are read on the next execute.
		 */
		public void update(Light light, Array<IBoundable> occluders)
		{
			this.light = light;
			this.occluders = occluders;
		}
	}
	
	/**
	 * Static switches shared by every instance: PARALLEL_TEST adds SM_PARALLELTEST for directional
	 * lights and makes light-type changes rebuild the shader; AMD_WORKAROUND adds a barrier plus a
	 * map and unmap of the storage buffer after the reduction pass.
	 */
	public static boolean PARALLEL_TEST = false;
	public static boolean AMD_WORKAROUND = false;
	
	/**
	 * Maps a value in [0, 1] linearly to [-1000, 1000]: 0.5 gives 0, 1 gives 1000. Applied to the
	 * box corners read back from the tight box shader, which is built with FLOAT_QUANTIZE_MAX
	 * 1000.
	 */
	private static float toViewDepth(float v)
	{
		return (2.0f * v - 1.0f) * 1000.0f;
	}
	
	/**
	 * Inserts a #define right after the line holding the last "#version" or "extension" text,
	 * whichever starts later, so the define follows the directives GLSL requires first.
	 */
	private static String injectDefine(String code, String define)
	{
		final int v1 = code.indexOf("#version");
		final int v2 = code.lastIndexOf("extension");
		int index;
		final String out;
		
		// Example: "#version 430\nvoid main(){}" gives v1 = 0 and v2 = -1, so index 0; the newline
		// search from 1 finds 12 and the define is inserted at 13, right after the version line.
		index = MathFunc.max(v1, v2);
		
		if(index >= 0)
		{
			index++;
			
			// Repeated calls on the same source all insert directly after that same directive
			// line, so later defines end up above earlier ones.
			index = code.indexOf("\n", index);
		}
		
		if(index >= 0)
		{
			final StringBuilder sb = new StringBuilder(code);
			
			index++;
			
			sb.insert(index, "#define " + define + "\n");
			
			out = sb.toString();
		}
		else
		{
			out = "#define " + define + "\n#line 0\n" + code;
		}
		
		return out;
	}
	
	private ShadowFilter shadowFilter;
	private Filter.Kernel blurKernel;
	/**
	 * Set by blur kernel, blur size, sample count and filter changes; init then rebuilds the
	 * filters and intermediate targets and also marks the framebuffer dirty.
	 */
	private boolean filterDirty;
	private int blurSize;
	private int numPartitions;
	/**
	 * Set by a partition count change; init then rebuilds the compute shaders and their storage
	 * buffer, and also sets it itself when the projection or light type differs from what they
	 * were built for.
	 */
	private boolean partitionsDirty;
	/**
	 * True for directional lights: partition boxes are then measured in the light's axes instead
	 * of world space.
	 */
	private boolean partitionBoxInLightSpace;
	private int shadowMapSize;
	private int shadowMapSamples;
	private boolean shadowMapMipmap;
	private int shadowMapAniso;
	private boolean shaderOrtho;
	private boolean shaderDirectional;
	/**
	 * Set by size, aniso, mipmap and filter changes; init regenerates the screen-space shadow
	 * shader.
	 */
	private boolean shaderDirty;
	
	private ShadowMapCommand command;
	
	private final SamplerState samplerState;
	private final RenderState renderState;
	private final Vec3 lightDirection;
	/**
	 * Four entries each, enough for the clamped maximum partition count; entry i is the light view
	 * or projection used for partition i.
	 */
	private final Mat4x4[] lightViews;
	private final Mat4x4[] lightProjs;
	/**
	 * Per-partition bounds; once updateLightMatrices has run, a directional light's boxes are
	 * shifted to be relative to the light eye.
	 */
	private final Box[] partitionBoxes;
	private final float[] partitionDepths; //Boundaries of the partitions along the view depth.
	private final Mat4x4 inverseProjection;
	private final Mat4x4 shadowMatrix;
	
	private Framebuffer framebuffer;
	/**
	 * Only init sets this, when filterDirty is consumed, so the depth attachment is recreated with
	 * the current sample count.
	 */
	private boolean framebufferDirty;
	/**
	 * Final filtered shadow texture when any filter runs; when null the depth attachment itself is
	 * the shadow map that accumulate samples.
	 */
	private RenderTarget shadowMapTarget;
	/**
	 * Intermediate target for mainBlur, present only when blurSize > 1.
	 */
	private RenderTarget blurTarget;
	/**
	 * First filter pass, reading the depth attachment: it converts depth to the filter's moments
	 * and, with multisampling, resolves the samples.
	 */
	private Filter preBlur;
	private Filter mainBlur;
	
	/**
	 * Reused temporaries, so per-frame math allocates nothing; they are overwritten by each call
	 * that uses them and hold no state between calls.
	 */
	private final Vec2 scratchVec2;
	private final Vec3 scratchVec3;
	private final Vec4 scratchVec4;
	private final Mat4x4 scratchMat4;
	private final Vec3[] frustumCorners;
	private final Plane scratchPlane;
	private final Line scratchLine;
	private final Frustum scratchFrustum;
	
	/**
	 * Compute path for partition fitting; all four must load, along with partitionBuffer, before
	 * computeReady is set.
	 */
	private ComputeShader clearShader;
	private ComputeShader reduceShader;
	private ComputeShader partitionShader;
	private ComputeShader tightBoxShader;
	
	private ShaderUniform<Vec2> tightPlaneUniform;
	private ShaderUniform<Vec2> partitionPlaneUniform;
	private ShaderUniform<Mat4x4> tightProjInvUniform; //Inverse perspective matrix.
	private ShaderUniform<Mat4x4> viewInvUniform; //Inverse view matrix.
	private ShaderUniform<Mat4x4Array> viewInvArrayUniform; //Inverse view matrices for partition views.
	private ShaderUniform<Vec2> reduceTexSizeUniform;
	private ShaderUniform<Vec2> reduceTexSizeVec;
	
	private float[] partitionData; //Min/max 3D coordinates for all partitions.
	private int partitionBuffer; //Buffer for reading tight box data.
	private int bufferSize; //Buffer size in bytes.
	private boolean lastDirectional; //Light directionality the compute shaders were built for.
	/**
	 * When false, update falls back to the CPU readback in fitPartitionBoxes.
	 */
	private boolean computeReady;
	private boolean computeOrtho; //True when the compute shaders were built for an orthogonal projection.
	
	private Shader shadowShader;
	private final Batch quadBatch; //Used for quad screen blit.
	
	/**
	 * Written by start and read by accumulate, so accumulate uses the partition of the most recent
	 * start.
	 */
	private int currentPartition; //[0, partitionNum - 1]
	
	/**
	 * Both flags are derived in init from the generated shader code; when both are set, accumulate
	 * requires and binds the G-buffer derivative texture.
	 */
	private boolean derivativeEnabled;
	private boolean accurateDerivative;
	
	//UNIFORMS
	private ShaderUniform<Mat4x4> invProjUniform;
	private ShaderUniform<Mat4x4> eyeToLightUniform;
	private ShaderUniform<Vec2> gbufferStepUniform;
	private ShaderUniform<Vec2> planeUniform;
	private ShaderUniform<Vec2> partitionUniform;
	private ShaderUniform<Vec3> lightDirUniform;
	
	/**
	 * Every field starts as null, zero or false, so each setter below (except mipmap false) sees a
	 * change and raises a dirty flag, making the first init build shaders, filters, framebuffer
	 * and compute path.
	 */
	public ShadowMap()
	{
		this.samplerState = new SamplerState();
		this.renderState = new RenderState();
		this.lightDirection = new Vec3();
		this.lightViews = Mat4x4.allocate(4);
		this.lightProjs = Mat4x4.allocate(4);
		this.partitionBoxes = 
		new Box[]
	    {
			Box.empty(),
			Box.empty(),
			Box.empty(),
			Box.empty()
		};
		this.partitionDepths = new float[5];
		this.inverseProjection = new Mat4x4();
		this.shadowMatrix = new Mat4x4();
		this.scratchVec2 = new Vec2();
		this.scratchVec3 = new Vec3();
		this.scratchVec4 = new Vec4();
		this.scratchMat4 = new Mat4x4();
		this.frustumCorners = 
		new Vec3[]
	    {
			new Vec3(),
			new Vec3(),
			new Vec3(),
			new Vec3(),
			new Vec3(),
			new Vec3(),
			new Vec3(),
			new Vec3()
		};
		this.scratchPlane = new Plane();
		this.scratchLine = new Line();
		this.scratchFrustum = new Frustum();
		
		setFilter(ShadowFilter.ssm);
		setBlurFilter(Filter.Kernel.gaussian);
		
		setBlurSize(1);
		
		setNumPartitions(4);
		
		setShadowMapSize(1024);
		setShadowMapSamples(1);
		
		setShadowMapMipmap(false);
		setShadowMapAniso(16);
		
		// Created after the setters, which only record values and flags and never touch the
		// framebuffer.
		this.framebuffer = new Framebuffer();
		
		// Full-screen quad spanning -1 to 1 in x and y, created once and drawn by accumulate with
		// the shadow shader.
		this.quadBatch = Batch.newPersistent();
		
		Shapes.createQuadZ(this.quadBatch, 2.0f, 2.0f, 0.0f, 0.0f, new Vec3(-1.0f, -1.0f, 0.0f), false, null);
		
		// Additive blending, used for every accumulated partition after the first so their
		// contributions sum in the shadow buffer.
		this.renderState.blending = TextureID.AlphaMode.Additive;
		
		// These uniforms are created once and added to each regenerated shadow shader; accumulate
		// only changes their values.
		this.invProjUniform = new ShaderUniform<Mat4x4>("projInv", ShaderType.mat4);
		this.eyeToLightUniform = new ShaderUniform<Mat4x4>("eyeToLightCS", ShaderType.mat4);
		this.gbufferStepUniform = new ShaderUniform<Vec2>("gbufferStep", ShaderType.vec2);
		this.planeUniform = new ShaderUniform<Vec2>("plane", ShaderType.vec2);
		this.partitionUniform = new ShaderUniform<Vec2>("partitionRange", ShaderType.vec2);
		this.lightDirUniform = new ShaderUniform<Vec3>("lightDir", ShaderType.vec3);
	}
	
	/**
	 * Destroys filters before the targets they write to; every field is nulled, so a later init
	 * can rebuild them and getShadowMap falls back to the depth attachment.
	 */
	private final void destroyTargets(IGL gl)
	{
		if(this.preBlur != null)
		{
			this.preBlur.destroy(gl);
			this.preBlur = null;
		}
		
		if(this.mainBlur != null)
		{
			this.mainBlur.destroy(gl);
			this.mainBlur = null;
		}
		
		if(this.blurTarget != null)
		{
			this.blurTarget.destroy(gl);
			this.blurTarget = null;
		}
		
		if(this.shadowMapTarget != null)
		{
			this.shadowMapTarget.destroy(gl);
			this.shadowMapTarget = null;
		}
	}
	
	/**
	 * CPU fallback for partition fitting, used when the compute path isn't ready. It reads the
	 * whole G-buffer depth back, sets logarithmic partition depths from the nearest and farthest
	 * non-background depth, and grows each partition's box around the unprojected pixels. The
	 * caller must bracket it with BufferPool.push and pop, since the float buffer comes from the
	 * pool.
	 */
	private final void fitPartitionBoxes(IGL gl, RenderTarget GBufferDepth, PerspectiveProjection perspective, Mat4x4 view, Light light)
	{
		final Vec3 axisOrigin;
		final Vec3 lightDir;
		final Vec3 yAxis;
		final boolean directional;
		final float[] depths;
		final FloatBuffer buffer;
		final Mat4x4 inverseProj;
		final Mat4x4[] inversePartitionProjectionViews;
		final Vec3 scratchVec3;
		final int texWidth;
		final int texHeight;
		float min;
		float max;
		float v;
		float zNear;
		float zFar;
		float zRatio;
		float w;
		float invXLenNorm;
		float invYLenNorm;
		float xPct;
		float yPct;
		float projectionDepth;
		int i;
		int x;
		int y;
		int partition;
		Box partitionBox;
		Mat4x4 inversePartitionView;
		Mat4x4 lightView;
		Vec3 min3;
		Vec3 max3;
		
		// Taken from MemoryAllocator and handed back at the end of the method.
		axisOrigin = MemoryAllocator.allocVec3();
		lightDir = MemoryAllocator.allocVec3();
		yAxis = MemoryAllocator.allocVec3();
		
		directional = light.getLightType().isDirectional();
		
		texWidth = GBufferDepth.getWidth();
		texHeight = GBufferDepth.getHeight();
		
		buffer = BufferPool.useFloatBuffer(texWidth * texHeight);
		
		//Read back the depth buffer.
		final Framebuffer tmpFb = new Framebuffer();
		// A temporary framebuffer carries the depth texture so glReadPixels can read it as floats;
		// it is detached and destroyed right after, leaving the texture itself intact.
		tmpFb.attach(gl, GBufferDepth, GLEnums.Attachment.Depth);
		tmpFb.init(gl, texWidth, texHeight);
		tmpFb.start(gl);
		gl.glReadPixels(0, 0, texWidth, texHeight, 6402, IGL.GL_FLOAT, buffer); //GL_DEPTH_COMPONENT
		tmpFb.end(gl);
		tmpFb.dettach(gl, GLEnums.Attachment.Depth);
		tmpFb.destroy(gl);
		
		// Starting values are inverted so any foreground pixel replaces them; if every pixel is
		// background, min stays 1 and max stays 0.
		min = 1.0f;
		max = 0.0f;
		
		//Background pixels (depth 1.0) are ignored.
		for(y = 0; y < texHeight; ++y)
		{
			for(x = 0; x < texWidth; ++x)
			{					
				v = buffer.get(y * texWidth + x);
				
				if(v != 1.0f)
				{
					min = MathFunc.min(min, v);
					max = MathFunc.max(max, v);
				}
			}
		}
		
		// The sign is flipped here, and the per-pixel partition test later compares
		// -projectionDepth against these same values, so both sides use one sign.
		zNear = -perspective.depthToZ(min);
		zFar = -perspective.depthToZ(max);
		
		//Partition depth => near/far 1st partition, then subdivide using logarithm.
		
		depths = this.partitionDepths;
		
		depths[0] = zNear;
		
		// Boundary i is zNear * (zFar/zNear)^(i/n). Example with zNear 1, zFar 100 and 4
		// partitions: 1, 3.16, 10, 31.6, 100.
		zRatio = zFar / zNear;
		
		for(i = 1; i < this.numPartitions; ++i)
			depths[i] = MathFunc.pow(zRatio, (float)i / this.numPartitions) * zNear;
		
		// The last boundary is set exactly to zFar so the split doesn't depend on pow rounding.
		depths[this.numPartitions] = zFar;
		
		inverseProj = this.inverseProjection;
		// Shared inverseProjection is overwritten here; accumulate rewrites it before using it, so
		// no stale value leaks between the two.
		inverseProj.inverse(perspective.getMatrix());
		
		// One view-to-world matrix per partition; all start identical, and in light-space mode
		// each is combined with that partition's light view.
		inversePartitionProjectionViews = Mat4x4.allocate(4);
		
		for(i = 0; i < this.numPartitions; ++i)
		{
			//Min and max boxes intialised with MAX and MIN values.
			//=> extreme values on each axis will replace them.
			partitionBox = this.partitionBoxes[i];
			// Reset to inverted extremes, so a partition that receives no pixel keeps min above
			// max.
			partitionBox.getMin().set(Vec3.MAX_VALUE);
			partitionBox.getMax().set(Vec3.MIN_VALUE);
			
			inversePartitionView = inversePartitionProjectionViews[i];
			inversePartitionView.inverse(view);
				
			if(this.partitionBoxInLightSpace)
			{
				assert directional;
				
				axisOrigin.setZero();
				lightDir.set(light.getPositionOrDirection());

				// Uses Z as the up axis when the light is within about 2.6 degrees of Y, since
				// lookAt with up parallel to the view direction has no defined sideways axis.
				if(MathFunc.abs(lightDir.dot(Vec3.AXIS_Y)) >= 0.999f)
					yAxis.set(Vec3.AXIS_Z);
				else
					yAxis.set(Vec3.AXIS_Y);
				
				lightView = getLightView(i);
				lightView.lookAt(axisOrigin, lightDir, yAxis);
				
				// The light view written here is origin-based; updateLightMatrices later inverts
				// it to place the light eye, so this must run before that call.
				inversePartitionView.multiply(lightView, inversePartitionView);
			}
		}
		
		scratchVec3 = this.scratchVec3;
		
		for(y = 0; y < texHeight; ++y)
		{
			// Pixel index to NDC: row 0 maps to -1 and row texHeight-1 to 1.
			yPct = (float)y / (texHeight - 1);
			
			invYLenNorm = yPct * 2.0f - 1.0f;
			
			for(x = 0; x < texWidth; ++x)
				if((v = buffer.get(y * texWidth + x)) != 1.0f)
				{
					xPct = (float)x / (texWidth - 1);
					
					invXLenNorm = xPct * 2.0f - 1.0f;
					
					// Depth in the projection's own sign convention; it is later used directly as
					// the point's z.
					projectionDepth = perspective.depthToZ(v);
					
					partition = 0;
					
					if(this.numPartitions > 1)
					{
						// Searches from the farthest boundary down and stops at the first one the
						// pixel is beyond. Example with the boundaries above: distance 20 fails
						// 31.6, passes 10, so partition 2; distances below 3.16 stay in partition
						// 0.
						for(i = this.numPartitions - 1; i > 0; --i)
						{
							//Find partition range [depths_i, depths_i+1] in which vertex lies.
							
							if(-projectionDepth >= depths[i])
							{
								partition = i;
								break;
							}
						}
					}
					
					partitionBox = this.partitionBoxes[partition];
					inversePartitionView = inversePartitionProjectionViews[partition];
					
					min3 = partitionBox.getMin();
					max3 = partitionBox.getMax();
					
					// Unprojecting an NDC point at depth 0 gives a point on the pixel's view ray;
					// scaling it by w/z moves it along that ray to the pixel's actual depth.
					w = projectionDepth;
					scratchVec3.set(invXLenNorm, invYLenNorm, 0.0f);
					
					//Unproject using the inverse projection.
					inverseProj.multiply(scratchVec3, scratchVec3);
					
					//Scale to the depth of the pixel.
					scratchVec3.multiply(w / scratchVec3.z);
					
					// From view space into world space, or into the light's axes when
					// partitionBoxInLightSpace.
					inversePartitionView.multiply(scratchVec3, scratchVec3);
					
					min3.min(min3, scratchVec3);
					max3.max(max3, scratchVec3);
				}
		}
		
		MemoryAllocator.free(axisOrigin);
		MemoryAllocator.free(lightDir);
		MemoryAllocator.free(yAxis);
	}
	
	/**
	 * Must follow start: it pops the light matrices pushed there, re-enables the color writes
	 * start disabled and ends the shadow framebuffer.
	 */
	private void endShadowPass(IGLApi glApi)
	{
		final IGL gl = glApi.getGL();
		final GLc glc = gl.getGLc();
		final MatrixStack projStack = glc.getProjection();
		final MatrixStack viewStack = glc.getModelview();
		
		projStack.pop();
		viewStack.pop();
		
		gl.glColorMask(true, true, true, true);
		
		this.framebuffer.end(gl);
	}
	
	/**
	 * Builds each partition's light view and projection from its box. Directional lights get an
	 * orthographic projection, and other lights get a perspective one aimed through the box's
	 * angular range. Both extend the near side to include occluders found between the light and
	 * the box.
	 */
	private final void updateLightMatrices(Array<IBoundable> occluders, Light light)
	{
		final boolean directional;
		final Vec3 eye;
		final Vec3 at;
		final Vec3 up;
		final Vec3 right;
		final Vec3 forward;
		final Vec3 projected;
		final Vec3 normal;
		final Plane scratchPlane;
		final Line scratchLine;
		final Frustum scratchFrustum;
		float v;
		float sl;
		float su;
		float sf;
		float halfAngleU;
		float halfAngleF;
		float angleU;
		float fovDegrees;
		float aspect;
		float fnMinusNF;
		float fnMinusFF;
		int i;
		int x;
		Vec3 min;
		Vec3 max;
		Vec3 corner;
		Box partitionBox;
		Plane nearPlane;
		Mat4x4 lightProj;
		Mat4x4 lightView;
		
		eye = MemoryAllocator.allocVec3();
		at = MemoryAllocator.allocVec3();
		up = MemoryAllocator.allocVec3();
		right = MemoryAllocator.allocVec3();
		forward = MemoryAllocator.allocVec3();
		projected = MemoryAllocator.allocVec3();
		normal = MemoryAllocator.allocVec3();
		
		scratchPlane = this.scratchPlane;
		scratchLine = this.scratchLine;
		scratchFrustum = this.scratchFrustum;
		
		directional = light.getLightType().isDirectional();
		
		for(i = 0; i < this.numPartitions; ++i)
		{
			lightProj = getLightProj(i);
			lightView = getLightView(i);
			partitionBox = this.partitionBoxes[i];
			min = partitionBox.getMin();
			max = partitionBox.getMax();
			
			// Directional case: the box is in the light's axes here, from fitPartitionBoxes or the
			// compute readback.
			if(directional)
			{
				at.set(light.getPositionOrDirection());
				
				if(MathFunc.abs(at.dot(Vec3.AXIS_Y)) >= 0.999f)
					up.set(Vec3.AXIS_Z);
				else
					up.set(Vec3.AXIS_Y);
				
				//Move the light view to the box center at the far z of the box.
				
				partitionBox.getCenter(eye);
				
				// The eye sits at the box's x,y center on its max z face.
				eye.z = max.z;
				
				// Shifts the stored box so it is relative to the eye; afterwards max.z is exactly
				// 0, and getPartitionBox returns the shifted box.
				min.subtract(min, eye);
				max.subtract(max, eye);
				
				// lightView still holds the origin-based light view, so its inverse carries the
				// eye from light axes back into world space.
				this.scratchMat4.inverse(lightView);
				this.scratchMat4.transform(eye, eye);
				
				at.add(at, eye);
				
				lightView.lookAt(eye, at, up);
				
				//Far extended projection used to find the occluders.
				lightProj.setOrthographicProjection(min.x, max.x, 
													min.y, max.y, 
													max.z - 1000000000.0f, max.z);
			
				// The first projection has near max.z - 1e9 and far max.z (so near -1e9 and far
				// 0), which captures occluders far behind the box along the light.
				scratchFrustum.update(lightProj, lightView);
				// Plane through the eye with normal eye - at, facing back along the light
				// direction; occluder distances are measured from it.
				scratchPlane.setFromNormal(normal.subtract(eye, at), eye);
				
				sf = -Float.MAX_VALUE; //Farthest occluder.
				
				for(IBoundable occluder : occluders)
				{
					IVolume aabb = occluder.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.DEFAULT));
					
					if(aabb != null && aabb.insideFrustum(scratchFrustum))
						sf = MathFunc.max(sf, aabb.distanceToPlane(scratchPlane, false));
				}
				
				// sl = min(0, -sf): a farthest occluder at 30 gives sl = -30; at -5, or with no
				// occluders (-sf = Float.MAX_VALUE), sl is 0.
				sl = MathFunc.min(0.0f, MathFunc.min(0.0f, -sf)); //Avoid clipping occluders.
				
				// Final ortho: the y range is padded by 0.05, near is sl + max.z - 0.05 (max.z
				// being 0) and far is -min.z + 0.05, which covers the box depth plus the occluder
				// extension.
				lightProj.setOrthographicProjection(min.x, max.x, 
													min.y - 0.05f, max.y + 0.05f, 
													sl + max.z - 0.05f, -min.z + 0.05f);
			}
			else
			{
				// Positional case: the light looks from its position toward the box center, giving
				// the forward, up and left axes for the angle fit.
				eye.set(light.getPositionOrDirection());
				partitionBox.getCenter(at);
				
				lightView.lookAt(eye, at, Vec3.AXIS_Y);
				
				lightView.getLookAtForward(forward);
				lightView.getLookAtUp(up);
				lightView.getLookAtLeft(right);
				
				// The eight box corners, indexed by bit pattern: bit 2 selects max x, bit 1 max y,
				// bit 0 max z.
				this.frustumCorners[0].set(min.x, min.y, min.z);
				this.frustumCorners[1].set(min.x, min.y, max.z);
				
				this.frustumCorners[2].set(min.x, max.y, min.z);
				this.frustumCorners[3].set(min.x, max.y, max.z);
				
				this.frustumCorners[4].set(max.x, min.y, min.z);
				this.frustumCorners[5].set(max.x, min.y, max.z);
				
				this.frustumCorners[6].set(max.x, max.y, min.z);
				this.frustumCorners[7].set(max.x, max.y, max.z);
				
				sl = Float.MAX_VALUE;
				su = -Float.MAX_VALUE;
				
				//Vertical angles of the 8 box corners in the [up, forward] plane.
				
				for(x = 0; x < 8; ++x)
				{
					corner = this.frustumCorners[x];
					
					// Each corner is projected onto the plane spanned by up and forward through
					// the eye; atan of the up offset over the forward offset is its vertical angle
					// from the forward axis.
					scratchPlane.setFromDirections(up, forward, eye);
					scratchPlane.projectPoint(projected, corner);
					
					v = MathFunc.atan(scratchLine.setDirection(eye, up).distanceAlongLine(projected) 
							/ scratchLine.setDirection(eye, forward).distanceAlongLine(projected));
					
					sl = MathFunc.min(sl, v);
					su = MathFunc.max(su, v);
				}
				
				// The vertical field of view is the spread of corner angles, and the light is
				// re-aimed at the middle of that spread so it is centered.
				angleU = su - sl;
				fovDegrees = MathFunc.toDegrees(angleU);
				halfAngleU = (sl + su) / 2.0f;
				
				//Re-aim the light at the middle of the vertical range.
				at.addScale(eye, up, MathFunc.sin(halfAngleU));
				at.addScale(at, forward, MathFunc.cos(halfAngleU));
				
				// The axes change after re-aiming, so forward and left are read again before the
				// horizontal fit.
				lightView.lookAt(eye, at, Vec3.AXIS_Y);
				
				lightView.getLookAtForward(forward);
				lightView.getLookAtLeft(right);
				
				sl = Float.MAX_VALUE;
				su = -Float.MAX_VALUE;
				
				//Horizontal angles in the [left, forward] plane.
				
				for(x = 0; x < 8; ++x)
				{
					corner = this.frustumCorners[x];
					
					scratchPlane.setFromDirections(right, forward, eye);
					scratchPlane.projectPoint(projected, corner);
					
					v = MathFunc.atan(scratchLine.setDirection(eye, right).distanceAlongLine(projected) 
							/ scratchLine.setDirection(eye, forward).distanceAlongLine(projected));
					
					sl = MathFunc.min(sl, v);
					su = MathFunc.max(su, v);
				}
				
				// Same fit in the left-forward plane, giving the horizontal spread kept in sl and
				// su.
				halfAngleF = (sl + su) / 2.0f;
				
				//Re-aim the light at the middle of the horizontal range.
				at.addScale(eye, forward, MathFunc.cos(halfAngleF));
				at.addScale(at, right, MathFunc.sin(halfAngleF));
				
				lightView.lookAt(eye, at, Vec3.AXIS_Y);
				
				lightView.getLookAtForward(forward);
				
				// The ratio of half-angle tangents turns the horizontal spread into an aspect
				// ratio. Example: vertical 60 and horizontal 90 degrees give tan 45 / tan 30 =
				// 1.73.
				aspect = MathFunc.tan((su - sl) / 2.0f) / MathFunc.tan(angleU / 2.0f);
				
				//Z near and far from the plane facing the light direction.
				
				nearPlane = scratchPlane.setFromNormal(forward, eye);
				
				// Box distances from a plane through the eye facing along forward; the true flag
				// is used for the near side and false for the far side.
				fnMinusNF = partitionBox.distanceToPlane(nearPlane, true);
				fnMinusFF = partitionBox.distanceToPlane(nearPlane, false);
				
				// A temporary projection from 0.1 to the box's near side frames the space between
				// light and box, where occluders are searched.
				lightProj.setPerspectiveProjection(fovDegrees, aspect, 0.1f, fnMinusNF);
				
				scratchFrustum.update(lightProj, lightView);
				scratchPlane.setFromNormal(forward, eye);
				
				//Locate the nearest occluder to avoid clipping it.
				
				v = Float.MAX_VALUE;
				
				for(IBoundable occluder : occluders)
				{
					IVolume aabb = occluder.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.DEFAULT));
					
					if(aabb != null && aabb.insideFrustum(scratchFrustum))
						v = MathFunc.min(v, aabb.distanceToPlane(scratchPlane, true));
				}
				
				// Near becomes the closer of the box and the nearest occluder, but at least 0.1.
				// Examples: box 5 and occluder 2 give 2; an occluder at -3 gives 0.1; no occluder
				// gives 5.
				lightProj.setPerspectiveProjection(fovDegrees, aspect, 
											MathFunc.max(MathFunc.min(fnMinusNF, v), 0.1f), fnMinusFF);
			}
		}
		
		MemoryAllocator.free(normal);
		MemoryAllocator.free(eye);
		MemoryAllocator.free(at);
		MemoryAllocator.free(up);
		MemoryAllocator.free(right);
		MemoryAllocator.free(forward);
		MemoryAllocator.free(projected);
	}
	
	/**
	 * Sends two projection-derived constants for depth reconstruction and reports whether the
	 * projection is orthographic, which is when m[11], the perspective-divide term, is 0.
	 */
	private final boolean setProjectionPlane(ShaderUniform<Vec2> field, Mat4x4 proj)
	{
		final float P10 = proj.m[10];
		final float P14 = proj.m[14];
		float x;
		float y;
		final boolean ortho;
		
		ortho = proj.m[11] == 0.0f;
		
		if(ortho)
		{
			// Reduces to y = 2/P10 and x = -(1 + P14)/P10. Example: ortho near 1, far 3 has P10 =
			// -1 and P14 = -2, giving x = -1 and y = -2.
			y = 2.0f / P10;
			x = (1.0f / ((P14 + 1.0f) / (1.0f - P14) + 1.0f) - 1.0f) * y;
		}
		else
		{
			// Reduces to x = (P10 - 1)/2 and y = -P14/2. Example: perspective near 1, far 3 has
			// P10 = -2 and P14 = -3, giving x = -1.5 and y = 1.5.
			x = P10 - 1.0f / ((1.0f - P10) / (P10 + 1.0f) + 1.0f);
			y = -P14 / 2.0f;
		}
		
		field.setValue(scratchVec2.set(x, y));
		
		return ortho;
	}
	
	/**
	 * Unloads the compute shaders and deletes their storage buffer; each field is nulled or zeroed
	 * so a repeated call does nothing.
	 */
	private final void destroyShaders(IGL gl)
	{
		if(this.clearShader != null)
		{
			this.clearShader.unload(gl);
			this.clearShader = null;
		}
		
		if(this.reduceShader != null)
		{
			this.reduceShader.unload(gl);
			this.reduceShader = null;
		}
		
		if(this.partitionShader != null)
		{
			this.partitionShader.unload(gl);
			this.partitionShader = null;
		}
		
		if(this.tightBoxShader != null)
		{
			this.tightBoxShader.unload(gl);
			this.tightBoxShader = null;
		}
		
		if(this.partitionBuffer != 0)
		{
			gl.glDeleteBuffer(this.partitionBuffer);
			this.partitionBuffer = 0;
		}
	}
	
	/**
	 * Runs the filter chain after a shadow pass; the shadow framebuffer must already be ended,
	 * since its depth attachment is read as a texture.
	 */
	private void blurShadowMap(IGLApi glApi)
	{
		Filter blur;
		RenderTarget source;
		final IGL gl = glApi.getGL();
		
		// The source advances through the chain, so each filter reads the previous stage's output
		// and the last stage's texture gets the mipmaps.
		source = this.framebuffer.getRenderTarget(GLEnums.Attachment.Depth);
		
		if(this.preBlur != null)
		{
			blur = this.preBlur;
			// preBlur writes the depth-derived moments, or the resolved depth, into
			// shadowMapTarget without an intermediate target.
			blur.blur(glApi, source, null, this.shadowMapTarget);
			source = this.shadowMapTarget;
		}
		
		if(this.mainBlur != null)
		{
			blur = this.mainBlur;
			// mainBlur uses blurTarget as its intermediate and writes back into shadowMapTarget.
			blur.blur(glApi, source, this.blurTarget, this.shadowMapTarget);
			source = this.shadowMapTarget;
		}
		
		// With mipmapping but no filter, the mipmaps are built on the depth attachment itself.
		if(this.shadowMapMipmap)
		{
			final TextureID tid =  source.getTexture();
			
			tid.bind(gl);
			
			gl.glGenerateMipmap(tid.target);
			
			tid.unbind(gl);
		}
	}
	
	/**
	 * Accumulate this partition shadow map inside another map.
	 */
	public void accumulate(Renderer renderer, Mat4x4 proj, Mat4x4 view, 
	Framebuffer geometryFb, int partitionIndex)
	{
		final RenderTarget derivativeMap;
		final RenderTarget depthMap;
		final RenderTarget shadowMap;
		final boolean complete;
		final SamplerState samplerState;
		boolean isFirstPartition;
		
		// Draws one full-screen quad with the shadow shader. Uniforms are set from the camera
		// matrices, the current partition's depth range and its light matrices, so start for that
		// partition must have run before.
		derivativeMap = GBuffer.getDerivative(geometryFb);
		depthMap = GBuffer.getDepth(geometryFb);
		shadowMap = getShadowMap();
		
		complete = shadowMap.isValid() && depthMap.isValid();
		
		// With accurate derivatives the derivative map must also be valid; otherwise only the
		// shadow map and depth map are checked.
		if(this.derivativeEnabled && this.accurateDerivative ? !(complete & derivativeMap.isValid()) : !complete)
			throw new IllegalArgumentException(); //No map loaded.
		
		this.inverseProjection.inverse(proj);
		
		this.invProjUniform.setValue(this.inverseProjection);
		
		// The returned ortho flag is ignored here; the shader's CAM_ORTHO define was already fixed
		// in init.
		setProjectionPlane(this.planeUniform, proj);
		
		// Widened by 0.05 each side so adjacent partitions overlap: partition 1 of the 1..100
		// example, 3.16 to 10, becomes 3.11 to 10.05.
		this.partitionUniform.setValue(scratchVec2.set(this.partitionDepths[this.currentPartition] - 0.05f, 
												   this.partitionDepths[this.currentPartition + 1] + 0.05f));
		
		// Size of one G-buffer texel in UV units, e.g. 1/1920 for a 1920-wide buffer.
		this.gbufferStepUniform.setValue(scratchVec2.set(1.0f / depthMap.getWidth(), 
												 1.0f / depthMap.getHeight()));
		
		// Builds eye space to world, then light view, then light clip space, and finally the UV
		// adjustment below.
		this.shadowMatrix.inverse(view);
		
		this.shadowMatrix.multiply(getLightView(this.currentPartition), this.shadowMatrix); //Model to light view.
		
		this.shadowMatrix.multiplyProjectionModelview(getLightProj(this.currentPartition), this.shadowMatrix); //Light proj.
		
		{
			final Mat4x4 uvAdjust;
			
			uvAdjust = this.scratchMat4;
			
			uvAdjust.setIdentity();
			// Scale and translate of 0.5 map NDC -1 to texture 0 and 1 to texture 1, in x, y and
			// depth alike.
			uvAdjust.m[0] = uvAdjust.m[5] = uvAdjust.m[10] = 0.5f; //Scale matrix.
			uvAdjust.m[15] = 1.0f;
			uvAdjust.m[12] = uvAdjust.m[13] = uvAdjust.m[14] = 0.5f; //Translate matrix.
			
			//  Model to light view.
			//* Light projection.
			//* Matrix to adjust NDC coordinates [-1, 1] to texture coordinates [0, 1].
			
			this.shadowMatrix.multiply(uvAdjust, this.shadowMatrix);
		}
		
		this.eyeToLightUniform.setValue(this.shadowMatrix);
		
		this.lightDirUniform.setValue(this.lightDirection);
		
		samplerState = this.samplerState;
		
		// Samplers are bound by name to the units fixed in init: shadowMapTex 0, depthTex 1,
		// derivativeTex 2.
		samplerState.bindSampler("shadowMapTex", shadowMap.getTexture());
		samplerState.bindSampler("depthTex", depthMap.getTexture());
		
		if(this.derivativeEnabled && this.accurateDerivative)
			samplerState.bindSampler("derivativeTex", derivativeMap.getTexture());
		
		// partitionIndex counts drawn partitions, not the partition id, so the first drawn one
		// replaces the buffer content and the rest add to it.
		isFirstPartition = partitionIndex == 0;
		
		renderer.setRenderState(isFirstPartition ? RenderState.RENDERSTATE_DEFAULT : this.renderState);
		renderer.getSamplerState().bindSamplers(samplerState);
		
		renderer.render(this.quadBatch, null, this.shadowShader, 1);
		
		renderer.getSamplerState().unbindSamplers(samplerState);
		
		// Only the additive state needs resetting, since the first partition already drew with the
		// default state.
		if(!isFirstPartition)
			renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
		
		samplerState.unbindSamplers();
	}
	
	/**
	 * Releases every GL resource this object owns, including the persistent quad and the compute
	 * path.
	 */
	@Override
	public void destroy(IGL gl)
	{
		this.quadBatch.free();
		this.quadBatch.destroy(gl);
		
		if(this.shadowShader != null)
		{
			this.shadowShader.unload(gl);
			this.shadowShader = null;
		}
		
		this.framebuffer.destroy(gl);
		
		destroyTargets(gl);
		
		destroyShaders(gl);
	}
	
	/**
	 * Finishes a shadow pass started with start for callers outside the command: ends the pass,
	 * then runs the filter chain.
	 */
	public void end(IGLApi glApi)
	{
		endShadowPass(glApi);
		
		blurShadowMap(glApi);
	}
	
	public Filter.Kernel getBlurFilter()
	{
		return this.blurKernel;
	}
	
	public int getBlurSize()
	{
		return this.blurSize;
	}
	
	/**
	 * Created lazily and then reused, so every caller configures the same command.
	 */
	public ShadowMapCommand getCommand()
	{
		if(this.command == null)
			this.command = new ShadowMapCommand(this);
		
		return this.command;
	}
	
	public ShadowFilter getFilter()
	{
		return this.shadowFilter;
	}
	
	public final Mat4x4 getLightProj(int partitionIndex)
	{
		return this.lightProjs[partitionIndex];
	}
	
	public final Mat4x4 getLightView(int partitionIndex)
	{
		return this.lightViews[partitionIndex];
	}
	
	/**
	 * Sums the framebuffer and both optional filter targets; filters and compute buffers aren't
	 * counted.
	 */
	public int getMemoryUsage()
	{
		int val = 0;
		
		val += this.framebuffer.getMemoryUsage();
		
		val += this.blurTarget == null ? 0 : this.blurTarget.getMemoryUsage();
		val += this.shadowMapTarget == null ? 0 : this.shadowMapTarget.getMemoryUsage();
		
		return val;
	}

	public int getNumPartitions()
	{
		return this.numPartitions;
	}
	
	public final Box getPartitionBox(int partitionIndex)
	{
		return this.partitionBoxes[partitionIndex];
	}
	
	/**
	 * Reads the last boundary written by update, so the value is from the latest fit.
	 */
	public final float getPartitionFar()
	{
		return this.partitionDepths[getNumPartitions()];
	}
	
	public final float getPartitionNear()
	{
		return this.partitionDepths[0]; //View depth.
	}

	/**
	 * Returns the texture accumulate samples: the filtered target when it exists, otherwise the
	 * raw depth attachment.
	 */
	public RenderTarget getShadowMap()
	{
		final RenderTarget depthAttachment;
		
		depthAttachment = this.framebuffer.getRenderTarget(GLEnums.Attachment.Depth);
		
		return this.shadowMapTarget != null ? this.shadowMapTarget : depthAttachment;
	}
	
	public int getShadowMapSamples()
	{
		return this.shadowMapSamples;
	}	
	
	public int getShadowMapSize()
	{
		return this.shadowMapSize;
	}
	
	/**
	 * Applies pending configuration in dependency order: compute shaders, then the shadow shader,
	 * then filters and their targets, then the depth attachment. It sizes all targets and
	 * refreshes sampling parameters when anything was rebuilt, and returns whether every target
	 * initialized. Safe to call each frame; with no dirty flags it only re-runs the target inits.
	 */
	public final boolean init(IGL gl, Light light, Mat4x4 proj)
	{
		boolean status;
		boolean makeRefresh;
		String code;
		String vertexCode;
		String fragmentCode;
		RenderTarget temp;
		TextureID depthTid;
		
		makeRefresh = false;
		
		// Checked again each frame, so switching between perspective and orthographic cameras, or
		// light types, triggers rebuilds.
		final boolean ortho = proj.m[11] == 0.0f; //No perspective divide.
		final boolean directional = light.getLightType().isDirectional();
		
		//Compute shaders depend on the projection and light type.
		if(this.computeReady && (this.computeOrtho != ortho || this.lastDirectional != directional))
			this.partitionsDirty = true;
		
		// The && binds tighter than ||, so the directional check only counts when PARALLEL_TEST is
		// on.
		this.shaderDirty |= this.shaderOrtho != ortho || PARALLEL_TEST && this.shaderDirectional != directional;
		
		if(this.partitionsDirty)
		{
			this.partitionsDirty = false;
			
			// Cleared before the rebuild, so a failed load or unsupported compute leaves the CPU
			// fallback active.
			this.computeReady = false;
			
			if(gl.isSupported(GLApiExt.shaderCompute))
			{
				destroyShaders(gl);
			
				try
				{		
					String source;
					String clearCode;
					String reductionCode;
					String partitioningCode;
					String tightBoxCode;
				
					// A single source file is specialized into four passes by injected defines.
					source = Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/shadowMap.csh"));
					
					clearCode = injectDefine(source, "PASS_CLEAR"); 
					reductionCode = injectDefine(source, "PASS_REDUCTION");
					partitioningCode = injectDefine(source, "PASS_PARTITIONING");
					partitioningCode = ortho ? injectDefine(partitioningCode, "CAM_ORTHO") : partitioningCode;
					tightBoxCode = source;
					// The tight box variant also gets the partition count, the quantization scale
					// and the camera and light projection types.
					tightBoxCode = injectDefine(tightBoxCode, "PASS_TIGHT_BOX");
					tightBoxCode = injectDefine(tightBoxCode, "NUM_PARTITIONS " + this.numPartitions);
					tightBoxCode = injectDefine(tightBoxCode, "FLOAT_QUANTIZE_MAX 1000");
					tightBoxCode = ortho ? injectDefine(tightBoxCode, "CAM_ORTHO") : tightBoxCode;
					tightBoxCode = directional ? injectDefine(tightBoxCode, "VIEW_ORTHO") : tightBoxCode;
					
					this.clearShader = new ComputeShader("clear", clearCode);
					this.clearShader.load(gl);
					// Code strings are dropped after loading; a rebuild reads the source again.
					this.clearShader.setCode(null);
					
					this.reduceTexSizeVec = new ShaderUniform<Vec2>("reduceTexSize", ShaderType.vec2);
					final ShaderUniform<Int> reduceTex = new ShaderUniform<Int>("reduceTex", ShaderType.sampler2D);
					reduceTex.setValue(new Int(0));
					this.reduceShader = new ComputeShader("minMaxReduction", reductionCode);
					this.reduceShader.getState().addUniform(reduceTex);
					this.reduceShader.getState().addUniform(this.reduceTexSizeVec);
					this.reduceShader.load(gl);
					this.reduceShader.setCode(null);
					
					this.partitionPlaneUniform = new ShaderUniform<Vec2>("plane", ShaderType.vec2);
					this.partitionShader = new ComputeShader("logPartitioning", partitioningCode);
					this.partitionShader.getState().addUniform(this.partitionPlaneUniform);
					this.partitionShader.load(gl);
					this.partitionShader.setCode(null);
					
					this.tightPlaneUniform = new ShaderUniform<Vec2>("plane", ShaderType.vec2);
					this.tightProjInvUniform = new ShaderUniform<Mat4x4>("projInv", ShaderType.mat4);
					this.viewInvUniform = new ShaderUniform<Mat4x4>("viewInv", ShaderType.mat4);
					// The directional variant uses one inverse view per partition, four entries in
					// all; other lights use a single inverse view.
					this.viewInvArrayUniform = new ShaderUniform<Mat4x4Array>("viewInv", ShaderType.mat4, 4);
					this.reduceTexSizeUniform = new ShaderUniform<Vec2>("reduceTexSize", ShaderType.vec2);
					final ShaderUniform<Int> reduceTex2 = new ShaderUniform<Int>("reduceTex", ShaderType.sampler2D);
					reduceTex2.setValue(new Int(0));
					this.tightBoxShader = new ComputeShader("tightBox", tightBoxCode);
					this.tightBoxShader.getState().addUniform(reduceTex2);
					this.tightBoxShader.getState().addUniform(this.reduceTexSizeUniform);
					this.tightBoxShader.getState().addUniform(this.tightPlaneUniform);
					this.tightBoxShader.getState().addUniform(this.tightProjInvUniform);
					
					if(directional)
						this.tightBoxShader.getState().addUniform(this.viewInvArrayUniform);
					else
						this.tightBoxShader.getState().addUniform(this.viewInvUniform);
					
					this.tightBoxShader.load(gl);
					this.tightBoxShader.setCode(null);
					
					// Layout matches the readback in update: min corners at floats 0..11 and max
					// corners at 12..23, three per partition.
					this.partitionData = new float[8 * 3]; //Min and max corners of the partition boxes.
					// (24 + 8) * 4 = 128 bytes; the readback skips 2 floats, reads 5 depths, skips
					// 1 and then reads the 24 box floats, 32 floats in all.
					this.bufferSize = (this.partitionData.length + 8) * 4; //Partition depths and padding come first.
					this.partitionBuffer = gl.glGenBuffer();
					
					gl.glBindBuffer(37074, this.partitionBuffer); //GL_SHADER_STORAGE_BUFFER
					gl.glBufferData(37074, this.bufferSize, null, 35048); //GL_DYNAMIC_DRAW
					gl.glBindBuffer(37074, 0);
					
					this.computeOrtho = ortho;
					this.lastDirectional = directional;
					// Enabled only when the buffer exists and all four shaders loaded; any failure
					// leaves update on the CPU path.
					this.computeReady = this.partitionBuffer != 0
							&& this.clearShader != null && this.reduceShader != null && this.partitionShader != null && this.tightBoxShader != null
							&& this.clearShader.isLoaded() && this.reduceShader.isLoaded() && this.partitionShader.isLoaded() && this.tightBoxShader.isLoaded();
				}
				catch (final IOException e)
				{
					//Compute path stays disabled.
				}
			}
		}
		
		// A failed load leaves shadowShader null, which isInitialized reports; since shaderDirty
		// is already cleared, the shader is only rebuilt after another setter or projection change
		// marks it.
		if(this.shaderDirty)
		{
			this.shaderDirty = false;
			
			//Unload before creating another shader.
			
			if(this.shadowShader != null)
			{
				this.shadowShader.unload(gl);
				this.shadowShader = null;
			}
			
			final boolean glsl130 = IxleDex.get().getGlslVersion() >= 130;
			// Anisotropy above 1 or mipmapping turns on the derivative defines and also forces the
			// GLSL 130 header.
			final boolean derivative = this.shadowMapAniso > 1 || this.shadowMapMipmap;
			
			code = ShaderGenerator.N_DECOMPRESS_DEFINE;
			code += "#define SM_" + this.shadowFilter.name().toUpperCase() + "\n";
			code += "#define SM_SIZE " + this.shadowMapSize + "\n";
			
			code += "#define SM_PARTITIONTEST" + "\n";
			code += "#define SM_FRUSTUMTEST" + "\n"; 
			code += "#define SM_BACKGROUNDTEST" + "\n"; 
			
			if(PARALLEL_TEST)
				if(directional)
					code += "#define SM_PARALLELTEST" + "\n";
			
			if(derivative)
				code += "#define SM_DERIVATIVE\n" + "#define SM_DERIVATIVE_ACCURATE\n";
			
			code += "#define SM_DEPTHSCALE" + "\n"; 
				
			switch (this.shadowFilter)
			{
				case ssm:
					code += "#define SM_BIAS 1.0E-4" + "\n";
					code += "#define SM_SCALE 0.999" + "\n";
					break;
				// pcf uses a larger bias than ssm, which has no sample loop.
				case pcf:
					code += "#define PCF_SAMPLES 3" + "\n";
					code += "#define PCF_RADIUS 1.0" + "\n";
					code += "#define SM_BIAS 0.006" + "\n";
					code += "#define SM_SCALE 0.999" + "\n";
					break;
				case vsm:
					code += "#define VSM_MIN_VARIANCE 1.0E-6" + "\n";
					break;
				case esm:
					// Must match the 88.0 in the esm pre-blur code, which writes the exponential
					// map this exponent reads.
					float esmExponent = 88.0f;
					
					code += "#define ESM_EXPONENT " + esmExponent + "\n";
					break;
				// The 42 and -38 exponents match the evsm and sevsm pre-blur code below.
				case evsm:
				case sevsm:
					//Positive and negative exponents.
					code += "#define EVSM_EXPONENTS_POS 42.0" + "\n";
					code += "#define EVSM_EXPONENTS_NEG -38.0" + "\n";
					code += "#define EVSM_DERIVATION 1.0E-4" + "\n"; 
					break;
				default:
					break;
			}
			
			code += "#define LIGHT_BLEED 0.2" + "\n";
			
			code += ortho ? "#define CAM_ORTHO" + "\n" : "";
			
			code += "#line 0" + "\n";
			
			vertexCode = null;
			fragmentCode = null;
			
			try
			{
				// With GLSL 130 or derivatives, a version header plus macros maps the older
				// attribute, varying, texture2D and gl_FragColor names; otherwise the files
				// compile without a version line.
				vertexCode = (!derivative && !glsl130 ? "" : "#version 130\n#define attribute in\n#define varying out\n#line 0\n") + code + Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/screenQuadWithView.vsh"));
				fragmentCode = (!derivative && !glsl130 ? "" : "#version 130\n#define varying in\n#define texture2D texture\n#define gl_FragColor fragColor\nout vec4 fragColor;\n#line 0\n") + code + Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/shadowMap.fsh"));
			}
			catch (final IOException e)
			{
				Log.printStack(e);
			}
			
			final Shader newShadowShader = new Shader(null, vertexCode, fragmentCode);
			
			//Set attributes.
			final ShaderUniform<Int> shadowTex;
			final ShaderUniform<Int> depthTex;
			final ShaderUniform<Int> derivativeTex;
			
			// Texture units fixed here must agree with the names bound by accumulate's sampler
			// state.
			shadowTex = new ShaderUniform<Int>("shadowMapTex", ShaderType.sampler2D);
			depthTex = new ShaderUniform<Int>("depthTex", ShaderType.sampler2D);
			derivativeTex = new ShaderUniform<Int>("derivativeTex", ShaderType.sampler2D);
			
			shadowTex.setValue(new Int(0));
			depthTex.setValue(new Int(1));
			derivativeTex.setValue(new Int(2));
			
			final ShaderState ss = newShadowShader.getState();
			ss.addUniform(shadowTex);
			ss.addUniform(depthTex);
			ss.addUniform(derivativeTex);
			ss.addUniform(this.invProjUniform);
			ss.addUniform(this.eyeToLightUniform);
			ss.addUniform(this.planeUniform);
			ss.addUniform(this.partitionUniform);
			ss.addUniform(this.gbufferStepUniform);
			ss.addUniform(this.lightDirUniform);
			
			// State is switched only on success, so shaderOrtho and shaderDirectional describe the
			// loaded shader.
			if(newShadowShader.load(gl))
			{
				newShadowShader.setVertexCode(null);
				newShadowShader.setFragmentCode(null);
				this.shadowShader = newShadowShader;
				this.shaderOrtho = ortho;
				this.shaderDirectional = directional;
				// Both defines are appended together, so both flags equal the derivative choice
				// made above.
				this.derivativeEnabled = code.contains("#define SM_DERIVATIVE\n");
				this.accurateDerivative = code.contains("#define SM_DERIVATIVE_ACCURATE\n") && this.derivativeEnabled;
			}
			
			// Any shader rebuild also reapplies texture parameters below.
			makeRefresh = true;
		}
		
		if(this.filterDirty)
		{
			this.filterDirty = false;
			// The depth attachment is recreated too, since its sample count depends on
			// shadowMapSamples.
			this.framebufferDirty = true;
			
			destroyTargets(gl);
			
			final boolean hasBlur;
			final boolean hasPreBlur;
			final int numChannels;
			
			// blurSize 1, the default, means no main blur; shadowMapSamples above 1 means a
			// multisampled depth attachment that needs a resolving pre-blur.
			hasBlur = this.blurSize > 1;
			hasPreBlur = this.shadowMapSamples > 1;
			
			// Each moment filter always gets a pre-blur and a float target with one, two or four
			// channels; ssm and pcf get targets only when a filter will run.
			switch (this.shadowFilter)
			{
				case esm:
					// Depth is remapped from [0, 1] to [-1, 1] before the exponential, so the
					// stored value ranges from exp(-88) to exp(88).
					this.preBlur = new Filter(gl, null, 1, this.shadowMapSamples, 1, 
							"float d = float(#SAMPLE#) * 2.0 - 1.0;\n" +
							"#OUT# = exp(88.0 * d);");
					
					this.blurTarget = !hasBlur ? null : new RenderTarget(RenderTarget.Type.Texture, 
																		 GLEnums.Format.Red, 
																		 GLEnums.DataType.Float, 
																		 GLEnums.InternalFormat.R32f);
					this.shadowMapTarget = new RenderTarget(RenderTarget.Type.Texture, 
															GLEnums.Format.Red, 
															GLEnums.DataType.Float, 
															GLEnums.InternalFormat.R32f);
					numChannels = 1;
					break;
				case vsm:
					// Stores depth and depth squared, plus a term from screen-space depth
					// derivatives in the second moment.
					this.preBlur = new Filter(gl, null, 1, this.shadowMapSamples, 2, 
											"float d = float(#SAMPLE#);\n" +
											"vec2 dXy = vec2(dFdx(d), dFdy(d));\n" +
											"#OUT# = vec2(d, d * d + 0.25 * dot(dXy, dXy));");
					
					this.blurTarget = !hasBlur ? null : new RenderTarget(RenderTarget.Type.Texture, 
																		 GLEnums.Format.RG, 
																		 GLEnums.DataType.Float, 
																		 GLEnums.InternalFormat.RG32f);
					this.shadowMapTarget = new RenderTarget(RenderTarget.Type.Texture, 
															GLEnums.Format.RG, 
															GLEnums.DataType.Float, 
															GLEnums.InternalFormat.RG32f);
					numChannels = 2;
					break;
				case sevsm:
					this.preBlur = new Filter(gl, null, 1, this.shadowMapSamples, 2, 
							"float d = float(#SAMPLE#) * 2.0 - 1.0;\n" +
							"float m = exp(42.0 * d);\n" +
							"#OUT# = vec2(m, m * m);");
					
					this.blurTarget = !hasBlur ? null : new RenderTarget(RenderTarget.Type.Texture, 
																		 GLEnums.Format.RG,
																		 GLEnums.DataType.Float, 
																		 GLEnums.InternalFormat.RG32f);
					this.shadowMapTarget = new RenderTarget(RenderTarget.Type.Texture,
															GLEnums.Format.RG, 
															GLEnums.DataType.Float, 
															GLEnums.InternalFormat.RG32f);
					numChannels = 2;
					break;
				case evsm:
					// The negative-exponent moment is negated, and squares of both moments fill
					// the last two channels.
					this.preBlur = new Filter(gl, null, 1, this.shadowMapSamples, 4, 
							"float d = float(#SAMPLE#) * 2.0 - 1.0;\n" +
							"vec2 moments = exp(vec2(42.0, -38.0) * d);\n" +
							"moments.y = -moments.y;\n" +
							"#OUT# = vec4(moments, moments * moments);");
					
					this.blurTarget = !hasBlur ? null : new RenderTarget(RenderTarget.Type.Texture, 
																		 GLEnums.Format.RGBA, 
																		 GLEnums.DataType.Float, 
																		 GLEnums.InternalFormat.RGBA32f);
					this.shadowMapTarget = new RenderTarget(RenderTarget.Type.Texture, 
															GLEnums.Format.RGBA, 
															GLEnums.DataType.Float, 
															GLEnums.InternalFormat.RGBA32f);
					numChannels = 4;
					break;
				default:
				case ssm:
					// Without multisampling ssm needs no pre-blur; without blur either,
					// shadowMapTarget stays null and the depth attachment is sampled directly.
					if(hasPreBlur)
						this.preBlur = new Filter(gl, null, 1, this.shadowMapSamples, 1, null);
					
					this.blurTarget = !hasBlur ? null : new RenderTarget(RenderTarget.Type.Texture, 
																		 GLEnums.Format.Red, 
																		 GLEnums.DataType.Float, 
																		 GLEnums.InternalFormat.R32f);
					this.shadowMapTarget = !hasBlur && !hasPreBlur ? null : 
											new RenderTarget(RenderTarget.Type.Texture, 
															GLEnums.Format.Red, 
															GLEnums.DataType.Float, 
															GLEnums.InternalFormat.R32f);
					numChannels = 1;
					break;	
			}
			
			// The main blur gets the same channel count as the targets it reads and writes.
			if(hasBlur)
				this.mainBlur = new Filter(gl, this.blurKernel, this.blurSize, 1, numChannels, false, null);
			
			makeRefresh = true;
		}
		
		if(this.framebufferDirty)
		{
			final RenderTarget previous;
			
			this.framebufferDirty = false;
			
			// attach returns the previously attached target, which is destroyed so its texture
			// isn't leaked.
			previous = this.framebuffer.attach(gl, new RenderTarget(RenderTarget.Type.Texture, 
																	   GLEnums.Format.Depth, 
																	   GLEnums.DataType.UByte, 
																	   null, 
																	   this.shadowMapSamples), GLEnums.Attachment.Depth);
			
			if(previous != null)
				previous.destroy(gl);
			
			makeRefresh = true;
		}
		
		// Targets are sized every call, so the size set through setShadowMapSize applies here even
		// though its setter only marks the shader dirty.
		status = this.framebuffer.init(gl, this.shadowMapSize, this.shadowMapSize);	
		
		if(this.blurTarget != null)
			status &= this.blurTarget.init(gl, this.shadowMapSize, this.shadowMapSize);
		
		if(this.shadowMapTarget != null)
		{
			status &= this.shadowMapTarget.init(gl, this.shadowMapSize, this.shadowMapSize);
			
			// Sampling parameters are reapplied only after a rebuild, since new targets come with
			// new textures.
			if(makeRefresh)
			{
				temp = this.shadowMapTarget;
				depthTid = temp.getTexture();
				
				depthTid.bind(gl);
				
				//GL_TEXTURE_MIN_FILTER: GL_LINEAR_MIPMAP_NEAREST or GL_LINEAR
				gl.glTexParameter(depthTid.target, 10241, this.shadowMapMipmap ? 9985 : 9729);
				
				gl.glTexParameter(depthTid.target, 34046, this.shadowMapAniso); //GL_TEXTURE_MAX_ANISOTROPY_EXT
				
				gl.glTexParameter(depthTid.target, 10242, 33069); //GL_TEXTURE_WRAP_S, GL_CLAMP_TO_BORDER
				gl.glTexParameter(depthTid.target, 10243, 33069); //GL_TEXTURE_WRAP_T, GL_CLAMP_TO_BORDER
				
				depthTid.unbind(gl);
			}
		}
		
		// Sampler parameters aren't set on a multisample depth texture; for others, the depth
		// attachment gets mipmap, aniso and border clamping only when it is itself the shadow map,
		// and plain linear, edge-clamped sampling otherwise.
		temp = this.framebuffer.getRenderTarget(GLEnums.Attachment.Depth);
		depthTid = temp.getTexture();
		
		if(makeRefresh && depthTid.target != 37120) //GL_TEXTURE_2D_MULTISAMPLE
		{
			final boolean noShadowMapTarget;
			
			noShadowMapTarget = this.shadowMapTarget == null;
			
			depthTid.bind(gl);
			
			//The depth attachment is the shadow map when no other target is available.
			gl.glTexParameter(depthTid.target, 10241, noShadowMapTarget && this.shadowMapMipmap ? 9985 : 9729);
			
			gl.glTexParameter(depthTid.target, 34046, noShadowMapTarget ? this.shadowMapAniso : 1);
			
			//GL_CLAMP_TO_BORDER or GL_CLAMP_TO_EDGE
			gl.glTexParameter(depthTid.target, 10242, noShadowMapTarget ? 33069 : 33071);
			gl.glTexParameter(depthTid.target, 10243, noShadowMapTarget ? 33069 : 33071);
			
			depthTid.unbind(gl);
		}
		
		return status;
	}

	/**
	 * True only with a valid framebuffer and a loaded shadow shader. When present, the pre-blur
	 * must work without a temporary target and the main blur must need one, matching how
	 * blurShadowMap passes null or blurTarget.
	 */
	public final boolean isInitialized(IGL gl)
	{
		boolean val;
		
		val = this.framebuffer.isValid(gl);
		
		val &= this.shadowShader != null;
		
		if(this.preBlur != null)
			val &= this.preBlur.isInitialized() && !this.preBlur.isRequireTmpRT();
		
		if(this.mainBlur != null)
			val &= this.mainBlur.isInitialized() && this.mainBlur.isRequireTmpRT();
		
		return val;
	}

	public boolean isPartitionBoxInLightSpace()
	{
		return this.partitionBoxInLightSpace;
	}
	
	public int isShadowMapAniso()
	{
		return this.shadowMapAniso;
	}
	
	public boolean isShadowMapMipmap()
	{
		return this.shadowMapMipmap;
	}
	
	/**
	 * Only a real change marks the filters dirty; rebuilding happens in the next init.
	 */
	public void setBlurFilter(Filter.Kernel kernel)
	{
		if(this.blurKernel != kernel)
		{
			this.blurKernel = kernel;
			this.filterDirty = true;
		}
	}
	
	public void setBlurSize(int blurSize)
	{
		if(this.blurSize != blurSize)
		{
			this.blurSize = blurSize;
			this.filterDirty = true;
		}
	}
	
	public void setFilter(ShadowFilter filter)
	{
		if(this.shadowFilter != filter)
		{
			this.shadowFilter = filter;
			this.shaderDirty = true;
			this.filterDirty = true;
		}
	}
	
	/**
	 * Clamped to [1, 4] to fit the four-entry arrays: 6 becomes 4 and 0 becomes 1.
	 */
	public void setNumPartitions(int numPartitions)
	{
		final int val;
		
		val = MathFunc.clamp(numPartitions, 1, 4);
		
		if(this.numPartitions != val)
		{
			this.numPartitions = val;
			this.partitionsDirty = true; //Compute shaders depend on the partition count.
		}
	}
	
	/**
	 * Marks the shader dirty because aniso above 1 turns on the derivative defines; the texture
	 * parameter itself is reapplied in init.
	 */
	public void setShadowMapAniso(int shadowMapAniso)
	{
		if(this.shadowMapAniso != shadowMapAniso)
		{
			this.shadowMapAniso = shadowMapAniso;
			this.shaderDirty = true; //Derivative tex
		}
	}
	
	public void setShadowMapMipmap(boolean shadowMapMipmap)
	{
		if(this.shadowMapMipmap != shadowMapMipmap)
		{
			this.shadowMapMipmap = shadowMapMipmap;
			this.shaderDirty = true;
		}
	}
	
	public void setShadowMapSamples(int shadowMapSamples)
	{
		if(this.shadowMapSamples != shadowMapSamples)
		{
			this.shadowMapSamples = shadowMapSamples;
			this.filterDirty = true;
		}
	}

	/**
	 * Only the shader is marked, for its SM_SIZE define; the targets pick up the new size in
	 * init's per-call sizing.
	 */
	public void setShadowMapSize(int shadowMapSize)
	{
		if(this.shadowMapSize != shadowMapSize)
		{
			this.shadowMapSize = shadowMapSize;
			this.shaderDirty = true;
		}
	}
	
	/**
	 * Begins the depth-only pass for one partition; endShadowPass or end must follow to pop the
	 * matrices and restore state.
	 */
	public void start(IGLApi glApi, int partition)
	{
		final IGL gl;
		final GLc glc;
		final MatrixStack projStack;
		final MatrixStack viewStack;
		
		gl = glApi.getGL();
		
		glc = gl.getGLc();
		
		projStack = glc.getProjection();
		viewStack = glc.getModelview();
		
		this.framebuffer.start(gl);
		
		// The viewport follows the shadow framebuffer size, replacing the caller's viewport, which
		// is left for the caller to restore.
		gl.glViewport(0, 0, this.framebuffer.getWidth(), this.framebuffer.getHeight());
		this.currentPartition = partition;
		gl.glClear(256); //GL_DEPTH_BUFFER_BIT
		// Color writes are off, so only depth is written during the shadow draw.
		gl.glColorMask(false, false, false, false);
		
		// Pushed copies keep the camera matrices underneath for endShadowPass to restore.
		projStack.push().set(getLightProj(partition));
		viewStack.push().set(getLightView(partition));
	}

	/**
	 * Refits the partitions for the current frame from the G-buffer depth, on the GPU when the
	 * compute path is ready and on the CPU otherwise, then derives the light matrices and, for
	 * directional lights, the view-space light direction.
	 */
	public final void update(IGL gl, SceneView sceneView, RenderTarget depthTexture, Light light, Array<IBoundable> occluders)
	{
		final PerspectiveProjection perspective;
		final Mat4x4 view;
		final LightType lightType;
		
		perspective = sceneView.getProjection().getPerspective();
		view = sceneView.getModelview().getMatrix();
		
		lightType = light.getLightType();
		
		// Set every frame from the light type, which keeps the CPU fit's light-space mode in line
		// with the light in use.
		this.partitionBoxInLightSpace = lightType.isDirectional();
		
		if(this.computeReady) //Partition boxes detection on the GPU.
		{
			final int width;
			final int height;
			final int GROUP_SIZE_X_Y;
			final int workgroupX;
			final int workgroupY;
			final boolean directional;
			final TextureID depthTexId;
			final Mat4x4 tempInv;
			final FloatBuffer fb;
			
			depthTexId = depthTexture.getTexture();
			
			directional = light.getLightType().isDirectional();
			
			width = depthTexId.getWidth();
			height = depthTexId.getHeight();
			
			GROUP_SIZE_X_Y = 64;
			// Ceiling division into 64-pixel groups; with integer arithmetic 1920 gives (1920 +
			// 63)/64 = 30 groups.
			workgroupX = (int)Math.ceil((width + GROUP_SIZE_X_Y - 1) / GROUP_SIZE_X_Y);
			workgroupY = (int)Math.ceil((height + GROUP_SIZE_X_Y - 1) / GROUP_SIZE_X_Y);
			
			// The storage buffer is bound to binding 0 for all four passes and unbound after the
			// readback.
			gl.glBindBufferRange(37074, 0, this.partitionBuffer, 0, this.bufferSize); //GL_SHADER_STORAGE_BUFFER
			
			depthTexId.bind(gl);
			
			//Clear
			
			this.clearShader.bind(gl);
			// A single group clears the shared buffer before the reduction accumulates into it.
			this.clearShader.setWorkGroup(1, 1, 1);
			this.clearShader.run(gl);
			this.clearShader.unbind(gl);
			
			//Min-max
			
			this.reduceTexSizeVec.setValue(scratchVec2.set(width - 1, height - 1));
			
			// Reduction needs the largest valid texel coordinates, width - 1 and height - 1.
			this.reduceShader.bind(gl);
			this.reduceShader.sendUniforms(gl);
			this.reduceShader.setWorkGroup(workgroupX, workgroupY, 1);
			this.reduceShader.run(gl);
			this.reduceShader.unbind(gl);
			
			// Forces the reduction's buffer writes to complete before the partition pass reads
			// them.
			if(AMD_WORKAROUND)
			{
				gl.glMemoryBarrier(8192); //GL_SHADER_STORAGE_BARRIER_BIT
				
				gl.glMapBuffer(37074, 35000); //GL_READ_ONLY
				gl.glUnmapBuffer(37074);
			}
			
			//Logarithmic partitioning.

			assert this.computeOrtho == (perspective.getMatrix().m[11] == 0.0f);
			
			// The partition pass gets one group per boundary: numPartitions + 1, i.e. 5 for four
			// partitions.
			setProjectionPlane(this.partitionPlaneUniform, perspective.getMatrix());
			
			this.partitionShader.bind(gl);
			this.partitionShader.sendUniforms(gl);
			this.partitionShader.setWorkGroup(this.numPartitions + 1, 1, 1);
			this.partitionShader.run(gl);
			this.partitionShader.unbind(gl);
			
			//Tight box min-max.
			
			assert this.computeOrtho == (perspective.getMatrix().m[11] == 0.0f);
			
			// Tight box pass gets the same plane constants plus the inverse projection for
			// unprojecting pixels.
			setProjectionPlane(this.tightPlaneUniform, perspective.getMatrix());
			
			this.inverseProjection.inverse(perspective.getMatrix());
			
			this.tightProjInvUniform.setValue(this.inverseProjection);
			
			assert directional == this.lastDirectional;
			
			tempInv = this.scratchMat4;
			
			// Directional lights need each partition's light view, written here origin-based just
			// as fitPartitionBoxes does, both for the shader and for updateLightMatrices to invert
			// later.
			if(directional)
			{
				final Vec3 axisOrigin;
				final Vec3 lightDir;
				final Vec3 yAxis;
				final Mat4x4Array array;
				
				axisOrigin = MemoryAllocator.allocVec3();
				lightDir = MemoryAllocator.allocVec3();
				yAxis = MemoryAllocator.allocVec3();
				
				// The uniform's own array is filled in place and then pushed with updateValue.
				array = this.viewInvArrayUniform.getValue();
				
				for(int i =  0; i < this.numPartitions; ++i)
				{
					tempInv.inverse(view);
						
					axisOrigin.setZero();
					lightDir.set(light.getPositionOrDirection());

					if(MathFunc.abs(lightDir.dot(Vec3.AXIS_Y)) >= 0.999f)
						yAxis.set(Vec3.AXIS_Z);
					else
						yAxis.set(Vec3.AXIS_Y);

					final Mat4x4 lightView = getLightView(i);
					lightView.lookAt(axisOrigin, lightDir, yAxis);

					tempInv.multiply(lightView, tempInv);
					
					array.set(i, tempInv);
				}
				
				this.viewInvArrayUniform.updateValue(array);
				
				MemoryAllocator.free(axisOrigin);
				MemoryAllocator.free(lightDir);
				MemoryAllocator.free(yAxis);
			}
			else
			{
				tempInv.inverse(view);
				
				this.viewInvUniform.updateValue(tempInv);				
			}
			
			this.reduceTexSizeUniform.setValue(scratchVec2.set(width - 1, height - 1));
			
			this.tightBoxShader.bind(gl);
			this.tightBoxShader.sendUniforms(gl);
			this.tightBoxShader.setWorkGroup(workgroupX, workgroupY, 1);
			this.tightBoxShader.run(gl);
			this.tightBoxShader.unbind(gl);
			
			depthTexId.unbind(gl);
			
			// The barrier makes the tight box writes visible before the buffer is mapped for
			// reading.
			gl.glMemoryBarrier(8192); //GL_SHADER_STORAGE_BARRIER_BIT
			
			//Map partition data to client and release source buffer.
			
			fb = gl.glMapBuffer(37074, 35000).asFloatBuffer(); //GL_READ_ONLY
			
			//Copy partition depths.
			((Buffer)fb).position(fb.position() + 2);
			// Reads as many depths as the array holds, five, regardless of the partition count in
			// use.
			fb.get(this.partitionDepths);
			
			//Copy min and max boxes.
			((Buffer)fb).position(fb.position() + 1);
			fb.get(this.partitionData); 

			gl.glUnmapBuffer(37074);
			
			// Only active partitions are converted; box i takes floats i*3 to i*3+2 as min and
			// (i+4)*3 onward as max, each passed through toViewDepth.
			for(int i = 0; i < this.numPartitions; ++i)
			{
				final int minOffset, maxOffset;
				minOffset = i * 3;
				maxOffset = (i + 4) * 3;
				
				this.partitionBoxes[i].getMin().set(toViewDepth(this.partitionData[minOffset]), 
													toViewDepth(this.partitionData[minOffset + 1]), 
													toViewDepth(this.partitionData[minOffset + 2]));
				
				this.partitionBoxes[i].getMax().set(toViewDepth(this.partitionData[maxOffset]), 
													toViewDepth(this.partitionData[maxOffset + 1]), 
													toViewDepth(this.partitionData[maxOffset + 2]));
			}
			
			gl.glBindBufferRange(37074, 0, 0, 0, 0);
		}
		else
		{
			// The pool frame pushed here releases the readback buffer that fitPartitionBoxes
			// takes.
			BufferPool.push();
			fitPartitionBoxes(gl, depthTexture, perspective, view, light);
			BufferPool.pop();
		}
		
		// Must come after the box fit, since it reads the boxes and, for directional lights, the
		// origin-based light views set above.
		updateLightMatrices(occluders, light);
		
		// The light direction is negated and taken into view space for the lightDir uniform; for
		// other light types lightDirection keeps its previous value.
		if(lightType.isDirectional())
		{
			final Vec4 tmp;
			
			tmp = this.scratchVec4;
			
			tmp.set(light.getPositionOrDirection());
			tmp.multiply(tmp, -1.0f);
			view.multiply(tmp, tmp);
			this.lightDirection.set(tmp); //Light direction in view space.
		}
	}
}
