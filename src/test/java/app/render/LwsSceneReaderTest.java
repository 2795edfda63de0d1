package app.render;

import static org.junit.Assert.assertEquals;

import com.ixledex.io.Stream;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LwsSceneReaderTest
{
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void previewRangeFromFrameZeroEndsAtLastKeyInRange() throws IOException
	{
		final String scene = "LWSC\n3\n\nPreviewFirstFrame 0\nPreviewLastFrame 30\nFramesPerSecond 30\n"
			+ "LoadObjectLayer 1 box.lwo\nObjectMotion\nNumChannels 1\nChannel 0\n{ Envelope\n4\n"
			+ "Key 0 0 0 0 0 0 0 0 0\nKey 0 0.5 0 0 0 0 0 0 0\nKey 0 1 0 0 0 0 0 0 0\nKey 0 2 0 0 0 0 0 0 0\n}\n";
		final File file = new File(tmp.getRoot(), "box.lws");
		Files.write(file.toPath(), scene.getBytes(StandardCharsets.US_ASCII));
		final MotionData.LwoItemList list = new LwsSceneReader().readScene(new Stream(file.getPath()), new ModelReaderSettings());

		assertEquals(0, list.firstKeyIndex);
		assertEquals(2, list.lastKeyIndex);
	}
}
