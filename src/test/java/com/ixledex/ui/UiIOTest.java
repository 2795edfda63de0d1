/*
 * Reads a small widget tree from ui_xml, with classIds that start with a dot, and checks the built
 * widgets, a field value set from the file, and the binding of an annotated field to the widget of
 * the same name.
 */
package com.ixledex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.io.Stream;
import com.ixledex.serialize.UiIO;
import com.ixledex.ui.widget.Button;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindToName;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UiIOTest {

	/**
	 * bindTo fills this field with the widget named in its BindToName, here the Button named ok.
	 */
	static final class Screen {
		@BindToName("ok")
		Button ok;
	}

	@Test
	public void readBuildsWidgetsAndBindsFields() throws Exception {
		final String xml = "<ui_xml>"
			+ "<widget classId=\".Panel\" name=\"root\">"
			+ "<layout classId=\".LinearLayout\"/>"
			+ "<widget classId=\".Button\" name=\"ok\"/>"
			+ "<widget classId=\".Label\" name=\"title\"><field name=\"text\" value=\"Hello\"/></widget>"
			+ "</widget>"
			+ "</ui_xml>";
		final Stream stream = new Stream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "test.ui.xml");

		final Widget root = UiIO.read(stream, UI.createAssets());

		assertTrue(root instanceof Panel);
		// The layout element becomes the panel's layout rather than a child, so only the Button
		// and the Label count.
		assertEquals(2, ((Panel) root).getNumWidgets());
		assertEquals("Hello", ((Label) root.find("title")).getText());

		final Screen screen = new Screen();
		root.bindTo(screen);
		// The bound field holds the very widget the tree holds, not a copy.
		assertSame(root.find("ok"), screen.ok);
	}
}
