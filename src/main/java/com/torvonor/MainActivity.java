package com.torvonor;

import android.app.Activity;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import com.ixledex.IxleDex;
import com.ixledex.gamekit.Game;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.GameScreen;
import com.ixledex.gamekit.ILoader;
import com.ixledex.gamekit.component.CameraComponent;
import com.ixledex.gamekit.component.UiComponent;
import com.ixledex.io.Stream;
import com.ixledex.scene.target.android.SceneTarget_android;
import com.ixledex.threading.WorkerQueue;
import com.ixledex.ui.UI;
import com.ixledex.ui.UiListener;

/**
 * The app's start: a game whose first screen shows what its camera sees, with a UI over it, on the
 * GL surface of the activity.
 */
public class MainActivity extends Activity implements UiListener {

	SceneTarget_android target;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UI.SCALE = getResources().getDisplayMetrics().density;

		// Models, textures and fonts load on the worker; OpenGL ES 2 compiles GLSL ES 1.00; a
		// recreated activity brings a new GL context, one at a time.
		final IxleDex engine = IxleDex.get();
		if (engine.getWorker() == null) {
			engine.setWorker(new WorkerQueue("loader"));
		}
		engine.setGlslVersion(100);
		engine.setMultipleRenderingContext(false);

		final Game game = new Game();
		game.setUiListener(this);
		game.setScreen(new GameScreen("main", new ILoader<GameScreen>() {
			@Override
			public void load(final GameScreen screen) {
				final GameObject camera = new GameObject();
				camera.setName("camera");
				final CameraComponent cameraComponent = new CameraComponent();
				final UiComponent ui = new UiComponent();
				ui.uiStream = new Stream("/com/torvonor/main.ui.xml");
				cameraComponent.uiLayer = ui;
				camera.addComponent(cameraComponent);
				camera.addComponent(ui);
				screen.add(camera);
			}
		}));

		this.target = new SceneTarget_android(this);
		this.target.init(game, null, null);
		setContentView(this.target.getGLSurface());
	}

	/**
	 * An editable text field took the focus: the soft keyboard types into the GL surface.
	 */
	@Override
	public void showKeyboard() {
		runOnUiThread(() -> input().showSoftInput(this.target.getGLSurface(), 0));
	}

	@Override
	public void hideKeyboard() {
		runOnUiThread(() -> input().hideSoftInputFromWindow(this.target.getGLSurface().getWindowToken(), 0));
	}

	private InputMethodManager input() {
		return (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}

	@Override
	protected void onPause() {
		this.target.getRenderLoop().pause();
		this.target.getGLSurface().onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.target.getGLSurface().onResume();
		this.target.getRenderLoop().resume();
	}
}
