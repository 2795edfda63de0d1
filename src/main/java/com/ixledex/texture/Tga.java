package com.ixledex.texture;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.texture.format.TextureByte;

import java.io.IOException;
import java.nio.ByteOrder;

import thirdparty.TgaRead;

/**
 * Reads and writes TGA images held in the inherited header, texels and colorMap. Texels keep their
 * first and third color bytes in the reverse of file order, since TGA stores blue first, so every
 * writer swaps them.
 */
public final class Tga extends TgaRead implements ITextureIO, Cloneable
{	
	// ############################ Private methods ########################### //	
	// ----------------------------- Utilities ------------------------------ //							
	private final void clear()
	{
		// Clear data
		header = null;
		texels = null;			
		colorMap = null;			
	}										
	/**
	 * One byte per texel with no conversion, so it only fits an 8-bit pixelDepth, as at both call
	 * sites.
	 */
	private final void writeUncompressed(ByteOutputStream os) throws IOException
	{
		// Write non RLE pixels
		os.writeBytes(texels, 0, getWidth() * getHeight());
	}
	/**
	 * data must already be sized: three bytes per texel for paletted images, at least
	 * texels.length otherwise. Paletted expansion assumes 3-byte colormap entries.
	 */
	private final void copyTexels(byte[] data)
	{
		// If is paletted image
		if (isPaletted())
		{
			// For all texels
			int idxSrc, idxDst;
			for (int i = 0; i < texels.length; i++)
			{
				// Calculate colormap
				idxSrc = 3 * (texels[i] & 0xff);
				
				// Calculate data
				idxDst = 3 * i;
				data[idxDst] = colorMap[idxSrc];
				data[idxDst + 1] = colorMap[idxSrc + 1];
				data[idxDst + 2] = colorMap[idxSrc + 2];
			}
		}
		
		// Otherwise copy texels directly
		else				
			System.arraycopy(texels, 0, data, 0, texels.length);
	}
	/**
	 * Scans from start over at most min(128, maxPixels) texels, never past the array end.
	 * counters[0] gets the length of a run of equal texels. counters[1] gets the length of a
	 * stretch where each texel differs from the one before. At most one of them exceeds 1. A B C C
	 * gives [1, 3], so A B C go out raw and the next packet starts the C C run. A A B gives [2,
	 * 1].
	 */
	private final static void countRun(byte[] texels, int start, int bytesPerTexel, int maxPixels, 
		int[] counters)
	{
		// Limit to 128 pixels or to the end of the buffer
		int end = MathFunc.min(128, maxPixels) * bytesPerTexel + start;
		end = MathFunc.min(end, texels.length);
		int diffCount, rleCount;
		diffCount = rleCount = 1;
		for (int i = start + bytesPerTexel; i < end; i += bytesPerTexel) 
		{
			// If texel[j] == texel[j - 1]
			boolean iseq = true;
			for (int j = 0; j < bytesPerTexel; j++)
				if (texels[i - bytesPerTexel + j] != texels[i + j])
				{
					iseq = false;
					break;
				}
			
			// If texels are repeating
			if (iseq)
			{
				// If had been diff, then break
				if (diffCount == 1)
					rleCount++;
				else break;
			}
			else 
			{
				// If had been rle, then break
				if (rleCount == 1)
					diffCount++;
				else break;
			}
		}
		
		// Save results
		counters[0] = rleCount;
		counters[1] = diffCount;
	}
	private final void writeRle8(ByteOutputStream os) throws IOException
	{				
		// For all TGA rows
		int texelsPerPacket;
		int idx = 0;
		boolean isRle;
		int[] rt = new int[2];
		// idx is never reset per row because rows lie back to back in texels. Packets stop at each
		// row's end because countRun gets only the columns left.
		for (int i = 0; i < header.height; i++)
			
			// For all TGA columns, since a packet can contain
			// only textures of 1 scan line!
			for (int j = 0; j < header.width; j += texelsPerPacket)
			{
				// Find texel count value and if there are run length 
				countRun(texels, idx, 1, header.width - j, rt);
				// A run needs at least two equal texels; otherwise the raw count is used, which is
				// at least 1, so the column loop always advances.
				isRle = rt[0] > 1;
				texelsPerPacket = isRle ? rt[0] : rt[1];
				
				// Clamp to 128
				if (texelsPerPacket > 128)					
					texelsPerPacket = 128;
					
				// Put header
				texelsPerPacket--;
				// The header byte holds count minus 1 in the low 7 bits and the run flag in bit 7.
				// A run of 5 gives 0x84, and 3 raw texels give 0x02. A count above 128 would reach
				// the flag bit.
				if ((texelsPerPacket & 0x80) != 0)
					throw new IOException("Wrong packet header.");
				int imagePacketHeader = texelsPerPacket | ((isRle ? 1 : 0) << 7);
				os.writeByte((byte)imagePacketHeader); 
				texelsPerPacket++;
			
				// Write pixels
				if (isRle)
				{
					// A run packet carries the texel value once, then idx skips the whole run.
					os.writeByte(texels[idx]);
					idx += texelsPerPacket;
				}
				else
				{
					os.writeBytes(texels, idx, texelsPerPacket);
					idx += texelsPerPacket;
				}
			}	
	}	
	private final void writeRle16(ByteOutputStream os) throws IOException
	{				
		// For all TGA rows
		int texelsPerPacket;
		boolean isRle;
		byte imagePacketHeader;
		int pixels;
		int idx = 0;
		int[] rt = new int[2];
		for (int i = 0; i < header.height; i++)
			
			// For all TGA columns, since a packet can contain
			// only textures of 1 scan line!		
			for (int j = 0; j < header.width; j += texelsPerPacket)
			{
				// Find texel count value and if there are run length 
				countRun(texels, idx, 3, header.width - j, rt);
				isRle = rt[0] > 1;
				texelsPerPacket = isRle ? rt[0] : rt[1];
				
				// Clamp to 128
				if (texelsPerPacket > 128)					
					texelsPerPacket = 128;
					
				// Put header
				texelsPerPacket--;
				if ((texelsPerPacket & 0x80) != 0)
					throw new IOException("Wrong packet header.");
				imagePacketHeader = (byte)(texelsPerPacket | ((isRle ? 1 : 0) << 7));
				os.writeByte(imagePacketHeader); 
				texelsPerPacket++;
									
				// Write pixels
				if (isRle)
				{
					// Packs the top 5 bits of each byte as 5-5-5: first byte into bits 10-14,
					// second into 5-9, third into 0-4. The masks drop the sign bits that >>
					// spreads from bytes above 127, so (255, 128, 0) packs to 0x7e00.
					pixels = (texels[idx] >> 3) << 10 & 0x7c00;
					pixels |= (texels[idx + 1] >> 3) << 5 & 0x3e0;
					pixels |= texels[idx + 2] >> 3 & 0x1f;		
					os.writeShort((short)pixels);
					idx += 3 * texelsPerPacket;
				}
				else for (int k = 0; k < texelsPerPacket; k++)						
				{
					pixels = (texels[idx] >> 3) << 10 & 0x7c00;
					pixels |= (texels[idx + 1] >> 3) << 5 & 0x3e0;
					pixels |= texels[idx + 2] >> 3 & 0x1f;	
					os.writeShort((short)pixels);
					idx += 3;
				}
			}	
	}
	private final void writeRleAlpha16(ByteOutputStream os) throws IOException
	{				
		// For all TGA rows
		int imagePacketHeadersPerPacket;
		boolean isRle;
		byte imagePacketHeader;
		int idx = 0;
		int[] rt = new int[2];
		for (int i = 0; i < header.height; i++)
				
			// For all TGA columns, since a packet can contain
			// only textures of 1 scan line!
			for (int j = 0; j < header.width; j += imagePacketHeadersPerPacket)
			{
				// Find texel count value and if there are run length 
				countRun(texels, idx, 2, header.width - j, rt);
				isRle = rt[0] > 1;
				imagePacketHeadersPerPacket = isRle ? rt[0] : rt[1];
				
				// Clamp to 128
				if (imagePacketHeadersPerPacket > 128)					
					imagePacketHeadersPerPacket = 128;
					
				// Put header
				imagePacketHeadersPerPacket--;
				if ((imagePacketHeadersPerPacket & 0x80) != 0)
					throw new IOException("Wrong packet header.");
				imagePacketHeader = (byte)(imagePacketHeadersPerPacket | ((isRle ? 1 : 0) << 7));
				os.writeByte(imagePacketHeader); 
				imagePacketHeadersPerPacket++;
										
				// Write pixels
				if (isRle)
				{
					os.writeByte(texels[idx]);
					os.writeByte(texels[idx + 1]);
					idx += 2 * imagePacketHeadersPerPacket;
				}
				else
				{
					// Shifting left by 1 turns the texel count into a byte count.
					os.writeBytes(texels, idx, imagePacketHeadersPerPacket << 1);
					idx += imagePacketHeadersPerPacket << 1;
				}
			}		
	}	
	private final void writeRle24(ByteOutputStream os) throws IOException
	{				
		// For all TGA rows
		int texelsPerPacket;
		boolean isRle;
		int imagePacketHeader;
		int idx = 0;
		int[] rt = new int[2];
		for (int i = 0; i < header.height; i++)
				
			// For all TGA columns, since a packet can contain
			// only textures of 1 scan line!
			for (int j = 0; j < header.width; j += texelsPerPacket)
			{
				// Find texel count value and if there are run length 
				countRun(texels, idx, 3, header.width - j, rt);
				isRle = rt[0] > 1;
				texelsPerPacket = isRle ? rt[0] : rt[1];
				
				// Clamp to 128
				if (texelsPerPacket > 128)					
					texelsPerPacket = 128;
					
				// Put header
				texelsPerPacket--;
				if ((texelsPerPacket & 0x80) != 0)
					throw new IOException("Wrong packet header.");
				imagePacketHeader = texelsPerPacket | ((isRle ? 1 : 0) << 7);
				os.writeByte((byte)imagePacketHeader); 
				texelsPerPacket++;
							
				// Write pixels
				if (isRle)
				{
					// Bytes 2, 1, 0 put blue first in the file.
					os.writeByte(texels[idx + 2]);
					os.writeByte(texels[idx + 1]);
					os.writeByte(texels[idx]);	
					idx += 3 * texelsPerPacket;
				}
				else for (int k = 0; k < texelsPerPacket; k++)
				{
					os.writeByte(texels[idx + 2]);
					os.writeByte(texels[idx + 1]);
					os.writeByte(texels[idx]);	
					idx += 3;
				}
			}		
	}	
	private final void writeRle32(ByteOutputStream os) throws IOException
	{				
		// For all TGA rows
		int texelsPerPacket;
		boolean isRle;
		byte imagePacketHeader;
		int idx = 0;
		int[] rt = new int[2];
		for (int i = 0; i < header.height; i++)
				
			// For all TGA columns, since a packet can contain
			// only textures of 1 scan line!
			for (int j = 0; j < header.width; j += texelsPerPacket)
			{
				// Find texel count value and if there are run length 
				countRun(texels, idx, 4, header.width - j, rt);
				isRle = rt[0] > 1;
				texelsPerPacket = isRle ? rt[0] : rt[1];
				
				// Clamp to 128
				if (texelsPerPacket > 128)					
					texelsPerPacket = 128;
					
				// Put header
				texelsPerPacket--;
				if ((texelsPerPacket & 0x80) != 0)
					throw new IOException("Wrong packet header.");
				imagePacketHeader = (byte)(texelsPerPacket | ((isRle ? 1 : 0) << 7));
				os.writeByte(imagePacketHeader); 
				texelsPerPacket++;
										
				// Write pixels
				if (isRle)
				{
					// Bytes 2, 1, 0 then alpha from byte 3 give the file's BGRA order.
					os.writeByte(texels[idx + 2]);
					os.writeByte(texels[idx + 1]);
					os.writeByte(texels[idx]);	
					os.writeByte(texels[idx + 3]);	
					idx += texelsPerPacket << 2;
				}
				else for (int k = 0; k < texelsPerPacket; k++)
				{
					os.writeByte(texels[idx + 2]);
					os.writeByte(texels[idx + 1]);
					os.writeByte(texels[idx]);	
					os.writeByte(texels[idx + 3]);	
					idx += 4;
				}
			}		
	}	
		
	// ----------------------- Get/Set methods ------------------------------ //
	public final int getBitsPerColor()
	{
		// Return colormap's bits per color
		return header.colorMapSize;
	}
	/**
	 * Bytes per texel times 8 by integer division: 16 bytes for a 2x2 image gives 32. A zero width
	 * or height throws ArithmeticException.
	 */
	public final int getBitsPerPixel()
	{
		// Return bits per texel
		return (texels.length / (getWidth() * getHeight())) << 3;
	}
	public final byte[] getColorMap()
	{
		// Return colormap
		return colorMap;
	}
	public final int getNumColors()
	{
		// Return # of colors
		return header.colormapLength;
	}
	public final byte[] getTexels()
	{
		// Get texels
		return texels;
	}		
	/**
	 * Types 1 and 9 are the raw and RLE colormapped types.
	 */
	public final boolean isPaletted()
	{
		// Check was created with paletted image
		return header.imageType == 1 || header.imageType == 9;
	}
		
	// --------------------- ITextureIO methods ----------------------------- //
	@Override
	public final Tga clone()
	{
		// Create new image
		Tga tga = new Tga();
		
		// Copy data
		tga.header = header == null ? null : header.clone();
		// Both arrays are copied into new ones, so the clone can change without touching this
		// image; the header goes through its own clone().
		if (colorMap != null)
		{
			tga.colorMap = new byte[colorMap.length];
			System.arraycopy(colorMap, 0, tga.colorMap, 0, colorMap.length);
		}
		else tga.colorMap = null;
		
		if (texels != null)
		{
			tga.texels = new byte[texels.length];
			System.arraycopy(texels, 0, tga.texels, 0, texels.length);
		}
		else tga.texels = null;
		
		// Return new image
		return tga;
	}
	/**
	 * Gives 3 or 4 channels for colormapped and truecolor types and 1 or 2 for black and white.
	 * Any other image type returns null. Descriptor bits 0x10 and 0x20, TGA's right-to-left and
	 * top-to-bottom origin flags, are handed to flip.
	 */
	public final ITexture createTexture() 
	{
		// Declare variables
		TextureByte texture = null;
		int width = getWidth();
		int height = getHeight();
		
		// Based on the image type
		switch (header.imageType)
		{
			case 1:		// Uncompressed colormapped
			case 2:		// Uncompressed truecolor
			case 9:		// RLE colormapped
			case 10:	// RLE truecolor
				
				// If 32bit
				if (header.pixelDepth > 24)
				{
					byte[] data = new byte[(width * height) << 2];
					copyTexels(data);
					texture = new TextureByte(4, width, height, 1, data);
				}
				
				// Not 32bit
				else
				{
					byte[] data = new byte[width * height * 3];
					copyTexels(data);
					texture = new TextureByte(3, width, height, 1, data);
				}
				break;
			case 3:		// Uncompressed black and white
			case 11:	// RLE black and white
				
				// If 8bit 
				if (header.pixelDepth == 8)
				{
					byte[] data = new byte[width * height];
					copyTexels(data);
					texture = new TextureByte(1, width, height, 1, data);
				}
				
				// 16bit
				else
				{
					byte[] data = new byte[(width * height) << 1];
					copyTexels(data);
					texture = new TextureByte(2, width, height, 1, data);
				}
				break;
		}
		
		// Flip data accordingly if image is one the supported formats
		if (texture != null)		
			texture.flip((header.imageDescriptor & 0x10) != 0,
				(header.imageDescriptor & 0x20) != 0);
		
		// Return texture
		return texture;
	}
	/**
	 * The flag is ignored because TGA is both read and written.
	 */
	@Override
	public final String[] getExtensions(boolean forWrite)
	{
		// Return extensions
		return new String[]{ "tga" };
	}
	/**
	 * Matches by extension alone, ignoring case; a null extension gives false.
	 */
	@Override
	public final boolean isReadSupported(Stream stream)
	{
		// Check it is right extension
		return "tga".equalsIgnoreCase(stream.getExtension());
	}
	@Override
	public final boolean isWriteSupported(Stream stream)
	{
		// Check it is right extension
		return isReadSupported(stream);
	}
	/**
	 * TGA fields are little-endian. The stream is closed even if read throws, and createTexture
	 * then uses only the decoded fields.
	 */
	@Override
	public final ITexture readTexture(Stream stream) throws IOException
	{
		// Open stream
		ByteInputStream is = new ByteInputStream(stream, ByteOrder.LITTLE_ENDIAN);
		is.open();
		
		// Read image
		try { read(is); }
		
		// Close stream
		finally { is.close(); }
				
		// Return texture
		return createTexture();
	}
	
	////////////////// Set methods /////////////////////////// //
	public final void setColorMap(byte[] colorMap, int numColors)
	{
		// If colormap is null, only clear data
		if (colorMap == null)
		{
			// Clear data 
			header.colorMapType = 0;
			// A zero colorMapType makes write skip the colormap.
			header.colorMapFirstEntry = 0;
			header.colormapLength = 0;
			header.colorMapSize = 0;
			this.colorMap = null;
		}
		
		// Set new colormap and data
		else
		{
			// Calculate colormap's bits per pixel
			int bitsPerPixel = (colorMap.length / numColors) << 3; 
			
			// Set data
			header.colorMapType = 1;
			// Entry size comes from the array: 768 bytes over 256 colors gives 24 bits. A
			// numColors of 0 throws ArithmeticException first. The array is stored as given, not
			// copied.
			header.colorMapFirstEntry = 0;
			header.colormapLength = numColors;
			header.colorMapSize = (byte)bitsPerPixel;
			this.colorMap = colorMap;
		}
	}
	/**
	 * The array length must fit the image type already in header. bitsPerPixel is read only for
	 * truecolor, and pixelDepth is left unchanged there. Black and white uses the header's
	 * existing pixelDepth, and colormapped forces it to 8. Type 0 accepts any array and stores
	 * nothing.
	 */
	public final void setTexels(byte[] texels, int bitsPerPixel)
	{	
		// Based on the image type
		switch (header.imageType)
		{
			case 9:		// RLE colormapped
			case 1:		// Uncompressed colormapped
				
				// Check correct # of texels
				if (texels.length != getWidth() * getHeight())
					throw new IllegalArgumentException(String.format(
						"Input bits per texel must be %d.", 8));
				
				// Set texels data
				this.texels = texels;
				
				// Set bit per texel
				header.pixelDepth = 8;
				break;
			case 2:		// Uncompressed truecolor
			case 10:	// RLE truecolor
				
				// Based on the # of bits per texel
				switch (bitsPerPixel)
				{
					case 24:
						
						// Check correct # of texels
						if (texels.length != getWidth() * getHeight() * 3)
							throw new IllegalArgumentException(String.format(
								"Input bits per texel must be %d.", 24));
						
						// Set texels data
						this.texels = texels;
						break;
					case 32:
						
						// Check correct # of texels
						if (texels.length != (getWidth() * getHeight()) << 2)
							throw new IllegalArgumentException(String.format(
								"Input bits per texel must be %d.", 32));
						
						// Set texels data
						this.texels = texels;
						break;
					default:
						throw new IllegalArgumentException("Not supported. Contact support.");						
				}
				break;
			case 3:		// Uncompressed black and white
			case 11:	// RLE black and white
				
				// If 8 bits per pixel
				if (header.pixelDepth == 8)
				{
					// Check correct # of texels
					if (texels.length != getWidth() * getHeight())
						throw new IllegalArgumentException(String.format(
							"Input bits per texel must be %d.", 8));
					
					// Set texels data
					this.texels = texels;
				}
				
				// Else is 16bit
				else
				{
					// Check correct # of texels
					if (texels.length != (getWidth() * getHeight()) << 1)
						throw new IllegalArgumentException(String.format(
							"Input bits per texel must be %d.", 16));
					
					// Set texels data
					this.texels = texels;
				}
				break;
			case 0: break;	// No image
			default:
				throw new IllegalArgumentException(String.format(
					"Unknown TGA image type: %d.", header.imageType));
		}
	}
	public final void setTexture(ITexture texture, boolean rleCompression)
	{
		// Extract texels
		byte[] texels = new byte[texture.getSizeInBytes(0)];
		texture.getRaw(0, 0, texels);
		
		// Set TGA header
		header = new TgaHeader();
		// The header is replaced and any colormap dropped. pixelDepth is 8 bits per channel, and
		// rleCompression picks the RLE variant of each type.
		header.idLength = 0;
		header.width = texture.getWidth();
		header.height = texture.getHeight();
		header.pixelDepth = (byte)(8 * texture.getNumChannels());
		
		// Based on # of channels
		switch (texture.getNumChannels())
		{
			case 1:
			case 2:
				
				// If rle compression is true (RLE / uncompressed black and white)
				if (rleCompression)
					header.imageType = 11;
				else header.imageType = 3;
				break;
			case 3:
			case 4:
				
				// If rle compression is true (RLE / uncompressed truecolor)
				if (rleCompression)
					header.imageType = 10;
				else header.imageType = 2;
				break;
		}
		
		// Set texels
		this.texels = texels;
		this.colorMap = null;
	}
	
	////////////////// IO methods //////////////////////////// //
	public final void write(Stream stream) throws IOException
	{	
		// Open stream
		ByteOutputStream os = new ByteOutputStream(stream, ByteOrder.LITTLE_ENDIAN);
		
		// Exception protection
		try 
		{
			// Write header
			header.write(os);
			
			// If there is a colormap, write it
			if (header.colorMapType != 0)
			{
				// Calculate bytes per color
				int bytesPerColor = header.colorMapSize >> 3;
				
				// For all colors in the color map
				for (int i = 0, idx = 0; i < header.colormapLength; i++)
				{
					// Write BGR
					idx = bytesPerColor * i;
					// Colormap entries are written as BGR, with alpha only for entries of 4 bytes
					// or more.
					os.writeByte(colorMap[idx + 2]);
					os.writeByte(colorMap[idx + 1]);
					os.writeByte(colorMap[idx]);
					
					// Write alpha
					if (bytesPerColor >= 4)
						os.writeByte(colorMap[idx + 3]);
				}
			}
			
			// Based on image type
			switch (header.imageType)
			{
				case 1:		// Uncompressed colormapped
					writeUncompressed(os);
					break;
				case 2:		// Uncompressed truecolor
					
					// Based on # of pixel depth
					switch (header.pixelDepth)
					{
						case 24:
							
							// For all texels
							for (int i = 0, idx = 0; i < getWidth() * getHeight(); i++)
							{
								// Write BGR
								idx = 3 * i;
								os.writeByte(texels[idx + 2]);
								os.writeByte(texels[idx + 1]);
								os.writeByte(texels[idx]);
							}
							break;
						case 16:
							
							// For all texels
							int pixel;
							// 16-bit truecolor reads 3 source bytes per texel and packs them 5-5-5
							// as in writeRle16.
							for (int i = 0; i < texels.length / 3; i++)
							{	
								// Write pixels
								pixel = (texels[3 * i] >> 3) << 10 & 0x7c00;
								pixel |= (texels[3 * i + 1] >> 3) << 5 & 0x3e0;
								pixel |= (texels[3 * i + 2] >> 3) & 0x1f;
								os.writeShort((short)pixel);
							}
							break;
						case 32:
							
							// For all texels
							for (int i = 0, idx = 0; i < texels.length / 4; i++)
							{
								// Write BGRA
								idx = i << 2;
								// Each 4-byte texel is written as BGRA.
								os.writeByte(texels[idx + 2]);
								os.writeByte(texels[idx + 1]);
								os.writeByte(texels[idx]);
								os.writeByte(texels[idx + 3]);
							}
							break;
						default:
							throw new IOException("Not supported. Contact support.");
					}
					break;
				case 3:		// Uncompressed black and white
					
					// 8 bits per pixel
					if (header.pixelDepth == 8)
						writeUncompressed(os);

					// 16bits per pixel
					else os.writeBytes(texels, 0, (getWidth() * getHeight()) << 1);
					break;
				case 9:		// RLE colormapped
					writeRle8(os);
					break;
				case 10:	// RLE truecolor
					
					// pixelDepth alone picks the encoder; for 16 bits the source texels are still
					// 3 bytes each.
					switch (header.pixelDepth)
					{
						case 24:
							writeRle24(os);
							break;
						case 16:
							writeRle16(os);
							break;
						case 32:
							writeRle32(os);
							break;
						default:
							throw new IOException("Not supported. Contact support.");
					}
					break;
				case 11:	// RLE black and white
					
					// 16-bit black and white goes through writeRleAlpha16, which copies 2-byte
					// texels unchanged.
					if (header.pixelDepth == 8)
						writeRle8(os);					
					else writeRleAlpha16(os);
					break;
				case 0: break;	// No image
				default:
					os.close();
					throw new IOException(String.format("Unknown TGA image type: %d.", 
						header.imageType));
			}
		
			// Close stream
			os.close();
		}
		
		// No matter what, close stream
		finally { os.close(); }
	}
	/**
	 * clear() runs whether or not write succeeds, so header, texels and colormap are null
	 * afterwards, and a new texture must be set before writing again.
	 */
	@Override
	public final void writeTexture(TextureWriterParam param, ITexture texture) throws IOException 
	{
		// Set texture
		setTexture(texture, param.useDefaultCompression);
		
		// Write image, then clear image's data
		try { write(param.stream); }
		finally { clear(); }
	}
}
