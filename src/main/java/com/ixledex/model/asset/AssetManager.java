package com.ixledex.model.asset;

import com.ixledex.IxleDex;
import com.ixledex.io.Cache;
import com.ixledex.io.Finder;
import com.ixledex.io.ReaderSettings;
import com.ixledex.io.log.Log;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGL;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderList;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureLoader;
import com.ixledex.texture.TextureParam;
import com.ixledex.threading.Task;
import com.ixledex.threading.TaskQueue;
import com.ixledex.util.Sets;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import app.render.AsyncTexture;

/**
 * Knows how to load resources such as textures, models, materials, etc.
 */
public class AssetManager implements OnLoadListener<Texture> {

    /**
     * A higher value is served sooner: models at 0, animations and diffuse maps at -1.
     */
    protected static final int ANIM_PRIORITY = -1;
    protected static final int MODEL_PRIORITY = 0;
    protected static final int TEXTURE_DIFFUSE_PRIORITY = -1;
    public ClassLoader context;
    public MaterialLibrary materials;
    /**
     * List of loaded models
     */
    public ModelLibrary models;
    public MotionLibrary motions;
    public ShaderList shaders;
    public TextureList textures;
    private final Finder textureFinder = new Finder();
    private final TaskQueue<Texture> textureQueue = new TaskQueue<>();
    private final GenerateShadersTask shaderTask = new GenerateShadersTask();
    private final Finder shaderFinder = new Finder();
    private final MeshTangentTask tangentTask = new MeshTangentTask();
    public SplineLibrary splines;
    public AnimGraphLibrary animGraphs;

    private final AtomicInteger asyncModelCount = new AtomicInteger();
    private final AtomicInteger asyncMotionCount = new AtomicInteger();
    private boolean readTextureAsync;
    private ShaderGenerator shaderGenerator;

    /**
     * Queue the reading of the specified texture if it is not loaded yet.
     *
     * @return The queued load, or null if the texture is null or already loaded
     */
    private AsyncTexture queueTexture(Texture texture, TextureParam param) {
        // Stays null when the texture is null or already read, so callers can tell that nothing
        // was queued.
        AsyncTexture asyncTexture = null;

        if (texture != null && texture.get() == null) {
            asyncTexture = newTextureLoad(texture, param);
            textureQueue.queue(asyncTexture.task, IxleDex.get().requestWorker());
        }
        return asyncTexture;
    }

    private void ensureModels() throws IllegalStateException {
        if (models == null) {
            throw new IllegalStateException("models is null");
        }
    }

    private void applyTexturePriority(Map map) {
        AsyncAsset<Texture> asyncAsset = queueTexture(map.getTexture(), null);

        // only change priority if texture was not loaded
        if (asyncAsset != null) {
            Task texTask = asyncAsset.task;

            // Priorities derive from the diffuse value: diffuse -1, normal and specular -2, any
            // other map -3.
            switch (map.type) {
                case Diffuse:
                    texTask.setPriority(TEXTURE_DIFFUSE_PRIORITY);
                    break;
                case Normal:
                case Specular:
                    texTask.setPriority(TEXTURE_DIFFUSE_PRIORITY - 1);
                    break;
                default:
                    texTask.setPriority(TEXTURE_DIFFUSE_PRIORITY - 2);
            }
        }
    }

    private boolean hasShaderGenerator() {
        return shaderGenerator != null;
    }

    /**
     * @return If the material uses tangents
     */
    private static boolean usesTangents(IMaterial material) {
        // True when any surface's shader reads the tangent input; surfaces without a shader are
        // skipped.
        for (final ISurface surface : material.getSurfaces()) {
            MaterialShader shader = surface.getShader();

            if (shader != null && shader.isInputActive(ShaderIn.tangent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Create the asynchronous load of a texture.
     */
    private AsyncTexture newTextureLoad(Texture texture, TextureParam param) {
        return new AsyncTexture(this, texture, param);
    }

    public static AssetManager create() {
        return AssetManager.create(false);
    }

    /**
     * Textures must be set before the shader generator, because setShaderGenerator throws while
     * textures is null. Motions stay null; the spline and animation graph libraries are filled by
     * SplineLibraryIO.load and AnimGraphLibraryIO.load.
     */
    public static AssetManager create(boolean concurrent) {
        AssetManager manager = new AssetManager();
        manager.textures = new TextureList(new TextureLoader());
        manager.setReadTextureAsync(true);
        manager.models = new ModelLibrary(concurrent);
        manager.shaders = new ShaderList();
        manager.materials = new MaterialLibrary(concurrent);
        manager.splines = new SplineLibrary(concurrent);
        manager.animGraphs = new AnimGraphLibrary(concurrent);
        manager.setShaderGenerator(new ShaderGenerator(new ShaderGeneratorConfig()));

        return manager;
    }

    /**
     * Destroy the unreferenced resources of the asset manager.
     */
    public final void destroy(IGL gl) {
        destroy(gl, false);
    }

    /**
     * Destroy the resources of the asset manager: all of them if {@code all}
     * is true, otherwise only the unreferenced ones.
     */
    public final void destroy(IGL gl, boolean all) {
        // Each library may be null and is then skipped. Motions have no "all" variant and are
        // always destroyed the same way.
        if (models != null) {
            if (all) {
                models.destroyAll(gl);
            } else {
                models.destroyUnreferenced(gl);
            }
        }
        if (motions != null) {
            motions.destroy();
        }
        if (materials != null) {
            if (all) {
                materials.destroyAll();
            } else {
                materials.destroy();
            }
        }
        if (shaders != null) {
            if (all) {
                shaders.destroyAll(gl);
            } else {
                shaders.destroyUnreferenced(gl);
            }
        }
        if (textures != null) {
            if (all) {
                textures.destroyAll(gl);
            } else {
                textures.destroyUnreferenced(gl);
            }
        }
    }

    /**
     * Mark a model from which to generate shaders.
     * Useful when shaders have just been cleared, or when a model has just been loaded.
     */
    public final void generateShadersAsync(Model model) throws IllegalStateException {
        // Each submodel is queued with no material, meaning all of its materials.
        for (Model sub : Utils.listModels(model)) {
            shaderTask.addPending(sub, null);
        }
        // Nothing is queued while the task is already running; its loop drains keys added in the
        // meantime.
        shaderTask.scheduleIfPending();
    }

    public final Finder getShaderFinder() {
        return shaderFinder;
    }

    public final ShaderGenerator getShaderGenerator() {
        return shaderGenerator;
    }

    public final Finder getTextureFinder() {
        return textureFinder;
    }

    /**
     * Return true if a model has been been just loaded asynchronous, and indicate that
     * a new model has been consumed.
     */
    public final boolean hasAsyncModelLoaded() {
        // Reset to zero on read, so several loads since the last call still yield a single true,
        // then false until the next load.
        return asyncModelCount.getAndSet(0) > 0;
    }

    /**
     * Return true if a motion has been been just loaded asynchronous, and indicate that
     * a new motion has been consumed.
     */
    public final boolean hasAsyncMotionLoaded() {
        return asyncMotionCount.getAndSet(0) > 0;
    }

    /**
     * Return if the textures of loaded models are read asynchronously.
     */
    public final boolean isReadTextureAsync() {
        return readTextureAsync;
    }

    /**
     * Return if the shader generator task is active
     */
    public final boolean isWorking() {
        return shaderTask.isComputing();
    }

    /**
     * Load a model synchronously.
     */
    @Deprecated
    public final Model loadModel(ModelReaderSettings settings) throws IOException {
        // The use taken by loadModelAsync is released even when the synchronous read throws.
        AsyncModel model = loadModelAsync(settings);
        try {
            return model.getSync();
        } finally {
            model.release();
        }
    }

    /**
     * Load a model asynchronously.
     */
    @Deprecated

    public final AsyncModel loadModelAsync(ModelReaderSettings settings) {
        AsyncModel modelToLoad;

        // Without a library the model is created here and marked used, so a later release stays
        // balanced.
        if (models != null) {
            modelToLoad = models.use(this, settings);
        } else {
            modelToLoad = new AsyncModel(this, settings);
            modelToLoad.use();
        }
        return modelToLoad;
    }

    /**
     * Load a model asynchronously.
     * If it is not in the library yet, its stream is read through the cache.
     */
    public final AsyncModel loadModelAsyncWithCache(ModelReaderSettings settings) throws IllegalStateException {
        ensureModels();
        String name = settings.getId();
        // The lookup is by id, but a new entry is stored under the settings themselves.
        AsyncModel asyncModel = models.get(name);

        if (asyncModel == null) {
            //queue a task to read the stream through the cache
            Cache.AsyncStream stream = Cache.get().get(settings.stream);
            Cache.get().queue(stream);
            asyncModel = new AsyncModel(this, settings);
            asyncModel.task.addDependency(stream);
            models.add(settings, asyncModel);
        }
        return asyncModel;
    }

    /**
     * Load a motion synchronously.
     */
    public final Motion loadMotion(ReaderSettings settings) throws IOException {
        // Unlike loadModel, nothing is released afterwards.
        AsyncMotion motion = loadMotionAsync(settings);
        return motion.getSync();
    }

    public final AsyncMotion loadMotionAsync(ReaderSettings settings) {
        AsyncMotion motion;
        String name = settings.getId();

        // Without a motion library each call creates a new motion that is not shared between
        // callers.
        if (motions != null) {
            motion = motions.get(name);

            if (motion == null) {
                motion = new AsyncMotion(this, name);
                motions.add(settings, motion);
            }
        } else {
            motion = new AsyncMotion(this, settings);
        }
        return motion;
    }

    /**
     * Load a motion asynchronously.
     * If it is not in the library yet, its stream is read through the cache.
     *
     * @param settings Settings for reading the motion
     * @return An AsyncMotion instance
     */
    public final AsyncMotion loadMotionAsyncWithCache(ReaderSettings settings) throws IllegalStateException {
        // Requires the motion library; create() never sets it, so this throws unless motions was
        // assigned.
        if (motions == null) {
            throw new IllegalStateException("motions is null");
        }
        String name = settings.getId();
        AsyncMotion motion = motions.get(name);

        if (motion == null) {
            Cache.AsyncStream stream = Cache.get().get(settings.stream);
            Cache.get().queue(stream);
            motion = new AsyncMotion(this, settings);
            motion.task.addDependency(stream);
            motions.add(settings, motion);
        }
        return motion;
    }

    // Generate the shaders of every loaded model
    public final void loadShaders() {
        ensureModels();
        // Models that are not loaded yet are skipped.
        for (AsyncModel modelToLoad : models.assets()) {
            Model model = modelToLoad.getIfLoaded();

            if (model != null) {
                generateShadersAsync(model);
            }
        }
    }

    /**
     * Load and/or parse the shaders if a shader generator has been supplied.
     */
    public final void loadShaders(Model model) {
        if (hasShaderGenerator()) {
            generateShadersAsync(model);
        }
    }

    /**
     * Notify all libraries that the graphics context has been lost.
     */
    public final void onContextLost() {
        if (textures != null) {
            textures.onContextLost();
        }
        if (shaders != null) {
            shaders.onContextLost();
        }
        if (materials != null) {
            materials.onContextLost();
        }
        if (motions != null) {
            motions.onContextLost();
        }
        if (models != null) {
            models.onContextLost();
        }
    }

    /**
     * Notify the model that the graphics context has been lost, then handle it as newly loaded.
     */
    public final void onContextLost(Model model) {
        // The model drops its context state first, then goes through the same steps as a fresh
        // load, which also counts it for hasAsyncModelLoaded.
        model.onContextLost();

        onLoad(model);
    }

    /**
     * When a model has been loaded:
     * count it, read its textures if enabled, and generate its shaders if a generator is set.
     */
    protected final void onLoad(Model model) {
        // Counted before any texture or shader work is started.
        asyncModelCount.incrementAndGet();
        if (readTextureAsync) {
            readTexturesAsync(model);
        }
        if (hasShaderGenerator()) {
            generateShadersAsync(model);
        }
    }

    /**
     * Count a motion that has been loaded.
     */
    protected final void onLoad(Motion motion) {
        asyncMotionCount.incrementAndGet();
    }

    @Override
    public final void onLoad(Texture texture) {
        // This listener is registered only while a generator is set, and this check covers the
        // window after it is removed.
        if (hasShaderGenerator()) {
            ensureModels();
            // A set, so a model held by several library entries is parsed once.
            HashSet<Model> modelsToParse = new HashSet<>();

            for (AsyncModel modelToLoad : models.assets()) {
                Model model = modelToLoad.getIfLoaded();

                if (model != null) {
                    modelsToParse.add(model);
                }
            }
            // make shaders for the materials of submodels using this texture
            for (Model model : modelsToParse) {
                for (Model sub : Utils.listModels(model)) {
                    for (MaterialStandard libMaterial : Utils.listMaterialsUsing(sub, texture)) {
                        // Each pair of submodel and material is queued once, since pending keys
                        // are kept in a set.
                        shaderTask.addPending(sub, libMaterial);
                    }
                }
            }
            shaderTask.scheduleIfPending();
        }
    }

    /**
     * Mark the property changes in a material
     */
    public final void onMaterialChanged(Mesh mesh, IMaterial material) {
        // Only records the mesh; the tangent task is queued by the Model overload below.
        if (usesTangents(material)) {
            tangentTask.addPending(mesh);
        }
    }

    /**
     * Mark the property changes in a material, or all materials, from a model
     *
     * @param model The model to reparse
     * @param material The material that has changed
     */
    public final void onMaterialChanged(Model model, MaterialStandard material) {
        boolean usesTangent;

        // Without a material, any material of the model that reads tangents is enough; the scan
        // stops at the first one.
        if (material == null) {
            usesTangent = false;
            int numMaterials = model.getNumMaterials();
            for (int i = 0; i < numMaterials; i++) {
                if (usesTangents(model.getMaterial(i))) {
                    usesTangent = true;
                    break;
                }
            }
        } else {
            usesTangent = usesTangents(material);
        }
        if (usesTangent) {
            HashSet<Mesh> meshes = Utils.listMeshes(model, -1, false);
            if (material != null) {
                // With a material, only meshes using that material are kept.
                meshes = Utils.listMeshesUsing(meshes, material);
            }
            if (!meshes.isEmpty()) {
                for (Mesh mesh : meshes) {
                    tangentTask.addPending(mesh);
                }
                // Not queued while the task is running, because its loop keeps going until no mesh
                // is pending.
                if (!tangentTask.pendingMeshes.isEmpty() && !tangentTask.isComputing()) {
                    IxleDex.get().requestWorker().queue(tangentTask);
                }
            }
        }
    }

    /**
     * Read and load synchronously the textures of the given model's materials.
     */
    @Deprecated
    public final void readAndLoadTextures(IGL gl, Model model) {
        // Only the maps of each material's default surface are read.
        for (MaterialStandard libMaterial : Utils.listMaterials(model, true)) {
            for (Map map : libMaterial.getSurfaceDefault().getMapList()) {
                textures.readAndLoad(gl, textureFinder, map.getTexture(), null);
            }
        }
    }

    /**
     * Queue a texture to be read asynchronously.
     */
    public final void readTextureAsync(Texture texture, TextureParam param) {
        queueTexture(texture, param);
    }

    /**
     * Parse a Model object for his materials, and read each texture of those materials.
     */
    public final void readTextures(Model model) {
        HashSet<MaterialStandard> materials = Utils.listMaterials(model, true);
        // A set, so a map shared by several materials is read once.
        HashSet<Map> maps = new HashSet<>();

        // diffuse maps should be loaded first
        maps.addAll(Utils.listDiffuseMaps(materials));
        maps.addAll(Utils.listExceptDiffuseMaps(materials));

        for (Map map : maps) {
            Texture texture = map.getTexture();

            if (texture != null) {
                AsyncTexture asyncTexture = newTextureLoad(texture, null);

                // A failure is logged and the remaining textures are still read.
                try {
                    asyncTexture.getSync();
                } catch (Throwable exc) {
                    Log.printStack(exc);
                }
            }
        }
    }

    /**
     * Parse all loaded models for materials, and queue the reading of each texture.
     */
    public final void readTexturesAsync() throws IllegalStateException {
        ensureModels();

        for (AsyncModel modelToLoad : models.assets()) {
            Model model = modelToLoad.getIfLoaded();

            if (model != null) readTexturesAsync(model);
        }
    }

    /**
     * Parse a Model object in order to asynchronously read all the textures used by its materials.
     */
    public final void readTexturesAsync(Model model) {
        HashSet<MaterialStandard> materials = Utils.listMaterials(model, true);
        // diffuse maps should be loaded first (higher priority)
        for (Map map : Utils.listDiffuseMaps(materials)) {
            // Diffuse maps are queued first; each map's priority is then set by its type.
            applyTexturePriority(map);
        }

        for (Map map : Utils.listExceptDiffuseMaps(materials)) {
            applyTexturePriority(map);
        }
    }

    /**
     * Set if the textures of loaded models are read asynchronously.
     */
    public final void setReadTextureAsync(boolean readTextureAsync) {
        this.readTextureAsync = readTextureAsync;
    }

    /**
     * Set or remove the shader generator.
     * Removing the generator will also remove this class from registered
     * listeners in the texture list.
     */
    public final void setShaderGenerator(ShaderGenerator shaderGenerator) {
        // The texture list must exist, since the listener is registered on it.
        if (textures == null) {
            throw new IllegalStateException();
        }
        this.shaderGenerator = shaderGenerator;

        if (shaderGenerator != null) {
            // Registered so that each texture load regenerates shaders for the materials using it.
            textures.addOnLoadListener(this);
        } else {
            textures.removeOnLoadListener(this);
        }
    }

    /**
     * Key of pending shader work: a model and an optional material, where null means all materials
     * of the model.
     */
    static final class ModelMaterialKey {
        final Model model;
        final MaterialStandard standard;

        public ModelMaterialKey(Model model, MaterialStandard standard) {
            this.model = model;
            this.standard = standard;
        }

        /**
         * Equality is based on same references.
         */
        @Override
        public final boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            ModelMaterialKey other = (ModelMaterialKey) obj;

            // Identity comparison, so two distinct but equal materials are separate keys.
            return model == other.model && standard == other.standard;
        }

        @Override
        public final int hashCode() {
            // The model must not be null. With a null material the model hash is used as is.
            int result = model.hashCode();

            if (standard != null) {
                long combined = (result + 31L) * 31L + standard.hashCode();
                // The shift binds tighter than the xor, folding the high 32 bits into the low
                // ones. Example: model hash 1 and material hash 2 give (1 + 31) * 31 + 2 = 994,
                // with no high bits, so the result is 994.
                result = (int) (combined ^ combined >> 32);
            }
            return result;
        }
    }

    /**
     * Queue when model materials are observed or changed, to compute new shaders.
     */
    final class GenerateShadersTask extends Task {

        /**
         * Concurrent, because keys are added from other threads while generate runs.
         */
        private final Set<ModelMaterialKey> pendingKeys = Sets.concurrent();

        public GenerateShadersTask() {
            setPriority(MODEL_PRIORITY);
        }

        private Boolean generate() throws Throwable {
            ShaderGenerator gen = shaderGenerator;

            // Passes repeat until the set stays empty, which picks up keys added during a pass.
            while (!pendingKeys.isEmpty()) {
                for (Iterator<ModelMaterialKey> it = pendingKeys.iterator(); it.hasNext(); ) {
                    ModelMaterialKey key = it.next();
                    // Removed before generating, so a key added again during generation is
                    // processed once more.
                    it.remove();
                    try {
                        if (key.standard == null) {
                            // no material, then use all material used by model
                            gen.generate(key.model, false);
                        } else {
                            // try to generate a material shader
                            boolean genOk = gen.generate(AssetManager.this, key.standard);
                            // A new material shader may need tangents, so meshes using that
                            // material are checked.
                            if (genOk) {
                                onMaterialChanged(key.model, key.standard);
                            }
                        }
                    } catch (Throwable exc) {
                        // The failure is logged and the key is dropped; the remaining keys are
                        // still processed.
                        Log.printStack(exc);
                    }
                }
            }
            return Boolean.TRUE;
        }

        public final void scheduleIfPending() {
            if (!pendingKeys.isEmpty() && !isComputing()) {
                IxleDex.get().requestWorker().queue(this);
            }
        }

        /**
         * Queue a model, and optionally one of its materials, for shader generation.
         */
        public final void addPending(Model model, MaterialStandard material) {
            pendingKeys.add(new ModelMaterialKey(model, material));
        }

        @Override
        public final Object process() throws Throwable {
            return generate();
        }
    }

    /**
     * Computes tangents for queued meshes whose materials need them.
     */
    final class MeshTangentTask extends Task {

        /**
         * Concurrent, because meshes are added from other threads while the task runs.
         */
        final Set<Mesh> pendingMeshes = Sets.concurrent();

        public MeshTangentTask() {
            setPriority(MODEL_PRIORITY);
        }

        private Boolean recomputeTangents() throws Throwable {
            while (!pendingMeshes.isEmpty()) {

                for (Iterator<Mesh> it = pendingMeshes.iterator(); it.hasNext(); ) {
                    Mesh mesh = it.next();
                    it.remove();
                    try {
                        int numGeometries = mesh.getNumGeometries();
                        // One flag per geometry; geometries without a material stay false.
                        boolean[] use_tangent = new boolean[numGeometries];
                        boolean any_use_tangent = false;
                        for (int geoIdx = 0; geoIdx < numGeometries; geoIdx++) {
                            GeometryData geo = mesh.getGeometries().get(geoIdx);
                            IMaterial mat = geo.getMaterial();
                            if (mat != null) {
                                use_tangent[geoIdx] = usesTangents(mat);
                                // tangents only need to be computed if they are missing
                                if (use_tangent[geoIdx] && geo.getVertices().tangents == null) {
                                    any_use_tangent = true;
                                }
                            }
                        }

                        // The mesh is only touched when at least one geometry needs tangents and
                        // has none; all flags are then passed.
                        if (any_use_tangent) {
                            mesh.useTangents(use_tangent);
                        }
                    } catch (Throwable exc) {
                        Log.printStack(exc);
                    }
                }
            }
            return Boolean.TRUE;
        }

        /**
         * Queue an existing mesh to have its tangents computed.
         *
         * @param mesh The mesh to compute
         */
        public final void addPending(Mesh mesh) {
            pendingMeshes.add(mesh);
        }

        @Override
        public final Object process() throws Throwable {
            return recomputeTangents();
        }
    }
}
