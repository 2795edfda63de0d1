/*
 * Runs the given WorkerDispatcher's dispatch loop on whichever thread executes it, so the
 * dispatcher can serve as a thread body.
 */
package app.render;

import com.ixledex.threading.WorkerDispatcher;

public final class DispatcherRunnable implements Runnable {
  private WorkerDispatcher dispatcher;

  public DispatcherRunnable(WorkerDispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }

  @Override
  public final void run() {
    WorkerDispatcher.dispatchLoop(dispatcher);
  }
}
