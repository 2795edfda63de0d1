package com.ixledex.opengl;

import com.ixledex.scene.ISceneTarget;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Writes down each GL call (the methods named gl...) made through an IGL, then passes it on to
 * that IGL unchanged. Float buffers are written as their remaining values, other buffers by kind.
 */
public final class GLLog implements InvocationHandler
{
	public final List<String> calls = new ArrayList<String>();
	/** The IGL to hand the code under test. */
	public final IGL gl;
	private final IGL target;

	public GLLog(IGL target)
	{
		this.target = target;
		this.gl = (IGL) Proxy.newProxyInstance(IGL.class.getClassLoader(), new Class<?>[] { IGL.class }, this);
	}

	/** An API whose GL is the recording one, without context or scene target. */
	public IGLApi api()
	{
		return new IGLApi()
		{
			@Override public IGL getGL() { return gl; }
			@Override public IGLContext getGLContext() { return null; }
			@Override public ISceneTarget getSceneTarget() { return null; }
		};
	}

	/** The given API with the recording GL in place of its own. */
	public IGLApi api(final IGLApi base)
	{
		return new IGLApi()
		{
			@Override public IGL getGL() { return gl; }
			@Override public IGLContext getGLContext() { return base.getGLContext(); }
			@Override public ISceneTarget getSceneTarget() { return base.getSceneTarget(); }
		};
	}

	/**
	 * The draws (glDrawElements...) in order, repeats left out, each as the framebuffer and program
	 * it was made with, numbered by first use: "fb1 p1", ...; "screen" is the default framebuffer,
	 * "p0" no program.
	 */
	public List<String> draws()
	{
		final List<String> framebuffers = new ArrayList<String>(Arrays.asList("0")), programs = new ArrayList<String>(Arrays.asList("0"));
		final Set<String> draws = new LinkedHashSet<String>();
		String framebuffer = "0", program = "0";
		for (String call : calls)
		{
			final String id = call.substring(Math.max(call.indexOf('('), call.lastIndexOf(',')) + 1, call.length() - 1);
			if (call.startsWith("glBindFramebuffer("))
				framebuffer = id;
			else if (call.startsWith("glUseProgram("))
				program = id;
			else if (call.startsWith("glDrawElements"))
			{
				if (!framebuffers.contains(framebuffer))
					framebuffers.add(framebuffer);
				if (!programs.contains(program))
					programs.add(program);
				draws.add((framebuffer.equals("0") ? "screen" : "fb" + framebuffers.indexOf(framebuffer)) + " p" + programs.indexOf(program));
			}
		}
		return new ArrayList<String>(draws);
	}

	/** The draws (glDrawElements...) in order, each as the texture bound last and its index count: "2x48", six a quad. */
	public List<String> textured()
	{
		final List<String> draws = new ArrayList<String>();
		String texture = "0";
		for (String call : calls)
		{
			if (call.startsWith("glBindTexture("))
				texture = call.substring(call.indexOf(',') + 1, call.length() - 1);
			else if (call.startsWith("glDrawElements"))
				draws.add(texture + "x" + call.split(",")[1]);
		}
		return draws;
	}

	/** The calls of one name, e.g. "glDrawElements", in order. */
	public List<String> of(String name)
	{
		final List<String> found = new ArrayList<String>();
		for (String call : calls)
		{
			if (call.startsWith(name + "("))
				found.add(call);
		}
		return found;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		if (method.getName().startsWith("gl"))
		{
			final StringBuilder call = new StringBuilder(method.getName()).append('(');
			for (int i = 0; args != null && i < args.length; i++)
			{
				if (i > 0)
					call.append(',');
				if (args[i] instanceof FloatBuffer)
				{
					final FloatBuffer buffer = ((FloatBuffer) args[i]).duplicate();
					final float[] values = new float[buffer.remaining()];
					buffer.get(values);
					call.append(Arrays.toString(values).replace(" ", ""));
				}
				else if (args[i] instanceof java.nio.Buffer)
					call.append("buffer");
				else
					call.append(args[i]);
			}
			calls.add(call.append(')').toString());
		}
		try
		{
			return method.invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			throw e.getCause();
		}
	}
}
