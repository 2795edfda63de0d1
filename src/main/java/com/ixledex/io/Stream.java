/*
 * Wraps a path string and opens it lazily as an input stream. It asks the registered callbacks
 * first, then the Protocols registry, and callbacks may substitute another Stream or supply data
 * when nothing is found. open must come before readFully, copy and the getInputStream accessors;
 * close releases the stream, notifies callbacks and resets size, position, timestamp and name to
 * -1 or null. A static callback set through setCacheStreamCallback is attached to every Stream
 * built afterwards, and a static flag decides whether opened streams are wrapped to count their
 * position. Static helpers handle path separators and byte copying.
 */
package com.ixledex.io;

import com.ixledex.io.IStreamCallback.StreamCloseState;
import com.ixledex.io.IStreamCallback.StreamOpenState;
import com.ixledex.io.Protocols.Protocol;
import com.ixledex.io.Protocols.ProtocolStream;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;

import app.render.CountingInputStream;

public final class Stream {

	public static final String LINE_SEPARATOR;
	/**
	 * When true, open() and open(boolean) wrap each newly opened stream in a CountingInputStream.
	 */
	private static boolean trackStreamPosition;
	/**
	 * The constructor attaches this to each new Stream, so changing it leaves the callback lists
	 * of existing Streams untouched.
	 */
	private static IStreamCallback cacheStreamCallback;

	/**
	 * Stream that supplied the data on the last successful open when it differs from this one;
	 * open sets it to null when this stream's own path supplied the data or the open failed.
	 */
	private Stream realStream;
	/**
	 * Non-null while open, and may be a CountingInputStream wrapping the real source.
	 */
	private InputStream stream;
	/**
	 * Size, position and timestamp use -1 for unknown or closed.
	 */
	private long inputStreamSize;
	/**
	 * Written through the static setPosition as well as by open and close.
	 */
	private volatile long inputStreamPosition;
	private long inputStreamTimeStamp;
	private String inputStreamName;
	private final String path;
	/**
	 * Consulted in list order during open (Opening, NotFound, then Opened or OpenFailed) and again
	 * on close.
	 */
	private final Array<IStreamCallback> callbacks;

	static {
		LINE_SEPARATOR = System.getProperty("line.separator"); //$NON-NLS-1$
		cacheStreamCallback = null;
		trackStreamPosition = false;
	}

	/**
	 * A non-null p_stream becomes the open stream directly, so open returns it unchanged and no
	 * callbacks or protocols are consulted.
	 */
	public Stream(InputStream p_stream, String p_path) {
		stream = p_stream;
		inputStreamSize = -1;
		inputStreamPosition = -1;
		inputStreamTimeStamp = -1;
		inputStreamName = null;

		path = p_path;
		callbacks = new Array<>();
		if (cacheStreamCallback != null) {
			addStreamCallback(cacheStreamCallback);
		}
	}

	public Stream(String p_path) {
		this((InputStream) null, p_path);
	}

	public Stream(String p_path, String p_name) {
		// Joins directory and name with one separator between them, e.g. ("a/dir", "/f.txt") gives
		// "a/dir/f.txt".
		this(appendsSeparator(p_path) + removeFirstSeparator(p_name));
	}

	public static long getPosition(final Stream stream) {
		return stream.inputStreamPosition;
	}

	public static void setPosition(final Stream stream, final long position) {
		stream.inputStreamPosition = position;
	}

	/**
	 * Adds a trailing separator of the kind the path already uses: '/' if present, else '\', else
	 * the platform separator. Empty strings and paths already ending in either separator come back
	 * unchanged; e.g. "C:\data" becomes "C:\data\".
	 */
	public static String appendsSeparator(String location) {
		if (location.length() > 0 && !location.endsWith("/") && !location.endsWith("\\")) {
			if (location.indexOf("/") >= 0) {
				location += "/";
			} else if (location.indexOf("\\") >= 0) {
				location += "\\";
			} else {
				location += File.separator;
			}
		}
		return location;
	}

	/**
	 * Copies through FileChannel.transferFrom, looping because one call may move fewer bytes than
	 * asked; a directory target receives a file with the source's name. Errors while closing are
	 * swallowed, and the source's modification time is applied after both files are closed.
	 */
	public static void copy(final File source, File target) throws FileNotFoundException, IOException {
		if (target.isDirectory()) {
			target = new File(target, source.getName());
		}

		final FileInputStream fis = new FileInputStream(source);
		final FileOutputStream fos = new FileOutputStream(target);
		final FileChannel inChannel = fis.getChannel();
		final FileChannel outChannel = fos.getChannel();
		try {
			long offset = 0;
			final long size = source.length();
			while (offset < size) {
				offset += outChannel.transferFrom(inChannel, offset, size - offset);
			}
		} finally {
			try {
				outChannel.close();
				fos.close();
			} catch (final Throwable ignore) {
			}

			try {
				inChannel.close();
				fis.close();
			} catch (final Throwable ignore) {
			}
		}

		target.setLastModified(source.lastModified());
	}

	/**
	 * Pumps bytes through a 128 KiB buffer until end of stream; neither stream is closed, so the
	 * caller owns both.
	 */
	public static void copy(final InputStream is, final OutputStream os) throws IOException {
		final byte[] BUFFER = new byte[1024 * 128];
		int numberOfBytes;
		while ((numberOfBytes = is.read(BUFFER)) != -1) {
			if (numberOfBytes > 0) {
				os.write(BUFFER, 0, numberOfBytes);
			}
		}
	}

	public static final boolean isTrackStreamPosition() {
		return trackStreamPosition;
	}

	public static byte[] readBytes(File file) throws IOException {
		try (final InputStream stream = new FileInputStream(file)) {
			return ByteInputStream.readFully(stream);
		}
	}

	public static String removeFirstSeparator(String pathName) {
		// Strips every leading separator of either kind, e.g. "//a/b" becomes "a/b".
		while (pathName.startsWith("/") || pathName.startsWith("\\")) {
			pathName = pathName.substring(1);
		}
		return pathName;
	}

	public static String removeLastSeparator(String pathName) {
		// Strips all trailing separators of either kind, e.g. "a/b\/" becomes "a/b".
		while (pathName.endsWith("/") || pathName.endsWith("\\")) {
			pathName = pathName.substring(0, pathName.length() - 1);
		}
		return pathName;
	}

	public static final void setCacheStreamCallback(final IStreamCallback streamCallback) {
		cacheStreamCallback = streamCallback;
	}

	public static final void setTrackStreamPosition(final boolean trackStreamPosition) {
		Stream.trackStreamPosition = trackStreamPosition;
	}

	/**
	 * Opens the stream (a no-op if already open) and decodes all bytes with the platform default
	 * charset. The finally block closes it in all cases, even when it was open before the call.
	 */
	public static final String streamToString(final Stream stream) throws IOException {
		stream.open();
		try {
			return new String(stream.readFully());
		} finally {
			stream.close();
		}
	}

	/**
	 * Writes in chunks of at most 8192 bytes, each starting at bytes.length - remaining; 20000
	 * bytes go out as 8192 at 0, 8192 at 8192 and 3616 at 16384.
	 */
	public static void writeBytes(OutputStream os, byte[] bytes) throws IOException {
		int offset = 0, remaining = bytes.length;
		while (remaining > 0) {
			int toWrite = Math.min(remaining, 8192);
			os.write(bytes, offset + (bytes.length - remaining), toWrite);
			remaining -= toWrite;
		}
	}

	public final void addStreamCallback(final IStreamCallback p_streamCallback) {
		callbacks.add(p_streamCallback);
	}

	/**
	 * Uses the substitute's path when one exists; the first compatible protocol that opens a URL
	 * wins, and a protocol that throws just passes the turn to the next.
	 */
	public final URL buildURL() throws IOException {
		String dest = realStream != null ? realStream.getPath() : getPath();
		Array<Protocol> urls = Protocols.get().protocols;
		for (int i = 0; i < urls.size(); i++) {
			Protocol url = urls.get(i);
			if (url.isCompatible(dest)) {
				try {
					return url.openURL(dest, false);
				} catch (final IOException e) {
				}
			}
		}
		throw new IOException("Invalid protocol for URL");
	}

	@Override
	public final Stream clone() {
		// The copy starts closed with the same path, then takes this stream's callbacks through
		// Array.set; open state and any substitute are not carried over.
		final Stream res = new Stream(path);
		res.callbacks.set(callbacks);
		return res;
	}

	/**
	 * Closes the substitute's underlying stream as well as this one, ignoring IOExceptions.
	 * Callbacks are notified only when this stream was open, with CloseFailed if its close threw.
	 */
	public final void close() {
		if (realStream != null && realStream.stream != null) {
			try {
				realStream.stream.close();
			} catch (IOException e) {
			}
			realStream.stream = null;
		}

		if (stream != null) {
			boolean close = true;
			try {
				stream.close();
				close = false;
			} catch (IOException e) {
			}

			for (int i = 0, s = callbacks.size(); i < s; ++i) {
				callbacks.get(i).close(close ? StreamCloseState.CloseFailed : StreamCloseState.Closed, this);
			}
			stream = null;
		}

		// Resets even when nothing was open, so afterwards the stream reads as closed.
		inputStreamSize = -1;
		inputStreamPosition = -1;
		inputStreamTimeStamp = -1;
		inputStreamName = null;
	}

	/**
	 * Writes the content into a file: inside location when it is an existing directory, otherwise
	 * in its parent. The file takes location's own name when on_location is true and location is
	 * not a directory, else the substitute's name or this stream's name. Only a stream opened by
	 * this call is closed by it.
	 */
	public final File copyTo(File location, boolean on_location) throws FileNotFoundException, IOException {
		boolean directory = location.isDirectory();
		File loc = !directory ? location.getParentFile() : location;
		boolean alreadyOpen = stream != null;
		if (!alreadyOpen) {
			open();
		}
		String name = (on_location && !directory) ? location.getName()
				: (realStream != null && realStream.path != null ? realStream.getName() : getName());
		File f = new File(loc, name);

		final OutputStream dst = new FileOutputStream(f);
		// Captured before close(), which resets the timestamp to -1; a non-positive value leaves
		// the file's time alone.
		long lastModified = inputStreamTimeStamp;

		try {
			copy(stream, dst);
		} finally {
			dst.close();
			if (!alreadyOpen) {
				close();
			}
		}

		if (lastModified > 0) {
			f.setLastModified(lastModified);
		}
		return f;
	}

	/**
	 * The destination comes from outStream.openOut and is always closed; this stream is closed
	 * only if this call opened it.
	 */
	public final void copyTo(Stream outStream) throws IOException {
		boolean alreadyOpen = stream != null;
		if (!alreadyOpen) {
			open();
		}
		final OutputStream dst = outStream.openOut();
		try {
			copy(stream, dst);
		} finally {
			dst.close();
			if (!alreadyOpen) {
				close();
			}
		}
	}

	/**
	 * Unlike the other overloads, outStream is left open. Any exception from the copy is rethrown
	 * as an IOException carrying only its message, after this stream is closed.
	 */
	public final void copyTo(OutputStream outStream) throws IOException {
		boolean alreadyOpen = stream != null;
		if (!alreadyOpen) {
			open();
		}
		Exception err = null;
		try {
			copy(stream, outStream);
		} catch (Exception e) {
			err = e;
		}
		if (!alreadyOpen) {
			close();
		}
		if (err != null) {
			throw new IOException(err.getMessage());
		}
	}

	/**
	 * Equality and hashCode depend on the path alone, so an open Stream and a closed Stream of the
	 * same path are equal.
	 */
	@Override
	public final boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final Stream stream = (Stream) o;
		return path.equals(stream.path);
	}

	/**
	 * Tests by opening with the size requested and closing again on success, which also closes a
	 * stream that was already open. Any IOException, including the FileNotFoundException from a
	 * failed open, yields false.
	 */
	public final boolean exists() {
		boolean res = true;
		try {
			if (open(true) == null) {
				res = false;
			}
		} catch (IOException e) {
			res = false;
		}
		if (res) {
			close();
		}
		return res;
	}

	/**
	 * Removes each separator..separator together with the segment before it, repeating until none
	 * remains. With '/', "a/b/../c" becomes "a/c", and "b/../c", which has no earlier separator,
	 * becomes "c". Returns this when nothing changed, else a new Stream built from the path alone.
	 */
	public final Stream flattenRelativePath(char separator) {
		Stream res = this;

		String name = path;
		String substr = separator + ".." + separator;
		boolean fixed = false;
		while (true) {
			int idx = name.indexOf(substr);
			if (idx < 0) {
				break;
			}
			int start = -1;
			for (int i = idx - 1; i >= 0; --i) {
				if (name.charAt(i) == separator) {
					start = i;
					break;
				}
			}
			fixed = true;
			if (start >= 0) {
				name = name.substring(0, start + 1) + name.substring(idx + substr.length());
			} else {
				name = name.substring(idx + substr.length());
			}
		}
		return fixed ? new Stream(name) : res;
	}

	/**
	 * The first protocol that accepts the path decides the name; without one, the last path
	 * segment is used.
	 */
	public final String getExpectedName() {
		Array<Protocol> urls = Protocols.get().protocols;
		for (int i = 0; i < urls.size(); i++) {
			Protocol url = urls.get(i);
			if (url.isCompatible(path)) {
				return url.getExpectedName(path);
			}
		}
		return getName();
	}

	/**
	 * Takes the text after the last dot anywhere in the path, so a dot in a directory name also
	 * counts; a path with no dot gives an empty string.
	 */
	public final String getExtension() {
		int idx = path.lastIndexOf(".");
		return idx != -1 ? path.substring(idx + 1) : "";
	}

	/**
	 * These accessors are valid only while open; a closed Stream throws IllegalStateException.
	 */
	public final String getInputStreamName() {
		if (stream == null) {
			throw new IllegalStateException();
		}
		return inputStreamName;
	}

	public final long getInputStreamPosition() {
		if (stream == null) {
			throw new IllegalStateException();
		}
		return inputStreamPosition;
	}

	public final long getInputStreamSize() {
		if (stream == null) {
			throw new IllegalStateException();
		}
		return inputStreamSize;
	}

	public final long getInputStreamTimeStamp() {
		if (stream == null) {
			throw new IllegalStateException();
		}
		return inputStreamTimeStamp;
	}

	public final String getLocation() {
		// Cuts at whichever of the last '/' or '\' comes later: "a/b\c.txt" gives "a/b", and a
		// path with no separator gives an empty string.
		int y = MathFunc.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));
		String res = (y != -1) ? path.substring(0, y) : "";
		return res;
	}

	public final String getName() {
		int y = MathFunc.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));
		return (y != -1) ? path.substring(y + 1) : path;
	}

	public final String getNameWithoutExtension() {
		String name = getName();
		// i is the extension length: for "file.txt" the dot is at 4, so i = 8 - 4 - 1 = 3 and the
		// result is "file". A trailing dot gives i = 0 and leaves the name as is.
		int i = name.lastIndexOf(".") != -1 ? name.length() - name.lastIndexOf(".") - 1 : 0;
		if (i > 0) {
			name = name.substring(0, name.length() - i - 1);
		}
		return name;
	}

	public final String getPath() {
		return path;
	}

	public final Stream getRealStream() {
		return realStream;
	}

	public final InputStream getStream() {
		return stream;
	}

	@Override
	public final int hashCode() {
		return path.hashCode();
	}

	public final InputStream open() throws IOException {
		return open(false);
	}

	/**
	 * reqSize is passed to each protocol's openStream, and position tracking follows the static
	 * flag.
	 */
	public final InputStream open(boolean reqSize) throws IOException {
		return open(reqSize, trackStreamPosition);
	}

	/**
	 * Returns the current stream when already open. Otherwise Opening callbacks may return this, a
	 * substitute Stream, or one already holding data. Protocols are then tried on the chosen path,
	 * keeping the first IOException. If that yields nothing, NotFound callbacks may name another
	 * Stream, which is opened recursively. The results are then stored, callbacks hear Opened or
	 * OpenFailed, and a failure throws the recorded exception or FileNotFoundException.
	 */
	public final InputStream open(boolean reqSize, boolean trackStream) throws IOException {
		if (stream == null) {
			InputStream res = null;
			IOException rex = null;
			long s = -1, p = -1, tstmp = -1;
			String name = null;

			// Try to open the real stream
			realStream = this;
			for (int ii = 0; ii < callbacks.size(); ++ii) {
				realStream = callbacks.get(ii).open(StreamOpenState.Opening, this);
				if (realStream == null) {
					throw new RuntimeException("A non null value is expected by IStreamCallback.open");
				}

				if (realStream.stream != null) {
					s = realStream.inputStreamSize;
					tstmp = realStream.inputStreamTimeStamp;
					p = realStream.inputStreamPosition;
					name = realStream.inputStreamName;
					res = realStream.stream;
				}
				// Stops at the first callback that supplied data or redirected; a callback that
				// returns this lets the next one try.
				if (res != null || realStream != this) {
					break;
				}
			}

			String theName = realStream.getPath();
			Array<Protocol> urls;
			if (res == null && theName != null) {
				urls = Protocols.get().protocols;
				for (int i = 0; i < urls.size(); i++) {
					Protocol url = urls.get(i);
					if (url.isCompatible(theName)) {
						try {
							ProtocolStream ps = url.openStream(theName, reqSize);
							res = ps.is;
							s = ps.size;
							name = ps.name;
							tstmp = ps.timeStamp;
							if (res != null) {
								break;
							}
						} catch (IOException e) {
							if (rex == null) {
								rex = e;
							}
						}
					}
				}
			} else {
				rex = null;
			}

			if (res == null) {
				// File was not found, try callbacks
				for (int ii = 0; ii < callbacks.size(); ++ii) {
					Stream next = callbacks.get(ii).open(StreamOpenState.NotFound, this);
					if (next == null) {
						throw new RuntimeException("A non null value is expected by IStreamCallback.open");
					}
					// A callback that returns realStream or this declines; only a different Stream
					// is opened.
					if (next != realStream && next != this) {
						realStream = next;
						try {
							res = realStream.open(reqSize);
							s = realStream.getInputStreamSize();
							p = realStream.getInputStreamPosition();
							name = realStream.getInputStreamName();
							tstmp = realStream.getInputStreamTimeStamp();
							// A successful alternative clears errors from earlier attempts.
							rex = null;
						} catch (IOException e) {
							if (rex == null) {
								rex = e;
							}
						}
						if (res != null) {
							break;
						}
					}
				}
			}

			stream = res;
			inputStreamSize = s;
			inputStreamPosition = p;
			inputStreamTimeStamp = tstmp;
			// Falls back to the last path segment when no source reported a name.
			inputStreamName = stream == null ? null : (name != null ? name : getName());

			if (stream != null) {
				if (trackStream) {
					// Try to track input stream position
					if (inputStreamPosition < 0) {
						// Counting starts at 0 unless the source already reported a position.
						inputStreamPosition = 0;
					}
					stream = new CountingInputStream(this, res);
				}
			} else {
				inputStreamSize = -1;
				inputStreamPosition = -1;
				inputStreamTimeStamp = -1;
				inputStreamName = null;
				realStream = null;
			}
			// After this, realStream is non-null only when a different Stream supplied the data.
			if (realStream == this) {
				realStream = null;
			}
			StreamOpenState status = stream != null ? StreamOpenState.Opened : StreamOpenState.OpenFailed;
			for (int i = 0; i < callbacks.size(); ++i) {
				callbacks.get(i).open(status, this);
			}
			if (stream == null) {
				if (rex != null) {
					throw rex;
				}
				throw new FileNotFoundException(path);
			}
			return stream;
		}
		return stream;
	}

	/**
	 * Returns the first non-null output stream from a compatible protocol. If none succeeds, it
	 * throws the most recent IOException, or a generic one when no protocol accepted the path or
	 * all returned null.
	 */
	public final OutputStream openOut() throws IOException {
		String dest = getPath();
		IOException rex = null;
		Array<Protocol> urls = Protocols.get().protocols;
		for (int i = 0; i < urls.size(); i++) {
			Protocol url = urls.get(i);
			if (url.isCompatible(dest)) {
				try {
					OutputStream os = url.openOut(dest);
					if (os != null) {
						return os;
					}
				} catch (IOException e) {
					rex = e;
				}
			}
		}
		if (rex != null) {
			throw rex;
		}
		throw new IOException("Not supported: " + dest);
	}

	/**
	 * Requires the stream to be open; it reads from the current stream, which may be the counting
	 * wrapper.
	 */
	public final byte[] readFully() throws IOException {
		return ByteInputStream.readFully(stream);
	}

	/**
	 * Expresses this stream's file relative to the directory childPath. Both are made canonical
	 * with a trailing separator, and the common prefix is cut back to its last separator. Each
	 * remaining segment of childPath becomes "..", then the rest of this directory and the name
	 * are appended. With '/' and no links, "/p/q/f.txt" against "/p/r" gives "../q/f.txt". On
	 * failure this is returned.
	 */
	public final Stream relativize(Stream childPath) {
		Stream res = this;

		String name = getName();
		String root = getLocation();
		// A path such as "/f.txt" has an empty location, so the root becomes its leading
		// separator.
		if (path.length() == name.length() + 1 && root.length() == 0) {
			root = path.substring(0, 1);
		}
		String a, b;
		try {
			a = new File(root).getCanonicalPath();
			b = new File(childPath.path).getCanonicalPath();
		} catch (IOException e) {
			Log.printStack(e);
			return res;
		}

		a = appendsSeparator(a);
		b = appendsSeparator(b);

		int hit = -1;
		for (int i = 0, m = MathFunc.min(a.length(), b.length()); i < m; ++i) {
			if (a.charAt(i) == b.charAt(i)) {
				hit = i;
			} else {
				break;
			}
		}
		if (hit >= 0) {
			String path = b;
			path = path.substring(0, hit + 1);
			int id = path.lastIndexOf(File.separatorChar);
			path = "";
			b = b.substring(id + 1);
			while (b.length() > 0) {
				int idx = b.indexOf(File.separatorChar);
				if (idx < 0) {
					break;
				}
				b = b.substring(idx + 1);
				path += "..";
				path += File.separatorChar;
			}
			// Only build a relative stream when every remaining part was consumed
			if (b.length() == 0) {
				if (a.length() > (id + 1)) {
					path += a.substring(id + 1);
				}
				// Canonical paths use the platform separator, so backslashes are turned back into
				// '/' when this path used '/'.
				if (this.path.contains("/")) {
					path = path.replace("\\", "/");
				}
				res = new Stream(path + name);
			}
		}

		return res;
	}

	/**
	 * Removes whichever callback is set statically now, which can differ from the one attached at
	 * construction if it has since been replaced.
	 */
	public final void removeCacheStreamCallback() {
		if (cacheStreamCallback != null) {
			this.callbacks.remove(cacheStreamCallback);
		}
	}

	public final void removeStreamCallback(IStreamCallback cb) {
		callbacks.remove(cb);
	}

	@Override
	public final String toString() {
		return "stream:" + path;
	}

	/**
	 * A dot at index 0 is not taken as an extension, so ".cfg" stays; "a/b.txt" gives "a/b".
	 */
	public final Stream trimExtension() {
		int index = this.path.lastIndexOf(".");
		if (index > 0) {
			return new Stream(this.path.substring(0, index));
		}
		return this;
	}

	/**
	 * Replaces the text after the last dot, or adds a dot when there is none: "a/b.txt" with "png"
	 * gives "a/b.png", and "a/b" gives "a/b.png".
	 */
	public final Stream withExtension(String ext) {
		String part = path;
		part = part.substring(0, part.length() - getExtension().length());
		part = part + (path.lastIndexOf(".") == -1 ? "." : "") + ext;
		return new Stream(part);
	}
}
