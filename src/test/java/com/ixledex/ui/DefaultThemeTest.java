/*
 * Loads the default theme from UiComponent's theme stream into a Theme and an AssetManager, then
 * checks how its styles reach widgets. A Button must get three different sprite files for its
 * normal, over and pressed states, each a readable PNG 8 texels wide. A Label moved from the
 * selected list style to the plain one must lose the background it had. Each test reads the theme
 * into its own fields, since JUnit makes a new instance per test.
 */
package com.ixledex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ixledex.IxleDex;
import com.ixledex.gamekit.component.UiComponent;
import com.ixledex.io.Stream;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.serialize.ThemeIO;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureIO;
import com.ixledex.threading.WorkerQueue;
import com.ixledex.ui.widget.Button;
import com.ixledex.ui.widget.Label;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DefaultThemeTest {

	private final AssetManager assets = UI.createAssets();
	private final Theme theme = new Theme();

	@Test
	public void buttonGetsOneShippedSpritePerStateFromTheDefaultTheme() throws Exception {
		ThemeIO.read(new UiComponent().uiThemeStream, assets, theme);
		final Button button = new Button();
		button.update(new UI(theme, assets), 16);

		final Set<String> pngs = new HashSet<>();
		for (Sprite sprite : new Sprite[] { button.getBackground(), button.getBackgroundOver(), button.getBackgroundPress() }) {
			// The sprite's texture name is opened as a stream path, so it has to name a PNG that
			// TextureIO can read by itself.
			final ITexture png = TextureIO.get().readTexture(new Stream(sprite.texture.name));
			assertNotNull(sprite.texture.name, png);
			assertEquals(8, png.getWidth());
			pngs.add(sprite.texture.name);
		}
		// The set catches two states sharing a file: three distinct names are needed.
		assertEquals(3, pngs.size());
	}

	@Test
	public void listRowLosesItsHighlightWhenItLeavesTheSelection() throws Exception {
		ThemeIO.read(new UiComponent().uiThemeStream, assets, theme);
		// the theme's font is read on the worker the host sets
		if (IxleDex.get().getWorker() == null) IxleDex.get().setWorker(new WorkerQueue());
		final UI ui = new UI(theme, assets);
		final Label row = new Label();
		row.setStyle("labelListSelected-default");
		row.update(ui, 16);
		assertNotNull(row.getBackground());

		row.setStyle("labelList-default");
		row.update(ui, 16);
		// The new style has no background, so the one from the selected style must be cleared, not
		// kept.
		assertNull(row.getBackground());
	}
}
