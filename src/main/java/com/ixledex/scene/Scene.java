/*
 * Connects a scene target's rendering callbacks to a SceneView and a GenericInput. init switches
 * the engine's renderer to this GL when several contexts are in use, attaches the input to the
 * component and flags a reshape. render publishes the api in a thread-local for its duration,
 * applies a pending reshape, polls input, advances the target's timer and renders the scene view.
 * reshape copies the given viewport into the scene view with its height clamped to at least 1.
 */
package com.ixledex.scene;

import com.ixledex.IxleDex;
import com.ixledex.camera.Viewport;
import com.ixledex.io.input.GenericInput;
import com.ixledex.io.input.IInput;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Renderer;
import com.ixledex.util.TimerSystem;

public class Scene implements IScene {

    /**
     * Set only while render runs and cleared in its finally block, so current() returns null on a
     * thread outside a render call.
     */
    private static final ThreadLocal<IGLApi> currentApi = new ThreadLocal<>();

    private final GenericInput input;

    private boolean needsReshape;

    private ISceneTarget sceneTarget;

    private final SceneView sceneView;

    public Scene() {
        // The target stays null until init, render or reshape assigns it from the api; getTimer
        // throws a NullPointerException before that.
        this(null);
    }

    public Scene(final ISceneTarget sceneTarget) {
        this.sceneTarget = sceneTarget;

        this.sceneView = new SceneView();

        this.input = new GenericInput();
    }

    /**
     * @return the current {@link IGLApi}.
     */
    @Deprecated
    public static final IGLApi current() {
        return currentApi.get();
    }

    public final IInput getInput() {
        return this.input;
    }

    public final ISceneTarget getSceneTarget() {
        return this.sceneTarget;
    }

    public final SceneView getSceneView() {
        return this.sceneView;
    }

    public final TimerSystem getTimer() {
        return this.sceneTarget.getRenderLoop().getTimer();
    }

    @Override
    public void init(final IGLApi api) {
        final IGL gl = api.getGL();

        this.sceneTarget = api.getSceneTarget();

        final IxleDex engine = IxleDex.get();

        final Renderer renderer = engine.getRenderer();

        // The renderer is switched only when the engine uses several contexts and this GL isn't
        // already its rendering context.
        if (engine.isMultipleRenderingContext() && !renderer.isRenderingContext(gl)) {
            renderer.setRenderingContext(gl);
        }

        // A component that throws UnsupportedOperationException here is accepted; the input then
        // simply receives no events from it.
        try {
            final IComponent component = api.getSceneTarget().getComponent();
            component.addKeyListener(this.input);
            component.addMouseListener(this.input);
            component.addMouseMotionListener(this.input);
            component.addFocusListener(this.input);
        } catch (final java.lang.UnsupportedOperationException exc) {
            // OK
        }

        // Makes the first render call reshape before anything is drawn.
        this.needsReshape = true;
    }

    @Override
    public void onContextLost(final IGLApi api) {
        Log.println("OpenGL context lost");
    }

    @Override
    public final void render(final IGLApi api) {
        try {
            currentApi.set(api);

            this.sceneTarget = api.getSceneTarget();

            if (this.needsReshape) {
                this.needsReshape = false;

                // Passes the scene view's own viewport, so this reapplies it with the height
                // clamp; a viewport of height 0 becomes height 1.
                this.reshape(api, this.sceneView.getViewport());
            }

            this.input.readInput();

            this.getTimer().update();

            this.sceneView.render(api);
        } finally {
            // Cleared in finally so the thread-local doesn't keep the api if rendering throws.
            currentApi.set(null);
        }
    }

    @Override
    public void reshape(final IGLApi api, final Viewport viewport) {
        this.sceneTarget = api.getSceneTarget();

        final int x = viewport.x;
        final int y = viewport.y;
        final int width = viewport.width;
        // Height is clamped to at least 1, e.g. 0 becomes 1; width is left as given.
        final int height = MathFunc.max(viewport.height, 1);

        this.sceneView.getViewport().set(x, y, width, height);

        Log.println(this.sceneView.getViewport().toString());
    }

}
