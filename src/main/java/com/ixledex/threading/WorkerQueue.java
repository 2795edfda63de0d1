package com.ixledex.threading;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.threading.Task.TaskState;

import java.util.concurrent.CopyOnWriteArraySet;

import app.render.WorkerQueueRunnable;

/**
 * Simple IWorker implementation that handles a queue.
 *
 */
public final class WorkerQueue implements IWorker {
	private static int instanceCount = 0;

	private volatile boolean working;
	private volatile boolean paused;
	private volatile boolean running = true;

	private final CopyOnWriteArraySet<Task<?>> tasks = new CopyOnWriteArraySet<Task<?>>();

	private final Thread thread;

	public WorkerQueue() {
		this("WorkerQueue-" + (++instanceCount));
	}

	public WorkerQueue(String name) {
		this(name, Thread.NORM_PRIORITY);
	}

	public WorkerQueue(String name, int priority) {
		thread = new Thread(new WorkerQueueRunnable(this), name);
		thread.setDaemon(true);
		thread.setPriority(priority);
		thread.start();
	}

	@Override
	protected final void finalize() throws Throwable {
		stop();
		super.finalize();
	}

	@Override
	public final int getQueueSize() {
		return tasks.size();
	}

	/**
	 * Runs on the worker thread, executing tasks one at a time; after stop() it keeps going until
	 * the set is empty.
	 */
	public final void internalRun() {
		// Execute the queue
		while(running || !tasks.isEmpty()) {
			int processed = 0;

			// Iterates a snapshot, so removing inside the loop is allowed, and tasks queued
			// meanwhile are seen on the next pass.
			for(Task<?> task : tasks) {
				if(paused)
					break;

				if(task.isDependenciesReady()) {
					// Working is set before the removal, so waitQueueEmpty() never sees an empty set
					// while idle; removed before running, so getQueueSize() excludes it.
					working = true;
					tasks.remove(task);

					// Execute while following the given contract
					try {
						task.run();
					} catch(Throwable ex) {
						Log.printStack(ex);
					}
					working = false;

					// Wakes threads waiting on the task's monitor once it has run, whether it
					// succeeded or failed.
					synchronized(task) {
						task.notifyAll();
						processed++;
					}
				}
			}

			// Tasks remain but none had ready dependencies; completion is not signalled, so yield
			// and poll.
			if(processed == 0 && !tasks.isEmpty() && !paused) {
				// Only yield if a queue is available and we aren't already paused
				ParserUtils.yield();
			}

			// Block the thread while nothing has been queued
			synchronized(thread) {
				// Checked under the same monitor that queue(), pause() and stop() notify on, so a
				// wakeup is not missed.
				if(running && (paused || tasks.isEmpty())) {
					try {
						thread.wait();
					} catch(InterruptedException ex) { }
				}
			}
		}
	}

	@Override
	public final boolean isQueueEmpty() {
		return tasks.isEmpty();
	}

	@Override
	public final boolean isWorking() {
		return working;
	}

	@Override
	public final void pause(boolean pause) {
		synchronized(thread) {
			paused = pause;
			thread.notifyAll();
		}
	}

	@Override
	public final boolean queue(Task<?> task) {
		if(!running)
			throw new IllegalStateException("Not running");
		if(task.isComputing())
			throw new IllegalArgumentException("Task is already computing");

		task.setState(TaskState.Queued);
		boolean nv = tasks.add(task);
		if(nv) {
			synchronized(thread) {
				thread.notifyAll();
			}
		}
		return nv;
	}

	@Override
	public final void stop() {
		synchronized(thread) {
			running = false;
			thread.notifyAll();
		}
	}

	/**
	 * Blocks until the queue is empty and no task is currently computing.
	 */
	@Override
	public final void waitQueueEmpty() {
		for(;;) {
			if(isQueueEmpty() && !isWorking())
				break;
			// Polls every 200 ms; interrupts are ignored and waiting continues.
			try {
				Thread.sleep(200);
			} catch(InterruptedException ex) { };
		}
	}
}
