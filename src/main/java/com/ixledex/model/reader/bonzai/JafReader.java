/*
 * Loads a Motion from the settings' stream. The stream is opened and its access is reported.
 * JmfReader.readHeader then checks the header against the jaf extension and wraps the input with
 * the settings' key, and Motion.read consumes the body.
 */
package com.ixledex.model.reader.bonzai;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.ReaderSettings;
import com.ixledex.io.Stream;
import com.ixledex.model.Motion;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a motion file: the JMF header and decryption scheme with the magic bytes "JAF", then the
 * motion.
 */
public final class JafReader
  {
    public static final String JAF_EXT = "jaf";

    public final Motion read(final ReaderSettings settings) throws IOException
      {
        final Stream s = settings.stream;
        final InputStream is = s.open();
        settings.fireStreamAccess_(s);
        try
          {
            final ByteInputStream bis = JmfReader.readHeader(is, JAF_EXT, settings.key, s);
            bis.open();
            final Motion ret = Motion.read(bis);
            bis.close();
            return (ret);
          }
        catch (final Throwable ex)
          {
            // Every failure, even a runtime error, leaves as an IOException, and the finally block
            // still closes the stream.
            throw (ParserUtils.toIOException(ex));
          }
        finally
          {
            s.close();
          }
      }
  }
