/*
 * Parses a tokenized ASE text stream into a Model. The read loop scans top-level tokens and hands
 * material lists, geometry objects and shape objects to an AseModelReader, which consumes the rest
 * of each block. Materials from a material list go into a map that later geometry reads use. Each
 * mesh is attached either under a named parent mesh or at the model's top level. The tokenizer is
 * closed before post-processing runs, even when parsing fails.
 */
package com.ixledex.model.reader.ase;

import com.ixledex.io.Stream;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.IExtraAsset;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;

import java.io.IOException;
import java.util.HashMap;

import app.render.AseModelReader;

public final class AseReader implements IModelReader
  {
    @Override
    public final boolean isSupported(final ModelReaderSettings settings)
      {
        return "ase".equalsIgnoreCase(settings.getFormatExtension());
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
        try
          {
            final AseModelReader reader = new AseModelReader(settings, ft);
            // Filled only at *MATERIAL_LIST tokens, so when a *GEOMOBJECT is read the map holds
            // just the materials from lists that came earlier in the file.
            final HashMap matMap = new HashMap<>();
            while (reader.tokenizer.hasMoreTokens())
              {
                final String token = reader.tokenizer.nextString();
                if ("*MATERIAL_LIST".equals(token))
                  reader.readMaterialList(m, matMap);
                else if ("*GEOMOBJECT".equals(token))
                  {
                    // Receives the parent node name, if any
                    final StringBuilder sb = new StringBuilder();
                    final Mesh mesh = reader.readNodeMesh(sb, matMap);
                    if (mesh != null)
                      if (sb.length() > 0)
                        {
                          // The parent is looked up by name through Utils; when the lookup returns
                          // null, the mesh is kept as a top-level mesh instead of being dropped.
                          final Mesh parentMesh = Utils.getMesh(m, sb.toString(), 0);
                          if (parentMesh != null)
                            parentMesh.addChild(mesh);
                          else
                            m.getMeshes().add(mesh);
                        }
                      else
                        m.getMeshes().add(mesh);
                  }
                else if ("*SHAPEOBJECT".equals(token))
                  {
                    // Without an extra-asset receiver the shape block is not parsed, and this loop
                    // simply scans its tokens like any others.
                    final IExtraAsset extra = reader.settings.extraAsset;
                    if (extra != null)
                      reader.readSplines(extra);
                  }
              }
          }
        finally
          {
            ft.close();
          }
        settings.postProcess(m);
      }
  }
