/*
 * Queues three tasks, chained by dependencies, on a three-worker dispatcher and checks they finish
 * load, then parse, then upload. It also checks that the last task returns its name. Each task
 * sleeps 20 ms before recording itself, so tasks running at once on the three workers would race
 * to record their names.
 */
package com.ixledex.threading;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class WorkerDispatcherTest
{
	private static Task<String> step(final String name, final List<String> order)
	{
		return new Task<String>() {
			@Override
			public String process() throws Throwable
			{
				Thread.sleep(20);
				order.add(name);
				return name;
			}
		};
	}

	@Test
	public void dependenciesRunFirst() throws Exception
	{
		// CopyOnWriteArrayList because worker threads append to it while the test thread later
		// reads it.
		List<String> order = new CopyOnWriteArrayList<String>();
		Task<String> load = step("load", order);
		Task<String> parse = step("parse", order);
		Task<String> upload = step("upload", order);
		parse.addDependency(load);
		upload.addDependency(parse);

		WorkerDispatcher dispatcher = new WorkerDispatcher(3);
		dispatcher.queue(load);
		dispatcher.queue(parse);
		dispatcher.queue(upload);
		// Polls every 10 ms for at most 500 rounds, about five seconds; if upload is never ready,
		// the order check below fails.
		for (int i = 0; i < 500 && !upload.isReady(); i++)
		{
			Thread.sleep(10);
		}
		dispatcher.stop();

		assertEquals(List.of("load", "parse", "upload"), order);
		assertEquals("upload", upload.get());
	}
}
