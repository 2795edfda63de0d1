/*
 * Hosts a scene on an Android GLSurfaceView, acting as the view's renderer, as its EGL config
 * chooser when multisampling is asked for, and as the application and scene target the engine
 * queries. init must run first: it sets up the surface and creates the GL API wrapper, the
 * component and the touch and key adapter. The view then calls onSurfaceCreated, onSurfaceChanged
 * and onDrawFrame, which set up, resize and render the scene through the shared glApi, with
 * renderLoop deciding when drawing happens.
 */
package com.ixledex.scene.target.android;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.ixledex.IxleDex;
import com.ixledex.app.IApplication;
import com.ixledex.camera.Viewport;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLLoaderContext;
import com.ixledex.opengl.RenderLoop;
import com.ixledex.opengl.android.AndroidApi;
import com.ixledex.scene.DisplayMode;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.IScene;
import com.ixledex.scene.ISceneTarget;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import app.render.EglContextFactory;
import app.render.SceneTargetComponent;

public class SceneTarget_android implements GLSurfaceView.EGLConfigChooser, GLSurfaceView.Renderer, IApplication, ISceneTarget
{
	static { GLc.android = true; IxleDex.MAX_NUM_HW_MATRICES = 24; }

	private final GLSurfaceView glSurface;
	private IScene scene;
	private DisplayCapabilities capabilities;
	private AndroidApi glApi;
	private IGLLoaderContext loaderContext;
	private final RenderLoop renderLoop;
	private IComponent component;
	private AndroidEvents events;
	/**
	 * Surface size from the last onSurfaceChanged; both values stay 0 until the first call.
	 */
	private int width, height;

	/**
	 * Cleared by the first onSurfaceCreated, so every later call is treated as a recreated
	 * context.
	 */
	private boolean initialSurface = true;
	
	public SceneTarget_android(final Context context) 
	{
		this(new GLSurfaceView(context));
	}
	
	public SceneTarget_android(final GLSurfaceView glSurface) 
	{
		this.glSurface = glSurface;
		renderLoop = new RenderLoop();
	}

	// static accessors for the helper classes
	public static IGLLoaderContext loaderContextOf(final SceneTarget_android target)
	{
		return target.loaderContext;
	}

	public static AndroidApi glApiOf(final SceneTarget_android target)
	{
		return target.glApi;
	}

	public static AndroidEvents eventsOf(final SceneTarget_android target)
	{
		return target.events;
	}

	public static void setLoaderContext(final SceneTarget_android target, final IGLLoaderContext loaderContext)
	{
		target.loaderContext = loaderContext;
	}
	
	private final EGLConfig chooseEglConfig(final EGL10 egl, final EGLDisplay display, final int[] attributes)
	{
		// The renderable-type pair is appended only for GLES 2.0 or later, followed by the
		// EGL_NONE terminator. With 16 attribute values the array has 19 slots: indices 16 and 17
		// hold the pair and 18 the terminator. Without GLES 2.0 the array has 17 slots and only
		// the terminator is added.
		final boolean hasGLES2 = glApi.getGLEsVersion() >= 20;
		
		int[] attr = new int[attributes.length + (hasGLES2 ? 3 : 1)];
		System.arraycopy(attributes, 0, attr, 0, attributes.length);
		if (hasGLES2)
		{
			attr[attr.length-3] = EGL10.EGL_RENDERABLE_TYPE;
			attr[attr.length-2] = 0x0004;
		}
		attr[attr.length-1] = EGL10.EGL_NONE;
	
		final EGLConfig configs[] = new EGLConfig[1];
		final int numConfigs[] = new int[1];
		egl.eglChooseConfig(display, attr, configs, 1, numConfigs);
		
		// Only one config is requested; a count of 0 means no match and returns null, so the
		// caller can try a looser request.
		return numConfigs[0] == 0 ? null : configs[0];
	}

	@Override
	public final EGLConfig chooseConfig(final EGL10 egl, final EGLDisplay display) 
	{
		// Tries requests from strictest to loosest: multisampling; then, on GLES 2.0, the coverage
		// variant, which marks capabilities if it succeeds; then the exact bit depths without
		// sampling; then 5/6/5 colour with 16-bit depth if any depth was asked for; then an empty
		// request. init installs this chooser only when capabilities is non-null and asks for more
		// than one sample.
		EGLConfig config = null;
		if (capabilities.getNumSamples() > 1)
		{
			config = chooseEglConfig(egl, display, new int [] {
				EGL10.EGL_RED_SIZE, capabilities.getNumRedBits(),
				EGL10.EGL_GREEN_SIZE, capabilities.getNumGreenBits(),
				EGL10.EGL_BLUE_SIZE, capabilities.getNumBlueBits(),
				EGL10.EGL_ALPHA_SIZE, capabilities.getNumAlphaBits(),
				EGL10.EGL_DEPTH_SIZE, capabilities.getNumDepthBits(),
				EGL10.EGL_STENCIL_SIZE, capabilities.getNumStencilBits(),
				EGL10.EGL_SAMPLE_BUFFERS, 1,
				EGL10.EGL_SAMPLES, capabilities.getNumSamples() });
			final boolean hasGLES2 = glApi.getGLEsVersion() >= 20;

			if (config == null && hasGLES2)
			{
				// NV coverage sampling: 0x30E0 coverage buffers, 0x30E1 coverage samples
				config = chooseEglConfig(egl, display, new int [] {
					EGL10.EGL_RED_SIZE, capabilities.getNumRedBits(),
					EGL10.EGL_GREEN_SIZE, capabilities.getNumGreenBits(),
					EGL10.EGL_BLUE_SIZE, capabilities.getNumBlueBits(),
					EGL10.EGL_ALPHA_SIZE, capabilities.getNumAlphaBits(),
					EGL10.EGL_DEPTH_SIZE, capabilities.getNumDepthBits(),
					EGL10.EGL_STENCIL_SIZE, capabilities.getNumStencilBits(),
					0x30E0, 1,
					0x30E1, capabilities.getNumSamples() });
				if (config != null)
					capabilities.useNvCsaa();
			}
		}
		
		if (config == null)
		{
			config = chooseEglConfig(egl, display, new int [] {
					EGL10.EGL_RED_SIZE, capabilities.getNumRedBits(),
					EGL10.EGL_GREEN_SIZE, capabilities.getNumGreenBits(),
					EGL10.EGL_BLUE_SIZE, capabilities.getNumBlueBits(),
					EGL10.EGL_ALPHA_SIZE, capabilities.getNumAlphaBits(),
					EGL10.EGL_DEPTH_SIZE, capabilities.getNumDepthBits(),
					EGL10.EGL_STENCIL_SIZE, capabilities.getNumStencilBits() });
		}
		
		if (config == null)
		{
			config = chooseEglConfig(egl, display, new int [] {
					EGL10.EGL_RED_SIZE, 5,
					EGL10.EGL_GREEN_SIZE, 6,
					EGL10.EGL_BLUE_SIZE, 5,
					EGL10.EGL_DEPTH_SIZE, (capabilities.getNumDepthBits() > 0) ? 16 : 0 });
		}

		if (config == null)
			config = chooseEglConfig(egl, display, new int [] {});

		return config;
	}

	@Override
	public final void destroy()
	{
	}

	@Override
	public final void exit()
	{
	}

	@Override
	public Point getAppLocation()
	{
		// The surface is reported at the origin; a new Point is built on each call.
		return new Point(0, 0);
	}

	@Override
	public Size getAppSize()
	{
		return new Size(width, height);
	}

	@Override
	public final IApplication getApplication()
	{
		return this;
	}
	
	@Override
	public final DisplayCapabilities getCapabilities()
	{
		return capabilities;
	}
	
	@Override
	public final IComponent getComponent()
	{
		return component;
	}

	public final AndroidEvents getEvents()
	{
		return events;
	}
		
	@Override
	public final IGLApi getGLApi()
	{
		return glApi;
	}
	
	@Override
	public final GLApiName getGLApiName()
	{
		return GLApiName.ANDROID;
	}

	public final GLSurfaceView getGLSurface()
	{
		return glSurface;
	}
	
	@Override
	public IGLLoaderContext getLoaderContext()
	{
		return loaderContext;
	}
	
	@Override
	public final RenderLoop getRenderLoop()
	{
		return renderLoop;
	}
	
	@Override
	public final IScene getScene()
	{
		return scene;
	}
	
	@Override
	public final ISceneTarget getSceneTarget()
	{
		return this;
	}

	@Override
	public final void init(final IScene scene, final DisplayCapabilities capabilities, final IGLApi sharedLoader)
	{
		this.scene = scene;
		this.capabilities = capabilities;

		glSurface.setFocusable(true);
		glSurface.setFocusableInTouchMode(true);
		
		// glApi must exist before the chooser is set, because chooseConfig reads its GLES version.
		// The chooser and context factory are set before setRenderer, as GLSurfaceView requires.
		glApi = new AndroidApi(this, glSurface);
		
		// Without capabilities, the view's default chooser with a depth buffer is used;
		// multisampling goes through chooseConfig; otherwise the view picks a config from the
		// exact bit sizes.
		if (capabilities == null)
			glSurface.setEGLConfigChooser(true);
		else if (capabilities.getNumSamples() > 1)
			glSurface.setEGLConfigChooser(this);
		else
			glSurface.setEGLConfigChooser(capabilities.getNumRedBits(), capabilities.getNumGreenBits(), capabilities.getNumBlueBits(),
					capabilities.getNumAlphaBits(), capabilities.getNumDepthBits(), capabilities.getNumStencilBits());

		if (capabilities != null && capabilities.isCreateLoaderContext())
			glSurface.setEGLContextFactory(new EglContextFactory(this));
		glSurface.setRenderer(this);
		
		// The component is passed to AndroidEvents, so every event built there names it as its
		// source.
		component = new SceneTargetComponent(this);

		events = new AndroidEvents(component, glSurface);
	}

	@Override
	public final void onDrawFrame(final GL10 gl)
	{
		// Frames that arrive before onSurfaceCreated starts the loop, or while the loop is paused,
		// draw nothing.
		if (renderLoop.isStarted() && !renderLoop.isPaused())
		{
			glApi.update();			
			scene.render(glApi);
		}
	}

	@Override
	public final void onSurfaceChanged(final GL10 gl, final int width, final int height)
	{
		this.width = width;
		this.height = height;
		// The viewport always covers the whole surface, starting at the origin.
		scene.reshape(glApi, new Viewport(0, 0, width, height));
	}

	@Override
	public final void onSurfaceCreated(final GL10 gl, final EGLConfig config)
	{
		glApi.update();
		// Without a shared context, the GL wrapper's state is reset even for the first surface.
		// For every later surface, both it and the scene are told the context was lost before
		// scene.init runs again.
		if (glApi.sharedContext == null)
			glApi.getGL().getGLc().onContextLost();

		if (!initialSurface)
		{
			glApi.getGL().getGLc().onContextLost();
			scene.onContextLost(glApi);
		}
		
		initialSurface = false;
		scene.init(glApi);
		// The loop is started after scene.init, so drawing through onDrawFrame begins only once
		// the scene has been set up on this surface.
		renderLoop.start();
	}
	
	@Override
	public void setAppLocation(final Point location)
	{
	}
	
	@Override
	public void setAppSize(final Size size)
	{
	}
	
	@Override
	public void setDisplayMode(final DisplayMode displayMode)
	{
	}
	
	@Override
	public void setTitle(final String title)
	{
	}
}
