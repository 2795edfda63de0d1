/*
 * Reads images through javax.imageio into byte textures and writes one back out. Both directions
 * flip rows, because image row 0 is the top while texture row 0 is the bottom. Reading takes its
 * channel count from the image's color model; a failed JPEG read can fall back to a raw raster
 * decode. Writing repacks the texture's red-in-low-byte colors as ARGB. Read and write support is
 * decided by matching the stream extension, ignoring case, against ImageIO's suffix lists.
 */
package com.ixledex.texture;

import com.ixledex.io.Stream;
import com.ixledex.texture.format.TextureByte;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Codec of the image formats javax.imageio reads and writes (PNG, JPEG, GIF, BMP, ...). Grey images
 * give 1 channel (2 with alpha), color images 3 (4 with alpha). Only texture 0, level 0 is
 * written; JPEG and BMP are written without alpha.
 */
public final class AwtIO implements ITextureIO
{
	private static final boolean isSuffix(String[] suffixes, Stream stream)
	{
		// A null extension matches no suffix, so the answer is false.
		final String ext = stream.getExtension();
		for(String suffix : suffixes)
		{
			if(suffix.equalsIgnoreCase(ext))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * CMYK JPEG files (as Photoshop writes them, with inverted values) are read from their raster
	 * when {@link TextureIO#JPG_CMYK_SUPPORT} is set; ImageIO cannot convert them itself.
	 */
	private static final TextureByte readCmyk(Stream stream) throws IOException
	{
		// ImageIO.read has already consumed this stream in readTexture, so it is closed and opened
		// again before the second read.
		stream.close();
		final InputStream in = stream.open();
		final ImageInputStream iis = ImageIO.createImageInputStream(in);
		try
		{
			final Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			if(!readers.hasNext())
			{
				throw new IOException("Not supported: " + stream);
			}
			final ImageReader reader = readers.next();
			try
			{
				reader.setInput(iis);
				// readRaster returns the raw bands without any color conversion, which is why the
				// four CMYK bands are still available here.
				final Raster raster = reader.readRaster(0, null);
				if(raster.getNumBands() != 4)
				{
					throw new IOException("Not a CMYK image: " + stream);
				}
				final int width = raster.getWidth();
				final int height = raster.getHeight();
				final byte[] pixels = new byte[width * height * 3];
				final int[] cmyk = new int[4];
				for(int y = 0, i = 0; y < height; ++y)
				{
					for(int x = 0; x < width; ++x)
					{
						raster.getPixel(x, height - 1 - y, cmyk);
						// Each output channel is a band scaled by the fourth band. For example,
						// 200 with 255 gives 200, and 200 with 128 gives 25600 / 255 = 100. The
						// product is at most 255 * 255, so it fits in an int.
						pixels[i++] = (byte) (cmyk[0] * cmyk[3] / 255);
						pixels[i++] = (byte) (cmyk[1] * cmyk[3] / 255);
						pixels[i++] = (byte) (cmyk[2] * cmyk[3] / 255);
					}
				}
				return new TextureByte(3, width, height, 1, pixels);
			}
			finally
			{
				reader.dispose();
			}
		}
		finally
		{
			iis.close();
		}
	}

	@Override
	public final String[] getExtensions(boolean forWrite)
	{
		return forWrite ? ImageIO.getWriterFileSuffixes() : ImageIO.getReaderFileSuffixes();
	}

	@Override
	public final boolean isReadSupported(Stream stream)
	{
		return isSuffix(ImageIO.getReaderFileSuffixes(), stream);
	}

	@Override
	public final boolean isWriteSupported(Stream stream)
	{
		return isSuffix(ImageIO.getWriterFileSuffixes(), stream);
	}

	/**
	 * The image rows are stored bottom row first.
	 */
	@Override
	public final ITexture readTexture(Stream stream) throws IOException
	{
		try
		{
			BufferedImage image;
			try
			{
				image = ImageIO.read(stream.open());
			}
			catch(IOException e)
			{
				final String ext = stream.getExtension();
				// Only an IOException leads here. If no reader is found, ImageIO.read returns null
				// instead, and that case is handled below.
				if(TextureIO.JPG_CMYK_SUPPORT && ("jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext)))
				{
					return readCmyk(stream);
				}
				throw e;
			}
			if(image == null)
			{
				throw new IOException("Not supported: " + stream);
			}

			final int width = image.getWidth();
			final int height = image.getHeight();
			final ColorModel cm = image.getColorModel();
			final boolean alpha = cm.hasAlpha();
			final boolean grey = cm.getColorSpace().getType() == ColorSpace.TYPE_GRAY;
			final int channels = grey ? (alpha ? 2 : 1) : (alpha ? 4 : 3);
			final byte[] pixels = new byte[width * height * channels];

			if(grey)
			{
				// Samples are taken from the raster, as getRGB would convert the linear grey.
				final Raster raster = image.getRaster();
				// Wider samples are cut down to 8 bits. For example, a 16-bit sample 0xABCD
				// shifted right by 8 gives 0xAB; samples of 8 bits or fewer are not shifted.
				final int greyShift = Math.max(cm.getComponentSize(0) - 8, 0);
				final int alphaShift = alpha ? Math.max(cm.getComponentSize(1) - 8, 0) : 0;
				for(int y = 0, i = 0; y < height; ++y)
				{
					final int row = height - 1 - y;
					for(int x = 0; x < width; ++x)
					{
						pixels[i++] = (byte) (raster.getSample(x, row, 0) >> greyShift);
						if(alpha)
						{
							pixels[i++] = (byte) (raster.getSample(x, row, 1) >> alphaShift);
						}
					}
				}
			}
			else
			{
				for(int y = 0, i = 0; y < height; ++y)
				{
					final int row = height - 1 - y;
					for(int x = 0; x < width; ++x)
					{
						final int argb = image.getRGB(x, row);
						// getRGB returns the pixel converted to packed ARGB. Its bytes are stored
						// here in the order R, G, B and then A.
						pixels[i++] = (byte) (argb >> 16);
						pixels[i++] = (byte) (argb >> 8);
						pixels[i++] = (byte) argb;
						if(alpha)
						{
							pixels[i++] = (byte) (argb >>> 24);
						}
					}
				}
			}

			return new TextureByte(channels, width, height, 1, pixels);
		}
		finally
		{
			// The stream is closed on every path, including the CMYK fallback and all exceptions.
			stream.close();
		}
	}

	@Override
	public final void writeTexture(TextureWriterParam param, ITexture texture) throws IOException
	{
		final Stream stream = param.stream;
		// The lowercased extension is used both to decide on alpha and as the format name passed
		// to ImageIO.write.
		final String ext = stream.getExtension().toLowerCase();
		final boolean canAlpha = !("jpg".equals(ext) || "jpeg".equals(ext) || "bmp".equals(ext) || "wbmp".equals(ext));
		final boolean alpha = texture.hasAlpha() && canAlpha;
		// Only one-channel textures without alpha are written as grey; two-channel textures are
		// written as RGB or ARGB.
		final boolean grey = !alpha && texture.getNumChannels() == 1;
		final int width = texture.getWidth();
		final int height = texture.getHeight();

		final BufferedImage image = new BufferedImage(width, height, grey ? BufferedImage.TYPE_BYTE_GRAY
				: (alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB));

		for(int y = 0; y < height; ++y)
		{
			final int row = height - 1 - y;
			for(int x = 0; x < width; ++x)
			{
				// Packed with red in the low byte: swap red and blue for ARGB.
				final int abgr = texture.getColor(0, 0, x, y, 0);
				if(grey)
				{
					// A grey image receives only the red byte of the color.
					image.getRaster().setSample(x, row, 0, abgr & 0xFF);
				}
				else
				{
					// The swap in an example: 0xFF332211 (alpha FF, blue 33, green 22, red 11)
					// keeps 0xFF002200 and becomes 0xFF112233. An RGB image ignores the alpha
					// byte.
					image.setRGB(x, row, (abgr & 0xFF00FF00) | ((abgr >> 16) & 0xFF) | ((abgr & 0xFF) << 16));
				}
			}
		}

		final OutputStream out = stream.openOut();
		try
		{
			// ImageIO.write returns false when it has no writer for the format name.
			if(!ImageIO.write(image, ext, out))
			{
				throw new IOException("Not supported: " + stream);
			}
		}
		finally
		{
			out.close();
		}
	}
}
