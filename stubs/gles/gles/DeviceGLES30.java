/*
 * Stand-in for the GPU, its ES 3.0 part: a Robolectric shadow of android.opengl.GLES30 that hands out
 * fresh vertex array ids from the same count as DeviceGLES20's ids. Every other call keeps
 * Robolectric's answer.
 */
package gles;

import android.opengl.GLES30;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES30.class)
public class DeviceGLES30
{
	@Implementation
	protected static void glGenVertexArrays(int n, int[] arrays, int offset)
	{
		DeviceGLES20.generate(n, arrays, offset);
	}
}
