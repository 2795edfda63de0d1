/*
 * Decodes texels of 4x4 blocks with Dds helpers. A 16-byte block takes alpha from its first 8
 * bytes through getTileTexelA and color from the last 8. Any other block gives opaque color from
 * byte 0. It also defines the color-block reordering that vertical flips use.
 */
package app.render;

import com.ixledex.texture.Dds;
import com.ixledex.texture.Dds.DdsSwizzling;

public abstract class DdsTexture extends CompressedTexture {
  public DdsTexture(int width, int height, int numChannels, int numTextures,
      int numLevels, int blockSize, byte[] pixels) {
    super(width, height, numChannels, numTextures, numLevels, blockSize, pixels);
  }

  @Override
  public final int getColor(byte[] tile, int x, int y) {
    x %= 4;
    y %= 4;
    int c, a;
    if(blockSize == 16) {
      a = getTileTexelA(tile, 0, x, y);
      c = Dds.getTileTexelRGB(tile, 8, x, y);
    }
    else {
      a = 0xff << 24;
      c = Dds.getTileTexelRGB(tile, 0, x, y);
    }
    // Alpha comes from the top byte of a and the RGB from the low 24 bits of c.
    c = (a & 0xff << 24) | (c & 0x00ffffff);
    return c;
  }

  /**
   * Returns fully opaque by default. Subclasses override it to decode real alpha data.
   */
  protected int getTileTexelA(byte[] tile, int offset, int x, int y) {
    return 0xff << 24;
  }

  @Override
  public final DdsSwizzling getDdsSwizzling() {
    return DdsSwizzling.NoSwizzling;
  }

  @Override
  protected final void swapTileRGB(byte[] tile, int offset) {
    // Leaves the first four bytes alone and reverses the order of the next four.
    offset += 4;
    byte r = tile[offset];
    byte g = tile[offset + 1];
    byte b = tile[offset + 2];
    tile[offset] = tile[offset + 3];
    tile[offset + 1] = b;
    tile[offset + 2] = g;
    tile[offset + 3] = r;
  }
}
