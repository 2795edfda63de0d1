/*
 * Before each test, writes the SkinnedArm model to a temporary JMF file; the tests then load it
 * through AssetManager on the engine's worker queue. The first test checks that two requests for
 * one path share one AsyncModel, that the library keeps the model while any use remains, and that
 * the file is read anew once every use is gone. The second test checks that two instances of one
 * loaded model get separate Model objects, each with its own animation time.
 */
package com.ixledex.model.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.SkinnedArm;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.bonzai.JmfWriter;
import com.ixledex.threading.WorkerQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Models loaded through an asset manager, kept in its model library while instances use them.
 */
public class ModelLibraryTest
{
	@Rule
	public final TemporaryFolder dir = new TemporaryFolder();

	private File file;

	@Before
	public void writeArm() throws Exception
	{
		// A worker already set on the engine is kept; only a missing one is created.
		if (IxleDex.get().getWorker() == null)
			IxleDex.get().setWorker(new WorkerQueue());
		file = new File(dir.getRoot(), "arm.jmf");
		final ModelWriterSettings settings = new ModelWriterSettings();
		settings.stream = new Stream(file.getPath());
		// The arm is built with its own asset manager, apart from the managers the tests load
		// with.
		new JmfWriter().write(SkinnedArm.build(AssetManager.create()), settings);
	}

	/** An instance of the model, as a component holds one: it keeps its own use of the model. */
	private static ModelInstance instance(AsyncModel model, List<ModelInstance> loaded)
	{
		final ModelInstance instance = new ModelInstance("arm");
		// instanciate takes the instance's own use of the model, and onLoad adds the instance to
		// loaded; the second test counts those entries after update.
		instance.instanciate(model);
		instance.onLoad(loaded::add);
		return instance;
	}

	@Test
	public void modelAskedForTwiceIsReadOnceAndDroppedOnceUnused() throws Exception
	{
		final AssetManager assets = AssetManager.create();
		final AsyncModel first = assets.loadModelAsync(SkinnedArm.settings(file));
		final AsyncModel second = assets.loadModelAsync(SkinnedArm.settings(file));
		// A second request for the same path returns the same AsyncModel, and the library holds
		// one entry, so the file is read once.
		assertSame(first, second);
		first.get();
		// Waiting until the worker queue is empty lets the load task finish before isLoaded and
		// the library size are checked.
		IxleDex.get().getWorker().waitQueueEmpty();
		assertTrue(first.isLoaded());
		assertEquals(1, assets.models.size());

		// two instances take their uses, then the loads let theirs go
		final List<ModelInstance> loaded = new ArrayList<ModelInstance>();
		final ModelInstance a = instance(first, loaded), b = instance(second, loaded);
		// Releasing both loads leaves only the two instances' uses, so destroy must still keep the
		// model.
		first.release();
		second.release();
		assets.destroy(null);
		assertEquals(1, assets.models.size());

		// The model leaves the library only after the last instance lets go: one destroyAsync
		// keeps it, and the second empties the library.
		a.destroyAsync();
		assets.destroy(null);
		assertEquals(1, assets.models.size());
		b.destroyAsync();
		assets.destroy(null);
		assertEquals(0, assets.models.size());
		// asked for again, it is read anew
		assertNotSame(first, assets.loadModelAsync(SkinnedArm.settings(file)));
	}

	@Test
	public void instancesOfOneModelAnimateEachOnItsOwn() throws Exception
	{
		final AssetManager assets = AssetManager.create();
		final AsyncModel arm = assets.loadModelAsync(SkinnedArm.settings(file));
		arm.get();
		IxleDex.get().getWorker().waitQueueEmpty();
		final List<ModelInstance> loaded = new ArrayList<ModelInstance>();
		final ModelInstance a = instance(arm, loaded), b = instance(arm, loaded);

		// After an update at 0, each instance has its model, and both onLoad callbacks have run,
		// so loaded holds two entries.
		a.update(0);
		b.update(0);
		assertEquals(2, loaded.size());
		final Model modelA = a.getInternalModelIfLoaded(), modelB = b.getInternalModelIfLoaded();
		assertNotSame(modelA, modelB);
		for (Model model : new Model[] { modelA, modelB })
			model.getAnimationContext().setAnimation(model.getAnimation("wave"));

		// the flag slides from x 3 to 5 in 2 seconds
		a.update(1000);
		// The flag moves one unit per second from x 3, so 1000 ms puts a at 4 and 500 ms puts b at
		// 3.5; the different positions show that each instance keeps its own time.
		b.update(500);
		assertEquals(new Vec3(4, 0, 0), Utils.getMesh(modelA, "flag", 0).getTransform().getPosition(new Vec3()));
		assertEquals(new Vec3(3.5f, 0, 0), Utils.getMesh(modelB, "flag", 0).getTransform().getPosition(new Vec3()));
	}
}
