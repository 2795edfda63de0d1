/*
 * Reads BVH motion-capture text into a Model. A brace-depth counter keeps the loop looking only at
 * top-level keywords, and it hands the ROOT hierarchy and the MOTION section to a BvhLoader. Once
 * the tokenizer is closed, the loader builds the model from what it collected, and the settings
 * post-process it.
 */
package com.ixledex.model.reader.bvh;

import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;

import app.render.BvhLoader;

public class BvhReader implements IModelReader
  {
    @Override
    public final boolean isSupported(final ModelReaderSettings settings)
      {
        return "bvh".equalsIgnoreCase(settings.getFormatExtension());
      }

    @Override
    public final void read(final Model m, final ModelReaderSettings settings) throws IOException
      {
        final Stream s = settings.stream;
        m.name = settings.getId();
        settings.registerPath(m.assets, s.getLocation());
        final FileTokenizer ft = new FileTokenizer(s);
        ft.open();
        settings.fireStreamAccess_(s);
        final BvhLoader loader = new BvhLoader();
        // Current brace nesting depth; ROOT and MOTION are acted on only at depth 0.
        int tagStack = 0;
        try
          {
            while (ft.hasMoreTokens())
              {
                final String token = ft.nextString();
                // A '#' token starts a comment, and the rest of its line is skipped.
                if (token.equals("#"))
                  ft.ignoreLine();
                else
                  if (token.equals("{"))
                  tagStack++;
                else
                  if (token.equals("}"))
                  {
                    tagStack--;
                    // A '}' seen at depth 0 drops the count to -1 and aborts the read.
                    if (tagStack < 0)
                      throw (new IOException("Non closing bracket"));
                  }
                else
                  if (tagStack == 0)
                  {
                    if ("ROOT".equals(token))
                      loader.readJoint(ft, null, ft.nextString(), false);
                    else
                      if ("MOTION".equals(token))
                      loader.readMotion(ft);
                  }
              }
          }
        finally
          {
            ft.close();
          }
        loader.buildModel(m, settings);
        settings.postProcess(m);
      }
  }
