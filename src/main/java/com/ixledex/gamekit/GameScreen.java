package com.ixledex.gamekit;

import app.render.GameScreenDelegate;
import app.render.NameFilter;
import app.render.SceneRenderer;
import com.ixledex.camera.View;
import com.ixledex.gamekit.component.DefaultPipelineComponent;
import com.ixledex.gamekit.component.PipelineComponent;
import com.ixledex.gamekit.component.UiComponent;
import com.ixledex.gamekit.util.PhysicRenderer;
import com.ixledex.io.input.IInput;
import com.ixledex.io.log.Log;
import com.ixledex.light.ILight;
import com.ixledex.light.ILightModel;
import com.ixledex.light.Lights;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.LightModel;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.IStepListener;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;
import com.ixledex.util.IVisitor;
import com.ixledex.util.Trees;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

/**
 * Game screen manages the game state.
 */
public final class GameScreen {

	/**
	 * The scene graph.
	 */
	private GameObject sceneGraph;
	
	/**
	 * The name.
	 */
	private final String name;

	/**
	 * The loading handler.
	 */
	private final ILoader<GameScreen> loader;
	
	/**
	 * The asset manager.
	 */
	private AssetManager assets;
	
	/**
	 * The input visitor.
	 */
	private final InputVisitor inputVisitor;
	
	/**
	 * The camera view.
	 */
	private final View cameraView;
	
	/**
	 * The UI asset manager.
	 */
	private AssetManager uiAssets;

	/**
	 * The objects added to the scene graph root.
	 */
	private final Array<GameObject> objects;
	
	/**
	 * The objects to remove.
	 */
	private final Array<GameObject> removedObjects;

	/**
	 * Whether the scene is loaded.
	 */
	private boolean loaded;
	
	/**
	 * Number of physic steps performed during the current update.
	 */
	private int stepCount;
	
	/**
	 * The object holding the active camera.
	 */
	private GameObject cameraObject;

	/**
	 * The physic world.
	 */
	private PhysicWorld physicWorld;
	
	/**
	 * The step listener of the physic world.
	 */
	private final IStepListener stepListener;

	/**
	 * The physic transform visitor.
	 */
	private final PhysicTransformVisitor physicTransformVisitor;

	/**
	 * The update visitor.
	 */
	private final UpdateVisitor updateVisitor;

	/**
	 * The update end visitor.
	 */
	private final UpdateEndVisitor updateEndVisitor;

	/**
	 * The collision debug visitor.
	 */
	private final CollisionDebugVisitor collisionDebugVisitor;

	/**
	 * The pipeline render delegate.
	 */
	private final PipelineComponent.PipelineDelegate delegate = new GameScreenDelegate(this);

	/**
	 * The pipeline.
	 */
	private PipelineComponent pipeline;
	
	/**
	 * Whether the physic should be debug rendered or not.
	 */
	private boolean debugRenderPhysic;

	/**
	 * Whether to reload the screen during the next update.
	 */
	private boolean reloadRequested;

	/**
	 * Delayed tasks.
	 */
	private final Array<Runnable> delayedTasks;

	/**
	 * The render queue.
	 */
	private SceneRenderer renderQueue;

	/**
	 * The UI component.
	 */
	private UiComponent uiComponent;

	/**
	 * The game.
	 */
	private Game game;

	/**
	 * Constructor.
	 * @param name the name
	 * @param loader the loader
	 */
	public GameScreen(final String name, final ILoader<GameScreen> loader) {
		this.stepListener = new PhysicStepListener();
		this.physicTransformVisitor = new PhysicTransformVisitor();
		this.collisionDebugVisitor = new CollisionDebugVisitor();
		this.inputVisitor = new InputVisitor();
		this.updateVisitor = new UpdateVisitor();
		this.updateEndVisitor = new UpdateEndVisitor();
		this.cameraView = new View();

		this.name = name;
		this.loader = loader;

		this.initSceneGraph();
		this.renderQueue = new SceneRenderer();

		this.objects = new Array<GameObject>();
		this.removedObjects = new Array<GameObject>();
		this.delayedTasks = new Array<Runnable>();
	}
	
	public static GameObject sceneGraphOf( final GameScreen context ) {
		return context.sceneGraph;
	}
	
	public static CollisionDebugVisitor collisionDebugVisitorOf( final GameScreen context ) {
		return context.collisionDebugVisitor;
	}
	
	public static PhysicWorld physicWorldOf( final GameScreen context ) {
		return context.physicWorld;
	}
	
	public static SceneRenderer renderQueueOf( final GameScreen context ) {
		return context.renderQueue;
	}
	
	/**
	 * Initializes the scene graph.
	 */
	private void initSceneGraph() {
		this.sceneGraph = new GameObject();
		this.sceneGraph.setName("Scene Graph");
	}

	/**
	 * Removes and destroys an object and all of its children.
	 * @param object the object
	 */
	private final void removeTree( final GameObject object ) {
		// Each object is taken out of the root list and destroyed immediately, not deferred.
		for( final GameObject obj : Trees.listUp(object) ) {
			objects.remove(obj);
			obj.destroyNow();
		}
	}
	
	public static boolean debugRenderPhysicOf( final GameScreen context ) {
		return context.debugRenderPhysic;
	}
	
	/**
	 * Initializes all objects without starting the components.
	 */
	private final void initObjects( ) {
		// This also runs on every update, so objects added since the last frame get initialized.
		// The first failure is wrapped with its object and aborts the remaining objects.
		for( final GameObject obj : Trees.list(sceneGraph, true) ) {

		try {
			obj.init(this);

		}catch (final RuntimeException exception) {
			throw new GameObjectException(exception, obj);
		}

		}
	}
	
	/**
	 * Starts all objects.
	 */
	private final void startObjects( ) {
		// All objects are initialized before any is started, because this pass follows
		// initObjects.
		for( final GameObject obj : Trees.list(sceneGraph, false) ) {

		try {
			obj.start();

		}catch (final RuntimeException e) {
			throw new GameObjectException(e, obj);
		}

		}
	}
	
	/**
	 * Resets the 3d/physic (see {@link #unload} for more).
	 */
	private final void resetScene( ) {
		// Tasks run before teardown so that they still see the old scene. They run again
		// afterwards to flush any tasks queued while objects and the physic world were destroyed.
		this.runDelayedTasks();
		
		this.loaded = false;
		
		this.removeTree(this.sceneGraph);
		
		this.objects.clear();
		// A fresh root replaces the old one, so earlier references obtained through sceneGraphOf
		// or getSceneGraph are stale. The pipeline belonged to the old scene, so it is dropped
		// here and claimed again from the new one.
		this.initSceneGraph();
		this.pipeline = null;

		this.renderQueue.reset();
		this.cameraObject = null;
		this.uiComponent = null;
		
		if (this.physicWorld != null) {

			this.physicWorld.destroy();
			this.physicWorld = null;
		}
		
		this.runDelayedTasks();
	}

	/**
	 * Executes all delayed tasks.
	 */
	private final void runDelayedTasks( ) {
		// The queue is drained until empty, in FIFO order, so tasks queued by a running task also
		// run in this call.
		while (!this.delayedTasks.isEmpty()) {
			final Runnable task = this.delayedTasks.remove(0);
			task.run();
		}
	}
	
	/**
	 * Adds an object to the scene graph root.
	 * @param object the object
	 */
	public final void add( final GameObject object ) {
		this.objects.add(object);
		this.sceneGraph.addChild(object);
	}

	/**
	 * Delay a task.
	 * @param task the task
	 */
	public final void delay( final Runnable task ) {
		this.delayedTasks.add(task);
	}

	/**
	 * Executes the loading handler.
	 */
	protected final void doReload( ) {
		this.resetScene();

		try {
			this.loader.load(this);
			this.initObjects();
			
			this.startObjects();
			this.runDelayedTasks();
			
			this.loaded = true;

		}catch (final Throwable exception) {
			this.log(null, exception);
			this.resetScene();
		}
	}
		
	/**
	 * Returns the object with the given name.
	 * @param name the name
	 * @return the object with the name or null
	 */
	public final GameObject find( final String name ) {
		return Trees.find(this.sceneGraph, new NameFilter(name));
	}

	/**
	 * Returns the asset manager.
	 * @return the asset manager
	 */
	public final AssetManager getAssets( ) {
		if( this.assets == null ) {
			this.assets = AssetManager.create();
		}

		return this.assets;
	}
	
	public final View getCameraView( ) {
		return this.cameraView;
	}
	
	/**
	 * Returns the game.
	 * @return the game
	 */
	public final Game getGame( ) {
		return this.game;
	}
	
	/**
	 * Returns the screen name.
	 * @return the name
	 */
	public final String getName( ) {
		return this.name;
	}
	
	/**
	 * Returns the physic world.
	 * @return the world
	 */
	public final PhysicWorld getPhysic( ) {
		// The world is created on first request and destroyed by resetScene, so each reload builds
		// a new one on demand.
		if( this.physicWorld == null ) {
			this.physicWorld = new PhysicWorld();
		}

		return this.physicWorld;
	}
	
	/**
	 * Returns the scene graph.
	 * @return the scene graph
	 */
	public final GameObject getSceneGraph( ) {
		return this.sceneGraph;
	}
	
	/**
	 * Returns the UI asset manager.
	 * @return the asset manager
	 */
	public final AssetManager getUiAssets( ) {
		if( this.uiAssets == null ) {
			this.uiAssets = UI.createAssets();
		}
		
		return this.uiAssets;
	}

	/**
	 * Returns the camera UI component.
	 * @return the component or null
	 */
	public final UiComponent getUiComponent( ) {
		return this.uiComponent;
	}
	
	/**
	 * Returns whether the physic world should be debug rendered.
	 * @return true if should
	 */
	public final boolean isDebugRenderPhysic( ) {
		return this.debugRenderPhysic;
	}

	/**
	 * Returns whether the scene is loaded.
	 * @return true if loaded
	 */
	public final boolean isLoaded( ) {
		return this.loaded;
	}

	public final boolean isRendererSortPackets( ) {
		return this.renderQueue.cullingEnabled;
	}
	
	/**
	 * Performs the loading.
	 * @param game the game
	 */
	protected final void load( final Game game ) {
		if( !this.isLoaded() ) {
			// The game must be set before doReload, because log() dereferences it on failure.
			this.game = game;
			this.doReload();
		}
	}

	/**
	 * Logs an exception either using sandbox `onException()` or {@link Log#printStack}.
	 * @param object the related object
	 * @param exception the exception
	 */
	public final void log( final GameObject object, final Throwable exception ) {
		// Requires game to be non-null. The object is attached to the exception only when a
		// sandbox receives it.
		final IGameSandbox sandbox = this.game.getSandbox();
		
		if( sandbox != null ) {
			sandbox.onException((object != null) ? new GameObjectException(exception, object) : exception);

		}else {
			Log.printStack(exception);
		}
	}
	
	/**
	 * Registers listeners for the given ui.
	 * @param ui the GUI
	 */
	public final void registerUi( final UI ui ) {
		ui.registerListeners(game.getSceneTarget().getComponent());
		ui.setUiListener(game.getUiListener());
	}
	
	/**
	 * Reloads the scene.
	 */
	public final void reload( ) {
		// The request is deferred: it is applied at the start of the next update, and only if the
		// screen is loaded.
		this.reloadRequested = true;
	}

	/**
	 * Removes an object including all its children during the {@link #update}.
	 * @param object the object
	 */
	public final void remove( final GameObject object ) {
		// The object is hidden and deactivated at once, so the visitors that check visibility and
		// activity skip it from now on. It is destroyed only in an update with a non-zero time.
		object.setNodeVisible(false);
		object.setNodeActive(false);

		this.removedObjects.add(object);
	}

	/**
	 * Renders the scene.
	 * @param api the API
	 */
	protected final void render( final IGLApi api ) {
		// Nothing is drawn until a load succeeded and a pipeline exists, or while a reload is
		// pending. The pipeline is found during update, or a default is created there.
		if( !this.isLoaded() || this.pipeline == null || this.reloadRequested ) {
			return;
		}
		
		final IGL gl = api.getGL();	
		final AssetManager assets = this.assets;
		final AssetManager uiAssets = this.uiAssets;
		
		// Pending textures and shaders are uploaded here, with the GL of the rendering call,
		// before drawing. For UI assets only textures are checked.
		if( assets != null ) {

			if( assets.textures.hasPendingLoading() ) {
			assets.textures.load(gl);

			}
			
			if( assets.shaders.hasPendingLoading() ) {
			assets.shaders.load(gl);

			}
		}
		
		if( uiAssets != null ) {

			if( uiAssets.textures.hasPendingLoading() ) {
			uiAssets.textures.load(gl);

			}
		}
		
		final Color4 clearColor = this.pipeline.clearColor;
		gl.glClearColor(clearColor.r, clearColor.g, clearColor.b, clearColor.a);
		
		this.pipeline.render(api, this.game.getSceneView(), this.delegate);
	}

	/**
	 * Sets whether to debug render the physic world.
	 * @param debug the debug or not
	 */
	public final void setDebugRenderPhysic( final boolean debug ) {
		this.debugRenderPhysic = debug;
	}

	public final void setRendererSortPackets( final boolean sort ) {
		this.renderQueue.cullingEnabled = sort;
	}
	
	/**
	 * Unloads all resources.
	 * @param gl the GL
	 */
	protected final void unload( final IGL gl )  {
		if( this.pipeline != null ) {
			this.pipeline.destroy(gl);
			this.pipeline = null;
		}

		this.resetScene();
		
		if( this.assets != null ) {
			this.assets.destroy(gl);
			this.assets.destroy(gl, true);
		}

		if( this.uiAssets != null ) {
			this.uiAssets.destroy(gl);
			this.uiAssets.destroy(gl, true);
		}
	}

	final class InputVisitor implements IVisitor {

		private GameScreen owner = GameScreen.this;

		IInput input;
		
		@Override
		public final boolean visit( final Object object ) {
			final GameObject obj = (GameObject)object;
			final boolean visible = obj.isVisible() && obj.isActive();
			
			if( !visible || !obj.isReady() ) {
				return visible;
			}
			
			obj.processInputs(this.input);
			
			// If several objects carry a camera, the last one visited in the frame wins. The field
			// is cleared before each input pass.
			if( obj.camera != null ) {
				this.owner.cameraObject = obj;
			}

			// The first visible, ready object whose PipelineComponent lookup is non-null claims
			// the pipeline. Once set, it is not replaced here.
			if( this.owner.pipeline == null ) {
				this.owner.pipeline = obj.getComponent(PipelineComponent.class);
			}

			return visible;
		}

	}

	/**
	 * Only visibility is checked, not activity or readiness. The renderer must be set before
	 * visiting.
	 */
	public final static class CollisionDebugVisitor implements IVisitor {

		public Renderer renderer;
		public RenderState renderState = new RenderState();
		private PhysicRenderer physicRenderer = new PhysicRenderer(false, null);

		CollisionDebugVisitor() {
		}

		@Override
		public final boolean visit( final Object object ) {
			final GameObject obj = (GameObject)object;
			final boolean visible = obj.isVisible();

			if( !visible || obj.collision == null ) {
				return visible;
			}

			final CollisionObject collisionObj = obj.collision.getCollisionObject();
			
			if( collisionObj != null ) {
			physicRenderer.drawCollisionObjectDebug(this.renderer, collisionObj, this.renderState, true, 1f, null, true);

			}
			
			return visible;
		}
	}

	final class PhysicStepListener implements IStepListener {
		
		private GameScreen owner = GameScreen.this;

		private final PhysicStepVisitor stepVisitor;
		private final PhysicSensorVisitor sensorVisitor;
		
		public PhysicStepListener( ) {
			super();
			this.stepVisitor = new PhysicStepVisitor();
			this.sensorVisitor = new PhysicSensorVisitor();
		}
		
		@Override
		public final void onPostStep( ) {
			// Sensors are refreshed after every single step, not once per update.
			Trees.visitIgnoreRoot(sceneGraphOf(owner), this.sensorVisitor);
		}
		
		@Override
		public final void onPreStep( final long step ) {
			// Counts steps so update can tell whether the world actually stepped. A short time can
			// produce zero steps, and then the transform pass is skipped.
			this.owner.stepCount++;
			this.stepVisitor.step = step;
			
			Trees.visitIgnoreRoot(sceneGraphOf(owner), this.stepVisitor);
		}

	}

	static final class PhysicSensorVisitor implements IVisitor {

		@Override
		public final boolean visit( final Object object ) {
			final GameObject obj = (GameObject)object;
			final boolean visible = obj.isVisible() && obj.isActive();
			
			if( !visible || !obj.isReady() ) {
				return visible;
			}
			
			obj.updatePhysicSensor();

			return visible;
		}

	}
	
	static final class PhysicStepVisitor implements IVisitor {

		long step;

		@Override
		public final boolean visit( final Object object ) {
			final GameObject obj = (GameObject)object;
			final boolean visible = obj.isVisible() && obj.isActive();
			
			if( !visible || !obj.isReady() ) {
				return visible;
			}
			
			obj.updateStep(this.step);

			return visible;
		}

	}

	static final class PhysicTransformVisitor implements IVisitor {

		@Override
		public final boolean visit( final Object object ) {
			final GameObject obj = (GameObject)object;
			final boolean visible = obj.isVisible() && obj.isActive();
			
			if( !visible || !obj.isReady() ) {
				return visible;
			}
			
			obj.updatePhysicTransform();

			return visible;
		}

	}

	static final class UpdateEndVisitor implements IVisitor {

		long time;

		@Override
		public final boolean visit( final Object object ) {
			final GameObject obj = (GameObject)object;
			final boolean visible = obj.isVisible() && obj.isActive();
			
			if( !visible || !obj.isReady() ) {
				return visible;
			}

			obj.updateEnd(this.time);
			
			return visible;
		}
	}

	static final class UpdateVisitor implements IVisitor {

		long time;

		@Override
		public final boolean visit( final Object object ) {
			final GameObject obj = (GameObject)object;
			final boolean visible = obj.isVisible() && obj.isActive();
			
			if( !visible || !obj.isReady() ) {
				return visible;
			}

			obj.update(this.time);
			
			return visible;
		}
	}

	/**
	 * Updates the scene.
	 * @param time the elapsed time
	 * @param input the input
	 */
	protected final void update( final long time, final IInput input ) {
		
		if( this.isLoaded() ) {
			
			// A reload is handled only while loaded. If doReload fails, loaded stays false and the
			// check below returns.
			if( this.reloadRequested ) {
				this.reloadRequested = false;
				this.doReload();
			}

		}

		if( !this.isLoaded() ) {
			return;
		}

		this.initObjects();
		this.startObjects();
		this.runDelayedTasks();

		// grab world and camera references.
		final GameObject sceneGraph = this.sceneGraph;
		// The field is cleared so the input pass picks this frame's camera.
		this.cameraObject = null;

		// A zero time acts as a pause. The physic step, the update passes, pending removals and
		// the culling below are all skipped. Inputs, the camera and the UI layer are still
		// processed.
		final boolean enablePhysicUpdate = time != 0L;

		// 1- physic step, get all transforms
		if( enablePhysicUpdate && this.physicWorld != null ) {
			this.stepCount = 0;

			// update physic objects in the middle.
			this.physicWorld.setStepListener(this.stepListener); 
			this.physicWorld.update(time);

			if( this.stepCount > 0 ) {
				Trees.visitIgnoreRoot(sceneGraph, this.physicTransformVisitor);
			}
		}

		// 2- user inputs: KeyboardInput, MouseInput, ...
		this.inputVisitor.input = input;
		Trees.visitIgnoreRoot(sceneGraph, this.inputVisitor);

		if( enablePhysicUpdate ) {
			// 3- custom update
			this.updateVisitor.time = time;
			Trees.visitIgnoreRoot(sceneGraph, this.updateVisitor);

			// 4- final update
			this.updateEndVisitor.time = time;
			Trees.visitIgnoreRoot(sceneGraph, this.updateEndVisitor);

			final Array<GameObject> removed = this.removedObjects;

			// removeTree changes only objects, not this list, so indexing stays valid. Removals
			// happen after both update passes.
			for( int index = 0; index < removed.size(); index++ ) {
				this.removeTree(removed.get(index));
			}

			removed.clear();
			// The scene graph is synchronized after removals, so it no longer holds destroyed
			// objects.
			this.sceneGraph.synchronize();
		}

		final SceneView sceneView = this.game.getSceneView();
		final boolean sceneViewControlledByCamera = this.game.isSandboxUseCamera();
		final GameObject camera = this.cameraObject;
		this.uiComponent = null;

		if( camera != null && camera.camera != null ) {
			// update scene view with the current camera world position.
			if( sceneViewControlledByCamera ) {
				// The transform comes from the allocator pool and must be returned with free.
				final Transform transform = MemoryAllocator.allocTransform();
				final Mat4x4 modelviewInverse = sceneView.getModelview().getMatrix();

				camera.getWorldTransform(transform);
				transform.getLookAtMatrix(modelviewInverse);
				sceneView.getProjection().set(camera.camera.projection);
				
				MemoryAllocator.free(transform);
			}

			final UiComponent uiLayer = camera.camera.uiLayer;

			if( uiLayer != null ) {
				// update camera layer scene
				uiLayer.update(this.game.getSceneTarget(), sceneView, time);
				this.uiComponent = uiLayer;
			}
		}

		this.getCameraView().set(sceneView.getView());

		// 5- compute update/render queues.
		if( this.pipeline == null ) {
			// When no object supplies a pipeline, a default one is attached to the root. It
			// therefore lives with the current scene graph. The root was initialised already, so
			// the pipeline is initialised here.
			this.pipeline = new DefaultPipelineComponent();
			this.sceneGraph.addComponent(this.pipeline);
			this.pipeline.init(this.sceneGraph);
		}
		
		if( enablePhysicUpdate ) {
			final SceneRenderer renderQueue = this.renderQueue;
			final GameObject root = this.sceneGraph;
			final PipelineComponent pipeline = this.pipeline;

			// cull the scene into render packets
			renderQueue.view = sceneView.getView();
			renderQueue.visibility.getFrustum().update(renderQueue.view);
			// The queue is reset after the frustum is updated and before culling refills the
			// packets.
			renderQueue.reset();
			Trees.visitIgnoreRoot(root, renderQueue.lightCollector);

			if( renderQueue.cullingEnabled ) {
				// The packets are sorted in place, because source and destination are the same
				// array. The same flag is reported by isRendererSortPackets.
				renderQueue.visibility.sort(renderQueue.visibleItems, renderQueue.visibleItems, true);
			}

			final ILightModel lightModel = pipeline.getLightModel();

			if( lightModel != null ) {

				// Only a LightModel is handed to the renderer. Any other ILightModel still drives
				// the intensities and the light limit below.
				if( lightModel instanceof LightModel ) {
					renderQueue.renderOptions.setLightModel((LightModel)lightModel);
				}

				// keep the most intense lights for each packet
				for( int index = 0; index < renderQueue.visibleItems.size(); index++ ) {
					final SceneRenderer.RenderItem packet = renderQueue.visibleItems.get(index);
					final IVolume volume = OrientedVolume.of(packet.getVolume(VolumeOptions.oriented(VolumeType.DEFAULT)), packet.worldMatrix);

					// A packet without a volume keeps its light list unchanged.
					if( volume != null ) {
						renderQueue.visibleLights.getLightsInVolume(packet.lights, volume);

						final SceneRenderer.LightComparator sorter = renderQueue.lightSorter;
						final Lights<ILight> lights = renderQueue.visibleLights;
						// Intensities depend on the packet volume, so the map is rebuilt for each
						// packet.
						sorter.distances.clear();

						for( int lightIndex = 0; lightIndex < lights.getNumLights(); lightIndex++ ) {
							final ILight light = lights.getLight(lightIndex);
							sorter.distances.put(light, lightModel.getLightIntensityAt(light, volume));
						}

						final Lights<ILight> packetLights = packet.lights;
						packetLights.sort(renderQueue.lightSorter);
						packetLights.limitTo(lightModel.getMaxNumLights());
					}
				}
			}
		}
	}
}
