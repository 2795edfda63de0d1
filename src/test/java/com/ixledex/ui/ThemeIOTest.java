/*
 * Checks that a style read by ThemeIO reaches a widget: the XML fills the Theme, and a Button
 * picks up its insets and minimum size during its first update through a UI holding that theme and
 * asset manager.
 */
package com.ixledex.ui;

import static org.junit.Assert.assertEquals;

import com.ixledex.io.Stream;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.serialize.ThemeIO;
import com.ixledex.ui.widget.Button;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ThemeIOTest {

	@Test
	public void themeStyleReachesTheWidgetsNamingIt() throws Exception {
		final String xml = "<theme>"
			+ "<style name=\"button-default\">"
			+ "<field name=\"insets\" value=\"1,2,3,4\"/>"
			+ "<field name=\"minSize\" value=\"40,20\"/>"
			+ "</style>"
			+ "</theme>";
		final AssetManager assets = UI.createAssets();
		final Theme theme = new Theme();
		ThemeIO.read(new Stream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "test.theme.xml"), assets, theme);

		final Button button = new Button();
		button.update(new UI(theme, assets), 16);

		// The four numbers of insets land as top, left, bottom, right, in that order.
		assertEquals(1, button.getInsetsTop());
		assertEquals(2, button.getInsetsLeft());
		assertEquals(3, button.getInsetsBottom());
		assertEquals(4, button.getInsetsRight());
		assertEquals(40, button.getMinWidth());
		assertEquals(20, button.getMinHeight());
	}
}
