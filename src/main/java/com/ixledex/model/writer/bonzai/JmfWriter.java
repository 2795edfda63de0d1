/*
 * Writes a model in the JMF format and provides the stream wrapping that the other writers here
 * reuse. wrapOS writes a short plain header to the raw stream. It returns a buffered stack that
 * encrypts and optionally compresses everything written afterwards. Animations that yield a motion
 * can first be split out into separate .jaf files and removed from the model.
 */
package com.ixledex.model.writer.bonzai;

import com.ixledex.animation.Animation;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.TextureWriter;
import com.ixledex.model.writer.WriterSettings;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.render.BlockXorOutputStream;
import app.render.XorOutputStream;

public final class JmfWriter implements IModelWriter
{
	protected static final int VERSION_TEX_MODES = 8;
	protected static final int VERSION_TEX_NOFLIP = 16;
	

	protected static final OutputStream wrapOS(OutputStream out, String headerSuffix, boolean lzmaCompression, byte[] key, int extraFlags) throws IOException
	{
		// Flag bits are 1 for LZMA, 2 for XorOutputStream and 4 for BlockXorOutputStream; for
		// example, a 16-byte key with LZMA gives 4|1 = 5.
		int flags = 0;
		OutputStream os = new BufferedOutputStream(out);
		if (key != null)
		{
			// Keys of up to 1024 bytes use the block variant, and longer keys use the plain XOR
			// stream.
			if (key.length <= 1024)
			{
				os = new BlockXorOutputStream(os, key);
				flags |= 1 << 2;
			}
			else
			{
				os = new XorOutputStream(os, key);
				flags |= 1 << 1;
			}
		}

		if (lzmaCompression)
		{
			try
			{
				// LZMA wraps the encryption layer, so the body is compressed first and encrypted
				// after. The class is loaded reflectively, and any failure to create it becomes an
				// IOException.
				os = (OutputStream) Class.forName("net.contrapunctus.lzma.LzmaOutputStream").getDeclaredConstructor(OutputStream.class).newInstance(os);
				flags |= 1 << 0;
			}
			catch (Throwable e)
			{
				throw ParserUtils.toIOException("net.contrapunctus.lzma.LzmaOutputStream not available", e);
			}
		}
		
		flags |= extraFlags;
		// The header is the upper-cased suffix, such as "JMF", followed by one flag byte, and it
		// goes to the raw stream before any body data.
		out.write(headerSuffix.toUpperCase().getBytes());
		out.write(flags & 255);
		return new BufferedOutputStream(os);
	}
	
	protected static final OutputStream write(Model model, ModelWriterSettings settings, OutputStream out) throws IOException
	{
		out = wrapOS(out, "jmf", settings.lzmaCompression, settings.key, 0);
		final ByteOutputStream bytes = new ByteOutputStream(out);
		model.write(bytes);
		out.flush();
		return out;
	}

	@Override
	public final void write(Model model, ModelWriterSettings settings) throws IOException
	{
		settings.preProcessBeforeTexture(model);
		final TextureWriter textureWriter = TextureWriter.create(settings, model, true, -1);
		settings.preProcessAfterTexture(model);
		
		OutputStream out;
		final Stream outputStream = settings.stream;
		out = outputStream.openOut();
		try
		{
			settings.fireStreamAccess_(outputStream);
			if (settings.motionsDir != null)
			{
				// Walks backwards so that removeAnimation(i) only shifts entries already visited.
				for (int i = model.getNumAnimations()-1; i >= 0; --i)
				{
					final Animation animation = model.getAnimation(i);
					final Motion motion = Utils.extractMotion(model, animation);
					if (motion != null)
					{
						model.removeAnimation(i);
						final String animationFile = new Stream(animation.name).getName();
						final Stream animationDir = new Stream(settings.motionsDir.getPath(), animationFile + ".jaf");
						WriterSettings animationSettings = new WriterSettings();
						animationSettings.stream=animationDir;
						animationSettings.lzmaCompression = settings.lzmaCompression;
	    				animationSettings.key = settings.key;
	    				
						try
						{
							// A failed motion export is only logged, and the animation stays
							// removed from the model either way.
							new JafWriter().write(motion, animationSettings);
							settings.motionsOut.add(animationSettings.stream);
						}
						catch (Throwable e)
						{
							Log.printStack(e);
						}
					}
				}
				Utils.removeMotions(model);
			}
			
			write(model, settings, out).close();
		}
		finally
		{
			out.close();
		}
		
		textureWriter.waitAsync();
	}
}
