package com.ixledex.model.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixledex.animation.KeyFrame;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.ds3.Ds3Writer;

import java.io.File;

import org.junit.Test;

public class Ds3WriterTest
{
	@Test
	public void writes3dsWithKeyframesThatReadBack() throws Exception
	{
		final File dir = TestModel.tempDir("ds3w");
		final File out = new File(dir, "out/crate.3ds");
		new Ds3Writer().write(TestModel.build(dir), TestModel.writerSettings(out));

		final Model model = TestModel.read(out, true);
		TestModel.assertSameModel(model);
		assertNotNull(model.getAnimationContext().getAnimation());
		final KeyFrame<Transform> keys = Utils.getMesh(model, "box", 0).getTransforms();
		assertEquals(3, keys.size());
		// 3DS keys are numbered frames: the exporter writes each key's rank among the key times
		assertEquals(new Vec3(2, 0, 0), keys.getValueAt(2).getPosition(new Vec3()));
	}
}
