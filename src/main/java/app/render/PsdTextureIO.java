package app.render;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.ITextureIO;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.texture.format.TextureByte;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteOrder;

/*
 * An ITextureIO implementation, which means this type
 * tells the engine how to parse the content of a file
 * into a texture.
 * 
 * This class being final blocks the creation of classes
 * that might extend it.
 */
public final class PsdTextureIO implements ITextureIO {
	
	/*******************/
	/** Inner Classes */
	/*****************/
	
	// Holds basic file info.
	static final class PsdHeader {
		final int channels;
		final int width;
		final int height;
		final int depth;
		
		public PsdHeader(int channels, int width, int height, int depth) {
			this.channels = channels;
			this.width = width;
			this.height = height;
			this.depth = depth;
		}	
	}
	
	/*********************/
	/** Private Methods */
	/*******************/
	
	// Count a modified RLE run.
	private static final int countRun(byte src[], int pos, boolean ench) {
		int i = pos + 1;
		
		// Search for alternate repeating comparing current and next.
		while(i < src.length) {
			boolean allsame = true;
			
			for(int k = 0; k <= 0; ++k)
				if(src[i - 1 + k] != src[i + k]) {
					allsame = false;
					break;
				}
			
			if(ench && !allsame) break;
			else if(!ench && allsame) break;
			
			i++;
		}
		
		return i - pos;
	}
	
	// Undo modified RLE run.
	private static int unpackRle(byte data[], byte dest[], int pos) {
		int offset = pos;
		int j, i = 0;
		int n, count;
		byte sample;
		
		while(i < data.length) {
			n = data[i++];
			
			if(n != -128) {
				// Negative n value means how many segment repeat.
				if(n < 0) {
					count = 1 - n;
					if(i >= data.length) break;
					sample = data[i++];
					
					for(j = 0; j < count && offset < dest.length; ++j) {
						dest[offset++] = sample;
					}
					
				// Normal copy value just a collection of data.
				} else {
					count = n + 1;
					
					for(j = 0; j < count && i < data.length && offset < dest.length; ++j) {
						sample = data[i++];
						dest[offset++] = sample;
					}
				}
				
			// Skip command.
			} else {
				continue;
			}
		}
		return offset - pos;
	}

	// Skip unread data.
	private static void skipSection(ByteInputStream in) throws IOException {
		int size = in.readInt();
		
		if(size > 0) in.skip(size);
	}
	
	// Error utility function.
	private static void failIf(boolean failed, String message, Object...args) 
		throws IOException {
		
		if(failed) {
			throw new IOException(String.format(message, args));
		}
	}
	
	// Build a normal interlaced byte array.
	private static byte[] interleaveChannels(byte src[][], int width, int height, int channels) {
		byte dest[] = new byte[width * height * channels];
		int index = 0;
		
		for(int ii = 0; ii < height; ++ii) {
			for(int kk = 0; kk < width; ++kk) {
				int sampleIndex = kk + width * (height - 1 - ii);
				
				for(int jj = 0; jj < channels; ++jj) {
					dest[index++] = src[jj][sampleIndex];
				}
			}
		}
		
		return dest;
	}
	
	/********************/
	/** Public Methods */
	/******************/
	
	@Override
	public final String[] getExtensions(boolean save) {
		return new String[] {
			"psd"
		};
	}

	@Override
	public final boolean isReadSupported(Stream file) {
		return "psd".equalsIgnoreCase(file.getExtension());
	}

	@Override
	public final boolean isWriteSupported(Stream file) {
		return isReadSupported(file);
	}

	@Override
	public final ITexture readTexture(Stream file) throws IOException {
		ByteInputStream in = new ByteInputStream(file, ByteOrder.BIG_ENDIAN);
		in.open();

		try { 
			// Check signature.
			int sig = in.readInt();
			failIf(sig != 0x38425053, "Invalid format: 0x%s", Integer.toHexString(sig));

			// Check version.
			short vers = in.readShort();
			failIf(vers != 1, "Invalid version %d", vers);

			// Skip reserved bytes.
			in.skip(6);  

			// Check channels.
			short channels = in.readShort();
			failIf(channels <= 0 || channels > 56, 
					"Invalid number of channels: %d", channels);

			// Check height
			int height = in.readInt();
			failIf(height <= 0 || height > 30000, 
					"Invalid height: %d", height);

			// Check width.
			int width = in.readInt();
			failIf(width <= 0 || width > 30_000, 
					"Invalid width: %d", width);

			// Check depth.
			short depth = in.readShort();
			failIf(depth != 1 && depth != 8 && depth != 16,
					"Invalid bit per channel: %d", depth);

			// Check mode.
			short mode = in.readShort();
			failIf(mode < 0 || mode > 9 || mode == 5 || mode == 6,
					"Invalid color mode: %d", mode);

			PsdHeader header = new PsdHeader(channels, width, height, depth);

			// Unreaded sections...
			skipSection(in); // Color mode data.
			skipSection(in); // Image resources.
			skipSection(in); // Layer and mask info.

			// Build raw data array.
			byte[][] data = new byte[header.channels][header.height * header.width];
			short compression;

			// Check compression
			compression = in.readShort();
			failIf(!(compression >= 0 && compression <= 3),
					"Invalid compression: (%d", compression);

			// Switch depending on compression mode.
			switch(compression) {
			case 0: // Raw.
				// Check bit depth.
				if(header.depth == 16) {
					// Raw with 16 bit depth.
					for(int i = 0; i < data.length; ++i) {
						for(int j = 0; j < data[i].length; ++j) {
							data[i][j] = (byte) ((in.readShort() & 0xffff) >> 8);
						}
					}
				} else {
					// Normal raw.
					for(int i = 0; i < header.channels; ++i) {
						in.readBytes(data[i], 0, data[i].length);
					}
				}
				break;
			case 1: // RLE
				if(header.depth == 16) {
					// Unsupported case.
					throw new IOException(
							"16 bit RLE not yet supported, contact support.");
				} else {
					// Standard RLE.
					
					// Read sectors length.
					int[][] sectorLengths = new int[header.channels][header.height];
					
					for(int i = 0; i < sectorLengths.length; ++i) {
						for(int j = 0; j < sectorLengths[i].length; ++j) {
							sectorLengths[i][j] = in.readShort() & 0xffff;
						}
					}
					
					// Decompress.
					byte row[] = new byte[header.width];
					
					for(int channelIndex = 0; channelIndex < header.channels; ++channelIndex) {
						int offset = 0;
						
						for(int sectorIndex = 0; sectorIndex < header.height; ++sectorIndex) {
							byte cdata[] = new byte[sectorLengths[channelIndex][sectorIndex]];
							in.readBytes(cdata, 0, cdata.length);
							java.util.Arrays.fill(row, (byte) 0);
							unpackRle(cdata, row, 0);
							System.arraycopy(row, 0, data[channelIndex], offset, header.width);
							offset += header.width;
						}
					}
				}
				break;
			case 2: // ZIP
				throw new IOException("ZIP without prediction unsupported");
			case 3: // ZIP
				throw new IOException("ZIP with prediction unsupported");
			}

			// Build final byte array.
			int targetChannelCount = channels;
			
			if(targetChannelCount > 4) targetChannelCount = 4;
			
			byte[] rawData = interleaveChannels(data, width, height, targetChannelCount);

			// Check the final channel count.
			if(targetChannelCount <= 0 || targetChannelCount > 4) {
				throw new RuntimeException();
			}
			
			// Now return it.
			return new TextureByte(targetChannelCount, width, height, 1, rawData);
		} finally {
			file.close();
		}
	}

	@Override
	public final void writeTexture(TextureWriterParam params, ITexture texture) throws IOException {
		// Track if we use compression.
		final boolean defaultCompression = params.useDefaultCompression;
		ByteOutputStream out = new ByteOutputStream(params.stream, ByteOrder.BIG_ENDIAN);
		try {
			// Track dimensions.
			final int trackHeight = texture.getHeight();
			final int trackWidth = texture.getWidth();
			final int trackChannels = texture.getNumChannels();
			
			// Write header first. 8BPS (magic number).
			out.writeInt(0x38425053); // Write 8BPS magic number.
			out.writeShort((short)1); // Write version.
			out.writeBytes(new byte[6], 0, 6); // Unused space.
			out.writeShort((short)trackChannels); // Channels count.
			out.writeInt(trackHeight); // Write image height.
			out.writeInt(trackWidth); // Write image width.
			out.writeShort((short)8); // Bit depth 8.
			
			// The mode of image
			if(trackChannels == 1) { // Grayscale mode.
				out.writeShort((short)1); 
			} else { // RGB mode.
				out.writeShort((short)3);
			}
			
			// Write other empty sections.
			out.writeInt(0); // Color Mode Data
			out.writeInt(0); // Image Resources Section 
			out.writeInt(0); // Layer and Mask Info Section
			
			/**
			 * Compression method:
			 * [0] No Compression
			 * [1] RLE Compression
			 * [2] Unsupported	  
			 * [3] Unsupported	  
			 */
			out.writeShort((short)(defaultCompression ? 1 : 0));
			
			// Dimensions used when writing the compressed rows.
			final int writeImageHeight = texture.getHeight();
			final int writeImageChannels = texture.getNumChannels();
			
			// Write image data.
			switch(defaultCompression ? 1 : 0) {
			case 0: { // Without compression.
				// Build a planar channel array.
				final int width = texture.getWidth();
				final int height = texture.getHeight();
				final int channels =texture.getNumChannels();
				byte data[][] = new byte[channels][height * width];
				
				for(int ii = 0; ii < height; ++ii) {
					for(int kk = 0; kk < width; ++kk) {
						final int sampleIndex = kk + width * (height - 1 - ii);
						
						for(int jj = 0; jj < channels; ++jj) {
							data[jj][sampleIndex] = texture.getChannel(0, 0, jj, kk, ii, 0);
						}
					}
				}
				
				// Now write the channels one after another.
				for(int i = 0; i < texture.getNumChannels(); ++i) {
					out.writeBytes(data[i], 0, data[i].length);
				}
			} break;
			default: { // With RLE compression.
				// Build byte array of data for all channels of image.
				final int width = texture.getWidth();
				final int height = texture.getHeight();
				final int channels = texture.getNumChannels();
				
				// Start packing each channel separately.
				byte raw[] = new byte[width];
				byte packed[][][] = new byte[channels][height][];
				
				for(int ci = 0; ci < channels; ++ci) {
					for(int ii = 0; ii < height; ++ii) {
						for(int jj = 0; jj < width; ++jj) {
							raw[jj] = texture.getChannel(0, 0, ci, jj, ii, 0);
						}
						
						// Roll a RLE compression run and store every line on each channel.
						final byte channelRle[][] = packed[ci];
						int pos = 0;
						
						// Discover runs.
						final ByteArrayOutputStream outs = 
								new ByteArrayOutputStream(width);
						for(pos = 0; pos < width;) {
							// Start counting runs.
							int runLen = countRun(raw, pos, true);
							boolean enchained = runLen > 1;
							
							// No repeat here, so count a literal run instead.
							if(!enchained) runLen = countRun(raw, pos, false);
							
							// Runs are limited to 128 bytes.
							int parsableRun = MathFunc.min(runLen, 128);
							
							// The header of the encoded command. A negative header
							// repeats the next byte (1 - header) times, a non-negative
							// one copies the next (header + 1) bytes.
							byte header = (byte)(
									(enchained ? -1 : 1) * (parsableRun - 1));
							
							// Now write the encoded command.
							outs.write(header);
							
							// The run's data: one byte for a repeat, the literal bytes otherwise.
							if(enchained) outs.write(raw[pos]); else 
								outs.write(raw, pos, parsableRun);
							
							// Fix current index to advance to next run.
							pos += parsableRun;
						}
						
						channelRle[height - 1 - ii] = outs.toByteArray();
					}
				}				

				// Okay to write the compressed structure.
				// Each channel data is added here.
				for(int i = 0; i < packed.length; ++i) {
					// Byte count of each compressed row.
					for(int j = 0; j < packed[i].length; ++j) {
						out.writeShort((short)packed[i][j].length);
					}
				}
				
				// Now the real compressed data.
				for(int i = 0; i < writeImageChannels; ++i) {
					for(int j = 0; j < writeImageHeight; ++j) {
						out.writeBytes(packed[i][j], 0, packed[i][j].length);
					}
				}
			} break;
			}
		} finally {
			out.close();
		}
	}	
}
