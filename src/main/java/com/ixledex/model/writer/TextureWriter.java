/*
 * Rewrites a model's texture maps for export, choosing new output names and building one write job
 * per distinct texture. The constructor parses a whitespace-separated option string into size,
 * format, alpha, filter and naming settings. `create` drops filtered maps, then points each
 * remaining map at a job's output name. There are three job kinds: PlainEntry copies source
 * streams unchanged, CubemapWriter renders and writes temp files, and AlphaMergeEntry packs
 * opacity into diffuse alpha. All jobs share the usedNames, usedBaseNames and tempFiles sets, so
 * their naming depends on creation order. `getTextures` runs each job's `getOutputs`, and
 * `waitAsync` waits for any queued tasks and then deletes the temp files.
 */
package com.ixledex.model.writer;

import com.ixledex.IxleDex;
import com.ixledex.io.Finder;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3i;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.Utils;
import com.ixledex.texture.Dds;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureUtils;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.texture.format.TextureFloat;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.TaskQueue;
import com.ixledex.threading.WorkerQueue;
import com.ixledex.util.Array;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import app.render.TextureWriteTask;

import thirdparty.NormalMapGenerator;

/**
 * Collects write jobs for one model export; the name sets and temp file list are shared by every
 * job this writer creates.
 */
public class TextureWriter {
	/**
	 * Not final because `create` sets it, together with encryptionKey, after construction and only
	 * for the "tex" format.
	 */
	private boolean			useLzma						= false;
	private Object			encryptionKey				= null;
	private final ModelWriterSettings settings;
	private final Finder					finder;
	/**
	 * Integer.MAX_VALUE means no length limit; every length check compares against that value.
	 */
	private final int						maxLength;
	private final IWorker						worker;
	private final TaskQueue<Boolean>		taskQueue;
	private final boolean					ignoreWrite;
	private final boolean					powTwo;
	/**
	 * Per-axis upper bound on texture size; null means textures are not shrunk.
	 */
	private final Vec3i						maxSize;
	private final String					format;
	private final boolean					removeAlpha;
	private final boolean					mergeDiffuseAlpha;
	/**
	 * Map types removed from every material before any job is built; an empty array removes
	 * nothing.
	 */
	private final Map.MapType[]				filters;
	private final boolean					defaultCompression;
	private final boolean					openGlEsCompression;
	private final String					prependPath;
	/**
	 * When set, output names take the form baseName-type-counter instead of being derived from the
	 * source file name.
	 */
	private final boolean					rename;
	private final String					baseName;
	/**
	 * Output names without extension already handed out; the numbering loops consult it so later
	 * jobs avoid earlier names.
	 */
	private final HashSet<String>			usedNames;
	/**
	 * File base names already assigned; when a length limit is set, a repeat throws
	 * IllegalStateException instead of being renumbered.
	 */
	private final HashSet<String>			usedBaseNames;

	private final Array<WriteJob>			jobs;
	/**
	 * Files made by createTempFile; they stay on disk until waitAsync deletes them.
	 */
	private final Array<File>				tempFiles;

	/**
	 * True when no conversion is requested; `create` then builds only PlainEntry jobs, which hand
	 * out the source streams unchanged.
	 */
	private final boolean					passThrough;

	/**
	 * Each token is matched against the ModelWriterSettings argument prefixes in order. Tokens
	 * matching none are ignored, and any exception while parsing a value is rethrown as an
	 * IOException.
	 */
	private TextureWriter(final ModelWriterSettings settings, final Finder finder, int maxLength, final String options)
			throws IOException {
		this.settings = settings;
		this.finder = finder;
		// A zero or negative limit becomes "no limit".
		this.maxLength = maxLength <= 0 ? Integer.MAX_VALUE : maxLength;
		IWorker w = IxleDex.get().getInternalWorker();
		// Uses the shared internal worker when there is one, otherwise a private WorkerQueue.
		this.worker = w == null ? new WorkerQueue() : w;
		this.taskQueue = new TaskQueue<Boolean>();

		boolean ignore = false;
		Vec3i size = null;
		Map.MapType[] types = new Map.MapType[] {};
		String fmt = null;
		boolean defCompression = false;
		boolean esCompression = false;
		boolean pow2 = false;
		boolean noAlpha = false;
		boolean mergeAlpha = false;
		String pathPrefix = null;
		boolean doRename = false;

		// With null options every setting keeps the default set above.
		if (options != null) {
			StringTokenizer tz = new StringTokenizer(options);
			while (tz.hasMoreTokens()) {
				String token = tz.nextToken();
				try {
					if (token.equals(ModelWriterSettings.ARG_IGNORE_WRITE))
						ignore = true;
					else if (token.startsWith(ModelWriterSettings.ARG_MAX_SIZE)) {
						String t = token.substring(ModelWriterSettings.ARG_MAX_SIZE.length());
						// Accepts "WxH" or "WxHxD"; for example the value "512x256" gives (512,
						// 256, 1). A missing height or a non-number throws, which becomes an
						// IOException.
						StringTokenizer st = new StringTokenizer(t, "x");
						int w1 = Integer.parseInt(st.nextToken());
						int h1 = Integer.parseInt(st.nextToken());
						int d1 = st.hasMoreTokens() ? Integer.parseInt(st.nextToken()) : 1;
						size = new Vec3i(w1, h1, d1);
					} else if (token.equals(ModelWriterSettings.ARG_DEFAULT_COMPRESSION))
						defCompression = true;
					else if (token.equals(ModelWriterSettings.ARG_OPENGLES_COMPRESION))
						esCompression = true;
					else if (token.equals(ModelWriterSettings.ARG_SIZE_POW_TWO))
						pow2 = true;
					else if (token.startsWith(ModelWriterSettings.ARG_FILTERS)) {
						String t = token.substring(ModelWriterSettings.ARG_FILTERS.length());
						// The value is a pipe-separated list of MapType constant names; valueOf
						// throws on an unknown name, so one bad entry fails the whole option.
						StringTokenizer st = new StringTokenizer(t, "|");
						Array<Map.MapType> tlist = new Array<Map.MapType>();
						while (st.hasMoreTokens()) {
							Map.MapType tt = Map.MapType.valueOf(st.nextToken());
							if (tt != null)
								tlist.add(tt);
						}
						types = new Map.MapType[tlist.size()];
						tlist.toArray(types);
					} else if (token.startsWith(ModelWriterSettings.ARG_FORMAT))
						fmt = token.substring(ModelWriterSettings.ARG_FORMAT.length());
					else if (token.startsWith(ModelWriterSettings.ARG_REMOVE_ALPHA)) {
						String t = token.substring(ModelWriterSettings.ARG_REMOVE_ALPHA.length());
						// Any value other than "off", including an empty one, turns alpha removal
						// on.
						if (t.equals("off"))
							noAlpha = false;
						else
							noAlpha = true;
					} else if (token.startsWith(ModelWriterSettings.ARG_MERGE_DIFFUSE_ALPHA)) {
						String t = token.substring(ModelWriterSettings.ARG_MERGE_DIFFUSE_ALPHA.length());
						// As with alpha removal, only "off" disables the merge.
						if (t.equals("off"))
							mergeAlpha = false;
						else
							mergeAlpha = true;
					} else if (token.startsWith(ModelWriterSettings.ARG_PREPEND_PATH))
						pathPrefix = token.substring(ModelWriterSettings.ARG_PREPEND_PATH.length());
					else if (token.startsWith(ModelWriterSettings.ARG_RENAME_FILE))
						doRename = true;
				} catch (Throwable t) {
					throw ParserUtils.toIOException("Unrecognized argument", t);
				}
			}
		}

		// baseName is the export file name with ".ext" removed; for example name "car.obj" with
		// extension "obj" gives "car". It seeds renamed outputs.
		String name = settings.stream.getName();
		String ext = settings.stream.getExtension();
		String base = ext.length() > 0 ? name.substring(0, name.length() - ext.length() - 1) : name;

		this.ignoreWrite = ignore;
		this.powTwo = pow2;
		this.maxSize = size != null ? size.clone() : null;
		this.format = fmt;
		this.removeAlpha = noAlpha;
		this.mergeDiffuseAlpha = mergeAlpha;
		this.filters = types;
		this.defaultCompression = defCompression;
		this.openGlEsCompression = esCompression;
		this.prependPath = pathPrefix;
		this.rename = doRename;
		this.baseName = base;
		this.usedNames = new HashSet<String>();
		this.usedBaseNames = new HashSet<String>();
		this.jobs = new Array<WriteJob>();
		this.tempFiles = new Array<File>();
		this.passThrough = format == null && maxSize == null && !removeAlpha && !mergeDiffuseAlpha;
	}

	/**
	 * Static accessor so code outside this class can reach the settings of a given writer.
	 */
	public static ModelWriterSettings getSettings(TextureWriter tw) {
		return tw.settings;
	}

	/**
	 * Splits the name into a prefix and a ".ext" postfix, then pads each with random digits 0–8 up
	 * to three characters. For example "a.x" gives a prefix like "a47" and a postfix like ".x3".
	 * The file is registered for deletion in waitAsync. Failures are logged and return null, which
	 * callers treat as "no output".
	 */
	private final File createTempFile(final String baseName) {
		Stream t = new Stream(baseName);
		String postfix = "." + t.getExtension();
		String prefix = t.getName().substring(0, t.getName().length() - postfix.length());
		// pad prefix and suffix to at least three characters
		while (prefix.length() < 3)
			prefix += (int) (Math.random() * 9);
		while (postfix.length() < 3)
			postfix += (int) (Math.random() * 9);
		File file = null;
		try {
			file = ParserUtils.createTempFile(prefix, postfix);
			tempFiles.add(file);
		} catch (Exception e1) {
			Log.printStack(e1);
		}
		return file;
	}

	/**
	 * Renders the source through the full conversion chain. The result is true only when the
	 * render succeeds and its alpha mode is not AlphaBlend, so a failed read yields false.
	 */
	private final static boolean isNotAlphaBlended(SourceImage tt) {
		ITexture t = tt.render();
		return t != null && t.getAlphaMode(5) != TextureID.AlphaMode.AlphaBlend;
	}

	/**
	 * With rename the name has the form "base-type-n", so the overflow is cut from just before the
	 * dash ahead of the type and the type and counter survive. For example, "longmodel-d-3" with a limit of 10
	 * has an overflow of 3 and becomes "longmo-d-3". Without rename the name is cut at len.
	 * Without a length limit the name is returned unchanged.
	 */
	private final String truncateToMaxLength(final String s, final int len) {
		String s1 = s;

		if (maxLength != Integer.MAX_VALUE) {

			int overflow = s1.length() - len;

			if (overflow > 0) {
				if (rename) {
					// Finds the second-to-last dash, the one ahead of the type letter; the
					// overflow is removed from the text before it.
					int dash = s1.lastIndexOf("-", s1.lastIndexOf("-") - 1);
					s1 = s1.substring(0, dash - overflow) + s1.substring(dash, s1.length());
				} else
					s1 = s1.substring(0, len);
			}
		}

		return s1;
	}

	/**
	 * The maxLength argument is the maximum output name length, so zero or negative means
	 * unlimited.
	 */
	public static TextureWriter create(final ModelWriterSettings settings, final Model model, boolean async, int maxLength)
			throws IOException {
		// Uses the model's texture finder to resolve map texture names to source streams.
		final TextureWriter tw = new TextureWriter(settings, model.assets.getTextureFinder(), maxLength, settings.textureWriterOptions);

		if (tw.format != null) {
			// Only the "tex" format takes LZMA compression and the key from the settings; other
			// formats write without them.
			if (tw.format.equalsIgnoreCase("tex")) {
				tw.useLzma = settings.lzmaCompression;
				tw.encryptionKey = settings.key;
			}
		}

		// With the ignore-write option no jobs are made and the materials are left as they are, so
		// getTextures returns nothing.
		if (!tw.ignoreWrite) {
			AssetManager assets = model.assets;

			HashSet<MaterialStandard> mats = Utils.listMaterials(model, true);

			// remove filtered maps
			for (MaterialStandard mat : mats) {
				MapList mapList = mat.getSurfaceDefault().getMapList();
				// Removal goes through the iterator so the map list can be changed while it is
				// walked.
				Iterator<Map> it = mapList.iterator();
				while (it.hasNext()) {
					Map.MapType mapType = it.next().type;
					boolean contains = false;
					for (Map.MapType t : tw.filters) {
						if (t == mapType) {
							contains = true;
							break;
						}
					}
					if (contains)
						it.remove();
				}
			}

			for (MaterialStandard mat : mats) {

				SurfaceStandard stdMat = mat.getSurfaceDefault();
				MapList mapList = stdMat.getMapList();

				// In pass-through mode every map with a texture gets a PlainEntry shared by name,
				// compared case-insensitively. Maps without a texture name, or with any source
				// file missing, are removed from the material.
				if (tw.passThrough) {
					// pass through
					Iterator<Map> it = mapList.iterator();
					while (it.hasNext()) {
						Map map = it.next();
						PlainEntry use = null;
						String textureName = map.getTextureName();
						if (textureName != null) {
							for (WriteJob jx : tw.jobs) {
								// Matches the exact class, so CubemapWriter jobs, which extend
								// PlainEntry, are never reused here.
								if (jx.getClass() != PlainEntry.class)
									continue;
								PlainEntry job = (PlainEntry) jx;
								if (job.textureName.equalsIgnoreCase(textureName)) {
									use = job;
									break;
								}
							}
							if (use == null) {
								MapSource ms = tw.new MapSource(tw.finder, map);
								// An empty source array means at least one file was not found; no
								// job is made and the map is dropped below.
								if (ms.sources.length != 0) {
									use = tw.new PlainEntry(ms);
									tw.jobs.add(use);
									map.setTexture(assets, use.outputName);
								}
							} else
								map.setTexture(assets, use.outputName);
						}
						if (use == null)
							it.remove();
					}
					continue;
				}

				AlphaMergeEntry merge = null;

				// check merge diffuse alpha == opacity map
				if (tw.mergeDiffuseAlpha) {
					MapList mapL = mat.getSurfaceDefault().getMapList();
					Map diffuse = mapL.get(Map.MapType.Diffuse);
					Map opacity = mapL.get(Map.MapType.Opacity);
					if (diffuse != null && diffuse.getTextureName() != null && opacity != null
							&& opacity.getTextureName() != null) {
						String diffuseName = diffuse.getTextureName();
						String opacityName = opacity.getTextureName();
						for (WriteJob jx : tw.jobs) {
							if (jx.getClass() != AlphaMergeEntry.class)
								continue;
							AlphaMergeEntry job = (AlphaMergeEntry) jx;
							if (job.diffuseName.equalsIgnoreCase(diffuseName)
									&& job.opacityName.equalsIgnoreCase(opacityName)) {
								merge = job;
								break;
							}
						}
						if (merge == null) {
							MapSource ms0 = tw.new MapSource(tw.finder, diffuse);
							MapSource ms1 = tw.new MapSource(tw.finder, opacity);
							// Both maps must resolve to exactly one file. Otherwise merge stays
							// null and both maps are processed like any other map below.
							if (ms0.sources.length != 1 || ms1.sources.length != 1)
								merge = null;
							else {
								merge = tw.new AlphaMergeEntry(ms0, ms1);
								tw.jobs.add(merge);
								diffuse.setTexture(assets, merge.outputName);
							}
						} else
							diffuse.setTexture(assets, merge.outputName);
					} else
						merge = null;
				}

				// After a merge the diffuse alpha carries the opacity. The opacity map is removed
				// and its asset references released, and alpha test is forced unless the opacity
				// source renders as alpha-blended.
				if (merge != null) {
					stdMat.setUseDiffuseAlpha(true);
					if (!stdMat.isForceAlphaTest())
						stdMat.setForceAlphaTest(isNotAlphaBlended(merge.opacitySource.sources[0]));
					Map m2 = mapList.remove(Map.MapType.Opacity);
					if (m2 != null)
						m2.unreferenceAssets();
				}

				// process maps
				Iterator<Map> it = mapList.iterator();
				while (it.hasNext()) {
					Map map = it.next();
					// The merged diffuse map already points at the merge output, so it must not
					// get a second job.
					if (merge != null && map.type == Map.MapType.Diffuse)
						continue;
					String textureName = map.getTextureName();
					// CubemapWriter is used for every non-pass-through map, single images as well
					// as cubemaps; it chooses per source between one combined file and separate
					// files.
					CubemapWriter use = null;
					if (textureName != null) {
						for (WriteJob jx : tw.jobs) {
							if (jx.getClass() != CubemapWriter.class)
								continue;
							CubemapWriter job = (CubemapWriter) jx;
							if (job.textureName.equalsIgnoreCase(textureName)) {
								use = job;
								break;
							}
						}
						if (use == null) {
							MapSource ms = tw.new MapSource(tw.finder, map);
							if (ms.sources.length != 0) {
								use = tw.new CubemapWriter(ms);
								tw.jobs.add(use);
								map.setTexture(assets, use.outputName);
							}
						} else
							map.setTexture(assets, use.outputName);
					}
					if (use != null) {
						// For opacity maps, forced alpha test is decided from a render of the
						// first source unless the material already forces it.
						if (map.type == Map.MapType.Opacity && !stdMat.isForceAlphaTest())
							stdMat.setForceAlphaTest(isNotAlphaBlended(use.source.sources[0]));
					} else
						it.remove();
				}
			}
		}

		// Queues one TextureWriteTask per job on the worker, with the export location as base
		// path. Callers must then call waitAsync to wait for the tasks and delete temp files.
		if (async) {
			String basePath = settings.stream.getLocation();
			Iterator<WriteJob> it = tw.jobs.iterator();
			while (it.hasNext()) {
				WriteJob job = it.next();
				TextureWriteTask task = new TextureWriteTask(tw, job, basePath);
				tw.taskQueue.queue(task, tw.worker);
			}
		}

		return tw;
	}

	/**
	 * Calls getOutputs on every job, so each call renders and writes new temp files for converting
	 * jobs. Entries are keyed by output name, so a later output with the same name replaces an
	 * earlier one. Iteration order is that of a HashMap.
	 */
	public final Iterable<java.util.Map.Entry<String, Stream>> getTextures() {
		final java.util.Map<String, Stream> map = new HashMap<String, Stream>();
		Iterator<WriteJob> it = jobs.iterator();
		while (it.hasNext()) {
			Array<OutputTexture> textures = it.next().getOutputs();
			for (OutputTexture t : textures)
				map.put(t.name, t.stream);
		}
		return map.entrySet();

	}

	/**
	 * Temp files are deleted only after the queue drains; streams of outputs marked temporary then
	 * refer to deleted files.
	 */
	public final void waitAsync() {
		taskQueue.waitQueueEmpty();
		for (int i = 0; i < tempFiles.size(); i++)
			tempFiles.get(i).delete();
		tempFiles.clear();
	}

	/**
	 * One input file of a map. Its name is the output base name assigned by the PlainEntry
	 * constructor, and it stays null until then.
	 */
	final class SourceImage {
		private MapSource	mapSource;
		String				name;
		final Stream		stream;
		private boolean		dot3;

		public SourceImage(final MapSource mapSource, final Stream stream, final boolean dot3) {
			super();
			this.mapSource = mapSource;
			this.stream = stream;
			this.dot3 = dot3;
		}

		/**
		 * Conversion steps run in a fixed order: clamp to maxSize, power-of-two resize, height
		 * channel reduction, alpha removal, then dot3 conversion. An unreadable stream returns
		 * null.
		 */
		public final ITexture render() {
			TextureIO tio = TextureIO.get();
			ITexture t = tio.readTexture(stream);
			if (t == null)
				return null;

			// Each axis is clamped on its own, so the aspect ratio can change; for example
			// 2048x512 with a limit of 1024x1024 becomes 1024x512.
			if (maxSize != null && (t.getWidth() > maxSize.x || t.getHeight() > maxSize.y
					|| t.getDepth() > maxSize.z)) {
				t = TextureUtils.resize(t, MathFunc.min(t.getWidth(), maxSize.x),
						MathFunc.min(t.getHeight(), maxSize.y), MathFunc.min(t.getDepth(), maxSize.z));
			}

			if (powTwo) {
				int w = MathFunc.nearestPowerOfTwo(t.getWidth());
				int h = MathFunc.nearestPowerOfTwo(t.getHeight());
				int d = MathFunc.nearestPowerOfTwo(t.getDepth());
				if (w != t.getWidth() || h != t.getHeight() || d != t.getDepth())
					t = TextureUtils.resize(t, w, h, d);
			}

			// Height maps with three or four channels are reduced to one or two; maps with one or
			// two channels pass unchanged.
			if (mapSource.isHeight && t.getNumChannels() > 2) {
				switch (t.getNumChannels()) {
				case 3:
					t = TextureUtils.reduce(t, 1, true);
					break;
				case 4:
					t = TextureUtils.reduce(t, 2, false);
					break;
				}
			}

			if (removeAlpha) {
				// Diffuse and opacity maps keep their alpha. For others a 2-channel texture drops
				// to 1, and a 4-channel one drops to 3 unless it is a TextureFloat.
				if (!mapSource.isColor && t.hasAlpha()) {
					boolean blend = t instanceof TextureFloat;
					switch (t.getNumChannels()) {
					case 2:
						t = TextureUtils.reduce(t, 1, true);
						break;
					case 4:
						if (!blend)
							t = TextureUtils.reduce(t, 3, true);
						break;
					}
				}
			}

			if (dot3)
				t = NormalMapGenerator.convertToDot3(t, 0, false);

			return t;
		}
	}

	/**
	 * Resolves a map's texture name into its source files and records the flags that decide naming
	 * and rendering. The texture name must be non-null; callers check this before constructing.
	 */
	final class MapSource {
		final Map.MapType	mapType;
		final String		textureName;
		final boolean		isColor;
		final boolean		isHeight;
		final boolean		isCube;
		final boolean		isNormal;
		final SourceImage[]	sources;
		String				cubeOutputName;

		public MapSource(final Finder finder, final Map map) {
			super();
			this.mapType = map.type;
			this.textureName = map.getTextureName();
			this.isColor = map.type == Map.MapType.Diffuse || map.type == Map.MapType.Opacity;
			this.isHeight = map.type == Map.MapType.Height;
			this.isCube = this.textureName.endsWith(TextureList.CUBEMAP_EXT);
			this.isNormal = map.type == Map.MapType.Normal;
			boolean dot3 = this.textureName.endsWith(TextureList.DOT3_EXT);
			// The sources keep the file order returned here. A single missing file clears the
			// list, so sources is either complete or empty.
			String[] files = TextureList.mapNameToFileName(textureName);
			Array<SourceImage> t = new Array<SourceImage>();
			for (String file : files) {
				Stream s = finder.find(file);
				if (s != null)
					t.add(new SourceImage(this, s, dot3));
				else {
					Log.printf("Map does not exists: %s\n", file);
					t.clear();
					break;
				}
			}
			sources = new SourceImage[t.size()];
			t.toArray(sources);
			// Set by the PlainEntry constructor only for cubemaps written to dds or tex; while
			// null, CubemapWriter writes each source separately.
			cubeOutputName = null;
		}
	}

	/**
	 * The constructor chooses a unique output name, registers it in usedNames and usedBaseNames,
	 * and stores per-source base names. getOutputs here returns the original streams, not marked
	 * temporary.
	 */
	class PlainEntry implements WriteJob {
		protected final String		textureName;
		protected final MapSource	source;
		protected final String		outputName;

		public PlainEntry(final MapSource source) {
			super();
			this.textureName = source.textureName;
			this.source = source;
			String textureName = this.textureName;
			// In pass-through mode the first source is opened to find its real stream. If the real
			// extension differs, the texture name adopts it. Errors are logged and the original
			// name is kept, and the stream is always closed.
			if (passThrough) {
				Stream st = source.sources[0].stream;
				try {
					st.open(true);
					Stream rs = st.getRealStream();
					if (rs != null) {
						String rsExt = st.getExtension();
						String rsTexExt = rs.getExtension();
						if (!rsExt.equalsIgnoreCase(rsTexExt))
							textureName = new Stream(textureName).withExtension(rsTexExt).getPath();
					}
				} catch (Throwable t) {
					Log.printStack(t);
				} finally {
					st.close();
				}
			}

			boolean ddsFormat = format != null
					&& (format.equalsIgnoreCase("dds") || format.equalsIgnoreCase("tex"));
			// Only a cubemap converted to dds or tex becomes a single file named with "_c3";
			// otherwise the cube ending is carried into the extension.
			boolean cubeToC3 = !passThrough && source.isCube && ddsFormat;
			boolean dot3ToN = !passThrough;

			Map.MapType type = source.mapType;

			// construct new file name
			{
				String t = textureName;
				Stream st = new Stream(t);
				String location = st.getLocation();
				String subName;
				if (location.length() > 0) {
					subName = st.getName();
				} else {
					location = null;
					subName = t;
				}

				String dot3Ending = null;
				String dot3Suffix = null;
				if (subName.endsWith(TextureList.CUBEMAP_EXT)) {
					subName = subName.substring(0, subName.length() - 6);
					if (cubeToC3)
						dot3Suffix = "_c3";
					else
						dot3Ending = TextureList.CUBEMAP_EXT;
				}
				// A dot3 suffix is checked after the cube suffix, so for a name with both it
				// decides dot3Suffix.
				if (subName.endsWith(TextureList.DOT3_EXT)) {
					subName = subName.substring(0, subName.length() - 6);
					if (dot3ToN)
						dot3Suffix = "_n";
					else
						dot3Ending = TextureList.DOT3_EXT;
				}
				String append = dot3Suffix == null ? "" : dot3Suffix;
				String oldExt = new Stream(subName).getExtension();
				// The requested format replaces the source extension, and a kept cube or dot3
				// ending is appended. maxLen1 is the length left for the name. For example
				// "rock.png" to "dds" with maxLength 8 gives newExt ".dds", maxLen1 4 and name
				// "rock".
				String newExt = format != null ? "." + format : "." + oldExt;
				if (dot3Ending != null)
					newExt += dot3Ending;
				int maxLen1 = maxLength - newExt.length();
				boolean changed = false;
				String newSub;
				int i0 = 1;
				// A renamed output starts at counter 0 and is renumbered from 1 on a collision. A
				// map type outside the listed cases throws RuntimeException.
				if (rename) {
					String typeName = null;
					switch (type) {
					case Diffuse:
					case Diffuse2:
						typeName = "d";
						break;
					case Normal:
						typeName = "n";
						break;
					case Height:
						typeName = "h";
						break;
					case Opacity:
						typeName = "a";
						break;
					case Reflect:
					case Refract:
						typeName = "env";
						break;
					case Specular:
						typeName = "s";
						break;
					case Emission:
						typeName = "e";
						break;
					case Lightmap:
						typeName = "l";
						break;
					default:
						throw new RuntimeException();
					}
					newSub = baseName + "-" + typeName + "-" + 0;
					i0 = 1;
					changed = true;
				} else {
					// Removes ".ext" from the source file name; changed is true only when a "_c3"
					// or "_n" suffix was added.
					newSub = subName.substring(0, subName.length() - oldExt.length() - 1);
					i0 = 0;
					if (append.length() > 0) {
						newSub += append;
						changed = true;
					}
				}

				// With a length limit the name is truncated and written without its source
				// location or prefix path; changed then records only whether truncation happened.
				// Without a limit both the location and prependPath are kept.
				if (maxLength != Integer.MAX_VALUE) {
					changed = newSub.length() > maxLen1;
					newSub = truncateToMaxLength(newSub, maxLen1);
				} else {
					if (location != null)
						newSub = new Stream(location, newSub).getPath();
					if (prependPath != null)
						newSub = new Stream(prependPath, newSub).getPath();
				}

				// number the name until it is unused
				String nn = newSub;
				int nr = i0;
				// Renamed names replace the text after the last dash: "car-d-0" becomes "car-d-1",
				// then "car-d-2". Other names that were not changed stop here and reuse the taken
				// name. Changed ones get their last character replaced by a counter from 0:
				// "rock_n" becomes "rock_0", then "rock_1".
				while (usedNames.contains(nn)) {
					if (rename) {
						nn = nn.substring(0, nn.lastIndexOf("-") + 1) + nr;
						nn = truncateToMaxLength(nn, maxLen1);
					} else if (!changed)
						break;
					else
						nn = nn.substring(0, nn.length() - 1) + nr;
					nr++;
				}
				newSub = nn;

				usedNames.add(newSub);

				outputName = newSub + newExt;
			}

			// A cubemap must have exactly six sources, otherwise IllegalStateException.
			if (source.isCube) {
				if (source.sources.length != 6)
					throw new IllegalStateException();
				// For dds or tex, one base name stored in cubeOutputName makes CubemapWriter
				// combine the faces into one file.
				if (ddsFormat) {
					String base = outputName;
					if (base.endsWith(TextureList.CUBEMAP_EXT))
						base = base.substring(0, base.length() - 6);
					if (base.endsWith(TextureList.DOT3_EXT))
						base = base.substring(0, base.length() - 6);
					base = new Stream(base).getName();
					if (maxLength != Integer.MAX_VALUE && usedBaseNames.contains(base))
						throw new IllegalStateException();
					usedBaseNames.add(base);
					source.cubeOutputName = base;
				} else {
					// Otherwise the cube ending is cut from outputName, and each face gets its
					// CUBEMAP_SUFFIXE entry inserted before the extension as its own base name.
					String base = outputName.substring(0, outputName.length() - 6);
					for (int i = 0; i < 6; i++) {
						String ext = new Stream(base).getExtension();
						String outName = base.substring(0, base.length() - ext.length() - 1) + TextureList.CUBEMAP_SUFFIXE[i]
								+ "." + ext;
						String base1 = outName;
						if (base1.endsWith(TextureList.CUBEMAP_EXT))
							base1 = base1.substring(0, base1.length() - 6);
						if (base1.endsWith(TextureList.DOT3_EXT))
							base1 = base1.substring(0, base1.length() - 6);
						base1 = new Stream(base1).getName();
						if (maxLength != Integer.MAX_VALUE && usedBaseNames.contains(base1))
							throw new IllegalStateException();
						usedBaseNames.add(base1);
						source.sources[i].name = base1;
					}
				}
			} else {
				// A non-cube map must resolve to exactly one file.
				if (source.sources.length != 1)
					throw new IllegalStateException();
				String base = outputName;
				if (base.endsWith(TextureList.CUBEMAP_EXT))
					base = base.substring(0, base.length() - 6);
				if (base.endsWith(TextureList.DOT3_EXT))
					base = base.substring(0, base.length() - 6);
				base = new Stream(base).getName();
				if (maxLength != Integer.MAX_VALUE && usedBaseNames.contains(base))
					throw new IllegalStateException();
				usedBaseNames.add(base);
				source.sources[0].name = base;
			}
		}

		@Override
		public Array<OutputTexture> getOutputs() {
			Array<OutputTexture> tl = new Array<OutputTexture>();
			for (int i = 0; i < source.sources.length; i++) {
				SourceImage mp = source.sources[i];
				tl.add(new OutputTexture(mp.name, mp.stream, false));
			}
			return tl;
		}
	}

	/**
	 * Writes one texture whose alpha comes from the opacity map's red channel. Naming follows
	 * PlainEntry, but the type is always Diffuse and "_da" (or "_nda" for dot3 names) is always
	 * appended.
	 */
	class AlphaMergeEntry implements WriteJob {
		final String			diffuseName;
		final String			opacityName;
		final String			outputName;
		private MapSource		diffuseSource;
		final MapSource			opacitySource;
		private String			tempBaseName;

		public AlphaMergeEntry(MapSource diffuseSource, MapSource opacitySource) {
			super();
			this.diffuseName = diffuseSource.textureName;
			this.opacityName = opacitySource.textureName;
			this.diffuseSource = diffuseSource;
			this.opacitySource = opacitySource;

			// construct new file name
			Map.MapType type = Map.MapType.Diffuse;
			boolean dot3ToN = !passThrough;

			{
				String t = diffuseSource.textureName;
				Stream st = new Stream(t);
				String location = st.getLocation();
				String subName;
				if (location.length() > 0) {
					subName = st.getName();
				} else {
					location = null;
					subName = t;
				}

				String dot3Ending = null;
				String dot3Suffix = null;
				if (subName.endsWith(TextureList.CUBEMAP_EXT)) {
					subName = subName.substring(0, subName.length() - 6);
					dot3Ending = TextureList.CUBEMAP_EXT;
				}
				if (subName.endsWith(TextureList.DOT3_EXT)) {
					subName = subName.substring(0, subName.length() - 6);
					if (dot3ToN)
						dot3Suffix = "_n";
					else
						dot3Ending = TextureList.DOT3_EXT;
				}
				// For example "wood.png" gives "wood_da" before numbering; because a suffix is
				// always added, changed starts true and collisions are renumbered.
				String append = dot3Suffix != null ? dot3Suffix + "da" : "_da";
				String oldExt = new Stream(subName).getExtension();
				String newExt = format != null ? "." + format : "." + oldExt;
				if (dot3Ending != null)
					newExt += dot3Ending;
				int maxLen1 = maxLength - newExt.length();
				boolean changed = false;
				String newSub;
				int i0 = 1;
				if (rename) {
					String typeName = null;
					switch (type) {
					case Diffuse:
					case Diffuse2:
						typeName = "d";
						break;
					case Normal:
						typeName = "n";
						break;
					case Height:
						typeName = "h";
						break;
					case Opacity:
						typeName = "a";
						break;
					case Reflect:
					case Refract:
						typeName = "env";
						break;
					case Specular:
						typeName = "s";
						break;
					case Emission:
						typeName = "e";
						break;
					case Lightmap:
						typeName = "l";
						break;
					default:
						throw new RuntimeException();
					}
					newSub = baseName + "-" + typeName + "-" + 0;
					i0 = 1;
					changed = true;
				} else {
					newSub = subName.substring(0, subName.length() - oldExt.length() - 1);
					newSub += append;
					changed = true;
					i0 = 0;
				}

				if (maxLength != Integer.MAX_VALUE) {
					changed = newSub.length() > maxLen1;
					newSub = truncateToMaxLength(newSub, maxLen1);
				} else {
					if (location != null)
						newSub = new Stream(location, newSub).getPath();
					if (prependPath != null)
						newSub = new Stream(prependPath, newSub).getPath();
				}

				// number the name until it is unused
				String nn = newSub;
				int nr = i0;
				while (usedNames.contains(nn)) {
					if (rename) {
						nn = nn.substring(0, nn.lastIndexOf("-") + 1) + nr;
						nn = truncateToMaxLength(nn, maxLen1);
					} else if (!changed)
						break;
					else
						nn = nn.substring(0, nn.length() - 1) + nr;
					nr++;
				}
				newSub = nn;

				usedNames.add(newSub);

				outputName = newSub + newExt;
			}

			String base = outputName;
			if (base.endsWith(TextureList.CUBEMAP_EXT))
				base = base.substring(0, base.length() - 6);
			if (base.endsWith(TextureList.DOT3_EXT))
				base = base.substring(0, base.length() - 6);
			base = new Stream(base).getName();
			if (maxLength != Integer.MAX_VALUE && usedBaseNames.contains(base))
				throw new IllegalStateException();
			usedBaseNames.add(base);
			// Used both to seed the temp file name and as the output name returned by getOutputs.
			tempBaseName = base;
		}

		@Override
		public final Array<OutputTexture> getOutputs() {
			Array<OutputTexture> tl = new Array<OutputTexture>();

			TextureIO tio = TextureIO.get();

			ITexture t0 = tio.readTexture(diffuseSource.sources[0].stream);
			ITexture t1 = tio.readTexture(opacitySource.sources[0].stream);
			if (t0 == null || t1 == null)
				return tl;

			if (!t0.hasAlpha())
				t0 = TextureUtils.addAlphaChannel(t0);

			if (maxSize != null && (t0.getWidth() > maxSize.x || t0.getHeight() > maxSize.y
					|| t0.getDepth() > maxSize.z)) {
				t0 = TextureUtils.resize(t0, MathFunc.min(t0.getWidth(), maxSize.x),
						MathFunc.min(t0.getHeight(), maxSize.y), MathFunc.min(t0.getDepth(), maxSize.z));
			}

			if (powTwo) {
				int w = MathFunc.nearestPowerOfTwo(t0.getWidth());
				int h = MathFunc.nearestPowerOfTwo(t0.getHeight());
				int d = MathFunc.nearestPowerOfTwo(t0.getDepth());
				if (w != t0.getWidth() || h != t0.getHeight() || d != t0.getDepth())
					t0 = TextureUtils.resize(t0, w, h, d);
			}

			t1 = TextureUtils.resize(t1, t0.getWidth(), t0.getHeight(), t0.getDepth());

			TextureUtils.copyRToA(t0, t1);

			File tempFile = createTempFile(tempBaseName);
			if (tempFile == null)
				return tl;
			Stream st = new Stream(tempFile.getAbsolutePath());
			TextureWriterParam param = new TextureWriterParam(st);
			param.useDefaultCompression = defaultCompression;
			param.openGLEsCompression = openGlEsCompression;
			param.useLzmaCompression = useLzma;
			// The cast requires the settings key to be a byte array or null.
			param.encryptionKey = (byte[]) encryptionKey;

			try {
				TextureIO.get().writeTexture(param, t0);
			} catch (IOException e) {
				Log.printStack(e);
				return tl;
			}
			// Marked temporary because the file lives in tempFiles and is deleted by waitAsync.
			tl.add(new OutputTexture(tempBaseName, st, true));

			return tl;
		}
	}

	/**
	 * Renders and writes each map through SourceImage.render, either as one combined cubemap or as
	 * one file per source, using the naming done by PlainEntry.
	 */
	class CubemapWriter extends PlainEntry {

		public CubemapWriter(final MapSource source) {
			super(source);
		}

		@Override
		public final Array<OutputTexture> getOutputs() {
			TextureIO tio = TextureIO.get();

			Array<OutputTexture> tl = new Array<OutputTexture>();
			// cubeOutputName is set only for six-face cubes headed for dds or tex, so the six
			// slots below always match the source count.
			if (source.cubeOutputName != null) {
				ITexture[] tex = new ITexture[6];
				for (int i = 0; i < source.sources.length; i++)
					tex[i] = source.sources[i].render();
				ITexture c = TextureUtils.cubemap(tex);
				File tempFile = createTempFile(source.cubeOutputName);
				if (tempFile == null)
					return tl;
				Stream st = new Stream(tempFile.getAbsolutePath());
				TextureWriterParam param = new TextureWriterParam(st);
				param.useDefaultCompression = defaultCompression;
				param.openGLEsCompression = openGlEsCompression;
				param.useLzmaCompression = useLzma;
				param.encryptionKey = (byte[]) encryptionKey;
				// Normal maps are written with the ATI2 DDS format; other maps keep the writer's
				// default.
				if (source.isNormal)
					param.ddsFormat = Dds.DdsFormat.ATI2;
				try {
					tio.writeTexture(param, c);
				} catch (IOException e) {
					Log.printStack(e);
					return tl;
				}
				tl.add(new OutputTexture(source.cubeOutputName, st, true));
			} else {
				// Each source is written separately. A face whose temp file or write fails is
				// skipped and the others are still returned.
				for (int i = 0; i < source.sources.length; i++) {
					SourceImage mp = source.sources[i];
					ITexture c = mp.render();
					File tempFile = createTempFile(mp.name);
					if (tempFile == null)
						continue;
					Stream st = new Stream(tempFile.getAbsolutePath());
					TextureWriterParam param = new TextureWriterParam(st);
					param.useDefaultCompression = defaultCompression;
					param.openGLEsCompression = openGlEsCompression;
					param.useLzmaCompression = useLzma;
					param.encryptionKey = (byte[]) encryptionKey;
					if (source.isNormal)
						param.ddsFormat = Dds.DdsFormat.ATI2;
					try {
						tio.writeTexture(param, c);
					} catch (IOException e) {
						Log.printStack(e);
						continue;
					}
					tl.add(new OutputTexture(mp.name, st, true));
				}
			}
			return tl;
		}
	}

	/**
	 * One written or passed-through texture. Temporary outputs point at files that waitAsync
	 * deletes.
	 */
	public static final class OutputTexture {
		public final String		name;
		public final Stream		stream;
		public final boolean	temporary;

		public OutputTexture(String name, final Stream stream, boolean temporary) {
			super();
			this.name = name;
			this.stream = stream;
			this.temporary = temporary;
		}
	}

	/**
	 * getOutputs may read, convert and write files each time it is called, so callers should not
	 * call it more often than needed.
	 */
	public interface WriteJob {
		public abstract Array<OutputTexture> getOutputs();
	}

}
