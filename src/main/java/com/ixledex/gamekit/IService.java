package com.ixledex.gamekit;

/**
 * A service the game offers to its scripts (see {@link Game#getService(Class)}).
 */
public interface IService {
}
