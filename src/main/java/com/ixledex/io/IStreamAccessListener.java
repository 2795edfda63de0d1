package com.ixledex.io;

/**
 * Is told about each stream a reader or writer accesses.
 */
public interface IStreamAccessListener
{
	public void onStreamAccess(Stream stream);
}
