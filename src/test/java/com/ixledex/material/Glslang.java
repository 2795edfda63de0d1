package com.ixledex.material;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Compiles generated sources with glslangValidator (Debian package glslang-tools). Sources without
 * a #version line are taken as GLSL ES 1.00, the language of OpenGL ES 2.
 */
public final class Glslang
{
	private Glslang()
	{
	}

	public static void assertCompiles(String vertex, String fragment) throws Exception
	{
		final Path dir = Files.createTempDirectory("glsl");
		final String[][] stages = { { "shader.vert", vertex }, { "shader.frag", fragment } };
		for (String[] stage : stages)
		{
			final Path file = Files.writeString(dir.resolve(stage[0]), stage[1]);
			final Process process = new ProcessBuilder("glslangValidator", file.toString()).redirectErrorStream(true).start();
			final String log = new String(process.getInputStream().readAllBytes());
			assertEquals(log + stage[1], 0, process.waitFor());
		}
	}
}
