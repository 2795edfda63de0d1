package app.render;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.writer.TextureWriter;
import com.ixledex.threading.Task;

import java.io.File;
import java.io.OutputStream;

public final class TextureWriteTask extends Task {
	private TextureWriter writer;
	private final TextureWriter.g copies;
	private final String basePath;
	
	public TextureWriteTask(TextureWriter writer, TextureWriter.g copies, String basePath) {
		this.writer = writer;
		this.copies = copies;
		this.basePath = basePath;
	}
	
	/**
	 * A copy whose source equals its output is not copied. A failed copy is logged and the loop
	 * continues.
	 */
	private final Boolean writeAll() throws Throwable {
		for (TextureWriter.f copy : copies.a()) {
			final String dst = copy.a;
			final Stream src = copy.a_2;
			final Stream out = new Stream(basePath, dst);
			if (!src.equals(out)) {
				try {
					final OutputStream o = out.openOut();
					TextureWriter.a(writer).fireStreamAccess_(out);
					try {
						src.copyTo(o);
					} finally {
						o.close();
					}
					TextureWriter.a(writer).texturesOut.add(out);
				} catch (Throwable t) {
					Log.printStack( t);
				}
			}
			// When copy.a_3 is set, the source file is deleted even if its copy failed.
			if (copy.a_3) {
				final File i = new File(src.getPath());
				if (i.exists())
					i.delete();
			}
		}
		return Boolean.TRUE;
	}

	@Override
	public final Object process() throws Throwable {
		return writeAll();
	}
}
