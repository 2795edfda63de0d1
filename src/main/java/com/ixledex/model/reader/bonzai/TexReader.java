package com.ixledex.model.reader.bonzai;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.texture.Dds;
import com.ixledex.texture.TextureID;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads TEX textures: the JMF header with the magic bytes "TEX", whose flags may also carry
 * VERSION_TEX_MODES (the channel modes follow the header) and VERSION_TEX_NOFLIP (the rows are
 * stored bottom up). The DDS header and the texture data come next, decrypted and decompressed as
 * for JMF files.
 */
public final class TexReader extends Dds
  {
    public static final String TEX_EXT = "tex";

    private boolean noFlip;

    /**
     * Writing goes through TexWriter.
     */
    @Override
    public final String[] getExtensions(final boolean forWrite)
      {
        return (forWrite ? new String[0] : new String[] { TEX_EXT });
      }

    @Override
    public final boolean isReadSupported(final Stream stream)
      {
        return (TEX_EXT.equalsIgnoreCase(stream.getExtension()));
      }

    @Override
    public final boolean isWriteSupported(final Stream stream)
      {
        return (false);
      }

    /**
     * Valid once read has taken the header.
     */
    @Override
    public final boolean isAllowFlip()
      {
        return (!noFlip);
      }

    @Override
    public final byte[] read(final Stream stream, final DdsHeader header) throws IOException
      {
        final InputStream is = stream.open();
        try
          {
            final byte[] exp = TEX_EXT.toUpperCase().getBytes();
            final byte[] buf = new byte[4];
            is.read(buf);
            final int type = buf[3] & 0xFF;
            final boolean lzma = (type & JmfReader.VERSION_LZMA) != 0;
            final boolean xor = (type & JmfReader.VERSION_XOR) != 0;
            final boolean cbc = (type & JmfReader.VERSION_CBC) != 0;
            final boolean modes = (type & JmfReader.VERSION_TEX_MODES) != 0;
            noFlip = (type & JmfReader.VERSION_TEX_NOFLIP) != 0;
            if (buf[0] != exp[0] || buf[1] != exp[1] || buf[2] != exp[2] || (type & 0xE0) != 0 || (cbc && xor))
              throw (new IOException("Invalid header: " + new String(buf)));
            // No key is given here, so an encrypted texture takes the one of the IxleDex key store.
            final ByteInputStream bis = JmfReader.wrapIs(is, lzma, cbc, xor, null, stream);
            bis.open();
            if (modes)
              {
                header.rgb = TextureID.RgbMode.values()[bis.readByte()];
                header.alpha = TextureID.AlphaMode.values()[bis.readByte()];
              }
            header.read(bis);
            final byte[] data = bis.readFully();
            bis.close();
            return (data);
          }
        catch (final Throwable ex)
          {
            throw (ParserUtils.toIOException(ex));
          }
        finally
          {
            stream.close();
          }
      }
  }
