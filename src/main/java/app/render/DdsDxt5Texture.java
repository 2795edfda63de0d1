package app.render;

import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.Dds;
import com.ixledex.texture.format.TextureDXT5;

/*
 * A compressed texture of one or two channels, each kept in
 * a DXT5-style alpha block (3Dc, RGTC or LATC).
 */
public abstract class DdsDxt5Texture extends CompressedTexture {
	
	/*************/
	/** Fields */
	/***********/

	public final Dds.DdsSwizzling swizzling;
	
	/******************/
	/** Constructor */
	/****************/
	
	/**
	 * Two channels use 16 byte blocks, one channel uses 8 byte blocks.
	 */
	public DdsDxt5Texture(int width, int height, 
			int channels, int numTextures, int mips, 
			byte[] data, Dds.DdsSwizzling swizzling) {
		
		super(width, height, channels == 2 ? 3 : 1, 
				numTextures, mips, channels == 2 ? 16 : 8, data);
		this.swizzling = swizzling;
	}
	
	// Gets an alpha component for the dxt5 alpha index bit mask.
	private static int getTexelAlpha(byte[] data, int alpha, int x, int y) {
		return (Dds.getTileTexelA_DXT5(data, alpha, x, y) & 0xff_000_000) >>> 24;
	}
	
	// Reorders the nibbles of the alpha index bits.
	private static void reorderAlphaNibbles(byte[] chunk, int alpha) {
		final int a0 = chunk[alpha + 2] & 0xf;
		final int b0 = (chunk[alpha + 2] & 0xf0) >> 4;
		final int a1 = chunk[alpha + 3] & 0xf;
		final int b1 = (chunk[alpha + 3] & 0xf0) >> 4;
		final int a2 = chunk[alpha + 4] & 0xf;
		final int b2 = (chunk[alpha + 4] & 0xf0) >> 4;
		final int a3 = chunk[alpha + 5] & 0xf;
		final int b3 = (chunk[alpha + 5] & 0xf0) >> 4;
		final int a4 = chunk[alpha + 6] & 0xf;
		final int b4 = (chunk[alpha + 6] & 0xf0) >> 4;
		final int a5 = chunk[alpha + 7] & 0xf;
		final int b5 = (chunk[alpha + 7] & 0xf0) >> 4;
		chunk[alpha + 2] = (byte) ((a5 << 4) | b4);
		chunk[alpha + 3] = (byte) ((a3 << 4) | b5);
		chunk[alpha + 4] = (byte) ((a4 << 4) | b3);
		chunk[alpha + 5] = (byte) ((a2 << 4) | b1);
		chunk[alpha + 6] = (byte) ((a0 << 4) | b2);
		chunk[alpha + 7] = (byte) ((a1 << 4) | b0);			
	}
	
	/********************/
	/** Public Methods */
	/******************/
	
	/**
	 * Retrieves the color value of the dxt5 texture at the x,y
	 * of the image.
	 * 
	 * @param data
	 * The compressed block data.
	 * 
	 * @param x
	 * The x location of the image.
	 * 
	 * @param y
	 * The y location of the image.
	 */
	@Override protected final int getColor(byte[] data, final int x, final int y) {
		// Position inside the 4x4 block.
		final int offsetX = x % 4;
		final int offsetY = y % 4;

		// The color and alpha components.
		final int a, b, g, r;
		
		if(blockSize == 16) {
			// Get both channel values, they are swapped
			// by the swizzling if needed.
			final int aP0 = getTexelAlpha(data, 0, offsetX, offsetY);
			final int aP1 = getTexelAlpha(data, 8, offsetX, offsetY);
			
			int xChannel = aP0;
			int yChannel = aP1;
			
			// Rebuild z from the two stored channels.
			final int zChannel = TextureDXT5.genZ(yChannel, xChannel);
			
			if(swizzling == Dds.DdsSwizzling.A2XY) {
				xChannel = aP0;
				yChannel = aP1;
			} else {
				xChannel = aP1;
				yChannel = aP0;
			}
			
			a = 0xff;
			b = zChannel & 0xff;
			g = yChannel & 0xff;
			r = xChannel & 0xff;
		} else {
			final int aP0 = getTexelAlpha(data, 0, offsetX, offsetY);
			
			// A single channel fills red, green and blue.
			final int xChannel = aP0;
			final int yChannel = aP0;
			final int zChannel = aP0;
			
			a = 0xff;
			b = zChannel & 0xff;
			g = yChannel & 0xff;
			r = xChannel & 0xff;
		}
		
    	return (a << 24) | (b << 16) | 
    		   (g << 8) | r;
	}

	@Override public final Dds.DdsSwizzling getDdsSwizzling() {
		return swizzling;
	}
	
	/**
	 * Picks a two channel (16 byte blocks) or one channel
	 * compressed format that the GL supports, or 0 if none is.
	 */
	@Override public final int getInternalFormat(IGL gles,int format) {
		final boolean supports3Dc = gles.isSupported(GLApiExt.textureCompressed3dc);
		final boolean supportsRGTC = gles.isSupported(GLApiExt.textureCompressedRgtc);
		final boolean supportsLATC = gles.isSupported(GLApiExt.textureCompressedLatc);
		
		if(blockSize == 16) {
			if(supportsRGTC)
				return 0x8dbd;
			else if(supportsLATC)
				return 0x8C72; 
			else if(supports3Dc)
				return 0x8837;
		} else {
			if(supportsLATC)
				return 0x8C70;
			else if(supportsRGTC)
				return 0x8DBB;
		}
		
		return 0;
	}

	@Override protected final void swapTileA(byte[] chunk, int alpha) {
		reorderAlphaNibbles(chunk, alpha);
	}

	@Override
	protected final void swapTileRGB(byte[] chunk, int alpha) {
		// The color data is kept in an alpha block as well.
		reorderAlphaNibbles(chunk, alpha);
	}	
}
