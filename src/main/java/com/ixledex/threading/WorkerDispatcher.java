package com.ixledex.threading;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.threading.Task.TaskState;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import app.render.DispatcherRunnable;
import app.render.DispatcherThreadFactory;

/**
 * IWorker that is optimized for load balancing. Tasks can have dependencies as other tasks within
 * the same dispatcher. A task is launched upon the internal thread pool only when all its
 * dependencies are available. Tasks have priorities in order to be launched in the right order. The
 * number of threads to launch must be provided.
 *
 */
public final class WorkerDispatcher implements IWorker {
	private static int instanceCount = 0;

	private final PriorityBlockingQueue<Task<?>> pending;
	private final Thread thread;
	private final ThreadPoolExecutor executor;

	private final ReentrantLock lock;
	private final Condition workAvailable;

	// Tasks taken out of pending that have not yet finished running on the pool.
	private final AtomicInteger inFlight = new AtomicInteger();

	private volatile boolean running = true;
	private volatile boolean paused = false;

	public WorkerDispatcher(int nb) {
		this(nb, "Dispatcher-" + (++instanceCount));
	}

	public WorkerDispatcher(int nb, String name) {
		pending = new PriorityBlockingQueue<>();
		lock = new ReentrantLock();
		workAvailable = lock.newCondition();

		// The dispatcher thread runs dispatchLoop(). As a daemon it does not keep the JVM alive.
		thread = new Thread(new DispatcherRunnable(this), name);
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY); // TODO Do something nicer than that
		thread.start();
		// Fixed pool of nb threads with an unbounded queue; nb must be at least 1 or this
		// constructor throws.
		executor = new ThreadPoolExecutor(nb, nb, 900L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new DispatcherThreadFactory());
	}

	/**
	 * After stop() the loop keeps draining pending, then shuts the pool and waits up to an hour
	 * for running tasks.
	 */
	public static void dispatchLoop(WorkerDispatcher d) {
		while(d.running || !d.pending.isEmpty()) {
			Task<?> next = null;
			if(!d.paused && !d.pending.isEmpty()) {
				// Check for a suitable task in queue
				Iterator<Task<?>> iter = d.pending.iterator();
				while(iter.hasNext()) {
					Task<?> t = iter.next();
					if(t.isDependenciesReady()) {
						next = t;
						d.inFlight.incrementAndGet();
						iter.remove();
						break;
					}
				}

				if(next != null) {
					final Task<?> task = next;
					d.executor.execute(new Runnable() {
						@Override
						public void run() {
							try { task.run(); } finally { d.inFlight.decrementAndGet(); }
						}
					});
				} else
					ParserUtils.yield();
			}

			/* Check that there's at least a task in queue.
			/  If not, or if paused, block thread. */
			d.lock.lock();
			try {
				// Checked under the lock that queue(), pause() and stop() signal on, so a wakeup
				// sent between check and await is not lost.
				if(d.running && (d.paused || d.pending.isEmpty()))
					try { d.workAvailable.await(); } catch(InterruptedException ex) { }
			} finally { d.lock.unlock(); }
		}

		d.executor.shutdown();
		try {
			d.executor.awaitTermination(3600, TimeUnit.SECONDS); // Way too long anyway
		} catch(InterruptedException ex) {
			Log.printStack(ex);
		}
	}

	@Override
	protected final void finalize() throws Throwable {
		stop();
		super.finalize();
	}

	@Override
	public final int getQueueSize() {
		return pending.size();
	}

	@Override
	public final boolean isQueueEmpty() {
		return pending.isEmpty();
	}

	@Override
	public final boolean isWorking() {
		// Counts only tasks handed to the pool; tasks still in pending are not included.
		return !executor.getQueue().isEmpty() || executor.getActiveCount() > 0;
	}

	@Override
	public final void pause(boolean pause) {
		lock.lock();
		try {
			paused = pause;
			workAvailable.signal();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public final boolean queue(Task<?> task) {
		if(!running)
			throw new IllegalStateException("Not running");
		// A Queued or Computing task is rejected so it never sits in two queues at once.
		if(task.isComputing())
			throw new IllegalArgumentException("Task is already computing");

		task.setState(TaskState.Queued);
		boolean r = pending.offer(task);
		if(r) {
			lock.lock();
			try {
				workAvailable.signal();
			} finally {
				lock.unlock();
			}
		}
		return r;
	}

	@Override
	public final void stop() {
		lock.lock();
		try {
			running = false;
			workAvailable.signal();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Blocks until the queue is empty and no task is currently computing.
	 */
	@Override
	public final void waitQueueEmpty() {
		for(;;) {
			// Polls every 200 ms; interrupts are ignored and waiting continues.
			if(isQueueEmpty() && inFlight.get() == 0 && !isWorking())
				break;
			try {
				Thread.sleep(200);
			} catch(InterruptedException ex) { };
		}
	}
}
