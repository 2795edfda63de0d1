package com.ixledex.io;

/**
 * Is told when a {@link Stream} opens and closes, and may redirect an open to another Stream.
 */
public interface IStreamCallback
{
	/** The phases of Stream.open the callback is called in. */
	public enum StreamOpenState
	{
		/** Before the protocols are tried; returning another Stream redirects the open. */
		Opening,
		/** No protocol found the stream; returning another Stream opens that one instead. */
		NotFound,
		Opened,
		OpenFailed
	}

	public enum StreamCloseState
	{
		Closed,
		CloseFailed
	}

	/**
	 * @return never null: the given stream, or another one to open instead
	 */
	public Stream open(StreamOpenState state, Stream stream);

	public void close(StreamCloseState state, Stream stream);
}
