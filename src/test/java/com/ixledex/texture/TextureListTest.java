package com.ixledex.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.io.Finder;
import com.ixledex.io.Stream;
import com.ixledex.texture.format.TextureByte;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextureListTest
{
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aNameSharesOneTextureReadOnceFromItsFileAndDot3MakesANormalMap() throws Exception
	{
		// a 4x1 height map, raised at x 2
		final TextureByte height = new TextureByte(1, 4, 1, 1);
		height.setChannel(0, 0, 0, 2, 0, 0, (byte) 255);
		TextureIO.get().writeTexture(new TextureWriterParam(new Stream(new File(folder.getRoot(), "bump.tga").getPath())), height);
		final Finder finder = new Finder();
		finder.addFolder(folder.getRoot().getPath());

		final TextureList list = new TextureList(new TextureLoader());
		final Texture bump = list.use("bump.tga#DOT3#");
		assertSame(bump, list.use("bump.tga#DOT3#"));
		assertSame(bump, list.get("bump.tga#DOT3#"));
		assertEquals(2, bump.getRefCount());

		assertTrue(list.read(finder, bump, null));
		assertTrue(list.isPendingLoading(bump));
		final ITexture normals = list.getTextureSw(bump)[0];
		// already pending: not read again
		assertTrue(list.read(finder, bump, null));
		assertSame(normals, list.getTextureSw(bump)[0]);

		// x, y, z packed from the low byte: flat (0, 0, 1) where the slope is even, tilted away
		// from the raised texel on both sides of it
		assertEquals(3, normals.getNumChannels());
		assertEquals(0xff8080, normals.getColor(0, 0, 0, 0, 0) & 0xffffff);
		assertEquals(0x9e8004, normals.getColor(0, 0, 1, 0, 0) & 0xffffff);
		assertEquals(0xff8080, normals.getColor(0, 0, 2, 0, 0) & 0xffffff);
		assertEquals(0x9e80fb, normals.getColor(0, 0, 3, 0, 0) & 0xffffff);

		// a missing file fails once and is not looked for again
		final Texture missing = list.use("missing.tga");
		assertFalse(list.read(finder, missing, null));
		new File(folder.getRoot(), "bump.tga").renameTo(new File(folder.getRoot(), "missing.tga"));
		assertFalse(list.read(finder, missing, null));
		list.resetFailures();
		assertTrue(list.read(finder, missing, null));
	}
}
