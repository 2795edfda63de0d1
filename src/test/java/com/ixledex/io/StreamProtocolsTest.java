package com.ixledex.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamProtocolsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void write(String path, String text) throws IOException
	{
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
			assertTrue(expected.getMessage().contains("missing.txt"));
		}
	}

	@Test
	public void zipWithUnreadableEntryIsKeptWhenAppending() throws IOException
	{
		File zip = new File(folder.getRoot(), "bad.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		for (String text : new String[] { "aaaa", "bbbb" })
		{
			ZipEntry entry = new ZipEntry(text + ".txt");
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(4);
			CRC32 crc = new CRC32();
			crc.update(text.getBytes(StandardCharsets.UTF_8));
			entry.setCrc(crc.getValue());
			zos.putNextEntry(entry);
			zos.write(text.getBytes(StandardCharsets.UTF_8));
		}
		zos.close();
		// The stored data of the second entry is altered, so its CRC no longer matches
		byte[] bytes = Files.readAllBytes(zip.toPath());
		String latin = new String(bytes, StandardCharsets.ISO_8859_1);
		bytes[latin.indexOf("bbbb", latin.indexOf("bbbb.txt") + 8) + 3] = 'c';
		Files.write(zip.toPath(), bytes);

		try
		{
			// The zip protocol itself, as Stream.openOut would fall back to a plain file on failure
			new Protocols.JarZipProtocol(Protocols.ZIP_PROTOCOL).openOut("zip:" + zip.getPath() + "!/c.txt").close();
			fail();
		}
		catch (IOException expected)
		{
		}
		assertArrayEquals(bytes, Files.readAllBytes(zip.toPath()));
	}

	@Test
	public void gzRoundTrip() throws IOException
	{
		String gz = new File(folder.getRoot(), "mesh.obj.gz").getPath();
		write("gz:" + gz, "f 1 2 3");

		assertEquals("f 1 2 3", read("gz:" + gz));
		assertEquals("mesh.obj", new Stream("gz:" + gz).getExpectedName());
	}
}
