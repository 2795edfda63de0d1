package com.ixledex.io;

import java.util.HashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Resolves names first as given, then through the registered callbacks. The callback set is
 * guarded by a read/write lock.
 */
public class Finder {
	public static interface FinderCallback {
		/**
		 * Resolve a Stream to the one this callback provides
		 * @param stream Stream to resolve
		 * @return Resolved stream
		 */
		public Stream find(Stream stream);
	}

	static final class FolderFinderCallback implements FinderCallback {
		protected final String folder;

		FolderFinderCallback(final String folder) {
			this.folder = folder;
		}

		@Override
		public final boolean equals(final Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			final FolderFinderCallback folderCallback = (FolderFinderCallback) o;

			return this.folder.equals(folderCallback.folder);
		}

		@Override
		public final Stream find(final Stream stream) {
			return new Stream(this.folder, stream.getPath());
		}

		@Override
		public final int hashCode() {
			return this.folder.hashCode();
		}
	}

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	private final HashSet<FinderCallback> callbacks;

	protected IStreamCallback streamCallback;

	public Finder() {
		this.callbacks = new HashSet<FinderCallback>();
	}

	/**
	 * Add a FinderCallback to stream finder
	 */
	public boolean addCallback(final FinderCallback callback) {
		this.lock.writeLock().lock();
		try {
			return this.callbacks.add(callback);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Add a root folder to find a file by its relative path
	 */
	public boolean addFolder(final String folder) {
		// These prefixes are stripped before storing, so removeFolder must be given the stripped
		// name.
		final String folderName = folder.replace("zip:", "").replace("gz:", "").replace("lzma:", "");
		return addCallback(new FolderFinderCallback(folderName));
	}

	/**
	 * Find a <code>Stream</code> from an URL or file name.
	 * @return Found stream, or null if none exists
	 */
	public Stream find(final String url) {
		Stream result = null;

		// Callbacks are tried only when the name does not exist as given. HashSet order is
		// unspecified, so when several callbacks match, which one wins is not fixed.
		final Stream stream = new Stream(url);
		if (stream.exists()) {
			result = stream;
		} else {
			this.lock.readLock().lock();
			try {
				for (final FinderCallback callback : this.callbacks) {
					result = callback.find(stream);

					/* A special Stream may be used instead of the one found */
					if (this.streamCallback != null) result.addStreamCallback(this.streamCallback);

					if (result.exists()) {
						if (result.getRealStream() != null) result = result.getRealStream();
						break;
					}
					result = null;
				}
			} finally {
				this.lock.readLock().unlock();
			}
		}
		return result;
	}

	public IStreamCallback getStreamCallback() {
		return this.streamCallback;
	}

	/**
	 * Remove a FolderFinderCallback from stream finder
	 */
	public boolean removeFolder(final String folderName) {
		FolderFinderCallback callback = null;
		this.lock.readLock().lock();
		try {
			for (final FinderCallback cb : this.callbacks) {
				if (cb instanceof FolderFinderCallback) {
					callback = (FolderFinderCallback) cb;
					if (callback.folder.equals(folderName)) {
						break;
					}
					callback = null;
				}
			}
		} finally {
			this.lock.readLock().unlock();
		}
		// The lookup and the removal take separate locks. A concurrent removal in between makes
		// this return false.
		boolean result = (callback != null);
		if (result) {
			result &= removedCallback(callback);
		}
		return result;
	}

	/**
	 * Remove a FinderCallback from stream finder
	 */
	public boolean removedCallback(final FinderCallback callback) {
		this.lock.writeLock().lock();
		try {
			return this.callbacks.remove(callback);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	public void setStreamCallback(final IStreamCallback streamCallback) {
		this.streamCallback = streamCallback;
	}
}
