package com.ixledex.io;

import app.render.CacheStreamCallback;
import com.ixledex.io.log.Log;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;
import com.ixledex.threading.WorkerDispatcher;
import com.ixledex.threading.WorkerQueue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide singleton, built on the first get() from the jouvieje.cache.* system properties.
 */
public final class Cache {
	public static final String CACHE_BASE_PROPERTY = "jouvieje.cache.base";
	public static final String CACHE_CLEAR_PROPERTY = "jouvieje.cache.clear";
	public static final String CACHE_EXPIRACY_PROPERTY = "jouvieje.cache.expiracy";
	public static final String CACHE_NAME_PROPERTY = "jouvieje.cache.name";
	public static final String CACHE_NUMRETRY_PROPERTY = "jouvieje.cache.numRetry";
	public static final String CACHE_NUMTHREADS_PROPERTY = "jouvieje.cache.numThreads";

	static {
		// Runs when this class is first loaded and installs the cache callback for all Stream
		// instances.
		Stream.setCacheStreamCallback(new CacheStreamCallback());
	}

	private static Cache instance = null;

	/**
	 * Task that fetches the content of a stream from the cache, or downloads it from
	 * the source and stores it in the cache directory.
	 */
	public final class AsyncStream extends Task<Stream> {
		private final Stream stream;

		private AsyncStream(final Stream stream) {
			this.stream = stream;
		}

		/**
		 * Downloads into the given file and returns the source timestamp read before any bytes are
		 * copied.
		 */
		private final long downloadTo(final Stream stream, final File file) throws FileNotFoundException, IOException {
			final InputStream input = stream.open();
			final long tmst = stream.getInputStreamTimeStamp();
			long contentLength = stream.getInputStreamSize();
			final boolean withContentLength = contentLength > 0;
			// Only sources that report a positive size count toward bytesToDownload; unknown sizes
			// only raise bytesDownloaded.
			if (withContentLength) bytesToDownload += contentLength;

			final OutputStream output = new FileOutputStream(file);

			final byte[] bytes = new byte[8192];
			long currentLength = 0;
			try {
				while (true) {
					final int length = input.read(bytes);
					if (length == -1) break;
					if (length > 0) {
						output.write(bytes, 0, length);
						bytesDownloaded += length;
						if (withContentLength) {
							currentLength += length;
							bytesToDownload -= length;
						}
					}
				}
			} finally {
				if (withContentLength) {
					// Cancels whatever was not read, so the counter nets to zero even when the
					// read fails. Example: size 1000 with 400 bytes read adds 1000, subtracts 400,
					// then adds 400 - 1000 = -600.
					bytesToDownload = bytesToDownload + currentLength - contentLength;
				}
				// Both are closed in the finally block, so a failed read still releases the source
				// and the partial file.
				stream.close();
				output.close();
			}
			return tmst;
		}

		@Override
		public final boolean equals(final Object object) {
			if (this == object) return true;
			if (object == null || getClass() != object.getClass()) return false;

			final AsyncStream asyncDownloader = (AsyncStream) object;
			return this.stream.equals(asyncDownloader.stream);
		}

		@Override
		public final int hashCode() {
			return this.stream.hashCode();
		}

		@Override
		public final Stream process() throws Throwable {
			final Cache cache = Cache.get();

			Stream cached;

			/* Copy the stream to not alter the original one */
			final Stream copy = this.stream.clone();

			/* Disable the cache callback on the copy */
			copy.removeCacheStreamCallback();

			/* Try to get from cache */
			cached = cache.getFromCache(copy);

			/* Check cache if cacheExpiracy is set to true */
			if (cache.isCacheExpiracy() && cached != null) {
				/* only if the stream isn't already checked as valid */
				if (!streamValid.contains(copy.getPath())) {
					/* Check cache validity */
					/* if cache and stream has the same timestamp, keep it, else delete cache */
					final long cacheTmst = new File(cached.getPath()).lastModified();
					// A timestamp of 0 means the fetch failed. The cached copy is then kept, so a
					// source that cannot be reached does not wipe the cache.
					final long realTmst = fetchTimeStamp(copy);
					// The path is marked valid, so the source is checked at most once per process
					// for each path.
					if (realTmst == 0 || cacheTmst == realTmst) {
						/* stream set as valid into cache */
						streamValid.add(copy.getPath());
					} else {
						/* delete cache */
						cache.invalidateCache(cached);
						// Forces the download branch below.
						cached = null;
					}
				}
			}

			/* cache not found or invalid */
			if (cached == null) {
				Log.printf("DL: %s [%s]\n", copy.getName(), //
						Thread.currentThread().getName());
				/* store the stream in cache */
				final File file = cache.requestCacheFileFor(copy);
				// The download goes to a .part file that is renamed only when complete, so an
				// interrupted download never shows up under the cache name.
				final long tmst = downloadTo(copy, file);
				cached = cache.storeInCache(copy, tmst, file);
			}
			return cached;
		}

		@Override
		public final String toString() {
			return this.stream.getPath();
		}
	}

	/**
	 * Utility method that fetch the timeStamp of the <code>Stream</code> specify as parameter<br/>
	 * 
	 * @param stream Stream to fetch timeStamp
	 * @return timeStamp, or 0 if fetch failed
	 */
	private static long fetchTimeStamp(final Stream stream) {
		// Every failure, including a refused connection, is swallowed and yields 0, which callers
		// treat as "cannot verify".
		long timeStamp = 0;
		try {
			stream.open(true);
			timeStamp = stream.getInputStreamTimeStamp();
		} catch (ConnectException e) {
			/* ignore */
		} catch (Exception e) {
			/* ignore */
		} finally {
			stream.close();
		}
		return timeStamp;
	}

	/**
	 * The actual cache directory.
	 */
	protected final File cacheDir;

	/**
	 * A default portion of the URL that can be used to store the file correctly in the cache and get it from
	 * the cache.
	 */
	protected final String cacheBase;

	/**
	 * Fetch all opened streams timeStamp and check them against timeStamp stored in cache.
	 * If the timeStamp of the source stream does not match the file stored in cach, the file is
	 * deleted from the cache and re-downloaded.
	 */
	protected final boolean cacheExpiracy;

	/**
	 * Number of download retries 
	 */
	public final int numRetries;

	/**
	 * Callback to resolve Stream in order to get it in cache.
	 */
	protected Finder.FinderCallback finderCallback;

	/**
	 * The amount of bytes downloaded by the Downloader thread.
	 */
	protected volatile long bytesDownloaded;

	/**
	 * The total number of bytes downloading.
	 */
	protected volatile long bytesToDownload;

	/**
	 * Async streams by stream.
	 */
	protected final HashMap<Stream, AsyncStream> asyncStreamMap;

	/**
	 * Keep track of valid streams
	 */
	protected final Set<String> streamValid;

	/**
	 * The Downloader thread.
	 */
	public final IWorker worker;

	private Cache(String cacheName, String cacheBase, final boolean cacheExpiracy, final int numThreads,
			final int numRetries) {
		/* Initialize the cache dir */
		String path = System.getProperty("java.io.tmpdir");
		// The cache lives in <java.io.tmpdir>/<cacheName>/.
		path += File.separator + cacheName + File.separator;
		this.cacheDir = new File(path);
		this.cacheDir.mkdirs();

		// Lowercased here, and getCacheFile compares it against a lowercased path, so base
		// matching ignores case.
		this.cacheBase = cacheBase.toLowerCase();
		this.cacheExpiracy = cacheExpiracy;
		this.numRetries = numRetries;
		this.finderCallback = null;
		this.bytesDownloaded = 0L;
		this.bytesToDownload = 0L;
		this.asyncStreamMap = new HashMap<Stream, AsyncStream>();
		// Synchronized because AsyncStream tasks may run on several download threads at once.
		this.streamValid = Collections.synchronizedSet(new HashSet<String>());
		/* Create the Downloader thread */
		if (numThreads > 0) {
			this.worker = new WorkerDispatcher(numThreads, "DownloadThread");
		} else {
			this.worker = new WorkerQueue("DownloadThread");
		}
	}

	/**
	 * Util method that use the finderCallback if set
	 * 
	 * @param stream Stream to find
	 * @return Found stream, if not found, return Stream as parameter
	 */
	private final Stream applyFinder(Stream stream) {
		if (this.finderCallback != null) {
			stream = this.finderCallback.find(stream);
		}
		return stream;
	}

	private final File getPartFile(final Stream stream) {
		// The name comes from the path's hashCode; for example, path "a" gives 97.part. Paths with
		// equal hashes share one .part file.
		final int hash = stream.getPath().hashCode();
		return new File(this.cacheDir, String.valueOf(hash) + ".part");
	}

	private final void deleteRecursively(final File dir) {
		// Deletes depth-first so each directory is empty before its own delete. The directory
		// passed in is itself kept.
		for (final File file : dir.listFiles()) {
			if (file.isDirectory()) {
				deleteRecursively(file);
			}
			file.delete();
		}
	}

	/**
	 * Converts an <code>URL</code> to an relative <code>File</code>.
	 * 
	 * @param stream Stream to convert
	 * @return New file if cacheBase has been set, else expected file
	 */
	private final File getCacheFile(final Stream stream) {
		// Mirrors the part of the location that follows the first match of cacheBase under
		// cacheDir. With no base, or no match, the file goes directly into cacheDir.
		String path = stream.getLocation();
		String relative = "";

		if (this.cacheBase.length() > 0) {
			final String base = this.cacheBase;
			final String pathCompare = path.toLowerCase();
			final int baseStart = pathCompare.indexOf(base);

			if (baseStart != -1) {
				relative = path.substring(baseStart + base.length());
				relative.replace("/", File.separator);

				if (relative.length() > 0 && !relative.endsWith(File.separator)) {
					relative += File.separator;
				}
			}
		}
		return new File(this.cacheDir, relative + stream.getExpectedName());
	}

	/**
	 * The properties are read only on the first call. A non-numeric thread or retry count throws
	 * NumberFormatException.
	 */
	public static Cache get() {
		if (instance == null) {
			/* Customizing the cache via system properties. */
			final String cacheName = System.getProperty(Cache.CACHE_NAME_PROPERTY, "ixledex_cache");
			final String cacheBase = System.getProperty(Cache.CACHE_BASE_PROPERTY, "");
			final boolean cacheExpiracy = Boolean.valueOf(System.getProperty(Cache.CACHE_EXPIRACY_PROPERTY, Boolean.TRUE
					.toString()));
			final int numThreads = Integer.valueOf(System.getProperty(Cache.CACHE_NUMTHREADS_PROPERTY, "1"));
			final int numRetries = Integer.valueOf(System.getProperty(Cache.CACHE_NUMRETRY_PROPERTY, "1"));

			instance = new Cache(cacheName, cacheBase, cacheExpiracy, numThreads, numRetries);

			/* Check we should manually clear the cache or not */
			final boolean cacheClear = Boolean.valueOf(System.getProperty(Cache.CACHE_CLEAR_PROPERTY, Boolean.FALSE
					.toString()));
			if (cacheClear) {
				instance.clear();
			}
		}
		return instance;
	}

	/**
	 * Deletes the content of the cache folder and all sub directories.
	 */
	public final void clear() {
		this.deleteRecursively(this.cacheDir);
	}

	@Override
	protected final void finalize() throws Throwable {
		this.worker.stop();
		super.finalize();
	}

	/**
	 * Get a AsyncStream depending on the Stream that fetch content of URL
	 * 
	 * @param stream Stream to get
	 * @return The stream downloader
	 */
	public final AsyncStream get(final Stream stream) {
		// The finder runs before the lookup, so the key is the resolved stream and equal requests
		// share one AsyncStream.
		final Stream stream2 = applyFinder(stream);
		synchronized (this.asyncStreamMap) {
			AsyncStream asyncDownloader = this.asyncStreamMap.get(stream2);
			if (asyncDownloader == null) {
				asyncDownloader = new AsyncStream(stream2);
				this.asyncStreamMap.put(stream2, asyncDownloader);
			}
			return asyncDownloader;
		}
	}

	/**
	 * Tries to load a file from cache.
	 * 
	 * @return Return a stream into cache if founded, else null
	 */
	protected final Stream getFromCache(final Stream stream) {
		Stream fromCache = null;

		final File cacheFile = getCacheFile(stream);
		if (cacheFile.exists()) {
			fromCache = new Stream(cacheFile.getAbsolutePath());
			// The callback is removed so reading the cached file does not route back into the
			// cache.
			fromCache.removeCacheStreamCallback();
		}

		return fromCache;
	}

	/**
	 * Returns the number of bytes downloaded.
	 * 
	 * @return Current number of downloaded bytes
	 */
	public final long getNumBytesDownloaded() {
		return this.bytesDownloaded;
	}

	/**
	 * Returns the number of bytes to download.
	 * 
	 * @return Current number of bytes to download
	 */
	public final long getNumBytesToDownload() {
		return this.bytesToDownload;
	}

	public final int getQueueSize() {
		return this.worker.getQueueSize();
	}

	/**
	 * Deletes the file at the path of the stream.
	 * 
	 * @return true if the file could be deleted, otherwise false
	 */
	protected final boolean invalidateCache(final Stream stream) {
		final String streamPath = stream.getPath();
		return (new File(streamPath).delete());
	}

	public final boolean isCacheExpiracy() {
		return this.cacheExpiracy;
	}

	public final boolean isQueueEmpty() {
		return this.worker.isQueueEmpty();
	}

	/**
	 * Indicates whether the downloader thread is currently working (busy) or not.
	 * 
	 * @return Indicates whether the downloader thread is currently working (busy) or not
	 */
	public final boolean isWorking() {
		return this.worker.isWorking();
	}

	/**
	 * Add a download job into the downloader queue.
	 * @param stream A stream to download 
	 * @return The corresponding background stream downloader
	 */
	public final AsyncStream queue(Stream stream) {
		stream = applyFinder(stream);
		final AsyncStream asyncDownloader = get(stream);
		queue(asyncDownloader);
		return asyncDownloader;
	}

	/**
	 * Add a download job into the downloader queue.
	 * @param asyncDownloader Background stream downloader
	 * @return Indicates whether the downloader has been queued properly or not (because already being executed)
	 */
	public final boolean queue(final AsyncStream asyncDownloader) {
		// Returns false without queuing when the task is already computing.
		return asyncDownloader.isComputing() ? false : this.worker.queue(asyncDownloader);
	}

	/**
	 * Returns the .part file in the cache directory to download the stream into,
	 * deleting any previous one.
	 * 
	 * @param stream Stream to store in cache
	 * @return Destination file in cache
	 */
	protected final File requestCacheFileFor(final Stream stream) {
		final File partFile = getPartFile(stream);
		if (partFile.exists()) {
			partFile.delete();
		}

		return partFile;
	}

	/**
	 * Defines a callback to resolve Stream in order to get it in cache.<br/>
	 * Return the previous FinderCallback (<code>null</code> if the previous was null).
	 * 
	 * @param newFinderCallback callback to resolve Stream in order to get it in cache.
	 * @return Previous <code>FinderCallback</code> setted
	 */
	public final Finder.FinderCallback setFinderCallback(final Finder.FinderCallback newFinderCallback) {
		final Finder.FinderCallback oldFinderCallback = this.finderCallback;
		this.finderCallback = newFinderCallback;
		return oldFinderCallback;
	}

	/**
	 * Moves the downloaded .part file to its place in the cache directory.
	 * 
	 * @param stream Input stream
	 * @param timeStamp Last modification date to set, or -1 to leave it
	 * @param file Downloaded .part file of the stream
	 * @return Stream on the cached file
	 */
	protected final Stream storeInCache(final Stream stream, final long timeStamp, final File file) {
		final File partFile = getPartFile(stream);
		// Only this stream's own .part file may be moved into the cache.
		if (partFile.compareTo(file) != 0) {
			throw new IllegalArgumentException("File did not match the stream to cache.");
		}
		final File cacheFile = this.getCacheFile(stream);
		/* Clear the cache if there is an existing file with same name */
		if (cacheFile.exists()) {
			// The old file is deleted first because renameTo can fail when the target already
			// exists.
			cacheFile.delete();
		}
		// create the directory hierarchy if necessary
		cacheFile.getParentFile().mkdirs();
		/* Move the file to the cache (this file is complete) */
		if (!file.renameTo(cacheFile)) {
			throw new RuntimeException("Fail to store in cache: " + file + " in " + cacheFile);
		}
		/* Set last modification date */
		if (timeStamp != -1) {
			// The source timestamp stored here is what the expiracy check compares with the file's
			// lastModified.
			cacheFile.setLastModified(timeStamp);
		}
		return new Stream(cacheFile.getAbsolutePath());
	}
}
