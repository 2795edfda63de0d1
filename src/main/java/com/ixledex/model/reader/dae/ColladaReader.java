/*
 * Parses a COLLADA (.dae) XML document into a Model. XmlTagParser streams tags into a
 * ColladaModelParser, and its collected visual-scene nodes are turned into meshes afterwards. Node
 * building reports the longest animation time and whether a skeleton is used, and these decide
 * whether a skeleton is applied or a plain animation is created. Materials, vertex re-sorting and
 * bind transforms are applied only when at least one top-level mesh was built.
 */
package com.ixledex.model.reader.dae;

import com.ixledex.animation.Animation;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.model.AnimationContext;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.render.ColladaModelParser;

public final class ColladaReader implements IModelReader
  {
    @Override
    public final boolean isSupported(final ModelReaderSettings settings)
      {
        return ("dae".equalsIgnoreCase(settings.getFormatExtension()));
      }

    @Override
    public final void read(final Model m, final ModelReaderSettings settings) throws IOException
      {
        read(m, settings, false);
      }

    /**
     * The two-argument read passes false for alwaysPlaceRootNodeOrigin; the value goes straight to
     * the parser.
     */
    public final void read(final Model m, final ModelReaderSettings settings, final boolean alwaysPlaceRootNodeOrigin) throws IOException
      {
        final Stream s = settings.stream;
        m.name = settings.getId();
        settings.registerPath(m.assets, s.getLocation());
        final ColladaModelParser mp = new ColladaModelParser(settings, m.assets, alwaysPlaceRootNodeOrigin);
        final InputStream is = s.open();
        settings.fireStreamAccess_(s);
        try
          {
            XmlTagParser.parse(mp, is);
          }
        finally
          {
            s.close();
          }
        HashMap<Integer, Integer> vw2sort = null;
        // One-element arrays act as output parameters that buildNodes fills in.
        final float[] maxTime = new float[1];
        final boolean[] useSkeleton = new boolean[1];
        final HashMap<Mesh, Mat4x4> bindTransformMap = new HashMap<>();
        mp.buildNodes(m.getMeshes(), null, mp.visualSceneNodes, maxTime, useSkeleton, bindTransformMap);
        if (useSkeleton[0])
          vw2sort = mp.applySkeleton(m);
        // Animated scenes without a skeleton get a single animation named "anim" that runs from 0
        // to the latest time reported by buildNodes.
        if (m.skeleton == null && maxTime[0] > 0.0f)
          {
            final Animation anim = new Animation();
            anim.name = "anim";
            anim.start = 0.0f;
            anim.end = maxTime[0];
            m.addAnimation(anim);
          }
        final int numAnimations = m.getNumAnimations();
        if (numAnimations > 0)
          {
            final AnimationContext ac = m.getAnimationContext();
            // Picks the second animation when there are two or more, otherwise the first. With 1
            // animation the index is min(0, 1) = 0; with 3 it is min(2, 1) = 1.
            ac.setAnimation(m.getAnimation(MathFunc.min(numAnimations - 1, 1)));
          }
        if (!m.getMeshes().isEmpty())
          {
            if (mp.materials != null)
              {
                m.setMaterials(mp.materials);
                ColladaModelParser.fixTransparency(m);
              }
            // vw2sort is non-null only when a skeleton use was reported, because applySkeleton is
            // its only source.
            if (vw2sort != null)
              m.skeleton.applySort(m, vw2sort);
            if (!bindTransformMap.isEmpty())
              {
                // Shared vertex data is gathered across all top-level meshes before any transform,
                // so each transformMesh call receives the complete shared set.
                final HashSet<VertexData> sharedSet = new HashSet<>();
                for (final Mesh mesh : m.getMeshes())
                  ColladaModelParser.collectSharedVertices(mesh, sharedSet, new HashSet<VertexData>());
                for (final Map.Entry<Mesh, Mat4x4> e : bindTransformMap.entrySet())
                  ColladaModelParser.transformMesh(e.getKey(), e.getValue(), sharedSet);
              }
          }
        settings.postProcess(m);
      }
  }
