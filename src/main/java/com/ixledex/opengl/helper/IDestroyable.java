package com.ixledex.opengl.helper;

import com.ixledex.opengl.IGL;

/**
 * Holds GL objects that must be deleted on the GL thread.
 */
public interface IDestroyable {

	void destroy(IGL gl);
}
