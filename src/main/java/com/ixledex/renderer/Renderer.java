package com.ixledex.renderer;

import com.ixledex.IxleDex;
import com.ixledex.light.Lights;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Material;
import com.ixledex.material.Surface;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.scene.Scene;
import com.ixledex.shader.Shader;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

import app.render.GLStateCache;
import app.render.ModelRenderer;
import app.render.RenderBinder;
import app.render.RenderPassController;
import app.render.SkeletonDebugDrawer;
import app.render.SurfaceStateSetter;

/**
 * Single renderer per engine. Per-frame state is reset at the start of every render call, and
 * drawing is skipped while the GL state cache is not ready.
 */
public final class Renderer
{
	public enum Pass
	{
		All,
		Opaque,
		Transparent
	}

	public Pass						pass;
	
	public float					uTile;
	public String					materialName;
	public ISurface					surface;
	public boolean					surfaceIsDefault;
	public Shader					shader;
	public Shader					overrideShader;
	public boolean					useShaderPass;
	public float					vTile;

	public Model					model;
	public RenderOptions			renderOptions;

	public final SamplerState		samplerState;
	public final GLStateCache		glStateCache;
	public final Mat4x4				modelviewMatrix;

	private RenderState				pendingRenderState;
	public RenderState				renderState;

	private final Batch				batch;
	
	/**
	 * Default {@link RenderOptions}.
	 */
	private final RenderOptions		defaultOptions;

	/**
	 * {@link RenderOptions} used when passing lights to {@link #render(Batch, Transform, boolean, boolean, Lights, int)}.
	 * Only the light property in {@link RenderOptions} is changed, the rest of the properties are not.
	 */
	private final RenderOptions		lightOptions;
	
	public final SkeletonDebugDrawer debugDrawer;

	private ModelRenderer			batchRenderer;
	
	public final SurfaceStateSetter surfaceState;
	
	public final RenderBinder		binder;

	private RenderPassController<Model> modelDispatcher;
	
	public boolean					useUv;
	public boolean					useNormals;

	private IGL						renderingContext;
	public boolean					renderingContextMatches;

	/**
	 * Auxiliary matrix for rendering.
	 */
	private final Mat4x4			matrixScratch	= new Mat4x4();

	/**
	 * List of objects to be destroyed on next start() call, or immediately if a context is current.
	 */
	private final CopyOnWriteArrayList<IDestroyable> toDestroy = new CopyOnWriteArrayList<IDestroyable>();

	/**
	 * Depth polygon offset.
	 */
	public static float				POLYGON_OFFSET_SCALE	= -0.5f;
	public static float				POLYGON_OFFSET_UNITS	= -1.0f;

	public float					uOffset;
	public float					vOffset;

	/**
	 * Batch profile returned by {@link #end()}; reset on every {@link #start(IGLApi)}.
	 */
	public final BatchProfile		batchProfile;

	public boolean					useUv2;
	public boolean					hasUv;
	public boolean					fogEnabled;
	public boolean					hasUv2;
	public int						tangentOrientation;

	public boolean					useColors;
	public boolean					pickingEnabled;
	public boolean					pickingPass;
	public boolean					hasColors;
	public boolean					vaoSupported;

	public int						batchIndex;
	public int						transparentBatchCount;

	/**
	 * Opaque batches.
	 */
	public int						opaqueBatchCount;
	public boolean					hasOpaqueBatches;

	public Renderer(IxleDex ctx)
	{
		// Only one renderer may exist per engine. Constructing a second one throws
		// IllegalStateException.
		if(ctx.getRenderer() != null)
		{
			throw new IllegalStateException();
		}

		batchProfile = new BatchProfile();

		samplerState = new SamplerState();
		glStateCache = new GLStateCache();
		modelviewMatrix = new Mat4x4();
		
		// The shared batch is reserved, allocated and freed once here. Every later user reserves
		// and allocs again before putting vertices.
		batch = Batch.newPersistent();
		batch.setDynamicHint(true);
		batch.reserve(65536, 8192, 0);
		batch.alloc(false, false, false);
		batch.free();
		
		defaultOptions = new RenderOptions();
		lightOptions = new RenderOptions();
		
		debugDrawer = new SkeletonDebugDrawer(this);
		batchRenderer = new ModelRenderer(this, false, false);
		
		surfaceState = new SurfaceStateSetter(this);
		
		binder = new RenderBinder(this);

		// batchRenderer is the first of the three renderers handed to the dispatcher. The picking
		// fields set on it in render(Model, ...) therefore reach the dispatcher.
		modelDispatcher = new RenderPassController<Model>(this, batchRenderer, new ModelRenderer(this, true,
			false), new ModelRenderer(this, false, true));
	}

	/**
	 * @return Duplicate of _in_ byte buffer, with original byte order applied.
	 */
	public final static ByteBuffer duplicateBuffer(ByteBuffer in)
	{
		// ByteBuffer.duplicate() always yields big-endian order, so the source order is copied
		// back.
		ByteBuffer out = in.duplicate();
		out.order(in.order());
		return out;
	}

	/**
	 * @return	A slice of _in_ byte buffer, with original byte order applied.
	 */
	static final ByteBuffer sliceBuffer(ByteBuffer in, int offset, int capacity)
	{
		// Save position and limit
		final int pos = in.position();
		// Example: position 4, offset 8, capacity 16 gives a slice over bytes 12..27, and then
		// restores position 4 and the old limit. pos + offset + capacity must not exceed the
		// buffer capacity, or limit() throws.
		final int limit = in.limit();

		// Setup position and limit for slice
		((Buffer) in).limit(pos + offset + capacity);
		((Buffer) in).position(pos + offset);
		// The limit is raised or set first so that the following position() call stays within it.
		// The Buffer casts bind to Buffer's own position/limit methods.
		final ByteBuffer out = in.slice();
		out.order(in.order());

		// Restore position and limit
		((Buffer) in).position(pos);
		((Buffer) in).limit(limit);

		return out;
	}

	private final void destroyPendingObjects(IGL gl)
	{
		// Objects queued by other threads while this loop runs are also destroyed.
		// CopyOnWriteArrayList lets recycle() add to the list concurrently.
		while(!toDestroy.isEmpty())
		{
			final IDestroyable obj = toDestroy.remove(0);
			obj.destroy(gl);
		}
	}

	/**
	 * Returns false and changes nothing when the state cache is not ready, and callers then draw
	 * nothing. Otherwise every per-frame flag and counter is reset before the pending state is
	 * applied.
	 */
	private boolean beginRenderState()
	{
		boolean result = false;

		if(this.glStateCache.isReady())
		{
			resetFrameState();

			pass = Pass.All;
			glStateCache.alpha = 1;
			useUv = hasUv = false;
			fogEnabled = false;
			tangentOrientation = 0;

			useShaderPass = false;
			pickingEnabled = false;
			useNormals = false;
			hasUv2 = false;
			uTile = 1;
			vTile = 1;
			uOffset = 0;
			vOffset = 0;
			useUv2 = false;
			useColors = false;

			batchIndex = 0;
			transparentBatchCount = 0;
			opaqueBatchCount = 0;
			hasOpaqueBatches = false;

			// The pending state is reapplied to the cache on every render call until end().
			if(pendingRenderState != null)
			{
				glStateCache.setDepthTest(pendingRenderState.depthTest);
				glStateCache.setDepthWrite(pendingRenderState.depthWrite);

				switch(pendingRenderState.blending)
				{
					// AlphaTest disables blending. The three blend modes enable blending and pass
					// the mode on. Every other mode disables both.
					case AlphaTest:
						glStateCache.disableBlend();
						glStateCache.setAlphaTest(true);
						break;

					case AlphaBlend:
					case Additive:
					case AdditiveMax:
						glStateCache.enableBlend();
						glStateCache.setAlphaMode(pendingRenderState.blending);
						glStateCache.setAlphaTest(false);
						break;

					default:
						glStateCache.disableBlend();
						glStateCache.setAlphaTest(false);
						break;
				}

				glStateCache.setCull(pendingRenderState.cull);

				// Revert back to default render state if same instance (most likely).
				if(pendingRenderState == RenderState.RENDERSTATE_DEFAULT)
				{
					// The default instance is applied once and then dropped, so renderState stays
					// null for it.
					pendingRenderState = null;
				}
			}

			renderState = pendingRenderState;

			result = true;
		}

		return result;
	}

	private final void resetFrameState()
	{
		setMaterialName(null);
		surface = null;
		surfaceIsDefault = false;
		overrideShader = null;
		shader = null;
		renderOptions = defaultOptions;
		model = null;
		renderState = null;
		glStateCache.surface = null;
		glStateCache.surfaceSet = false;
		batchRenderer.pickingActive = false;
		batchRenderer.picker = null;
		pickingPass = false;
	}

	public final static void onContextLost(HwData hw)
	{
		if(hw != null)
		{
			hw.onContextLost();
		}
	}

	/**
	 * Queues the object for destruction; pending objects are destroyed right away if a context is current.
	 */
	@Deprecated
	public final static void recycle(IDestroyable renderable)
	{
		// Requires the engine to have a renderer. Without a current scene context, the object
		// waits until the next start().
		final Renderer r = IxleDex.get().getRenderer();

		r.toDestroy.add(renderable);

		final IGLApi api = Scene.current();

		if(api != null)
		{
			r.destroyPendingObjects(api.getGL());
		}
	}

	/**
	 * Renders a model in a complete start/end cycle.
	 */
	@Deprecated
	public final static BatchProfile render(IGLApi api, Model model, RenderOptions renderOptions)
	{
		final Renderer r = IxleDex.get().getRenderer();

		r.start(api);
		r.render(model, renderOptions);

		return r.end();
	}

	/**
	 * Reset opacity state.
	 */
	public final void resetOpacity()
	{
		surfaceState.setupDepthOnly();
		glStateCache.alpha = 1;
	}

	/**
	 * Set Opacity explicitly. Negative values fall back to fully opaque.
	 */
	public final void setOpacity(float opacity)
	{
		// Blending is enabled even when the value falls back to 1.
		surfaceState.enableBlending();

		// Also catches NaN. For example, -0.5 or NaN becomes 1, while values above 1 are kept.
		if(!(opacity >= 0))
		{
			opacity = 1;
		}

		glStateCache.alpha = opacity;
	}

	/**
	 * Set current rendering pass.
	 */
	public final void setPass(Pass pass)
	{
		this.pass = pass;

		// The material name is reset to the surface of renderOptions, so renderOptions must be set
		// before this call.
		batchIndex = 0;

		setMaterialName(renderOptions.getSurface());

		glStateCache.alpha = 1;

		// hasOpaqueBatches latches true and is cleared only in beginRenderState.
		if(opaqueBatchCount > 0)
		{
			hasOpaqueBatches = true;
		}
	}

	public final void setMaterialName(String name)
	{
		materialName = name;
		// Only the exact name "noMaterial" disables colour. null keeps it enabled.
		glStateCache.colorEnabled = !"noMaterial".equals(name);
	}

	public final boolean bindMaterial(IMaterial material)
	{
		boolean result = true;

		if(material == null)
		{
			surface = null;
			surfaceIsDefault = false;
		}
		else
		{
			surface = material.getSurface(materialName);
			surfaceIsDefault = surface != null && surface.getClass() == Surface.class;

			// Returns false only for an exact Material with no surface under materialName.
			// Subclasses and null always return true.
			if(material.getClass() == Material.class && surface == null)
			{
				result = false;
			}
		}

		return result;
	}

	/**
	 * End rendering and return the batch profile.
	 */
	public final BatchProfile end()
	{
		// Drops any pending state so it never carries into the next start/end cycle.
		pendingRenderState = null;

		glStateCache.release();

		resetFrameState();

		return batchProfile;
	}

	/**
	 * @return Shared persistent batch.
	 */
	public final Batch getBatch()
	{
		return batch;
	}

	/**
	 * @return Current OpenGL device associated with rendering context.
	 */
	public final IGLApi getCurrentContext()
	{
		// Throws until start() has bound an API.
		if(glStateCache.glApi == null)
		{
			throw new IllegalStateException();
		}
		else
		{
			return glStateCache.glApi;
		}
	}

	/**
	 * Statistics of transparent batches to render.
	 */
	public final int getNumBatchForTransparentPass()
	{
		return transparentBatchCount;
	}

	/**
	 * @return Sampler state associated with rendering stages.
	 */
	public final SamplerState getSamplerState()
	{
		return samplerState;
	}

	/**
	 * @return IsRenderingContext - Is the given context the current context?
	 */
	public final boolean isRenderingContext(IGL context)
	{
		return renderingContext == context;
	}

	/**
	 * @return IsRenderingContextSet
	 */
	public final boolean isRenderingContextSet()
	{
		return renderingContext != null;
	}

	public final void render(Model model, RenderOptions renderOptions)
	{
		render(model, renderOptions, Pass.All);
	}

	public final void render(Model model, RenderOptions renderOptions, Pass pass)
	{
		// Hidden or culled models return before any state is touched.
		if(model.isVisibleAndNotCulled())
		{
			boolean begun = beginRenderState();

			if(begun)
			{
				{
					final MatrixStack modelview = glStateCache.gl.getGLc().getModelview();
					{
						modelviewMatrix.set(modelview.peek());
					}
					this.renderOptions = (renderOptions != null) ? renderOptions : defaultOptions;
					setMaterialName(this.renderOptions.getSurface());
					batchRenderer.pickingActive = this.renderOptions.isPicking();
					batchRenderer.picker = this.renderOptions.getPickingPicker();
					batchRenderer.pickerDirty = this.renderOptions.isPickingRootModelOnly();

					modelDispatcher.render(model, pass);
				}
			}
		}
	}

	/**
	 * Render batch.
	 */
	public final void render(Batch batch, Transform transform, IMaterial material, int mode)
	{
		boolean begun = beginRenderState();

		if(begun)
		{
			final MatrixStack modelview = glStateCache.gl.getGLc().getModelview();
			{
				modelviewMatrix.set(modelview.peek());
			}

			// beginRenderState has just set renderOptions to the defaults, so this overload always
			// uses defaultOptions.
			useShaderPass = renderOptions.isUseShader() || !glStateCache.fixedPipeline;
			setPass(Pass.All);

			final Mat4x4 m;
			// A null or identity transform skips push/pop. matrixScratch is reused, so m stays
			// valid only until the next getMatrix into it.
			if(transform != null && !transform.isIdentity())
			{
				m = transform.getMatrix(matrixScratch);
			}
			else
			{
				m = null;
			}

			final boolean pushed = m != null;

			if(pushed)
			{
				modelview.push();
				modelview.multiply3x4(m);
			}

			batchRenderer.renderBatchWithMaterial(batch, material, mode);

			if(pushed)
			{
				modelview.pop();
			}
		}
	}

	/**
	 * Render a given {@link com.ixledex.renderer.Batch} with transform and fixed {@link Shader}.
	 */
	public final void render(Batch batch, Transform transform, Shader shader, int mode)
	{
		render(batch, (RenderOptions) null, transform, shader, mode);
	}

	/**
	 * Render a given {@link com.ixledex.renderer.Batch} with optional lights.
	 */
	public final void render(Batch batch, Transform transform, boolean textured, boolean lit, Lights<?> lights,
			int mode)
	{
		if(glStateCache.isReady())
		{
			final Shader shader = batch.getShader(glStateCache.gl, textured, lit, false, lights);

			// Only lights are changed on this shared instance, so they persist until the next call
			// through this overload.
			lightOptions.setLights(lights);

			render(batch, lightOptions, transform, shader, mode);
		}
	}

	/**
	 * Render a given {@link com.ixledex.renderer.Batch} with transform, shader and {@link RenderOptions}.
	 */
	public final void render(Batch batch, RenderOptions renderOptions, Transform transform, Shader shader,
			int mode)
	{
		// A mode of zero or less draws nothing and does not reset state.
		if(mode > 0)
		{
			boolean begun = beginRenderState();

			if(begun)
			{
				final MatrixStack modelview = glStateCache.gl.getGLc().getModelview();
				{
					modelviewMatrix.set(modelview.peek());
				}

				this.renderOptions = (renderOptions != null) ? renderOptions : defaultOptions;

				// A null shader always forces useShaderPass false here.
				useShaderPass = (shader != null) && (this.renderOptions.isUseShader() || !glStateCache.fixedPipeline);
				setPass(Pass.All);
				// Set after setPass, which resets the material name, so colour is off.
				setMaterialName("noMaterial");

				Mat4x4 m;
				if(transform != null && !transform.isIdentity())
				{
					m = transform.getMatrix(matrixScratch);
				}
				else
				{
					m = null;
				}

				boolean pushed = m != null;

				if(pushed)
				{
					modelview.push();
					modelview.multiply3x4(m);
				}

				final ModelRenderer r = batchRenderer;
				r.renderer.shader = r.renderer.useShaderPass && shader.isLoaded() ? shader : null;
				r.renderer.overrideShader = null;

				r.renderBatch(batch, mode);

				if(pushed)
				{
					modelview.pop();
				}
			}
		}
	}

	/**
	 * Set default render state.
	 */
	public final void setDefaultStates()
	{
		glStateCache.restoreDefaults();
	}

	/**
	 * Set render state applied on the next render call.
	 */
	public final void setRenderState(RenderState pendingRenderState)
	{
		this.pendingRenderState = pendingRenderState;
	}

	/**
	 * Set the rendering context; it may only be set once.
	 */
	public final void setRenderingContext(IGL context)
	{
		// Can be set once only. Setting it again throws, even with the same context.
		if(renderingContext == null)
		{
			renderingContext = context;
		}
		else
		{
			throw new IllegalStateException(
					"Rendering context has already been set. Either disable multiple rendering context in IxleDex, or mark old context has terminated.");
		}
	}

	/**
	 * Start rendering for given context.
	 */
	public final void start(IGLApi context)
	{
		// The API is bound first so the state cache is ready. Queued objects are destroyed last
		// with this context's GL.
		final IGL opengl = context.getGL();

		// OpenGL
		{
			glStateCache.bindApi(context);
			vaoSupported = opengl.isSupported(GLApiExt.vao);
		}

		// Statistics
		{
			batchProfile.reset();
		}

		// Other
		{
			// Identity comparison with the context given to setRenderingContext.
			renderingContextMatches = isRenderingContext(opengl);

			// Destroy any objects in toDestroy
			destroyPendingObjects(opengl);
		}
	}
}
