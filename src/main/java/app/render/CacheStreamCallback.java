package app.render;

import com.ixledex.io.Cache;
import com.ixledex.io.IStreamCallback;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.threading.TaskQueue;

import java.io.File;

/**
 * Stream callback for the {@link Cache}. Streams that are neither a resource nor a local file are
 * fetched through the cache, retrying up to the cache's number of retries.
 */
public final class CacheStreamCallback implements IStreamCallback {
  @Override
  public final Stream open(StreamOpenState state, Stream stream) {
    // Only Opening is handled. Every other state returns the stream unchanged.
    switch (state) {
      case Opening:
        // Only paths that are neither a classpath resource nor an existing file are fetched
        // through the cache.
        if (getClass().getResource(stream.getPath()) == null
            && !new File(stream.getPath()).exists()) {

          Cache cache = Cache.get();
          Cache.AsyncStream task = cache.get(stream);

          int retry = 0;
          // The loop runs numRetries + 1 times. For example, numRetries 2 allows up to three
          // attempts.
          for (; retry <= cache.numRetries; ++retry) {
            if (!task.isComputing()) {
              TaskQueue<Stream> queue = new TaskQueue<>();
              queue.queue(task, cache.worker);
              // This blocks until the cache worker has finished the queued task.
              queue.waitQueueEmpty();
            } else {
              // task is already running: yield instead of spinning
              ParserUtils.yield();
            }

            if (task.isReady()) {
              stream = task.get();
              break;
            }
          }
          // retry exceeds numRetries only when the loop ended without a break. The original stream
          // is then returned unchanged.
          if (retry > cache.numRetries) {
            Log.printf("Cache: Stream not found %s\n", stream);
          }
        }

        break;
    }

    return stream;
  }

  @Override
  public final void close(StreamCloseState state, Stream stream) {}
}
