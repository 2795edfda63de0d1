/*
 * Checks that a LoaderLoop runs GLAction objects queued before and after start in order on its own
 * thread, each given the API that the loopable's onStart returned. It also checks that an action
 * that throws does not stop the ones after it, and that stop ends the loop by calling onEnd on
 * that thread. Every callback appends to the shared seen list, and the ended latch lets the test
 * wait for onEnd before reading that list.
 */
package com.ixledex.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.opengl.helper.GLAction;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The loop the Android loader context (EglLoaderContext) runs; its EGL half needs a device, so
 * the context here only names the API its actions get.
 */
public class LoaderLoopTest
{
	/**
	 * Filled on the loader thread and read on the test thread; a copy-on-write list lets both
	 * touch it without locking.
	 */
	private final List<String> seen = new CopyOnWriteArrayList<String>();
	private final CountDownLatch ended = new CountDownLatch(1);
	private final IGLApi api = new IGLApi()
	{
		@Override public IGL getGL() { return null; }
		@Override public IGLContext getGLContext() { return null; }
		@Override public com.ixledex.scene.ISceneTarget getSceneTarget() { return null; }
	};

	private final LoaderLoop loop = new LoaderLoop(new LoaderLoop.ILoopable()
	{
		@Override
		public IGLApi onStart()
		{
			seen.add("start");
			return api;
		}

		@Override
		public void onEnd()
		{
			seen.add("end on loader thread " + LoaderLoop.isCurrentThread());
			ended.countDown();
		}
	});

	/**
	 * Records its name, plus markers for whether it got the loop's API and ran on the loader
	 * thread; with fail set it throws only after recording, so its entry still appears.
	 */
	private GLAction action(final String name, final boolean fail)
	{
		return new GLAction()
		{
			@Override
			public void runInGLContext(IGLApi context)
			{
				seen.add(name + (context == api ? " with the context's API" : "") + (LoaderLoop.isCurrentThread() ? " on loader thread" : ""));
				if (fail)
					throw new IllegalStateException(name);
			}
		};
	}

	@Test
	public void queuedActionsRunInOrderOnTheLoaderThreadUntilStopped() throws Exception
	{
		final CountDownLatch done = new CountDownLatch(1);
		loop.runInGLContext(action("upload a", false));
		// Upload a was queued before start, so its place first in seen shows that actions given to
		// a stopped loop are kept and run once it starts.
		loop.start();
		loop.runInGLContext(action("upload b", true));
		loop.runInGLContext(action("upload c", false));
		// This last action only counts down, so once done is released the three uploads queued
		// ahead of it have already run.
		loop.runInGLContext(new GLAction()
		{
			@Override public void runInGLContext(IGLApi context) { done.countDown(); }
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertTrue(loop.isRunning());
		assertFalse(LoaderLoop.isCurrentThread());

		loop.stop();
		assertTrue(ended.await(10, TimeUnit.SECONDS));
		assertFalse(loop.isRunning());
		// a failing action is logged and the next one runs
		assertEquals(Arrays.asList("start", "upload a with the context's API on loader thread", "upload b with the context's API on loader thread",
			"upload c with the context's API on loader thread", "end on loader thread true"), seen);
	}
}
