package com.ixledex.threading;

import com.ixledex.io.log.Log;
import com.ixledex.util.Sets;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base class for tasks executed by a worker, either a simple WorkerQueue or a more powerful and
 * multithreaded WorkerDispatcher.
 */
public abstract class Task<T> implements Comparable<Task<?>>, Runnable {
	public static interface StateChangeListener<T> {
		public void onStateChange(Task<T> task, TaskState state);
	}

	public static enum TaskState {
		Waiting, Queued, Computing, Ready, Failed;
	}

	private volatile TaskState state;
	private volatile Throwable exception;

	/**
	 * Concurrent set, because worker threads read dependencies while other threads may add or
	 * remove them.
	 */
	private final Set<Task<?>> dependencies = Sets.concurrent();
	private int priority = 0;

	private volatile T result = null;
	private volatile boolean invalidated = false;

	private final CopyOnWriteArraySet<StateChangeListener<T>> listeners = new CopyOnWriteArraySet<StateChangeListener<T>>();

	/**
	 * State starts null, so reset() moves it to Waiting.
	 */
	public Task() {
		reset();
	}

	/**
	 * A task may have dependencies, that is to say a number of other tasks must be taken care of
	 * before it can be. This can be added through this method, which makes the current task
	 * dependent on the task passed.
	 *
	 * @param task Task this one will be dependent on.
	 * @throws IllegalArgumentException If the task passed is this task.
	 */
	public final boolean addDependency(Task<?> task) throws IllegalArgumentException {
		if(task == this)
			throw new IllegalArgumentException();
		return dependencies.add(task);
	}

	public final void addStateChangeListener(StateChangeListener<T> listener) {
		listeners.add(listener);
	}

	@Override
	public int compareTo(Task<?> task) {
		int p1 = getPriority();
		int p2 = task.getPriority();
		return Integer.compare(p2, p1);
	}

	/**
	 * Retrieves the result of the task after it is marked as Ready (has been completed).
	 *
	 * @return The result of the task's process as a T.
	 * @throws IllegalStateException If the task isn't ready.
	 */
	public final synchronized T get() {
		if(state != TaskState.Ready)
			throw new IllegalStateException("Not ready");
		T r = result;
		setState(TaskState.Waiting);
		result = null;

		return r;
	}

	public final Task<?>[] getDependencies() {
		Task<?>[] tasks = new Task[dependencies.size()];
		dependencies.toArray(tasks);
		return tasks;
	}

	/**
	 * Retrieves the exception that made the task fail, if the task is marked as Failed.
	 *
	 * @return The throwable.
	 * @throws IllegalStateException If the task isn't failed or the exception couldn't be found.
	 */
	public final synchronized Throwable getException() {
		if(state != TaskState.Failed || exception == null)
			throw new IllegalStateException("Not failed");
		Throwable t = exception;
		setState(TaskState.Waiting);
		exception = null;

		return t;
	}

	public int getPriority() {
		return priority;
	}

	public final TaskState getState() {
		return state;
	}

	/**
	 * Sets the task's invalidated flag, which forces the process() method to be run again once it
	 * returns, then calls onInvalidate(). Return from the process() method as soon as possible.
	 */
	public void invalidate() {
		invalidated = true;
		onInvalidate();
	}

	public final boolean isComputing() {
		TaskState s = state;
		return s == TaskState.Queued || s == TaskState.Computing;
	}

	/**
	 * Ready when no dependency, at any depth, is Queued or Computing. Dependencies that are
	 * Waiting, Ready or Failed all count as ready.
	 */
	public final boolean isDependenciesReady() {
		if(dependencies.isEmpty())
			return true;
		for(Task<?> task : dependencies) {
			if(task.isComputing() || !task.isDependenciesReady())
				return false;
		}
		return true;
	}

	public final boolean isReady() {
		return state == TaskState.Ready;
	}

	public void onInvalidate() { };

	public void onStateChange(TaskState state) { };

	/**
	 * Retrieves the result of the task if the task is marked as Ready.
	 *
	 * @return The result.
	 * @throws IllegalStateException If the task isn't ready.
	 */
	public final synchronized T peek() {
		if(state != TaskState.Ready)
			throw new IllegalStateException("Not ready");

		return result;
	}

	public abstract T process() throws Throwable;

	public final void removeDependencies() {
		dependencies.clear();
	};

	public final boolean removeDependency(Task<?> task) {
		return dependencies.remove(task);
	}

	public final boolean removeStateChangeListener(StateChangeListener<T> listener) {
		return listeners.remove(listener);
	}

	/**
	 * Resets the task in order to make it able to process again, regardless of its previous state.
	 */
	public final void reset() {
		TaskState s = state;
		if(s == TaskState.Computing)
			invalidate(); // Manually partially reset for clean resetting
		else if(s != TaskState.Queued)
			setState(TaskState.Waiting);

		result = null;
		exception = null;
	}

	@Override
	public final void run() {
		if(!isReady()) {
			setState(TaskState.Computing);

			T tmpres = null;
			Throwable tmpex;
			boolean again;

			// Process again as long as the task got invalidated meanwhile
			do {
				try {
					tmpres = process();
					tmpex = null;
				} catch(Throwable ex) {
					tmpex = ex;
					tmpres = null;
					Log.printStack(tmpex);
				}
				// Only the last pass's result or exception is kept.
				again = invalidated;
				invalidated = false;
			} while(again);

			if(tmpex == null) {
				result = tmpres;
				setState(TaskState.Ready);
			} else {
				exception = tmpex;
				setState(TaskState.Failed);
			}
		}
	}

	public final void setPriority(int p) {
		priority = p;
	}

	/**
	 * Listeners fire only on an actual change, on the thread that made it, usually a worker
	 * thread.
	 */
	protected final void setState(TaskState s) {
		if(state != s) {
			state = s;
			onStateChange(s);

			if(!listeners.isEmpty())
				for(StateChangeListener<T> listener : listeners)
					listener.onStateChange(this, s);
		}
	}
}
