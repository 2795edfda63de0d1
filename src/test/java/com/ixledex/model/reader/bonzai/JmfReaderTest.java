/*
 * Writes the SkinnedArm model with JmfWriter under several mixes of LZMA and key, then reads each
 * file back through the SkinnedArm helpers. For each case it checks the flag byte at offset 3 and
 * that the model survives the round trip. A keyed file must fail to load until the global key
 * store answers for its path. Files with a patched magic or flag byte must be refused with an
 * "Invalid header" message. The key store lives on the IxleDex singleton, so it is cleared after
 * every test.
 */
package com.ixledex.model.reader.bonzai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.model.SkinnedArm;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.bonzai.JmfWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JmfReaderTest
{
	@Rule
	public final TemporaryFolder dir = new TemporaryFolder();

	@After
	public void dropKeyStore()
	{
		// Without this, a store set by one test would keep answering key requests in later tests.
		IxleDex.get().setKeyStore(null);
	}

	/** A test key: 1024 bytes or less is written block keyed, longer XOR keyed. */
	private static byte[] key(int length)
	{
		// The bytes come from i * 37 + 11 cut to a byte, which wraps: i = 0 gives 11, and i = 7
		// gives 270, stored as 14.
		final byte[] key = new byte[length];
		for (int i = 0; i < length; i++)
			key[i] = (byte) (i * 37 + 11);
		return key;
	}

	private File write(String name, boolean lzma, byte[] key) throws IOException
	{
		final File file = new File(dir.getRoot(), name + ".jmf");
		final ModelWriterSettings settings = new ModelWriterSettings();
		settings.stream = new Stream(file.getPath());
		settings.lzmaCompression = lzma;
		settings.key = key;
		// Each call builds a fresh arm on a new AssetManager, so the cases share no model state.
		new JmfWriter().write(SkinnedArm.build(AssetManager.create()), settings);
		return file;
	}

	@Test
	public void readsBackWhatJmfWriterWrote() throws Exception
	{
		// name, LZMA, key, header flags: bit 0 LZMA, bit 1 XOR key (over 1024 bytes), bit 2 block key
		final Object[][] cases = { { "plain", false, null, 0 }, { "lzma", true, null, 1 }, { "xor", false, key(1025), 2 },
				{ "block", false, key(16), 4 }, { "lzmaBlock", true, key(16), 5 } };
		// Each case is written, its flag byte checked, and then read back with the same key.
		for (Object[] c : cases)
		{
			final File file = write((String) c[0], (Boolean) c[1], (byte[]) c[2]);
			// Byte 3 holds the flags. For example, "lzmaBlock" must read 1 | 4 = 5. The cast makes
			// it an int so it compares equal to the boxed case value.
			assertEquals(c[0].toString(), c[3], (int) Files.readAllBytes(file.toPath())[3]);
			final ModelReaderSettings settings = SkinnedArm.settings(file);
			// The reader needs the same key the writer used; it is null for the unkeyed cases.
			settings.key = (byte[]) c[2];
			SkinnedArm.assertArm(SkinnedArm.load(settings));
		}
	}

	@Test
	public void keyedFileTakesTheKeyFromTheKeyStore() throws Exception
	{
		final byte[] key = key(16);
		final File file = write("keyed", false, key);
		// With no key in the settings and no store set, loading the keyed file throws IOException.
		assertThrows(IOException.class, () -> AssetManager.create().loadModel(SkinnedArm.settings(file)));
		// The store hands out the key only for this file's path and answers null for any other
		// stream.
		IxleDex.get().setKeyStore(stream -> stream.getPath().equals(file.getPath()) ? key : null);
		// the store answers the engine's own readers only
		assertNull(IxleDex.get().requestKey(new Stream(file.getPath())));
		// The settings now carry no key, so this load succeeds only by fetching the key from the
		// store.
		SkinnedArm.assertArm(SkinnedArm.load(SkinnedArm.settings(file)));
	}

	@Test
	public void refusesHeadersItDoesNotKnow() throws Exception
	{
		final byte[] good = Files.readAllBytes(write("good", false, null).toPath());
		// another magic, an unknown flag bit, XOR and block keyed at once
		final int[][] patches = { { 0, 'X' }, { 3, 8 }, { 3, 6 } };
		for (int[] patch : patches)
		{
			// Each patch is applied to a fresh copy, so every bad file differs from the good one
			// in one byte only.
			final byte[] bad = Arrays.copyOf(good, good.length);
			bad[patch[0]] = (byte) patch[1];
			// The file name is built from the patch values, for example "bad36.jmf", so each
			// patched file gets its own name.
			final File file = dir.newFile("bad" + patch[0] + patch[1] + ".jmf");
			Files.write(file.toPath(), bad);
			final IOException refused = assertThrows(IOException.class, () -> AssetManager.create().loadModel(SkinnedArm.settings(file)));
			// The message is also passed as the assertion text, so a failure shows what the reader
			// actually said.
			assertTrue(refused.getMessage(), refused.getMessage().contains("Invalid header"));
		}
	}
}
