/*
 * Loads JMF binary models. A four-byte header names the format and carries flags that select
 * optional XOR or keyed (CBC) decryption and LZMA decompression; wrapIs stacks those filters and
 * Model.read parses the result. After parsing, skeletal models pull in separate animation streams
 * through JafReader. Then every model in the tree gets its first animation as the active one.
 * readHeader and wrapIs are also called by JlfReader, so changes to header handling affect both
 * formats.
 */
package com.ixledex.model.reader.bonzai;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.ReaderSettings;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

import app.render.KeyedInputStream;
import app.render.XorInputStream;

public final class JmfReader implements IModelReader
  {
    public static final String JMF_EXT = "jmf";
    /**
     * Flag bits of the fourth header byte, with values 1, 2, 4, 8 and 16.
     */
    protected static final int VERSION_LZMA = 1;
    protected static final int VERSION_XOR = 1 << 1;
    protected static final int VERSION_CBC = 1 << 2;
    protected static final int VERSION_TEX_MODES = 1 << 3;
    protected static final int VERSION_TEX_NOFLIP = 1 << 4;

    /**
     * Recurses over the whole child tree so that every nested model with animations, not only the
     * root, gets animation 0 selected.
     */
    private static final void setDefaultAnimation(final Model model)
      {
        if (model.getNumAnimations() > 0)
          {
            final Animation anim = model.getAnimation(0);
            model.getAnimationContext().setAnimation(anim);
          }
        for (final Model child : model.getChilds())
          setDefaultAnimation(child);
      }

    /**
     * Errors are logged and swallowed, so a broken animation file leaves the model loaded without
     * those clips instead of failing the read.
     */
    private static void loadAnimationStream(final Model model, final ModelReaderSettings settings, final Stream s)
      {
        final ReaderSettings rs = new ReaderSettings(s);
        rs.key = settings.key;
        try
          {
            final JafReader jaf = new JafReader();
            jaf.read(rs).load(model);
          }
        catch (final Throwable ex)
          {
            Log.printStack(ex);
          }
      }

    protected static void read(final Model m, final ModelReaderSettings settings, final InputStream is, final Stream s) throws IOException
      {
        final AssetManager am = m.assets;
        final byte[] key = settings.key;
        try
          {
            final ByteInputStream bis = readHeader(is, JMF_EXT, key, s);
            bis.open();
            Model.read(bis, m);
            bis.close();
          }
        catch (final Throwable ex)
          {
            throw (ParserUtils.toIOException(ex));
          }
        finally
          {
            is.close();
          }
        // Reached only after a successful parse, because any failure above is rethrown before this
        // point.
        settings.registerPath(am, settings.stream.getLocation());
        // Animation streams are loaded only for models that came with a skeleton; for other models
        // they are ignored.
        if (m.skeleton != null)
          {
            if (settings.animationStream != null)
              loadAnimationStream(m, settings, settings.animationStream);
            if (settings.animationAdditional != null)
              for (final Stream as : settings.animationAdditional)
                loadAnimationStream(m, settings, as);
          }
        m.initialize();
        setDefaultAnimation(m);
        // Initialized a second time, after the default animations have been selected.
        m.initialize();
      }

    protected static ByteInputStream readHeader(final InputStream is, final String ext, final byte[] key, final Stream s) throws IOException
      {
        final byte[] exp = ext.toUpperCase().getBytes();
        final byte[] buf = new byte[4];
        is.read(buf);
        // Three magic bytes followed by a byte of format flags
        final int type = buf[3] & 0xFF;
        final boolean lzma = (type & JmfReader.VERSION_LZMA) != 0;
        final boolean xor = (type & JmfReader.VERSION_XOR) != 0;
        final boolean cbc = (type & JmfReader.VERSION_CBC) != 0;
        // Only the low three flag bits may be set, and XOR and CBC can't be combined. For example,
        // type 0x05 (LZMA with CBC) passes, while 0x06 (XOR with CBC) and 0x08 throw.
        if (buf[0] != exp[0] || buf[1] != exp[1] || buf[2] != exp[2] || (type & 0xF8) != 0 || (cbc && xor))
          throw (new IOException("Invalid header: " + new String(buf)));
        return (wrapIs(is, lzma, cbc, xor, key, s));
      }

    protected static ByteInputStream wrapIs(final InputStream is, final boolean lzma, final boolean cbc, final boolean xor, final byte[] key, final Stream s) throws IOException
      {
        byte[] fKey = key;
        // A key is requested from the IxleDex instance only when decryption is needed and no key
        // was supplied, so unencrypted streams never trigger the request.
        if ((cbc || xor) && key == null)
          {
            fKey = IxleDex.get().requestKey(s);
          }
        if ((cbc || xor) && fKey == null)
          throw (new IOException("Header not supported"));
        InputStream Is;
        // Decryption wraps the raw stream and LZMA wraps the decrypted one, so bytes are decrypted
        // before they are decompressed.
        if (cbc)
          Is = new KeyedInputStream(is, fKey);
        else
          if (xor)
          Is = new XorInputStream(is, fKey);
          else
          Is = is;
        InputStream lis;
        try
          {
            // The LZMA class is loaded by reflection only when the file is compressed. If it can't
            // be loaded, the read fails with an IOException.
            lis = lzma ? (InputStream) Class.forName("LZMA.LzmaInputStream").getDeclaredConstructor(InputStream.class).newInstance(Is) : Is;
          }
        catch (final Throwable ex)
          {
            throw (ParserUtils.toIOException("LZMA.LzmaInputStream not available", ex));
          }
        // Only uncompressed streams of known size below 4 MiB are cached
        boolean cache = !lzma & s != null;
        if (cache)
          {
            final long len = s.getInputStreamSize();
            // The reported size must be positive, so streams reporting zero or a negative size are
            // read uncached.
            cache &= len > 0 && len < 1 << 22;
          }
        return (new ByteInputStream(lis, ByteOrder.nativeOrder(), cache));
      }

    @Override
    public final boolean isSupported(final ModelReaderSettings settings)
      {
        return (JMF_EXT.equalsIgnoreCase(settings.getFormatExtension()));
      }

    @Override
    public final void read(final Model m, final ModelReaderSettings settings) throws IOException
      {
        final Stream s = settings.stream;
        final InputStream is = s.open();
        settings.fireStreamAccess_(s);
        try
          {
            JmfReader.read(m, settings, is, s);
          }
        finally
          {
            s.close();
          }
      }
  }
