/*
 * Stores block-compressed texture data for one or more textures, each with a mip chain, in one
 * byte array, and serves decoded texels, raw level bytes and vertical flips from it. Every offset
 * comes from walking the chain: a level takes ceil(w/4)*ceil(h/4) blocks of blockSize bytes, and w
 * and h halve with a floor of 1 at each step. Subclasses decode a texel from a copied-out tile and
 * supply the in-block row swaps used by flip. This class finds the tile, copies it and delegates
 * to them. RGB and alpha channel modes are computed through TextureByte on the first query and
 * cached, or are set directly with setChannelMode.
 */
package app.render;

import com.ixledex.math.MathFunc;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.ITextureCompressed;
import com.ixledex.texture.TextureID.AlphaMode;
import com.ixledex.texture.TextureID.RgbMode;
import com.ixledex.texture.format.TextureByte;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class CompressedTexture implements ITextureCompressed {
  public final int width;
  public final int height;
  protected final int numChannels;
  public final int numTextures;
  /**
   * Bytes per 4x4 block. A value of 16 makes flip and DdsTexture treat a block as alpha data at
   * offset 0 followed by color data at offset 8. Any other size is treated as color data only.
   */
  protected final int blockSize;
  /**
   * Holds all textures back to back, each with its levels from 0 upward. getRaw() hands out this
   * array itself.
   */
  public final byte[] pixels;
  public final int numLevels;
  /**
   * Cache for getRgbMode. Null means it has not been computed yet.
   */
  public RgbMode rgbChannelMode;
  public AlphaMode alphaChannelMode;

  /**
   * Only the size and the channel count are checked here. numTextures, numLevels, blockSize and
   * the length of pixels are stored as given.
   */
  public CompressedTexture(int width, int height, int numChannels, int numTextures,
      int numLevels, int blockSize, byte[] pixels) {
    if(width <= 0 || height <= 0)
      throw new IllegalArgumentException("Invalid size: " + width + "x" + height);
    if(numChannels <= 0 || numChannels > 4)
      throw new IllegalArgumentException("Invalid number of channels: " + numChannels);
    this.width = width;
    this.height = height;
    this.numChannels = numChannels;
    this.numTextures = numTextures;
    this.blockSize = blockSize;
    this.pixels = pixels;
    this.numLevels = numLevels;
  }

  @Override
  abstract public ITexture clone();

  abstract protected int getColor(byte[] tile, int x, int y);

  /**
   * Fills dst as a row-major 4x4 grid (index y*4+x). For edge tiles only the part inside w x h is
   * written. For example, w=6 and tileX=1 give xMax=min(4,6-4)=2, so columns 2 and 3 keep whatever
   * dst held before.
   */
  protected void decodeTile(int[] dst, byte[] data, int tileX, int tileY, int w, int h) {
    int yMax = MathFunc.min(4, h - (tileY << 2));
    for(int y = 0; y < yMax; y++) {
      int xMax = MathFunc.min(4, w - (tileX << 2));
      for(int x = 0; x < xMax; x++) {
        dst[(y << 2) + x] = getColor(data, x, y);
      }
    }
  }

  /**
   * Mirrors one level vertically. It swaps block row y with block row rowBlocks-1-y and reorders
   * the texel rows inside each block through swapTileA and swapTileRGB. It throws when numBytes is
   * not a whole number of blocks or does not match the block grid of wLvl x hLvl.
   */
  private void flipBlockRows(byte[] src, int offset, int numBytes, int wLvl, int hLvl) {
    int mipBlocks = numBytes / blockSize;
    if(numBytes % blockSize != 0)
      throw new RuntimeException("wrong size");

    int pitchBlocks = (wLvl + 3) / 4;
    int rowBlocks = (hLvl + 3) / 4;

    if(pitchBlocks * rowBlocks != mipBlocks)
      throw new RuntimeException("wrong blocks");

    byte[] b0 = new byte[blockSize];
    byte[] b1 = new byte[blockSize];

    // With an odd count the middle row meets itself, and only its texel rows are reordered.
    for(int y = 0; y < (rowBlocks + 1) / 2; y++) {
      for(int x = 0; x < pitchBlocks; x++) {
        int pos0 = (y * pitchBlocks + x) * blockSize + offset;
        int pos1 = ((rowBlocks - 1 - y) * pitchBlocks + x) * blockSize + offset;

        // Both blocks are copied out before either is written back. So when pos0 equals pos1 on
        // the middle row, the block is rewritten in place with its rows swapped rather than lost.
        System.arraycopy(src, pos0, b0, 0, blockSize);
        System.arraycopy(src, pos1, b1, 0, blockSize);

        if(blockSize == 16) {
          swapTileA(b0, 0);
          swapTileA(b1, 0);
          swapTileRGB(b0, 8);
          swapTileRGB(b1, 8);
        }
        else {
          swapTileRGB(b0, 0);
          swapTileRGB(b1, 0);
        }

        System.arraycopy(b0, 0, src, pos1, blockSize);
        System.arraycopy(b1, 0, src, pos0, blockSize);
      }
    }
  }

  @Override
  public void flip(boolean x, boolean y) {
    if(!x && !y)
      return;
    if(x)
      throw new UnsupportedOperationException();
    if(y) {
      int offset = 0;
      for(int a = 0; a < numTextures; a++) {
        int wLvl = width;
        int hLvl = height;
        for(int b = 0; b < numLevels; b++) {
          int bytes = ((wLvl + 3) / 4) * ((hLvl + 3) / 4) * blockSize;
          flipBlockRows(pixels, offset, bytes, wLvl, hLvl);
          wLvl = MathFunc.max(wLvl / 2, 1);
          hLvl = MathFunc.max(hLvl / 2, 1);
          offset += bytes;
        }
      }
    }
  }

  @Override
  public final AlphaMode getAlphaMode(int texture) {
    if(alphaChannelMode == null)
      alphaChannelMode = TextureByte.getAlphaChannelMode(this, texture);
    return alphaChannelMode;
  }

  @Override
  public final byte getChannel(int texture, int level, int channel, int x, int y, int z) {
    // Channel 0 is the lowest byte. The value is masked and shifted right by channel*8. For
    // channel 3 the shift sign-extends, but the cast to byte keeps only the low 8 bits.
    return (byte) ((getColor(texture, level, x, y, z) & (0xff << (channel << 3)))
        >> (channel << 3));
  }

  @Override
  public int getColor(int texture, int level, int x, int y, int z) {
    int tilesPerRow = (getLevelWidth(level) + 3) / 4; // round-up to tile
    int tileIndex = (y / 4) * tilesPerRow + x / 4;
    int iByte = getOffsetInBytes(texture, level);
    int startBytes = (tileIndex * blockSize) + iByte;
    byte[] tile = new byte[blockSize];
    System.arraycopy(pixels, startBytes, tile, 0, tile.length);
    return getColor(tile, x, y);
  }

  @Override
  public final int getDataType() {
    return 5121; // GL_UNSIGNED_BYTE
  }

  @Override
  public final int getDepth() {
    return 1;
  }

  @Override
  public final int getFormat() {
    throw new UnsupportedOperationException();
  }

  @Override
  public final int getHeight() {
    return height;
  }

  @Override
  public final int getLevelDepth(int level) {
    return 1;
  }

  @Override
  public final int getLevelHeight(int level) {
    // Each step halves with truncation and never goes below 1. For example, 6 becomes 3, then 1,
    // then 1.
    int h = height;
    for(int b = 0; b < level; b++)
      h = MathFunc.max(h / 2, 1);
    return h;
  }

  @Override
  public final int getLevelWidth(int level) {
    int w = width;
    for(int b = 0; b < level; b++)
      w = MathFunc.max(w / 2, 1);
    return w;
  }

  @Override
  public final int getNumChannels() {
    return numChannels;
  }

  @Override
  public final int getNumLevels() {
    return numLevels;
  }

  @Override
  public final int getNumTextures() {
    return numTextures;
  }

  @Override
  public final int getOffsetInBytes(int texture, int level) {
    int offset = 0;
    int last = 0;
    for(int a = 0; a <= texture; a++) {
      int lastLevel = a == texture ? level : numLevels - 1;
      int wLvl = width;
      int hLvl = height;
      for(int b = 0; b <= lastLevel; b++) {
        offset += last;
        last = ((wLvl + 3) / 4) * ((hLvl + 3) / 4) * blockSize;
        wLvl = MathFunc.max(wLvl / 2, 1);
        hLvl = MathFunc.max(hLvl / 2, 1);
      }
    }
    return offset;
  }

  @Override
  public final void getRaw(int texture, int level, ByteBuffer dst) {
    int size = getSizeInBytes(level);
    int offset = getOffsetInBytes(texture, level);
    final int posi = dst.position();
    dst.put(pixels, offset, size);
    ((Buffer) dst).position(posi);
  }

  @Override
  public final void getRaw(int texture, int level, byte[] dst) {
    int size = getSizeInBytes(level);
    int offset = getOffsetInBytes(texture, level);
    System.arraycopy(pixels, offset, dst, 0, size);
  }

  @Override
  public final byte[] getRaw() {
    return pixels;
  }

  @Override
  public final RgbMode getRgbMode(int texture) {
    if(rgbChannelMode == null)
      rgbChannelMode = TextureByte.getRgbChannelMode(this, texture);
    return rgbChannelMode;
  }

  /**
   * Gives the size of a single level, which is the same for every texture. The loop overwrites
   * size, so only the last pass counts.
   */
  @Override
  public final int getSizeInBytes(int level) {
    int w = width;
    int h = height;
    int size = 0;
    for(int b = 0; b <= level; b++) {
      size = ((w + 3) / 4) * ((h + 3) / 4) * blockSize;
      w = MathFunc.max(w / 2, 1);
      h = MathFunc.max(h / 2, 1);
    }
    return size;
  }

  @Override
  public final int getWidth() {
    return width;
  }

  @Override
  public boolean hasAlpha() {
    return false;
  }

  @Override
  public final void setChannel(int texture, int level, int channel, int x, int y, int z,
      byte value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final void setChannelMode(RgbMode rgb, AlphaMode alpha) {
    rgbChannelMode = rgb;
    alphaChannelMode = alpha;
  }

  @Override
  public final void setColor(int texture, int level, int x, int y, int z, int rgba) {
    throw new UnsupportedOperationException();
  }

  abstract protected void swapTileA(byte[] tile, int offset);

  abstract protected void swapTileRGB(byte[] tile, int offset);

  @Override
  public final void uncompress(ITexture dst, int dstTex, int dstLvl, int srcTex, int srcLvl) {
    int wLvl = getLevelWidth(srcLvl);
    int hLvl = getLevelHeight(srcLvl);
    int pitchTiles = (wLvl + 3) / 4;
    int rows = (hLvl + 3) / 4;
    int offset = getOffsetInBytes(srcTex, srcLvl);
    byte[] tile = new byte[blockSize];
    int[] data = new int[16];
    for(int y = 0; y < rows; y++) {
      for(int x = 0; x < pitchTiles; x++) {
        int ti = y * pitchTiles + x;
        int iData = ti * blockSize + offset;
        System.arraycopy(pixels, iData, tile, 0, tile.length);
        decodeTile(data, tile, x, y, wLvl, hLvl);
        int yMax = MathFunc.min(4, hLvl - (y << 2));
        for(int a = 0; a < yMax; a++) {
          int xMax = MathFunc.min(4, wLvl - (x << 2));
          for(int b = 0; b < xMax; b++)
            dst.setColor(dstTex, dstLvl, (x << 2) + b, (y << 2) + a, 0, data[(a << 2) + b]);
        }
      }
    }
  }
}
