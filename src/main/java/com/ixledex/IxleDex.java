/*
 * Holds one process-wide set of engine settings and registries: per-LOD merge thresholds, GLSL
 * version, workers, surface types, model reader classes and texture IO registrations. The private
 * constructor fills in defaults and builds the Renderer with this instance. It then registers
 * every reader and texture class that can be loaded by name, followed by the default surface
 * types. read searches the registered readers for one that accepts the settings, loads the base
 * model, then recursively loads up to three LOD models and merges them into it.
 */
package com.ixledex;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.ISurfaceType;
import com.ixledex.material.SurfaceTypes;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.bonzai.JmfReader;
import com.ixledex.model.reader.bonzai.TexReader;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGL;
import com.ixledex.renderer.Renderer;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.texture.ITextureIO;
import com.ixledex.texture.TextureIO;
import com.ixledex.threading.IWorker;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class IxleDex {
  public static final boolean ASSERT = false;
  public static final boolean VERIFY = false;
  
  /**
   * Supplies the bytes returned by requestKey for a stream; requestKey casts the result to byte[]
   * and returns null when the lookup or the cast throws.
   */
  public interface KeyStore {
    Object get(Stream stream);
  }
  
  public static int MAX_NUM_HW_MATRICES = 32;
  /**
   * Created eagerly when the class initializes, so the constructor's registration work runs once,
   * before get can return anything.
   */
  private static final IxleDex instance = new IxleDex();
  
  private KeyStore keyStore;
  @Deprecated
  public boolean fastLoading = false;
  
  /**
   * Each array holds one threshold per LOD level at indices 0 to 2; the lodNum getters, setters
   * and isMerge index them directly, so any other index throws ArrayIndexOutOfBoundsException.
   */
  private float positionMergeDistances[],
      rotationMergeDistances[], scaleMergeDistances[], percentMergeDistances[],
      defaultLodDistance;
  private int glslVersion, textureAlphaTestThreshold;
  private boolean parallelizeOnMultipleThreads, readerRemoveDegeneratedTriangles,
      useAlphaToCoverage, multipleRenderingContext, writerExportNormals,
      writer3dsSwapPosition;
  /**
   * Being a HashSet, registering the same class twice changes nothing, and read tries readers in
   * the set's iteration order, not in registration order.
   */
  private final HashSet<Class<? extends IModelReader>> readerClasses;
  private final Renderer renderer;
  private ShaderGeneratorConfig.LightingAlgo defaultLightingAlgo;
  private IWorker worker, internalWorker;
  private HashMap<String, ISurfaceType> surfaceTypes;
  
  private IxleDex() {
    readerClasses = new HashSet<Class<? extends IModelReader>>();
    textureAlphaTestThreshold = 5;
    useAlphaToCoverage = writerExportNormals = writer3dsSwapPosition = false;
    defaultLodDistance = 40.0f;
    readerRemoveDegeneratedTriangles = false;
    fastLoading = false;
    positionMergeDistances = new float[] { 0.001f, 0.01f, 0.1f };
    rotationMergeDistances = new float[] { 0.00001f, 0.001f, 0.01f };
    scaleMergeDistances = new float[] { 0.00001f, 0.001f, 0.01f };
    percentMergeDistances = new float[] { 0.01f, 0.05f, 0.1f };
    defaultLightingAlgo = ShaderGeneratorConfig.LightingAlgo.PerPixel;
    surfaceTypes = new HashMap<String, ISurfaceType>();
    parallelizeOnMultipleThreads = true;
    multipleRenderingContext = true;
    // Stays -1 until setGlslVersion or detectGlslVersion stores a value.
    glslVersion = -1;
    
    // Every settings field above is already assigned when the Renderer receives this reference;
    // readers, texture IO and surface types are registered only afterwards.
    renderer = new Renderer(this);
    
    registerBuiltinReaders();
    
    // Each registration has its own catch, so a texture class that fails to register is ignored
    // and construction continues.
    TextureIO tio = TextureIO.get();
    try {
      tio.register(TexReader.class);
    } catch (final Throwable thr) {
    }
    try {
      // Because the writer is looked up by name, its absence at runtime only raises an exception
      // that is caught here.
      tio.register((Class<? extends ITextureIO>) Class
          .forName("com.ixledex.model.writer.bonzai.TexWriter"));
    } catch (final Throwable thr) {
    }
    SurfaceTypes.registerDefaultSurfaceTypes(this);
  }
  
  /**
   * Each name expands to com.ixledex.model.reader.<name>Reader, e.g. "obj.Obj" becomes
   * com.ixledex.model.reader.obj.ObjReader. A class that fails to load is skipped, so only
   * readers present at runtime get registered.
   */
  private void registerBuiltinReaders() {
    final String[] readerClassNames = new String[] { "bonzai.Jmf", "bonzai.Jma",
        "ds3.Ds3", "dae.Collada", "fbx.Fbx", "bvh.Bvh", "obj.Obj", "ase.Ase",
        "lwo.Lwo", "ms3d.Ms3d", "md2.Md2", "md3.Md3", "md5.Md5", "kmz.Kmz",
        "ac3d.Ac3d", "mdl7.Mdl7", "x3d.X3d", "heightmap.Heightmap" };
    
    String fullName;
    for (String readerClassName : readerClassNames) {
      fullName = "com.ixledex.model.reader." + readerClassName + "Reader";
      try {
        @SuppressWarnings("unchecked")
        Class<IModelReader> readerClass = (Class<IModelReader>) Class
            .forName(fullName);
        registerReader(readerClass);
      } catch (final Throwable thr) {
      }
    }
  }
  
  public static final IxleDex get() {
    return instance;
  }
  
  /**
   * Putting a second surface type under an existing name replaces the first, and getSurfaceType
   * then returns the newer one.
   */
  public final void addSurfaceType(String name, ISurfaceType surfaceType) {
    surfaceTypes.put(name, surfaceType);
  }
  
  /**
   * Builds two digits from the first and third characters of the GL version string, so "4.50 ..."
   * gives "45" and 45 * 10 = 450, while "1.20" gives 120. A null string leaves glslVersion
   * unchanged. A string too short for charAt(2), or any exception from parsing, is caught and
   * logged and also leaves the stored value as it was.
   */
  public final void detectGlslVersion(IGL gl) {
    // 35724 = GL_SHADING_LANGUAGE_VERSION
    final String version = gl.glGetString(35724);
    if (version != null) {
      try {
        int digits = ParserUtils.parseInt("" + version.charAt(0) + version.charAt(2));
        int v = digits * 10;
        setGlslVersion(v);
        Log.println("Detected glsl version: " + v);
      } catch (final Exception e) {
        Log.println("Fail to parse glsl version in " + version);
      }
    }
  }
  
  public final ShaderGeneratorConfig.LightingAlgo getDefaultLightingAlgo() {
    return defaultLightingAlgo;
  }
  
  public final float getDefaultLodDistance() {
    return defaultLodDistance;
  }
  
  public final int getGlslVersion() {
    return glslVersion;
  }
  
  public final IWorker getInternalWorker() {
    return internalWorker;
  }
  
  public final float getPercentMergeDistance(int lodNum) {
    return percentMergeDistances[lodNum];
  }
  
  public final float getPositionMergeDistance(int lodNum) {
    return positionMergeDistances[lodNum];
  }
  
  public final Renderer getRenderer() {
    return renderer;
  }
  
  public final float getRotationMergeDistance(int lodNum) {
    return rotationMergeDistances[lodNum];
  }
  
  public final float getScaleMergeDistance(int lodNum) {
    return scaleMergeDistances[lodNum];
  }
  
  public final ISurfaceType getSurfaceType(String name) {
    return surfaceTypes.get(name);
  }
  
  /**
   * The array is sized from the map and filled in HashMap key order, which is unspecified; later
   * additions do not change an array already returned.
   */
  public final String[] getSurfaceTypeNames() {
    String[] names = new String[surfaceTypes.size()];
    surfaceTypes.keySet().toArray(names);
    return names;
  }
  
  public final int getTextureAlphaTestTreshold() {
    return textureAlphaTestThreshold;
  }
  
  public final IWorker getWorker() {
    return worker;
  }
  
  /**
   * Two transforms merge at a LOD level only when they have the same inverse-axis flag and every
   * part is within that level's threshold. Positions are tested against positionMergeDistances,
   * rotation and scale-rotation quaternions against rotationMergeDistances, and scales against
   * scaleMergeDistances. At lod 0, positions 0.0005 apart pass because 0.0005 <= 0.001, while
   * positions 0.002 apart fail. The && chain stops at the first part that is out of range.
   */
  public final boolean isMerge(int lod, Transform trans0, Transform trans1) {
    return trans0.getPosition(new Vec3()).distance(trans1.getPosition(new Vec3())) <= positionMergeDistances[lod] && trans0
        .getRotation(new Quat()).distance(trans1.getRotation(new Quat())) <= rotationMergeDistances[lod] && trans0
        .getScaleRotate(new Quat()).distance(trans1.getScaleRotate(new Quat())) <= rotationMergeDistances[lod] && trans0
        .getScale(new Vec3()).distance(trans1.getScale(new Vec3())) <= scaleMergeDistances[lod] && trans0
        .isInverseAxis() == trans1.isInverseAxis();
  }
  
  public final boolean isMultipleRenderingContext() {
    return multipleRenderingContext;
  }
  
  public final boolean isParallelizeOnMultipleThreads() {
    return parallelizeOnMultipleThreads;
  }
  
  public final boolean isReaderRemoveDegeneratedTriangles() {
    return readerRemoveDegeneratedTriangles;
  }
  
  public final boolean isUseAlphaToCoverage() {
    return useAlphaToCoverage;
  }
  
  public final boolean isWriter3dsSwapPosition() {
    return writer3dsSwapPosition;
  }
  
  public final boolean isWriterExportNormals() {
    return writerExportNormals;
  }
  
  /**
   * Tries each registered reader class in turn. A class whose no-argument instantiation throws is
   * printed and skipped, and the first instance whose isSupported accepts the settings reads the
   * base model. If no reader accepts, an IOException names the format extension. Any Throwable
   * from the reader is converted by ParserUtils.toIOException, so callers see only IOException.
   */
  public final Model read(AssetManager assetManager, ModelReaderSettings settings)
      throws IOException {
    IModelReader reader;
    Iterator<Class<? extends IModelReader>> iterator = readerClasses.iterator();
    do {
      if (!iterator.hasNext())
        throw new IOException("Format not supported: " + settings.getFormatExtension());
      Class<? extends IModelReader> readerClass = iterator.next();
      try {
        reader = readerClass.newInstance();
      } catch (final Throwable thr) {
        thr.printStackTrace();
        reader = null;
      }
    } while (reader == null || !reader.isSupported(settings));
    
    Model baseModel = new Model(assetManager), lodModel1, lodModel2, lodModel3;
    try {
      reader.read(baseModel, settings);
    } catch (final Throwable thr) {
      throw ParserUtils.toIOException(thr);
    }
    
    // Each LOD level goes through a recursive call to read and so gets the same reader search; a
    // failure is printed and that level becomes null. lod2 is tried only after lod1 loads and lod3
    // only after lod2 loads, so one failure leaves every later level null.
    if (settings.lod1 != null) {
      settings.lod1.setStreamListeners(settings);
      try {
        lodModel1 = read(assetManager, settings.lod1);
      } catch (final Throwable thr) {
        lodModel1 = null;
        thr.printStackTrace();
      }
      if (lodModel1 != null && settings.lod2 != null) {
        settings.lod2.setStreamListeners(settings);
        try {
          lodModel2 = read(assetManager, settings.lod2);
        } catch (final Throwable thr) {
          lodModel2 = null;
          thr.printStackTrace();
        }
        if (lodModel2 != null && settings.lod3 != null) {
          settings.lod3.setStreamListeners(settings);
          try {
            lodModel3 = read(assetManager, settings.lod3);
          } catch (final Throwable thr) {
            lodModel3 = null;
            thr.printStackTrace();
          }
        } else
          lodModel3 = null;
      } else
        lodModel2 = lodModel3 = null;
      // Called whenever lod1 settings exist, even when every LOD read failed and all three models
      // passed are null.
      Utils.mergeLods(baseModel, lodModel1, lodModel2, lodModel3);
    }
    
    return baseModel;
  }
  
  public final boolean registerReader(Class<? extends IModelReader> readerClass) {
    return readerClasses.add(readerClass);
  }
  
  public final boolean registerTextureIO(Class<? extends ITextureIO> textureIOClass) {
    return TextureIO.get().register(textureIOClass);
  }
  
  /**
   * Throws rather than returning null when setInternalWorker has not been called;
   * getInternalWorker returns the field as it is, null included.
   */
  public final IWorker requestInternalWorker() {
    if (internalWorker == null)
      throw new IllegalStateException("Not available, use IxleDex.get()."
          + "setInternalWorker");
    return internalWorker;
  }
  
  /**
   * Returns a key only when a KeyStore is installed and the direct caller, read from stack frame 1
   * of a new Throwable, is TexReader or JmfReader. Any other caller gets null, as does a store
   * that throws or returns something other than a byte[].
   */
  public final byte[] requestKey(Stream id) {
    final StackTraceElement stacks[] = new Throwable().getStackTrace();
    final KeyStore keyStore = this.keyStore;
    byte[] key;
    if (stacks.length >= 0 && keyStore != null) {
      // only the engine's own readers may obtain a key
      final String stackTxt = stacks[1].getClassName();
      if (stackTxt.equals(TexReader.class.getName())
          || stackTxt.equals(JmfReader.class.getName()))
        try {
          key = (byte[]) keyStore.get(id);
          return key;
        } catch (final Exception e) {
        }
    }
    return null;
  }
  
  /**
   * Same contract as requestInternalWorker: setWorker must be called first.
   */
  public final IWorker requestWorker() {
    if (worker == null)
      throw new IllegalStateException(
          "Not available, use IxleDex.get().setWorker");
    return worker;
  }
  
  public final void setDefaultLightingAlgo(ShaderGeneratorConfig.LightingAlgo lightingAlgo) {
    this.defaultLightingAlgo = lightingAlgo;
  }
  
  public final void setDefaultLodDistance(float defaultLodDistance) {
    this.defaultLodDistance = defaultLodDistance;
  }
  
  public final void setGlslVersion(int glslVersion) {
    this.glslVersion = glslVersion;
  }
  
  public final void setInternalWorker(IWorker internalWorker) {
    this.internalWorker = internalWorker;
  }
  
  public final void setKeyStore(KeyStore keyStore) {
    this.keyStore = keyStore;
  }
  
  public final void setMultipleRenderingContext(boolean multipleRenderingContext) {
    this.multipleRenderingContext = multipleRenderingContext;
  }
  
  public final void setParallelizeOnMultipleThreads(
      boolean parallelizeOnMultipleThreads) {
    this.parallelizeOnMultipleThreads = parallelizeOnMultipleThreads;
  }
  
  public final void setPercentMergeDistance(int lodNum, float distance) {
    percentMergeDistances[lodNum] = distance;
  }
  
  public final void setPositionMergeDistance(int lodNum, float distance) {
    positionMergeDistances[lodNum] = distance;
  }
  
  public final void setReaderRemoveDegeneratedTriangles(
      boolean readerRemoveDegeneratedTriangles) {
    this.readerRemoveDegeneratedTriangles = readerRemoveDegeneratedTriangles;
  }
  
  public final void setRotationMergeDistance(int lodNum, float distance) {
    rotationMergeDistances[lodNum] = distance;
  }
  
  public final void setScaleMergeDistance(int lodNum, float distance) {
    scaleMergeDistances[lodNum] = distance;
  }
  
  public final void setTextureAlphaTestTreshold(int textureAlphaTestThreshold) {
    this.textureAlphaTestThreshold = textureAlphaTestThreshold;
  }
  
  public final void setUseAlphaToCoverage(boolean useAlphaToCoverage) {
    this.useAlphaToCoverage = useAlphaToCoverage;
  }
  
  public final void setWorker(IWorker worker) {
    this.worker = worker;
  }
  
  public final void setWriter3dsSwapPosition(boolean writer3dsSwapPosition) {
    this.writer3dsSwapPosition = writer3dsSwapPosition;
  }
  
  public final void setWriterExportNormals(boolean writerExportNormals) {
    this.writerExportNormals = writerExportNormals;
  }
  
  public final boolean unregisterReader(Class<? extends IModelReader> readerClass) {
    return readerClasses.remove(readerClass);
  }
  
  public final boolean unregisterTextureIO(Class<? extends ITextureIO> textureIOClass) {
    return TextureIO.get().unregister(textureIOClass);
  }
}
