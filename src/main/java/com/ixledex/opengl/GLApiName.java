/*
 * Lists the Java OpenGL binding libraries and finds which ones are present by loading a marker
 * class of each with Class.forName. Each failed lookup is swallowed, so the result only contains
 * names whose class was found. isSupported builds the list again on every call.
 */
package com.ixledex.opengl;

import com.ixledex.util.Array;

public enum GLApiName {
	ANDROID,
	JOGAMP,
	LWJGL,

	//deprecated
	@Deprecated JSR231,
	@Deprecated JOGL1,
	@Deprecated GL4JAVA;

	/**
	 * Names are added in probe order: LWJGL, then JOGAMP or JSR231, then JOGL1, GL4JAVA and
	 * ANDROID.
	 */
	static public final Array<GLApiName> getApiAvailables(){
		final Array<GLApiName> names= new Array<>();
		try {
			Class.forName("org.lwjgl.opengl.GL11"); //$NON-NLS-1$
			names.add(LWJGL);
		} catch (ClassNotFoundException e)
		{}

		// Set when the com.jogamp class loads; JSR231 is probed only when it did not, so the list
		// never holds both JOGAMP and JSR231.
		boolean core = false;
		try {
			Class.forName("com.jogamp.opengl.GL2"); //$NON-NLS-1$
			names.add(JOGAMP);
			core = true;
		}catch(final ClassNotFoundException e) {
			core = false;
		}

		if(!core) {
			try {
				Class.forName("javax.media.opengl.GL"); //$NON-NLS-1$
				names.add(JSR231);
			} catch (final ClassNotFoundException e)
			{}
		}

		try {
			Class.forName("net.java.games.jogl.GL"); //$NON-NLS-1$
			names.add(JOGL1);
		} catch (final ClassNotFoundException e)
		{}

		try {
			Class.forName("gl4java.GLFunc"); //$NON-NLS-1$
			names.add(GL4JAVA);
		} catch (final ClassNotFoundException e)
		{}


		try {
			Class.forName("android.opengl.GLES10"); //$NON-NLS-1$
			names.add(ANDROID);
		} catch (final ClassNotFoundException e)
		{}

		return names;
	}

	/**
	 * Runs every class probe again on each call instead of caching, and returns false for a null
	 * name because no listed entry equals null.
	 */
	static public boolean isSupported(final GLApiName name) {
		boolean support = false;
		for(final GLApiName nm:  getApiAvailables()) {
			if(nm == name) {
				support = true;
				break;
			}
		}
		return support;
	}
}
