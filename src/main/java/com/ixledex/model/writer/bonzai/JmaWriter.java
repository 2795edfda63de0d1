/*
 * Packs a model and its textures into one ZIP archive. The serialized model goes into the entry
 * "model.jmf" in JMF's wrapped format, and each texture from the TextureWriter follows as its own
 * entry. Texture preprocessing runs before the archive is opened.
 */
package com.ixledex.model.writer.bonzai;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.Model;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.TextureWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class JmaWriter implements IModelWriter
{
	@Override
	public final void write(Model model, ModelWriterSettings settings) throws IOException
	{
		settings.preProcessBeforeTexture(model);
		final TextureWriter textureWriter = TextureWriter.create(settings, model, false, -1);
		settings.preProcessAfterTexture(model);
		
		final ZipOutputStream out;
		final Stream outputStream = settings.stream;
		out = new ZipOutputStream(outputStream.openOut());
		try
		{
			settings.fireStreamAccess_(outputStream);
			// Deflate is off for the model entry when LZMA is on, because the body is then
			// compressed already; otherwise it uses level 9.
			out.setLevel((settings.compressed && !settings.lzmaCompression) ? 9 : 0);
			out.putNextEntry(new ZipEntry("model.jmf"));
			final OutputStream modelOut = JmfWriter.write(model, settings, out);
			out.setLevel(settings.compressed ? Deflater.BEST_COMPRESSION : Deflater.NO_COMPRESSION);
			for (Map.Entry<String, Stream> texture : textureWriter.getTextures())
			{
				final String file = texture.getKey();
				final Stream texStream = texture.getValue();
				try
				{
					texStream.open();
					out.putNextEntry(new ZipEntry(file));
					texStream.copyTo(out);
				}
				catch (Throwable e)
				{
					Log.printStack(e);
				}
				finally
				{
					texStream.close();
				}
			}
			modelOut.close();
		}
		finally
		{
			out.close();
		}
	}
}
