/*
 * Under Robolectric, runs one update and one render of a UI whose only content is a red panel
 * forced to the viewport's size, and checks the BatchProfile that render returns.
 */
package com.ixledex.ui;

import static org.junit.Assert.assertEquals;

import com.ixledex.camera.Viewport;
import com.ixledex.math.Color4;
import com.ixledex.opengl.android.AndroidApi;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.ui.widget.Panel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiRenderTest {

	@Test
	public void frameDrawsTheWidgetsThroughTheSpriteRenderer() {
		final UI ui = new UI(new Theme(), UI.createAssets());
		final Viewport viewport = new Viewport(0, 0, 200, 100);
		final Panel root = new Panel();
		root.setBackgroundColor(Color4.red);
		root.forceSize(200, 100);
		ui.setContents(root);
		ui.update(TestTarget.of(200, 100), viewport, 16);

		final BatchProfile profile = ui.render(new AndroidApi(null, null), viewport);

		// The background is one quad: a single batch of six indices, two triangles of three.
		assertEquals(1, profile.numBatches);
		assertEquals(6, profile.numIndices);
	}
}
