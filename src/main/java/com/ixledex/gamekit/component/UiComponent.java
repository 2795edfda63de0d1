/*
 * Loads a theme and a widget tree from two streams when attached to a game object, wraps them in a
 * UI that is registered with the object's game screen, then sizes, updates and draws that tree
 * each frame. init must run before update or render. Both of those do nothing while the root
 * widget is null, which is the state left when the UI stream fails to read. A theme read failure
 * is only logged, and the UI is then built with the theme as constructed.
 */
package com.ixledex.gamekit.component;

import com.ixledex.camera.Viewport;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.io.Stream;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.SceneView;
import com.ixledex.serialize.ThemeIO;
import com.ixledex.serialize.UiIO;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;

public final class UiComponent implements IComponent
{
	@SerializableField(value = "UI Stream", desc = "ui.xml or ui.json stream")
	public Stream uiStream;

	@SerializableField(value = "UI Theme", desc = "theme.xml or theme.json stream")
	public Stream uiThemeStream;


	// ------------------------------------------------------------------------------------
	// private
	// ------------------------------------------------------------------------------------
	private GameObject gameObject;
	private UI ui;
	private Widget widget;


	public UiComponent()
	{
		// Only the theme stream gets a default path here; uiStream has none and must be assigned
		// before init.
		uiThemeStream = new Stream("/theme/niftygui/nifty.theme.xml");
	}


	// ------------------------------------------------------------------------------------
	// public getters
	// ------------------------------------------------------------------------------------
	@Override
	public final GameObject getGameObject()
	{
		return gameObject;
	}


	@SuppressWarnings("unchecked")
	public final <T extends Widget> T getWidget()
	{
		// The cast is unchecked, so asking for the wrong subtype fails with ClassCastException
		// where the caller stores the result, not inside this method.
		return (T)widget;
	}


	// ------------------------------------------------------------------------------------
	// IComponent
	// ------------------------------------------------------------------------------------
	@Override
	public final void init(GameObject gameObject)
	{
		this.gameObject = gameObject;

		// init assets
		final AssetManager assets = this.gameObject.getGameScreen().getUiAssets();

		// init theme
		final Theme theme = new Theme();

		try
		{
			// On failure the exception is logged and the bare Theme is still used, so UI creation
			// below goes ahead.
			ThemeIO.read(uiThemeStream, assets, theme);
		}
		catch (Throwable e)
		{
			this.gameObject.log(e);
		}

		// init ui
		ui = new UI(theme, assets);

		// read the root widget from the stream
		Widget rootElement = null;

		try
		{
			// If reading throws, rootElement stays null; the UI gets null contents and update and
			// render skip all work.
			rootElement = UiIO.read(uiStream, assets);
		}
		catch (Throwable e)
		{
			this.gameObject.log(e);
		}

		// set the root element to the gui
		ui.setContents(rootElement);

		widget = rootElement;

		// register ui to game screen
		gameObject.getGameScreen().registerUi(ui);
	}


	@Override
	public final void onActivate()
	{

	}


	@Override
	public final void onDeactivate()
	{

	}


	@Override
	public final void onDestroy()
	{

	}


	@Override
	public final void start()
	{

	}


	public final void update(final ISceneTarget target, final SceneView sceneView, final long time)
	{
		// Each frame the root widget is forced to the viewport size before the UI update, e.g. a
		// 1280x720 viewport gives a 1280x720 root, so viewport resizes reach the widget tree.
		if (widget != null)
		{
			final Viewport viewport = sceneView.getViewport();

			int width = viewport.width;
			int height = viewport.height;

			// adjust widget size
			widget.forceSize(width, height);

			// update ui
			ui.update(target, viewport, time);
		}
	}


	// ------------------------------------------------------------------------------------
	// UiComponent
	// ------------------------------------------------------------------------------------
	public final void render(final IGLApi gl, final SceneView sceneView)
	{
		if (widget != null)
		{
			// render ui
			ui.render(gl, sceneView.getViewport());
		}
	}
}
