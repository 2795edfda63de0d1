package thirdparty;

import static org.junit.Assert.assertEquals;

import com.ixledex.io.Stream;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.Tga;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TgaReadTest
{
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private static final int RED = 0xFF0000FF, BLUE = 0xFFFF0000;

	@Test
	public void rleColourMappedImageReadsThroughItsPalette() throws Exception
	{
		final byte[] tga = {
			// no id, a colour map, RLE colour-mapped; 2 entries of 24 bits from 0
			0, 1, 9, 0, 0, 2, 0, 24,
			// origin 0,0, 2x2, 8 bits per index, stored from the top row
			0, 0, 0, 0, 2, 0, 2, 0, 8, 0x20,
			// the palette, stored blue first: red, blue
			0, 0, (byte) 0xFF, (byte) 0xFF, 0, 0,
			// a run of two index 1, then two literal indices 0 and 1
			(byte) 0x81, 1, 0x01, 0, 1 };
		final File file = folder.newFile("palette.tga");
		Files.write(file.toPath(), tga);

		final ITexture texture = new Tga().readTexture(new Stream(file.getPath()));
		assertEquals(3, texture.getNumChannels());
		// row 0 is the bottom one, as GL has it
		assertEquals(RED, texture.getColor(0, 0, 0, 0, 0));
		assertEquals(BLUE, texture.getColor(0, 0, 1, 0, 0));
		assertEquals(BLUE, texture.getColor(0, 0, 0, 1, 0));
		assertEquals(BLUE, texture.getColor(0, 0, 1, 1, 0));
	}
}
