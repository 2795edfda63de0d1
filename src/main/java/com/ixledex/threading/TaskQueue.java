/*
 * Tracks a group of tasks handed to a worker so that a caller can block until all of them finish.
 * queue registers this object as each task's state listener and records the task. onStateChange
 * drops a task once it reaches Ready or Failed, and wakes waiters when none remain. waitQueueEmpty
 * waits on the lock's condition until the tracked set is empty.
 */
package com.ixledex.threading;

import com.ixledex.io.log.Log;
import com.ixledex.threading.Task.TaskState;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class TaskQueue<T> implements Task.StateChangeListener<T> {
	private final ConcurrentLinkedQueue<Task<T>> tasks = new ConcurrentLinkedQueue<Task<T>>();

	private final ReentrantLock lock = new ReentrantLock();
	private final Condition emptyCondition = lock.newCondition();

	public final int getNumTasks() {
		return tasks.size();
	}

	public final boolean isComputing() {
		return !tasks.isEmpty();
	}

	public final void onStateChange(Task<T> task, TaskState state) {
		if(state == TaskState.Ready || state == TaskState.Failed) {
			tasks.remove(task);
			if(!isComputing()) {
				lock.lock();
				try {
					emptyCondition.signalAll();
				} finally {
					lock.unlock();
				}
			}
		}
	}

	public final void queue(Task<T> task, IWorker q) {
		// A task already tracked is ignored, so it never gets a second listener registration or a
		// second queue entry.
		if(!tasks.contains(task)) {
			task.addStateChangeListener(this);
			tasks.offer(task);

			if(q != null)
				q.queue(task);

			else {
				// With no worker the task is not run here, so it is untracked at once only if it
				// has already finished.
				TaskState state = task.getState();
				if(state == TaskState.Ready || state == TaskState.Failed)
					tasks.remove(task);
			}
		}
	}

	public final void waitQueueEmpty() {
		while(isComputing()) {
			lock.lock();
			try {
				// Re-checked under the lock because the last task may finish between the loop test
				// and locking; the signal is also sent under the lock, so it cannot be missed.
				if(isComputing()) {
					try {
						emptyCondition.await();
					} catch(InterruptedException ex) {
						Log.printStack(ex);
					}
				}
			} finally {
				lock.unlock();
			}
		}
	}
}
