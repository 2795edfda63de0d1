/*
 * Loads a light list from a JLF file, which uses the same header format as JMF. The header check
 * picks the decryption and decompression wrappers, then Lights.read parses the unwrapped bytes.
 */
package com.ixledex.model.reader.bonzai;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.ReaderSettings;
import com.ixledex.io.Stream;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.io.InputStream;

public final class JlfReader
  {
    public static final String JLF_EXT = "jlf";

    public final boolean isSupported(final ModelReaderSettings settings)
      {
        return JLF_EXT.equalsIgnoreCase(settings.getFormatExtension());
      }

    public final Lights<Light> read(final ReaderSettings settings) throws IOException
      {
        final Stream s = settings.stream;
        final InputStream is = s.open();
        settings.fireStreamAccess_(s);
        try
          {
            // Rejects a stream whose first three bytes don't match the upper-cased extension, and
            // asks for a key when the flags demand one.
            final ByteInputStream bis = JmfReader.readHeader(is, JLF_EXT, settings.key, s);
            bis.open();
            final Lights<Light> ret = Lights.read(bis);
            bis.close();
            return (ret);
          }
        catch (final Throwable ex)
          {
            // Any failure, including runtime errors from parsing, reaches the caller as an
            // IOException, and the underlying stream is still closed in the finally block.
            throw (ParserUtils.toIOException(ex));
          }
        finally
          {
            s.close();
          }
      }
  }
