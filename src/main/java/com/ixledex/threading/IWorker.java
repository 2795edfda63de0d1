/*
 * Common contract for task workers: queue tasks, pause or stop processing, report queue state, and
 * block until drained.
 */
package com.ixledex.threading;

/**
 * Wrapper interface for task workers.
 *
 */
public interface IWorker {
	public int getQueueSize();
	public boolean isQueueEmpty();
	public boolean isWorking();

	public void pause(boolean paused);
	public boolean queue(Task<?> task);

	public void stop();

	public void waitQueueEmpty();
}
