package com.ixledex.model.reader.bonzai;

import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;

/**
 * Reads a JMA archive, as JmaWriter writes it: the model is the "model.jmf" entry and its textures
 * are the entries beside it.
 */
public final class JmaReader implements IModelReader
  {
    public static final String JMA_EXT = "jma";

    @Override
    public final boolean isSupported(final ModelReaderSettings settings)
      {
        return (JMA_EXT.equalsIgnoreCase(settings.getFormatExtension()));
      }

    @Override
    public final void read(final Model m, final ModelReaderSettings settings) throws IOException
      {
        // The "!/" suffix addresses entries inside the archive.
        final String zipRoot = "zip:" + settings.stream.getPath() + "!/";
        // Finder.addFolder drops the zip: prefix, so the archive is added as a callback of its own
        // before the model's textures are looked up.
        m.assets.getTextureFinder().addCallback(texture -> new Stream(zipRoot + texture.getPath()));
        final ModelReaderSettings s = settings.clone();
        s.stream = new Stream(zipRoot + "model.jmf");
        s.addPathInTextureFinder = false;
        new JmfReader().read(m, s);
      }
  }
