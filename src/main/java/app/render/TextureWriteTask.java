/*
 * Copies every output texture of a write job from its source stream to a file under basePath, as a
 * background task. Each texture that is copied without error is reported to the writer's settings
 * and recorded in texturesOut. Textures whose source already equals the destination are not
 * copied. Temporary sources are deleted afterwards. A failure on one texture is logged, and the
 * loop moves on to the next. process returns TRUE even when some copies failed.
 */
package app.render;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.writer.TextureWriter;
import com.ixledex.threading.Task;

import java.io.File;
import java.io.OutputStream;

public final class TextureWriteTask extends Task {
	private TextureWriter writer;
	private final TextureWriter.WriteJob copies;
	private final String basePath;
	
	public TextureWriteTask(TextureWriter writer, TextureWriter.WriteJob copies, String basePath) {
		this.writer = writer;
		this.copies = copies;
		this.basePath = basePath;
	}
	
	private final Boolean writeAll() throws Throwable {
		for (TextureWriter.OutputTexture copy : copies.getOutputs()) {
			final String dst = copy.name;
			final Stream src = copy.stream;
			final Stream out = new Stream(basePath, dst);
			// When the source equals the destination, copying is skipped, since it would read and
			// write the same stream.
			if (!src.equals(out)) {
				try {
					final OutputStream o = out.openOut();
					TextureWriter.getSettings(writer).fireStreamAccess_(out);
					try {
						src.copyTo(o);
					} finally {
						// The output stream is closed even when copyTo throws.
						o.close();
					}
					// This line is reached only after a successful copy, so a failed texture never
					// enters texturesOut.
					TextureWriter.getSettings(writer).texturesOut.add(out);
				} catch (Throwable t) {
					Log.printStack( t);
				}
			}
			// When copy.temporary is set and the source differs from the output, the source file is
			// deleted even if its copy failed.
			if (copy.temporary && !src.equals(out)) {
				final File file = new File(src.getPath());
				if (file.exists())
					file.delete();
			}
		}
		return Boolean.TRUE;
	}

	@Override
	public final Object process() throws Throwable {
		return writeAll();
	}
}
