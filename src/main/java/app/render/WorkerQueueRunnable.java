/*
 * Runs the queue's internalRun on the executing thread, so a WorkerQueue can serve as a thread
 * body.
 */
package app.render;

import com.ixledex.threading.WorkerQueue;

public final class WorkerQueueRunnable implements Runnable {
  private WorkerQueue queue;

  public WorkerQueueRunnable(WorkerQueue queue) {
    this.queue = queue;
  }

  @Override
  public final void run() {
    queue.internalRun();
  }
}
