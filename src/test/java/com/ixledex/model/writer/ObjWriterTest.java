package com.ixledex.model.writer;

import static org.junit.Assert.assertTrue;

import com.ixledex.model.writer.obj.ObjWriter;

import java.io.File;

import org.junit.Test;

public class ObjWriterTest
{
	@Test
	public void writesObjAndMtlThatReadBack() throws Exception
	{
		final File dir = TestModel.tempDir("objw");
		final File out = new File(dir, "out/crate.obj");
		out.getParentFile().mkdirs();
		new ObjWriter().write(TestModel.build(dir), TestModel.writerSettings(out));

		assertTrue(new File(dir, "out/crate.mtl").exists());
		assertTrue(new File(dir, "out/" + TestModel.TEXTURE).exists());
		TestModel.assertSameModel(TestModel.read(out, false));
	}
}
