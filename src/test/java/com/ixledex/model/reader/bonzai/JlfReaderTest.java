/*
 * Writes a two-light set through JlfWriter into a temporary LZMA-compressed file and reads it back
 * with JlfReader on the same stream. It then checks that the light count, the global ambient
 * colour and every value set on the second light come back unchanged, including its disabled flag.
 */
package com.ixledex.model.reader.bonzai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixledex.io.ReaderSettings;
import com.ixledex.io.Stream;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.math.Color3;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.model.writer.WriterSettings;
import com.ixledex.model.writer.bonzai.JlfWriter;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JlfReaderTest
{
	/**
	 * JUnit gives each test a fresh folder under this rule and deletes it afterwards, so the
	 * written file never outlives the test.
	 */
	@Rule
	public final TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void lightSetReadsBackAsWritten() throws Exception
	{
		final Lights<Light> lights = Lights.create(2);
		lights.setAmbientGlobal(new Color3(0.1f, 0.2f, 0.3f));
		// Index 1 is the second light; light 0 keeps its defaults and is not checked.
		final Light spot = lights.getLight(1);
		spot.setDiffuse(new Color3(0.5f, 0.25f, 1));
		spot.setPositionOrDirection(new Vec4(1, 2, 3, 1));
		spot.setSpotCutoff(30);
		spot.setSpotDirection(new Vec3(0, -1, 0));
		spot.setLinearAttenuation(0.5f);
		spot.setEnabled(false);

		final WriterSettings out = new WriterSettings();
		out.stream = new Stream(new File(dir.getRoot(), "room.jlf").getPath());
		out.lzmaCompression = true;
		new JlfWriter().write(lights, out);
		// The reader is handed the very Stream object the writer used, so both sides point at the
		// same path.
		final Lights<Light> back = new JlfReader().read(new ReaderSettings(out.stream));

		assertEquals(2, back.getNumLights());
		assertEquals(new Color3(0.1f, 0.2f, 0.3f), back.getAmbientGlobal(new Color3()));
		final Light read = back.getLight(1);
		assertEquals(new Color3(0.5f, 0.25f, 1), read.getDiffuse());
		final Vec4 position = read.getPositionOrDirection();
		// A delta of 0 means the read floats must equal the written ones exactly, not just be
		// close.
		assertArrayEquals(new float[] { 1, 2, 3, 1 }, new float[] { position.x, position.y, position.z, position.w }, 0);
		assertEquals(30, read.getSpotCutoff(), 0);
		assertEquals(new Vec3(0, -1, 0), read.getSpotDirection());
		assertEquals(0.5f, read.getLinearAttenuation(), 0);
		assertFalse(read.isEnabled());
	}
}
