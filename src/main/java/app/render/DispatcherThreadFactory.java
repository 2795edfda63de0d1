/*
 * Creates daemon threads at normal priority, so they do not keep the JVM alive. Each thread is
 * named with a running counter.
 */
package app.render;

import java.util.concurrent.ThreadFactory;

public final class DispatcherThreadFactory implements ThreadFactory {
  private int threadCounter;

  @Override
  public final Thread newThread(Runnable runnable) {
    Thread thread = new Thread(runnable, "DispatcherThread-" + threadCounter++);
    thread.setDaemon(true);
    thread.setPriority(Thread.NORM_PRIORITY);
    return thread;
  }
}
