/*
 * Exports a model as a 3D Studio binary file through Model3dsExporter, writing nested chunks into
 * a RandomAccessFile. It writes a version chunk, an editor chunk filled by writeMaterials, and a
 * keyframe chunk when needed. Each child chunk is begun, filled, ended and then accumulated into
 * the main chunk before the main chunk itself ends. The file is closed whether or not writing
 * succeeds, and pending texture writes are awaited afterwards.
 */
package com.ixledex.model.writer.ds3;

import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.TextureWriter;
import com.ixledex.util.Array;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import app.render.BinaryWriter;
import app.render.Model3dsExporter;

public class Ds3Writer implements IModelWriter
{
	@Override
	public void write(Model model, ModelWriterSettings settings) throws IOException
	{
		settings.preProcessBeforeTexture(model);
		final TextureWriter textureWriter = TextureWriter.create(settings, model, true, 12);
		settings.preProcessAfterTexture(model);

		final Model3dsExporter exporter = new Model3dsExporter();
		final Stream s = settings.stream;
		final File file = new File(s.getPath());
		settings.fireStreamAccess_(s);
		
	// process & export 3D studio file
		{
			// Parent directories are created first so that opening the file in "rw" mode can
			// succeed.
			file.getParentFile().mkdirs();
			try
			{
				exporter.writer = new BinaryWriter(new RandomAccessFile(file, "rw"));
				// RandomAccessFile does not truncate an existing file, so the length is reset to
				// drop old contents.
				exporter.writer.file.setLength(0);
				// main chunk
				final BinaryWriter.Chunk mainChunk = new BinaryWriter.Chunk(19789);
				exporter.writer.beginChunk(mainChunk);
				{
					// version
					{
						final BinaryWriter.Chunk ch = new BinaryWriter.Chunk(2);
						exporter.writer.beginChunk(ch);
						exporter.writer.writeInt(ch, 3);
						assert ch.size == 10; // six header bytes and the int
						exporter.writer.endChunk(ch);
						BinaryWriter.accumulate(mainChunk, ch);
					}

					// editor chunk
					final BinaryWriter.Chunk meshChunk = new BinaryWriter.Chunk(15677);
					exporter.writer.beginChunk(meshChunk);
					final Array nodes = exporter.writeMaterials(model, meshChunk);
					exporter.writer.endChunk(meshChunk);
					BinaryWriter.accumulate(mainChunk, meshChunk);
					
					// The keyframe chunk is skipped when writeMaterials produced no root mesh and
					// the model has no keyframes.
					if (Model3dsExporter.hasRootMesh(nodes) || exporter.hasKeyFrames(model))
					{
						// write keyframes
						final BinaryWriter.Chunk ch = new BinaryWriter.Chunk(45056);
						exporter.writer.beginChunk(ch);
						exporter.writeKeyFrames(model, nodes, ch);
						exporter.writer.endChunk(ch);
						BinaryWriter.accumulate(mainChunk, ch);
					}
				}
				exporter.writer.endChunk(mainChunk);
			}
			finally
			{
				if (exporter.writer != null)
				{
					exporter.writer.file.close();
					exporter.writer = null;
				}
			}
		}
		textureWriter.waitAsync();
	}

}
