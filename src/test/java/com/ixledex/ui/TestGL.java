package com.ixledex.ui;

import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLContext;
import com.ixledex.opengl.android.AndroidApi;
import com.ixledex.scene.ISceneTarget;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's GL as the UI tests draw with it, answering as a device does where Robolectric does
 * not (every texture id is live, every program validates), so that textures stay loaded and
 * batches draw; it records the draws.
 */
final class TestGL implements IGLApi {

	/** Each draw as "texture x indices", six indices a quad. */
	final List<String> draws = new ArrayList<String>();
	private final IGL gl;

	TestGL() {
		final IGL android = new AndroidApi(null, null).getGL();
		final int[] bound = new int[1];
		this.gl = (IGL) Proxy.newProxyInstance(IGL.class.getClassLoader(), new Class<?>[] { IGL.class }, (proxy, method, args) -> {
			if (method.getName().equals("glIsTexture")) return true;
			if (method.getName().equals("glBindTexture")) bound[0] = (Integer) args[1];
			if (method.getName().equals("glDrawElements")) this.draws.add(bound[0] + "x" + args[1]);
			final Object result = method.invoke(android, args);
			if (method.getName().equals("glGetProgram") && (Integer) args[1] == IGL.GL_VALIDATE_STATUS) ((IntBuffer) args[2]).put(0, 1);
			return result;
		});
	}

	@Override
	public IGL getGL() {
		return this.gl;
	}

	@Override
	public IGLContext getGLContext() {
		return null;
	}

	@Override
	public ISceneTarget getSceneTarget() {
		return null;
	}
}
