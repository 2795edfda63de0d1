package com.ixledex.texture;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.texture.format.TextureATI1;
import com.ixledex.texture.format.TextureATI2;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.texture.format.TextureDXT1;
import com.ixledex.texture.format.TextureDXT3;
import com.ixledex.texture.format.TextureDXT5;
import com.ixledex.texture.format.TextureEtc1;
import com.ixledex.texture.format.TextureFloat;

import java.io.IOException;
import java.util.Arrays;

/**
 * Microsoft DirectDraw Surface texture file IO.
 * 
 */
public class Dds implements ITextureIO {

  
  //---  Image Formats  --------------------------------------------------------------------------
  
  /**
   * DDS surface pixel format.
   */
  public enum DdsFormat {
    NoCompression      (0),

    R16F               (111),
    RG16F              (112),
    RGBA16F            (113),
    R32F               (114),
    RG32F              (115),
    RGBA32F            (116),

    DXT1               (0x31545844),
    DXT3               (0x33545844),
    DXT5               (0x35545844),
    ATI1               (0x31495441),
    ATI2               (0x32495441),
    ETC1               (0x20435445),

    Unknown            (-1);
    
    
    private final int fourCC;
    
    /**
     * Enumeration of DDS image encoding FourCC-Codes.
     */
    private DdsFormat(int fourCC) {
      this.fourCC = fourCC;
    }

    /**
     * Find the format of a FourCC code.
     * 
     * @param fourCC the FourCC code
     * @return the matching format, NoCompression when none matches
     */
    public static DdsFormat get(int fourCC) {
      for (DdsFormat format : values()) {
        if (format.getFourCC() == fourCC) {
          return format;
        }
      }
      return  NoCompression;
    }

    /**
     * @return Four character code
     */
    public final int getFourCC() {
      return fourCC;
    }
};
  
  
  /**
   * The swizzling of compressed image surfaces.
   */
  public enum DdsSwizzling {
    NoSwizzling     (0),
    xRBG            (0x47425278),
    xGxR            (0x52784778),
    xGBR            (0x52424778),
    RxBG            (0x47427852),
    RGxB            (0x42784752),
    RBxG            (0x47784252),
    A2D5            (0x35443241),
    A2XY            (0x59583241);
  
    
    private final int rgbBitCount;
    
    /**
     * Swizzling stored in the rgbBitCount field of the pixel format.
     */
    private DdsSwizzling(int rgbBitCount) {
      this.rgbBitCount = rgbBitCount;
    }

    /**
     * Find the swizzling of a rgbBitCount value.
     * 
     * @param rgbBitCount the rgbBitCount field of the pixel format
     * @return the matching swizzling, NoSwizzling when none matches
     */
    public static DdsSwizzling get(int rgbBitCount) {
      for (DdsSwizzling swizzling : values()) {
        if (swizzling.getRgbBitCount() == rgbBitCount) {
          return swizzling;
        }
      }
      return NoSwizzling;
    }

    public final int getRgbBitCount() {
      return rgbBitCount;
    }
  }; 
  
  
  //--- Initialization  --------------------------------------------------------------------------
  
  /**
   * Create a texture IO.
   */
  public Dds() {
  }
  
  
  //---  ITextureLoader  -------------------------------------------------------------------------------

  @Override
  public String[] getExtensions(boolean forWrite) {
    return new String[] {"dds"};
  }

  
  @Override
  public boolean isReadSupported(Stream stream) {
    return "dds".equalsIgnoreCase(stream.getExtension());
  }

  @Override
  public boolean isWriteSupported(Stream stream) {
    return this.isReadSupported(stream);  
  }

  
  @Override
  public ITexture readTexture(Stream stream) throws IOException {
    DdsHeader header = new DdsHeader();
    byte[] dataByte = read(stream, header);

    // Number of mipmaps
    int numLevels;
    if ((header.flags & DDSD_MIPMAPCOUNT) != 0) {
      numLevels = header.mipMapCount;
    } else {
      numLevels = 1;
    }

    int w = header.width;
    int h = header.height;
    if (w <= 0 || h <= 0 || numLevels <= 0) {
      throw new IOException("Invalid DDS dimensions: " + w + "x" + h + ", " + numLevels + " levels");
    }

    // Pixel format and number of array components (faces)
    DdsFormat format = DdsFormat.get(header.pixelFormat.fourCC);

    boolean isCubemap = (header.caps2 & cubeComplete) != 0;
    boolean needsFlip = isAllowFlip() && !isCubemap && (format != DdsFormat.ETC1);
    int arraySize = isCubemap ? 6 : 1;
    boolean hasTransp = (header.pixelFormat.flags & DDPF_ALPHAPIXELS) != 0;

    ITexture result;
    switch (format) {
    case ATI1:
      result = new TextureATI1(w, h, arraySize, numLevels, dataByte);
      break;
    case ATI2:
      result = new TextureATI2(w, h, arraySize, numLevels, dataByte, DdsSwizzling.get(header.pixelFormat.rgbBitCount));
      break;
    case DXT1:
      result = new TextureDXT1(w, h, arraySize, numLevels, dataByte);
      break;
    case DXT3:
      result = new TextureDXT3(w, h, arraySize, numLevels, dataByte);
      break;
    case DXT5:
      result = new TextureDXT5(w, h, arraySize, numLevels, dataByte, DdsSwizzling.get(header.pixelFormat.rgbBitCount));
      break;
    case ETC1:
      result = new TextureEtc1(w, h, arraySize, numLevels, dataByte);
      break;
    case NoCompression: {
      // Unpack pixel format.
      int bytesPerPixel = header.pixelFormat.rgbBitCount / 8; 
      if (bytesPerPixel <= 0) {
        throw new IOException("Unsupported bit count: " + header.pixelFormat.rgbBitCount);
      }
      if (arraySize * mipChainLength(numLevels, w, h, bytesPerPixel, dataByte.length) > dataByte.length) {
        return null;
      }

      // Keep only the first level of each face when the sizes don't match
      int packedLength = TextureByte.size(bytesPerPixel, w, h, 1, arraySize, numLevels);
      if (packedLength > dataByte.length) {
        return null;
      }
      byte[] dataPacked;
      if (packedLength == dataByte.length) {
        dataPacked = dataByte;
      } else {
        dataPacked = new byte[packedLength];
        int levelSize = bytesPerPixel * w * h;
        int src = 0;
        int dst = 0;
        for (int i = 0; i < arraySize; i++) {
          System.arraycopy(dataByte, src, dataPacked, dst, levelSize);
          src += sizeOfMipChain(numLevels, w, h, bytesPerPixel);
          dst += levelSize;
        }
        numLevels = 1;
      }

      result = new TextureByte(bytesPerPixel, w, h, 1, hasTransp, arraySize, numLevels, dataPacked);

      // Reorder the channels into RGB when the masks describe another layout
      if ((header.pixelFormat.flags & DDPF_RGB) != 0 && bytesPerPixel >= 3 && 
          (header.pixelFormat.redMask   != 0xff ||
           header.pixelFormat.greenMask != 0xff00 ||
           header.pixelFormat.blueMask  != 0xff0000 ||
           bytesPerPixel >= 4 && (header.pixelFormat.flags & DDPF_ALPHAPIXELS) != 0 &&
           (header.pixelFormat.alphaMask != 0xff0000))) {
        int r = PixelFormatInfo.channelIndexOfMask(header.pixelFormat.redMask);
        int g = PixelFormatInfo.channelIndexOfMask(header.pixelFormat.greenMask);
        int b = PixelFormatInfo.channelIndexOfMask(header.pixelFormat.blueMask);
        if (r >= bytesPerPixel || g >= bytesPerPixel || b >= bytesPerPixel) {
          throw new IOException("Channel masks don't match the bit count");
        }

        for (int i = 0; i < arraySize; i++) {
          int pixels = w;
          int rows = h;
          for (int j = 0; j < numLevels; j++) {
            int dataPos = result.getOffsetInBytes(i, j);
            for (int pixel = 0; pixel < pixels * rows; pixel++) {
              int idx = pixel * bytesPerPixel + dataPos;
              byte R = dataPacked[idx + r];
              byte G = dataPacked[idx + g];
              byte B = dataPacked[idx + b];
              dataPacked[idx + 0] = R;
              dataPacked[idx + 1] = G;
              dataPacked[idx + 2] = B;
            }

            pixels = MathFunc.max(pixels / 2, 1);
            rows = MathFunc.max(rows / 2, 1);
          }
        }
      }

      break;
    }
    case R16F:
    case RG16F:
    case RGBA16F:
    case R32F:
    case RG32F:
    case RGBA32F: {
      int floatBitSize, channels;
      switch (format) {
        case R16F    : channels = 1; floatBitSize = 16; break;
        case RG16F   : channels = 2; floatBitSize = 16; break;
        case RGBA16F : channels = 4; floatBitSize = 16; break;
        case R32F    : channels = 1; floatBitSize = 32; break;
        case RG32F   : channels = 2; floatBitSize = 32; break;
        case RGBA32F : channels = 4; floatBitSize = 32; break;
        default:
          channels = 0; floatBitSize = 0; break;
      }

      if (arraySize * mipChainLength(numLevels, w, h, (floatBitSize / 8) * channels, dataByte.length) > dataByte.length) {
        return null;
      }

      // Keep only the first level of each face when the sizes don't match
      int packedLength = TextureFloat.size(floatBitSize, channels, w, h, arraySize, numLevels);
      if (packedLength > dataByte.length) {
        return null;
      }
      byte[] dataPacked;
      if (packedLength == dataByte.length) {
        dataPacked = dataByte;
      } else {
        dataPacked = new byte[packedLength];
        int levelSize = (floatBitSize / 8) * (w * h * channels);
        int pos = 0;
        int dataPos = 0;
        for (int i = 0; i < arraySize; i++) {
          System.arraycopy(dataByte, pos, dataPacked, dataPos, levelSize);
          pos += sizeOfMipChain(numLevels, w, h, (floatBitSize / 8) * channels);
          dataPos += levelSize;
        }
        numLevels = 1;
      }

      result = new TextureFloat(floatBitSize, channels, w, h, hasTransp, arraySize, numLevels, dataPacked);
      break;
    }
    default: 
      throw new IOException("FourCC not supported: 0x" + Integer.toHexString(header.pixelFormat.fourCC));
    }

    if (result != null) {
      if (needsFlip) {
        result.flip(false, true);
      }

      result.setChannelMode(header.rgb, header.alpha);
    }
    
    return result;
  }

  
  /**
   * @return True when importer can flip the image
   */
  public boolean isAllowFlip() {
    return true;
  }
  
  
  //---  ITextureWriter  -------------------------------------------------------------------------------

  @Override
  public final void writeTexture(TextureWriterParam param, ITexture tex) throws IOException {
    DdsFormat textureFormat = TextureUtils.getFormat(tex);
    DdsFormat exportFormat;
    DdsSwizzling exportSwizzling;
    boolean compress;
    boolean copy;

    DdsFormat writer_format = param.ddsFormat;
    if (writer_format != null) {
      exportFormat = writer_format;
      compress = writer_format != DdsFormat.NoCompression;
      copy     = !compress && (textureFormat != DdsFormat.NoCompression);
      exportSwizzling = param.ddsSwizzling;
      
    } else {
      switch (textureFormat) {
      case R16F:
      case RG16F:
      case RGBA16F:
      case R32F:
      case RG32F:
      case RGBA32F:
        exportFormat = textureFormat;
        compress = false;
        copy = false;
        // Always set no swizzling for float images
        exportSwizzling = DdsSwizzling.NoSwizzling;
        break;
      default:
        if (param.useDefaultCompression) {
          if (param.openGLEsCompression) {
            if (!tex.hasAlpha()) {
              exportFormat = DdsFormat.ETC1;
            } else {
              // no compression
              exportFormat = DdsFormat.NoCompression;
            }
          } else {
            if (!tex.hasAlpha()) {
              if (tex.getNumChannels() == 1) {            
                exportFormat = DdsFormat.ATI1;
              } else {
                // No alpha so use DXT DdsFormat optimized for size
                exportFormat = DdsFormat.DXT1;
              }            
            } else {
              exportFormat = DdsFormat.DXT5;
            }
          }
        } else {
          exportFormat = DdsFormat.NoCompression;
        }
        compress = exportFormat != DdsFormat.NoCompression;
        copy = !compress && (textureFormat != DdsFormat.NoCompression);
        exportSwizzling = param.ddsSwizzling;
        break;
      }
    }

    boolean needsFlip = isAllowFlip() && (tex.getNumTextures() != 6) && (exportFormat != DdsFormat.ETC1);

    // Needs to compress it
    try {
      ITexture exportTex;
      if (compress) {
        exportTex = compress(tex, exportFormat, exportSwizzling, needsFlip);
        if (exportTex == null) {
          throw new IOException("Format " + exportFormat + " can't be combined with swizzling " + exportSwizzling);
        }
      } else if (copy) {
        exportTex = TextureUtils.copy(tex);
        // Need to flip because it wasn't done in compress
        if (needsFlip) {
          exportTex.flip(false, true);
        }
      } else {
        // create a copy of the raw texture
        if (needsFlip) {
          exportTex = tex.clone();
          exportTex.flip(false, true);
        } else {
          // flipping is not required and the texture is already raw, so use it
          exportTex = tex;
        }
      }
      
      storeChannelModes(exportTex, tex);
      
      DdsHeader header = new DdsHeader();
      header.set(exportTex);
      
      byte[] dataByte = exportTex.getRaw();
      write(param, header, exportTex, dataByte);

    } catch (UnsupportedOperationException e) {
      throw ParserUtils.toIOException(e);
    } catch (IllegalArgumentException e) {
      throw ParserUtils.toIOException(e);
    }
  }


  /**
   * Store the channel modes of the texture to export texture.
   * 
   * @param exportTex the texture exported untouched
   * @param textureForProperties the texture to get channel modes from.
   */
  public void storeChannelModes(ITexture exportTex, ITexture textureForProperties) {
  }


  /**
   * Write a texture to the export stream.
   * 
   * @param param the exporter parameters
   * @param header the dds header descriptor
   * @param exportTex the texture to export
   * @param dataByte the bytes to write
   * @throws IOException is something goes wrong during IO
   */
  public void write(TextureWriterParam param, DdsHeader header, ITexture exportTex, byte[] dataByte) throws IOException {
    // Open a stream to write the file
    ByteOutputStream os = new ByteOutputStream(param.stream);
    try {
      os.writeInt(DDS_MAGIC);
      header.write(os);
      os.writeBytes(dataByte, 0, dataByte.length);
    } finally {
      os.close();
    }
  }
  
  
  //---  Read  -----------------------------------------------------------------------------------
  
  public byte[] read(Stream stream, DdsHeader header) throws IOException {
    // Open a stream to read
    ByteInputStream is = new ByteInputStream(stream);
    try {
      is.open();
      int fourCC = is.readInt();
      if (fourCC != DDS_MAGIC) {
        throw new IOException("Not a DDS file");
      }

      header.read(is);
      
      return is.readFully();
    } finally {
      is.close();
    }
  }
  
  
  private static long mipChainLength(int numMipMaps, int w, int h, int bytesPerPixel, long limit) {
    long result = 0;
    for (int i = 0; i < numMipMaps && result <= limit; i++) {
      long pixels = (long) w * h;
      if (pixels > limit) {
        return limit + 1;
      }
      result += pixels * bytesPerPixel;
      w = MathFunc.max(w / 2, 1);
      h = MathFunc.max(h / 2, 1);
    }
    return result;
  }

  private static  int sizeOfMipChain(int numMipMaps, int w, int h, int bytesPerPixel) {
    int result = 0;
    for (int i = 0; i < numMipMaps; i++) {
      result += w * h * bytesPerPixel;
      w = MathFunc.max(w / 2, 1);
      h = MathFunc.max(h / 2, 1);
    }
    return result;
  }

  
  //---  Compress  -------------------------------------------------------------------------------
  
  /**
   * Compress a texture.
   * 
   * @param tex the texture to compress
   * @param exportFormat compression mode
   * @param exportSwizzling the channel swizzling to apply
   * @param flip true to flip the texture vertically
   * @return created compressed texture of input tex in compression mode, null when the format
   *         and swizzling can't be combined
   */
  public static final ITextureCompressed compress(ITexture tex, DdsFormat exportFormat, DdsSwizzling exportSwizzling, boolean flip) {
    ITextureCompressed dst;

    boolean doCompressSwizzling;
    switch (exportFormat) {
    case ATI1:
    case ATI2:
    case DXT1:
    case DXT3:
    case DXT5:
    case ETC1:
      doCompressSwizzling = TextureUtils.isValidSwizzling(exportFormat, exportSwizzling);
      break;

    default:
      doCompressSwizzling = false;
      break;
    }

    if (!doCompressSwizzling) {  
      // Can't compress swizzling for this format
      dst = null;
    } else if ((TextureUtils.getFormat(tex) == exportFormat) && (TextureUtils.getSwizzling(tex) == exportSwizzling)) {
      // Already compressed to target DdsFormat.
      dst = (ITextureCompressed) tex;
      if (flip) {
        // Clone it so we can flip it without hurting the original
        dst = (ITextureCompressed) dst.clone();
        dst.flip(false, true);
      }
    } else {
      int w = tex.getWidth();
      int h = tex.getHeight();
      int numTextures = tex.getNumTextures();
      int numLevels = tex.getNumLevels();
      BlockEncoder encoder = new BlockEncoder(exportFormat);

      // Allocate the destination buffer exactly large enough to hold the encoded data
      int targetSize = 0;
      int mw = w;
      int mh = h;
      for (int i = 0; i < numLevels; i++) {
        targetSize += ((mw + 3) / 4) * ((mh + 3) / 4) * encoder.getBlockSize() * numTextures;
        mw = MathFunc.max(mw / 2, 1);
        mh = MathFunc.max(mh / 2, 1);
      }
      encoder.output = new byte[targetSize];

      // For each texture
      for (int textureIndex = 0; textureIndex < numTextures; textureIndex++) {

        // For each mipmap level
        mw = w;
        mh = h;
        for (int level = 0; level < numLevels; level++) {

          // Encode this miplevel
          int blocksWidth = (mw + 3) / 4;
          int blocksHeight = (mh + 3) / 4;

          // Each block
          for (int y = 0; y < blocksHeight; y++) {
            for (int x = 0; x < blocksWidth; x++) {
              int pos = 0;
              for (int j = 0; j < 4; j++) {
                for (int i = 0; i < 4; i++) {
                  int u = x * 4 + i;
                  int v;
                  if (flip) {
                    v = mh - 1 - (y * 4 + j);
                  } else {
                    v = y * 4 + j;
                  }

                  if (u >= mw || v < 0 || v >= mh) {
                    // Out of range
                    encoder.pixels[pos++] = 0;
                    continue;
                  }

                  int pixel = tex.getColor(textureIndex, level, u, v, 0/* zero because only 2D texture */);

                  if (exportSwizzling != DdsSwizzling.NoSwizzling) {
                    int r = pixel & 0xFF;
                    int g = (pixel >>> 8) & 0xFF;
                    int b = (pixel >>> 16) & 0xFF;
                    int a = (pixel >>> 24);
                    switch (exportSwizzling) {
                    case A2XY:
                      pixel = packRgba(g, r, b, a);
                      break;
                    case xRBG:
                      pixel = packRgba(0, r, b, g);
                      break;
                    case RxBG:
                      pixel = packRgba(r, 0, b, g);
                      break;
                    case RGxB:
                      pixel = packRgba(r, g, 0, b);
                      break;
                    case RBxG:
                      pixel = packRgba(r, b, 0, g);
                      break;
                    case xGxR:
                    case A2D5:
                      pixel = packRgba(0, g, 0, r);
                      break;
                    case xGBR:
                      pixel = packRgba(0, g, b, r);
                      break;
                    default:
                        break;
                    }
                  }

                  encoder.pixels[pos++] = pixel;
                }
              }

              switch (encoder.format) {
                case DXT1:
                  encoder.encodeDxt1Block();
                  break;

                case DXT3:
                  for (int i = 0, j = 0; i < 4; i++, j += 4) {
                    int p0 = encoder.pixels[j + 0];
                    int p1 = encoder.pixels[j + 1];
                    int p2 = encoder.pixels[j + 2];
                    int p3 = encoder.pixels[j + 3];

                    int a0, a1;
                    a0  = ((p0 & 0xF0000000) >>> (24 + 4));
                    a0 |= ((p1 & 0xF0000000) >>> (24 + 0));
                    a1  = ((p2 & 0xF0000000) >>> (24 + 4));
                    a1 |= ((p3 & 0xF0000000) >>> (24 + 0));
                    encoder.output[encoder.outputPos++] = (byte) a0;
                    encoder.output[encoder.outputPos++] = (byte) a1;
                  }
                  encoder.encodeDxt1Block();
                  break;

                case DXT5:
                  encoder.encodeAlphaBlock(3);
                  encoder.encodeDxt1Block();
                  break;
                case ATI1:
                  encoder.encodeAlphaBlock(0);
                  break;
                case ATI2:
                  encoder.encodeAlphaBlock(1);
                  encoder.encodeAlphaBlock(0);
                  break;
                case ETC1:
                  TextureEtc1.encodeBlock(encoder.output, encoder.outputPos, encoder.pixels);
                  encoder.outputPos += encoder.getBlockSize();
                  break;
                default:
                  throw new IllegalStateException();
              }
            }
          }

          mw = MathFunc.max(mw / 2, 1);
          mh = MathFunc.max(mh / 2, 1);
        }        
      }

      switch (exportFormat) {
      case DXT1:
        dst = new TextureDXT1(w, h, numTextures, numLevels, encoder.output);
        break;
      case DXT3:
        dst = new TextureDXT3(w, h, numTextures, numLevels, encoder.output);
        break;
      case DXT5:
        dst = new TextureDXT5(w, h, numTextures, numLevels, encoder.output, exportSwizzling);
        break;
      case ATI1:
        dst = new TextureATI1(w, h, numTextures, numLevels, encoder.output);
        break;
      case ATI2:
        dst = new TextureATI2(w, h, numTextures, numLevels, encoder.output, exportSwizzling);
        break;
      case ETC1:
        dst = new TextureEtc1(w, h, numTextures, numLevels, encoder.output);
        break;
      default:
        dst = null;
        break;
      }
    }

    return dst;
  }

  //---  Compress/decompress helpers  ------------------------------------------------------------
 
  private static final int packRgba(int r, int g, int b, int a) {
    return ((a & 0xff) << 24) | ((b & 0xff) << 16) | ((g & 0xff) << 8) | (r & 0xff); 
  }

  
  /**
   * Get the alpha of a texel in a DXT3 alpha block.
   * @param data The compressed data
   * @param ofs Offset of the alpha block in data
   * @param x Texel column in the block
   * @param y Texel row in the block
   * @return The alpha value in the top 8 bits of the texel.
   */
  public static int getTileTexelA_DXT3(byte[]data, int ofs, int x, int y) {
    final int pos = (y << 2) + x;
    final int p = pos / 2;
    final boolean high = (pos % 2) != 0;
                                                     
    int pixel = data[ofs + p];
    int alpha = high ? (pixel & 0xF0) : ((pixel & 0xF) << 4);  
    alpha |= alpha >> 4;
    return alpha << 24;
  }

  
  /**
   * Get the alpha of a texel in a DXT5 alpha block.
   * @param data The compressed data
   * @param ofs Offset of the alpha block in data
   * @param x Texel column in the block
   * @param y Texel row in the block
   * @return The alpha value in the top 8 bits of the texel.
   */
  public static int getTileTexelA_DXT5(byte[] data, int ofs, int x, int y) {
    int alpha0 = data[ofs] & 0xFF;
    int alpha1 = data[ofs + 1] & 0xFF;
    ofs += 2;
    
    int c0,c1,code,code32;
    int idx = (y << 2) + x; 

    if (idx < 8) {
      // Access first half nibbles
      c0  = (data[ofs] & 0xFF);
      c1  = (data[ofs + 1] & 0xFF) << 8;
      c0 |= c1;
      c1  = (data[ofs + 2] & 0xFF) << 16;
      code32 = c0 | c1;
    } else {
      // Access last half nibbles
      idx-= 8;
      
      c0  = (data[ofs + 3] & 0xFF);
      c1  = (data[ofs + 4] & 0xFF) << 8;
      c0 |= c1;
      c1  = (data[ofs + 5] & 0xFF) << 16;
      code32 = c0 | c1;
    }      
    
    // Translate to 3 bit mask
    code = (code32 >> (idx * 3)) & 0x7;

    AlphaBlock p0 = new AlphaBlock(alpha0);
    AlphaBlock p1 = new AlphaBlock(alpha1);
    AlphaBlock res = new AlphaBlock(0);
    res.interpolate(p0, p1, code);
    return res.value << 24;
  }

  
  /**
   * Get an 32 bit RGBA texel from a DXT1RGB block.
   * 
   * @param data The compressed data
   * @param ofs Offset of the color block in data
   * @param x Texel column in the block
   * @param y Texel row in the block
   * @return A 32 bit RGBA texel.
   */
  public static int getTileTexelRGB(byte[] data, int ofs, int x, int y) {
    short col0 = (short) ((data[ofs] & 0xFF) | (data[ofs + 1] << 8));
    short col1 = (short) ((data[ofs + 2] & 0xFF) | (data[ofs + 3] << 8));
    
    int code = (data[ofs + 4 + y] >> (x << 1)) & 0x3;

    Color565 p0 = new Color565(col0);
    Color565 p1 = new Color565(col1);
    Color565 res = new Color565();
    res.interpolate(p0, p1, code);
    
    return 0xFF000000 | (res.blue << 19) | (res.green << 10) | (res.red << 3);
  }

  //---  Members  ---------------------------------------------------------------------------------
  
  /**
   * A single 8 bit alpha value of a DXT5 or ATI block.
   */
  static final class AlphaBlock {
    
    /** Alpha value [0...255] */
    int value;
    
    private AlphaBlock(int value) {
      this.value = value;
    }

    private void copyFrom(AlphaBlock a0) {
      this.value = a0.value;
    }
    
    /**
     * The squared distance between this and given value.
     * @param c Other block.
     * @return the squared difference
     */
    protected final int squaredDistance(AlphaBlock c) {
      int cr = c.value - this.value;
      return cr * cr;
    }
    
    /**
     * Table interpolation.
     * <pre>
     * Code  Alpha0 &gt; Alpha1           otherwise
     * 0     Alpha0                     Alpha0
     * 1     Alpha1                     Alpha1
     * 2     6 Alpha0 + 1 Alpha1 / 7    4 Alpha0 + 1 Alpha1 / 5
     * 3     5 Alpha0 + 2 Alpha1 / 7    3 Alpha0 + 2 Alpha1 / 5
     * 4     4 Alpha0 + 3 Alpha1 / 7    2 Alpha0 + 3 Alpha1 / 5
     * 5     3 Alpha0 + 4 Alpha1 / 7    1 Alpha0 + 4 Alpha1 / 5
     * 6     2 Alpha0 + 5 Alpha1 / 7    0
     * 7     1 Alpha0 + 6 Alpha1 / 7    255
     * </pre>
     */
    final void interpolate(AlphaBlock a0, AlphaBlock a1, int block) {
      switch (block) {
      case 0: 
        this.copyFrom(a0);
        break;
      case 1:
        this.copyFrom(a1);
        break;
      case 2:
        value = (a0.value > a1.value)
                    ? ((a0.value * 6 + a1.value) / 7)
                    : ((a0.value * 4 + a1.value) / 5);
        break;
      case 3:
        value = (a0.value > a1.value)
                    ? ((a0.value * 5 + a1.value * 2) / 7)
                    : ((a0.value * 3 + a1.value * 2) / 5);
        break;
      case 4:
        value = (a0.value > a1.value)
                    ? ((a0.value * 4 + a1.value * 3) / 7)
                    : ((a0.value * 2 + a1.value * 3) / 5);
        break;
      case 5:
        value = (a0.value > a1.value)
                    ? ((a0.value * 3 + a1.value * 4) / 7)
                    : ((a0.value + a1.value * 4) / 5);
        break;
      case 6:
        value = (a0.value > a1.value)
                    ? ((a0.value * 2 + a1.value * 5) / 7)
                    : 0;
        break;
      case 7:
        value = (a0.value > a1.value)
                    ? ((a0.value + a1.value * 6) / 7)
                    : 255;
        break;
      default:
        throw new IndexOutOfBoundsException();
      }
    }
  }
  
  
  /**
   * Compress and encode blocks to DXT texture format.
   */
  static final class BlockEncoder {
    /**
     * Current pixel block.
     */
    public final int[] pixels = new int[16];
    int outputPos;  // Ouput buffer position
    DdsFormat format;

    // For private use
    private Color565[] pixelColors = new Color565[16];
    private AlphaBlock[] alphaValues = new AlphaBlock[16];
    private Color565[] palette565 = new Color565[4];
    private AlphaBlock[] paletteAlpha = new AlphaBlock[8];
    private byte[] indices = new byte[4];
    private byte[] alphaIndices = new byte[6];
    private int minIndex;
    private int maxIndex;

    /**
     * Current output texture buffer.
     */
    public byte[] output;

    /**
     * Allocate data for block encoder.
     * 
     * @param format The compression DdsFormat of the BlockEncoder to create
     */
    public BlockEncoder(DdsFormat format) {
      this.format = format;
      switch (format) {
      case DXT1:
      case DXT3:
      case DXT5:
      case ATI1:
      case ATI2:
      case ETC1:
        for (int i = 0; i < 16; i++) {
          pixelColors[i] = new Color565();
        }
        for (int i = 0; i < 16; i++) {
          alphaValues[i] = new AlphaBlock(0);
        }
        for (int i = 0; i < 4; i++) {
          palette565[i] = new Color565();
        }
        for (int i = 0; i < 8; i++) {
          paletteAlpha[i] = new AlphaBlock(0);
        }
        
        break;

      default:
        throw new UnsupportedOperationException(format + " not yet supported, contact support.");
      }
    }

    /**
     * Return the size of a compressed tile block in bytes : 8 bytes for DXTC1 and 16 Bytes for
     * DxTC3,DXTC5
     * 
     * @return the block size in bytes
     */
    public final int getBlockSize() {
      int blockLength;
      switch (format) {
      case ATI1:
      case DXT1:
      case ETC1:
        blockLength = 8;
        break;
  
      case ATI2:
      case DXT3:
      case DXT5:
        blockLength = 16;
        break;
      default:
        throw new IllegalStateException();
      }
      return blockLength;
    }

    /**
     * Encode DXT1 compression block to output.
     */
    final void encodeDxt1Block() {
      // Convert pixels to 565
      for (int i = 0; i < 16; i++) {
        Color565 color = pixelColors[i];

        int pixel = pixels[i];
        color.red   = (pixel & 0xFF) >> 3 & 0x1F;
        color.green = ((pixel >>  8) & 0xFF) >> 2 & 0x3F;
        color.blue  = ((pixel >> 16) & 0xFF) >> 3 & 0x1F;
      }
      
      // Find min/max
      final Color565[] colors = pixelColors;
      int min    = Integer.MAX_VALUE;
      int maxmag = 0;
      int maxi = 0;
      int mini = 0;
      for (int i = 0, c = colors.length; i < c; i++) {
        Color565 color = colors[i];
        int mag  = color.red * color.red + color.green * color.green + color.blue * color.blue;
        if (mag > maxmag) {
          maxmag = mag;
          maxi = i;
        }
        if (mag < min) {
          min = mag;
          mini = i;
        }
      }
      
      // Put the larger 565 color first
      if (colors[maxi].toRgb565() >= colors[mini].toRgb565()) {
        int i = maxi;
        maxi = mini;
        mini = i;
      }
      
      minIndex = mini;
      maxIndex = maxi;
      
      Color565 cmin = pixelColors[mini];
      Color565 cmax = pixelColors[maxi];
      
      for (int i = 0; i < 4; i++) {
        palette565[i].interpolate(cmin, cmax, i);
      }

      // Build index blocks
      for (int i = 0, pos = 0; i < 4; i++, pos += 4) {
        int bits = 0;
        for (int j = 0; j < 4; j++) {
          Color565 color = colors[pos + j];
          
          // Choose closest tile pixel to production pixel
          int bestDistance = Integer.MAX_VALUE;
          int closestEntry = 0; 
          for (int k = 0; k < 4; k++) {
            Color565 entry = palette565[k];
            int v0 = entry.red  -  color.red;
            int v2 = entry.green - color.green;
            int v3 = entry.blue -  color.blue;
            
            int distance = v0 * v0 + v2 * v2 + v3 * v3;
            if (distance < bestDistance) {
              bestDistance = distance;
              closestEntry = k;
            } 
          }
          bits |= (3 & closestEntry) << (j * 2);
        }
        indices[i] = (byte) bits;
      }

      int c0 = pixelColors[minIndex].toRgb565();
      int c1 = pixelColors[maxIndex].toRgb565();

      output[outputPos++] = (byte) c0;
      output[outputPos++] = (byte) (c0 >> 8);
      output[outputPos++] = (byte) c1;
      output[outputPos++] = (byte) (c1 >> 8);

      for (int i = 0; i < 4; i++) {
        output[outputPos++] = indices[i];
      }
    }

    
    /** 
     * Encode one 8 bit channel of the 16 pixels as an alpha block: two endpoint values
     * followed by 16 indices of 3 bits.
     * 
     * @param channel index of the channel to encode (0-3)
     */
    final void encodeAlphaBlock(int channel) {
      // Convert into alpha blocks
      int alphaShift = channel << 3;
      
      for (int i = 0; i < 16; i++) {
        int pixel = pixels[i] >> alphaShift; 
        int val = pixel & 0xFF;
        alphaValues[i].value = val;
      }
      
      // Find min/max
      final AlphaBlock[] alpha = alphaValues;
      int min    = Integer.MAX_VALUE;
      int maxmag = 0;
      int maxi = 0;
      int mini = 0;
      for (int i = 0, c = alpha.length; i < c; i++) {
        int mag  = alpha[i].value;
        if (mag > maxmag) {
          maxmag = mag;
          maxi = i;
        }
        if (mag < min) {
          min = mag;
          mini = i;
        }
      }
      
      // Put the larger value first
      if (alpha[maxi].value >= alpha[mini].value) {
        int i = maxi;
        maxi = mini;
        mini = i;
      }
      
      this.minIndex = mini;
      this.maxIndex = maxi;
            
      AlphaBlock cmin = alphaValues[mini];
      AlphaBlock cmax = alphaValues[maxi];
      
      for (int i = 0; i < 8; i++) {
        paletteAlpha[i].interpolate(cmin, cmax, i);
      }

      // Build index blocks
      int p0 = 0;
      int p1 = 0;
      for (int i = 0; i < 8; i++) {
        int shift = i * 3;
        AlphaBlock a1 = alpha[i];
        AlphaBlock a2 = alpha[i + 8];
                
        // Choose closest tile pixel to production pixel
        int bestDistance1 = Integer.MAX_VALUE;
        int bestDistance2 = Integer.MAX_VALUE;
        int closestEntry1 = 0; 
        int closestEntry2 = 0; 
        for (int j = 0; j < 8; j++) {          
          AlphaBlock entry = paletteAlpha[j];

          // Calculate distance for first pixel
          int distance = a1.squaredDistance(entry);
          if (distance < bestDistance1) {
            bestDistance1 = distance;
            closestEntry1 = j;
          }
          
          // Calculate distance for second pixel
          distance = a2.squaredDistance(entry);
          if (distance < bestDistance2) {
            bestDistance2 = distance;
            closestEntry2 = j;
          }
        }

        p0 |= (closestEntry1 & 7) << shift;
        p1 |= (closestEntry2 & 7) << shift;
      }

      // -- Mapping
      for (int i = 0; i < 3; i++) {
        int shift = i << 3;
        alphaIndices[i]     = (byte) (p0 >> shift);
      }
      for (int i = 0; i < 3; i++) {
        int shift = i << 3;
        alphaIndices[3 + i] = (byte) (p1 >> shift);
      }
      
      // Output the two endpoint values
      output[outputPos++] = (byte) alphaValues[minIndex].value;
      output[outputPos++] = (byte) alphaValues[maxIndex].value;

      // Output the 16 indices of 3 bits
      for (int i = 0; i < 6; i++) {
        output[outputPos++] = alphaIndices[i];
      }
    }
  };

  
  /**
   * The DDS_HEADER structure of a DDS file.
   */
  public static final class  DdsHeader {
      
    private int size;                  ///< Size must be 124.
    int flags;
    int height;
    int width;
    private int pitchOrLinearSize;
    private int depth;
    int mipMapCount;
    private int[] reserved = new int[11];  ///< The reserved field is unused (MSDN).
    final PixelFormatInfo pixelFormat = new PixelFormatInfo();    
    private int caps;
    int caps2;
    private int[] reserved2 = new int[3];

    /**
     * Tell how to blend the RGB layers.
     */
    public TextureID.RgbMode rgb;

    /**
     * Tell how to blend the ALPHA layers.
     */
    public TextureID.AlphaMode alpha;



    /**
     * Create empty DDS header.
     */
    protected DdsHeader() {
    }


    /**
     * Read DDS header.
     * @param is The stream must be opened exactly behind its DDS identifier (DDS0x20).
     */
    public final void  read(ByteInputStream is) throws IOException {
      size = is.readInt();
      flags = is.readInt();
      height = is.readInt();
      width = is.readInt();
      pitchOrLinearSize = is.readInt();
      depth = is.readInt();
      mipMapCount = is.readInt();
      is.readInts(reserved, 0, reserved.length);

      // Read FourCC description
      PixelFormatInfo desc = this.pixelFormat;
      desc.size = is.readInt();
      if (desc.size != PixelFormatInfo.SIZE) {
        throw new IOException("Wrong structure size.");
      }

      desc.flags = is.readInt();
      desc.fourCC = is.readInt();
      desc.rgbBitCount = is.readInt();
      desc.redMask = is.readInt();
      desc.greenMask = is.readInt();
      desc.blueMask = is.readInt();
      desc.alphaMask = is.readInt();

      caps = is.readInt();
      caps2 = is.readInt();
      is.readInts(reserved2, 0, reserved2.length);
    }

    protected final void  set(ITexture tex) {
      boolean compressed = TextureUtils.getFormat(tex) != DdsFormat.NoCompression;
      boolean cubemap = tex.getNumTextures() == 6;
      boolean mipmapped = tex.getNumLevels() > 1;

      size = 124;
      flags = DDSD_FLAG_CAPS | DDSD_FLAG_PIXELFORMAT | DDSD_FLAG_WIDTH | DDSD_FLAG_HEIGHT;
      flags |= (mipmapped ? DDSD_MIPMAPCOUNT : 0);
      flags |= (compressed ? DDSD_FLAG_LINEARSIZE : DDSD_FLAG_PITCH);
      
      height = tex.getHeight();
      width = tex.getWidth();
      pitchOrLinearSize = compressed 
              ? tex.getSizeInBytes(0) : tex.getSizeInBytes(0) / tex.getHeight();
      
      depth = 0;
      mipMapCount = tex.getNumLevels();
      Arrays.fill(reserved, 0);
      
      final PixelFormatInfo desc = this.pixelFormat;
      DdsFormat format = TextureUtils.getFormat(tex);
      boolean hasFourCcCode = (format != DdsFormat.NoCompression);
      boolean hasAlpha = tex.hasAlpha();
      desc.size = PixelFormatInfo.SIZE;
      desc.flags = hasFourCcCode 
              ? DDPF_FOURCC 
              : DDPF_RGB;
      
      if (hasAlpha) {
        desc.flags |= DDPF_ALPHAPIXELS;
      }
      desc.fourCC = hasFourCcCode ? format.getFourCC() : 0;
      desc.rgbBitCount = hasFourCcCode 
              ? (TextureUtils.getSwizzling(tex)).getRgbBitCount() 
              : tex.getNumChannels() << 3;
      
      if (hasFourCcCode) {
        desc.redMask = 0;
        desc.greenMask = 0;
        desc.blueMask = 0;
        desc.alphaMask = 0;
      } else {
        desc.redMask = 0xFF;
        desc.greenMask = 0xFF00;
        desc.blueMask = 0xFF0000;
        desc.alphaMask = hasAlpha ? 0xFF000000 : 0x0;
      }
      
      caps = DDSCAPS_TEXTURE | (mipmapped ? DDSCAPS_MIPMAP : 0x0)
              | (mipmapped || cubemap ? DDSCAPS_COMPLEX : 0x0);
      caps2 = cubemap ? cubeComplete : 0x0;
      
      Arrays.fill(reserved2, 0);
    }
    
    
    public final void  write(ByteOutputStream os) throws IOException  {
      os.writeInt(size);
      os.writeInt(flags);
      os.writeInt(height);
      os.writeInt(width);
      os.writeInt(pitchOrLinearSize);
      os.writeInt(depth);
      os.writeInt(mipMapCount);
      os.writeInts(reserved, 0, reserved.length);
      final PixelFormatInfo desc = this.pixelFormat;
      os.writeInt(desc.size);
      os.writeInt(desc.flags);
      os.writeInt(desc.fourCC);
      os.writeInt(desc.rgbBitCount);
      os.writeInt(desc.redMask);
      os.writeInt(desc.greenMask);
      os.writeInt(desc.blueMask);
      os.writeInt(desc.alphaMask);
      os.writeInt(caps);
      os.writeInt(caps2);
      os.writeInts(reserved2, 0, reserved2.length);
    }
  }

  
  /**
   * The DDS_PIXELFORMAT structure of a DDS header.
   */
  static final class PixelFormatInfo {
    int size;
    int flags;
    int fourCC;
    int rgbBitCount;
    int redMask;
    int greenMask;
    int blueMask;
    int alphaMask;

    /** Size should be 32. */
    public static final int SIZE = 8 * 4; // 8 integer values
    
    private PixelFormatInfo() {
    }      
    
    protected static final int channelIndexOfMask(int channelMask) {
      switch (channelMask) {
        case 0xFF000000: return 3;
        case 0xFF0000:   return 2;
        case 0xFF00:     return 1;
        default:
          return 0;
      }
    }

  }
  
  
  /**
   * The Color565 stores a 16 bit 5r6g5b packed color value.
   * 
   * A 16 bit 565 color layout
   * <pre>clr
   *      15  14  13  12  11  10   9   8     7   6   5   4   3   2   1   0  bit
   *     ____________________________________ ____________________ __________             
   *    |R4 R3 R2 R1 R0 G5 G4 G3 G2 G1 G0  B4 B3 B2 B1 B0
   *    |_@_|_@_|_@_|_@_|_@_|_@_|_@_|_@_|  |_@_|_@_|_@_|_@_|_@_|_@_|_@_|_@_|
   *     |-------- COLOR_R -------||------- COLOR_G -------||-- COLOR_B --|
   * </pre>
   */
  static final class Color565 {
    
    /** Red: value [0...31]*/
    int red = 0;
    /** Green: value [0...63]*/
    int green = 0;
    /** Blue: value [0...31]*/
    int blue = 0;
                
    /** Create black color. */
    private Color565() {
    }

    /**
     * Crete Color565 from 16 bit Color565 integer.
     * 
     * @param color packed 565 value
     */
    private Color565(short color) {
      int cr = 0x1F & ((0xF800 & color) >> 11); 
      int cg = 0x3F & ((0x7E0 & color) >> 5);
      int cb = 0x1F & ((0x1F & color));
      setRgb(cr, cg, cb);
    }    

    /**
     * Set of Color565 values.
     * 
     * @param cr Red component
     * @param cg Green component
     * @param cb Blue component
     */
    private void setRgb(int cr, int cg, int cb) {
      this.red = cr;
      this.green = cg;
      this.blue = cb;
    }
    
    /***
     * @return Color565 packed as short
     */
    protected final int toRgb565() {
      return (red << 11) | (green << 5) | blue;
    }

    private void copyFrom(Color565 c) {
      this.red =   c.red; 
      this.green = c.green;
      this.blue =  c.blue;
    }

    /**
     * Interpolate two Color565 values
     * 
     * @param p0 first color
     * @param p1 second color
     * @param block palette index, 0 to 3
     */
    final void interpolate(Color565 p0, Color565 p1, int block) {
      // Code  p0 > p1             otherwise
      // 0     p0                  p0
      // 1     p1                  p1
      // 2     (2 p0 + p1) / 3     (p0 + p1) / 2
      // 3     (p0 + 2 p1) / 3     black
      switch (block) {
      case 0: 
        this.copyFrom(p0); 
        break;
      case 1:
        this.copyFrom(p1); 
        break;
      case 2:
        if (p0.toRgb565() > p1.toRgb565()) {
          int cr = (2 * p0.red + p1.red) / 3; // 2 * p0 + 1 * p1 / 3
          int cg = (2 * p0.green + p1.green) / 3; // 2 * p0 + 1 * p1 / 3
          int cb = (2 * p0.blue + p1.blue) / 3; // 2 * p0 + 1 * p1 / 3
          setRgb(cr, cg, cb);
        } else {
          int cr = (p0.red + p1.red) / 2; // 1 * p0 + 1 * p1
          int cg = (p0.green + p1.green) / 2; // 1 * p0 + 1 * p1
          int cb = (p0.blue + p1.blue) / 2; // 1 * p0 + 1 * p1
          setRgb(cr, cg, cb);
        }
        break;
      case 3:
        if (p0.toRgb565() > p1.toRgb565()) {
          int cr = (p0.red + 2 * p1.red) / 3; // 1 * p0 + 2 * p1 
          int cg = (p0.green + 2 * p1.green) / 3; // 1*p0 + 2*p1
          int cb = (p0.blue + 2 * p1.blue) / 3; // 1*p0 + 2*p1
          setRgb(cr, cg, cb);
        } else {
          setRgb(0, 0, 0);
        }
        break;
      default:
        throw new IndexOutOfBoundsException();
      }
    }
  }

    
  // The dwFlags member of the DDS_HEADER structure can contain some combination of the following flags. 
  private static final int DDSD_FLAG_HEIGHT = 0x2;
  private static final int DDSD_FLAG_WIDTH = 0x4;
  private static final int DDSD_FLAG_PITCH = 0x8;
  private static final int DDSD_FLAG_PIXELFORMAT = 0x1000;
  private static final int DDSD_MIPMAPCOUNT = 0x20000;
  private static final int DDSD_FLAG_LINEARSIZE = 0x80000;

  /** Required in every .dds file. */
  private static final int DDSD_FLAG_CAPS = 0x1;

  /** Optional; indicates that this texture contains alpha data. */
  private static final int DDPF_ALPHAPIXELS = 0x1;

  /** Optional, should be used for DdsFormat with a fourCC code.*/
  private static final int DDPF_FOURCC = 0x4;

  /** Optional, should be used for an uncompressed DdsFormat (dwRGBBitCount contains the bitcount for the format).*/
  private static final int DDPF_RGB = 0x40;

  // The dwCaps member of the DDS_HEADER structure can contain some combination of the following flags. 
  /** Optional; must be used on any file that contains more than one surface (a mipmap, a cubic environment map, or mipmapped volume texture). */
  private static final int DDSCAPS_COMPLEX = 0x8;

  /** Required. */
  private static final int DDSCAPS_TEXTURE = 0x1000;

  /**  Optional; should be used for a mipmap. */
  private static final int DDSCAPS_MIPMAP = 0x400000;

  /** Optional; cubemap flag */
  private static final int cubeComplete = 0xfe00;

  /** Magic identifier "DDS " */
  private static final int DDS_MAGIC  = (int) 0x20534444;
  
  
}
