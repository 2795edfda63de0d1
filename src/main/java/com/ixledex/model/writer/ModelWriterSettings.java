/*
 * Holds model-writing options on top of WriterSettings: compression, an optional Optimizer, output
 * streams for textures and motions, and stream-access listeners. It also builds the option string
 * passed to the texture writer. preProcessBeforeTexture and preProcessAfterTexture split
 * optimisation so that unloaded maps are removed before textures are written and all other
 * optimisation happens afterwards.
 */
package com.ixledex.model.writer;

import com.ixledex.io.IStreamAccessListener;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.math.Size;
import com.ixledex.model.Model;
import com.ixledex.model.util.Optimizer;
import com.ixledex.util.Array;

public class ModelWriterSettings extends WriterSettings {

   /**
    * Texture writer option tokens; those ending in "=" are followed directly by their value.
    */
   public static final String ARG_DEFAULT_COMPRESSION = "-defaultCompression";
   public static final String ARG_FILTERS = "-filters=";
   public static final String ARG_FORMAT = "-format=";
   public static final String ARG_IGNORE_WRITE = "-ignoreWrite";
   public static final String ARG_MAX_SIZE = "-maxSize=";
   public static final String ARG_MERGE_DIFFUSE_ALPHA = "-mergeDiffuseAlpha=";
   public static final String ARG_OPENGLES_COMPRESION = "-openglEsCompression";
   public static final String ARG_PREPEND_PATH = "-prependPath=";
   public static final String ARG_REMOVE_ALPHA = "-removeAlpha=";
   public static final String ARG_RENAME_FILE = "-rename";
   public static final String ARG_SIZE_POW_TWO = "-maxPowTwo";

   // Model file compression.
   public boolean compressed = true;

   /**
    * When null, both preProcess methods do nothing.
    */
   public Optimizer optimizer = null;

   // The arguments passed to the texture writer.
   public String textureWriterOptions = null;

   // Streams to which textures are written.
   public final Array<Stream> texturesOut = new Array<Stream>();

   // Directory to which motions are written.
   public Stream motionsDir = null;

   // Output streams to which motions are written.
   public final Array<Stream> motionsOut = new Array<Stream>();

   // Listeners fired as streams are accessed.
   private final Array<IStreamAccessListener> listeners = new Array<IStreamAccessListener>(0);

   /**
    * Adds a stream listener.
    * 
    * @param listener IStreamAccessListener instance.
    */
   public final void addStreamListener(IStreamAccessListener listener) {
      listeners.add(listener);
   }

   @Override
   public final ModelWriterSettings clone() {
      // Copies the listeners, clones the stream, optimizer and motionsDir when present, and shares
      // the option string.
      final ModelWriterSettings copy = new ModelWriterSettings();
      copy.stream = stream == null ? null : stream.clone();
      copy.compressed = compressed;
      copy.lzmaCompression = lzmaCompression;
      copy.key = key;
      copy.listeners.set(listeners);
      copy.optimizer = optimizer == null ? null : optimizer.clone();
      copy.textureWriterOptions = textureWriterOptions;
      copy.motionsDir = motionsDir == null ? null : motionsDir.clone();
      return copy;
   }

   public final void fireStreamAccess_(Stream stream) {
      for (IStreamAccessListener listener : listeners) {
         listener.onStreamAccess(stream);
      }
   }

   /**
    * Runs the configured optimizer with map removal turned off, since preProcessBeforeTexture
    * already handled it, then restores the caller's setting.
    */
   public final void preProcessAfterTexture(Model model) {
      if (optimizer != null) {
         boolean oldValue = optimizer.isRemoveMapNotLoaded();
         optimizer.setRemoveMapNotLoaded(false);
         optimizer.optimize(model);
         optimizer.setRemoveMapNotLoaded(oldValue);
      }
   }

   /**
    * Uses a fresh Optimizer with only map removal enabled, leaving the configured optimizer's
    * other passes for after the textures.
    */
   public final void preProcessBeforeTexture(Model model) {
      if (optimizer != null) {
         if (optimizer.isRemoveMapNotLoaded()) {
            Optimizer texMapOptimizer = new Optimizer();
            texMapOptimizer.setRemoveMapNotLoaded(true);
            texMapOptimizer.optimize(model);
         }
      }
   }

   public void setTextureWriterIgnore() {
      // Replaces any built options, so no other token is passed alongside it.
      this.textureWriterOptions = ARG_IGNORE_WRITE;
   }

   public final void setTextureWriterOptions(String format, boolean defaultCompression, boolean openglEsCompression, boolean maxPowTwo,
            Size maxSize, boolean removeAlpha, boolean mergeDiffuseAlpha, Map.MapType[] filters,
            String prependPath, boolean rename) {
      // Each token is appended with a leading space. For example, format "png", a 512 by 256
      // maxSize and mergeDiffuseAlpha only gives " -format=png -maxSize=512x256 -removeAlpha=off
      // -mergeDiffuseAlpha=on".
      String s = "";

      if (format != null) {
         s = new StringBuilder(s).append(" " + ARG_FORMAT).append(format).toString();
      }

      if (defaultCompression) {
         s = new StringBuilder(s).append(" " + ARG_DEFAULT_COMPRESSION).toString();
      }

      if (openglEsCompression) {
         s = new StringBuilder(s).append(" " + ARG_OPENGLES_COMPRESION).toString();
      }

      if (maxPowTwo) {
         s = new StringBuilder(s).append(" " + ARG_SIZE_POW_TWO).toString();
      }

      if (maxSize != null) {
         s = new StringBuilder(s).append(" " + ARG_MAX_SIZE).append(maxSize.width).append("x").append(maxSize.height).toString();
      }

      // Both alpha flags are always written as on or off, so the result is never empty.
      s = new StringBuilder(s).append(" " + ARG_REMOVE_ALPHA).append(removeAlpha ? "on" : "off").toString();
      s = new StringBuilder(s).append(" " + ARG_MERGE_DIFFUSE_ALPHA).append(mergeDiffuseAlpha ? "on" : "off").toString();

      if (filters != null && filters.length > 0) {
         s = new StringBuilder(s).append(" " + ARG_FILTERS).toString();
         for (Map.MapType filter : filters) {
            // Each filter's string form is followed by "|", so the list ends with a trailing bar.
            s = new StringBuilder(s).append(filter).append("|").toString();
         }
      }

      if (prependPath != null) {
         s = new StringBuilder(s).append(" " + ARG_PREPEND_PATH).append(prependPath).toString();
      }

      if (rename) {
         s = new StringBuilder(s).append(" " + ARG_RENAME_FILE).toString();
      }

      textureWriterOptions = s;
   }
}
