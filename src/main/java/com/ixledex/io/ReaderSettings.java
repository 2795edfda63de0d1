package com.ixledex.io;

import com.ixledex.util.Array;

import java.util.Objects;

/**
 * Settings for reading one resource: format id, stream, format extension, decryption key and
 * access listeners.
 */
public class ReaderSettings implements Cloneable {

	/** identifier of the format to load */
	public String id;
	
	/** stream of the resource */
	public Stream stream;

	/** format extension of the resource, has priority on the extension found in the {@link #stream} */
	public String formatExt;
	
	/** key used in order to read encrypted resource */
	public byte[] key;
	
	/**
	 * Starts with capacity 0, since most settings carry no listeners.
	 */
	private final Array<IStreamAccessListener> listeners = new Array<>(0);

	public ReaderSettings(Stream stream){ this.stream = stream; }

	public final void addStreamListener(IStreamAccessListener listener){ listeners.add(listener); }
	
	@Override public ReaderSettings clone(){
		ReaderSettings copy = new ReaderSettings(stream);
		copy.id = id;
		copy.stream = stream;
		copy.formatExt = formatExt;
		// The key array is shared, not copied. equals compares keys by reference, so equal
		// contents in different arrays make settings unequal.
		copy.key = key;
		copy.listeners.set(listeners);
		return copy;
	}

	@Override public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		ReaderSettings that = (ReaderSettings)obj;
		// Listeners take no part in equality.
		return Objects.equals(this.id, that.id) && Objects.equals(this.stream, that.stream)
				&& Objects.equals(this.formatExt, that.formatExt) && this.key == that.key;
	}

	@Override public int hashCode() {
		return Objects.hash(id, stream, formatExt, System.identityHashCode(key));
	}

	/** launch the stream access to all listeners listening to this reader setting */
	public final void fireStreamAccess_(Stream stream){
		for(IStreamAccessListener listener : listeners) listener.onStreamAccess(stream);
	}

	/** return the format extension for the shared resource. If {@link #formatExt} is not null returns it otherwise returns file extension */
	public final String getFormatExtension() { return formatExt != null ? formatExt : stream.getExtension(); }

	/** return The reader id used for this resource. If {@link #id} is not null returns it otherwise returns the stream path */
	public final String getId() { return id != null ? id : stream.getPath(); }

	/** set the listeners to a copy of the listeners of the given reader settings */
	public final void setStreamListeners(ReaderSettings rs){ listeners.set(rs.listeners); }
	
}
