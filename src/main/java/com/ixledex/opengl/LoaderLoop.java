package com.ixledex.opengl;

import com.ixledex.io.log.Log;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.helper.GLAction;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs queued GLAction items one at a time on a single background thread, using the IGLApi
 * returned by onStart.
 */
public final class LoaderLoop {
   private final ConcurrentLinkedQueue<GLAction> actionQueue;
   private final ILoopable loopable;
   private volatile LoaderThread thread;

   public LoaderLoop(ILoopable loopable) {
      if(loopable == null) {
         throw new IllegalArgumentException();
      } else {
         this.loopable = loopable;
         this.actionQueue = new ConcurrentLinkedQueue<GLAction>();
      }
   }

   /**
    * True on any LoaderThread, not just this loop's.
    */
   public static final boolean isCurrentThread() {
      boolean result;
      if(Thread.currentThread().getClass() == LoaderThread.class) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean isRunning() {
      LoaderLoop.LoaderThread current = this.thread;
      boolean result;
      if(current != null && current.running) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final void runInGLContext(GLAction action) {
      // The worker checks emptiness and waits while holding the queue lock, so this notify cannot
      // arrive between its check and its wait.
      this.actionQueue.add(action);
      synchronized(this.actionQueue) {
         this.actionQueue.notify();
      }
   }

   public final void start() {
      if(this.thread == null) {
         this.thread = new LoaderThread();
         this.thread.start();
      }

   }

   public final void stop() {
      if(this.thread != null) {
         // Clearing the field lets start() create a new thread. The old thread finishes its
         // current action, then exits on the next check; actions still queued stay unrun.
         this.thread.running = false;
         this.thread = null;
         synchronized(this.actionQueue) {
            this.actionQueue.notify();
         }
      }

   }

   public interface ILoopable {
      void onEnd();

      IGLApi onStart();
   }

   final class LoaderThread extends Thread {
      private LoaderLoop loader;
      volatile boolean   running = true;

      public LoaderThread() {
         super("LoaderLoopThread");
         this.loader = LoaderLoop.this;
         // Lowest priority and daemon, so this thread never keeps the JVM alive.
         this.setPriority(Thread.MIN_PRIORITY);
         this.setDaemon(true);
      }

      @Override
      public final void run() {
         try {
            IGLApi cont = this.loader.loopable.onStart();

            while(true) {
               if(this.running && !this.loader.actionQueue.isEmpty()) {
                  try {
                     this.loader.actionQueue.poll().runInGLContext(cont);
                  } catch (Throwable e) {
                     // A failing action is logged and the loop moves on to the next one.
                     Log.printStack(e);
                  }

                  // Pooled buffers are reset after every action.
                  BufferPool.rewind();
               } else if(this.running && this.loader.actionQueue.isEmpty()) {
                  // sleep until an action is queued or the loop is stopped
                  synchronized(this.loader.actionQueue) {
                     if(this.running && this.loader.actionQueue.isEmpty()) {
                        try {
                           this.loader.actionQueue.wait();
                        } catch (InterruptedException e) {
                           Log.printStack(e);
                           // An interrupt ends the loop for good.
                           break;
                        }
                     }
                  }
               }

               if(!this.running) {
                  return;
               }
            }
         } finally {
            // onEnd runs on this thread on every exit, including when onStart throws.
            this.running = false;
            this.loader.loopable.onEnd();
         }

      }
   }
}
