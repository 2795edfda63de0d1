/*
 * Writes through the zip: and gz: stream protocols and reads the results back with new Streams of
 * the same path. A zip path names the archive, then !/ and then the entry inside it.
 */
package com.ixledex.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamProtocolsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void write(String path, String text) throws IOException
	{
		// openOut gives the output for the protocol in the path; it is closed before the same path
		// is read.
		OutputStream out = new Stream(path).openOut();
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	private static String read(String path) throws IOException
	{
		return Stream.streamToString(new Stream(path));
	}

	@Test
	public void zipEntriesAreWrittenAndRead() throws IOException
	{
		String zip = new File(folder.getRoot(), "pack.zip").getPath();
		write("zip:" + zip + "!/models/a.obj", "v 0 0 0");
		// A second entry is appended to the existing archive, the first one stays
		write("zip:" + zip + "!/b.txt", "second");

		assertEquals("v 0 0 0", read("zip:" + zip + "!/models/a.obj"));
		assertEquals("second", read("zip:" + zip + "!/b.txt"));
		try
		{
			read("zip:" + zip + "!/missing.txt");
			fail();
		}
		catch (IOException expected)
		{
			// The error names the entry that was asked for.
			assertTrue(expected.getMessage().contains("missing.txt"));
		}
	}

	@Test
	public void gzRoundTrip() throws IOException
	{
		String gz = new File(folder.getRoot(), "mesh.obj.gz").getPath();
		write("gz:" + gz, "f 1 2 3");

		assertEquals("f 1 2 3", read("gz:" + gz));
		// The expected name drops the .gz suffix, giving the name of the compressed content.
		assertEquals("mesh.obj", new Stream("gz:" + gz).getExpectedName());
	}
}
