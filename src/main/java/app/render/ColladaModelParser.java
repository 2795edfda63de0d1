/*
 * Turns a COLLADA document into materials, meshes and skin data, with tag callbacks driving it in
 * three phases. parseTag runs at each element start, parseTagContains on its text, and parseTagEnd
 * on its close. Together they fill lists of images, material entries, effects, geometries,
 * sources, animations, controllers and node trees, and the current* helpers always pick the most
 * recently added entry. parseEnd then builds the material list, the shared skin joint data and one
 * triangulated mesh per geometry. Callers then run buildNodes, which turns scene nodes into a mesh
 * tree and records joint transforms into skinData, before applySkeleton, which reads those
 * records.
 */
package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.io.ITagParser;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.Triangulation;
import com.ixledex.model.util.Utils;
import com.ixledex.util.Array;

import app.render.ColladaParser.Accessor;
import app.render.ColladaParser.AnimationData;
import app.render.ColladaParser.ArrayReader;
import app.render.ColladaParser.Attribute2;
import app.render.ColladaParser.Axis;
import app.render.ColladaParser.Controller;
import app.render.ColladaParser.EffectProfile;
import app.render.ColladaParser.ElementType;
import app.render.ColladaParser.FloatArrayReader;
import app.render.ColladaParser.GeometryData2;
import app.render.ColladaParser.ImageInfo;
import app.render.ColladaParser.InputBinding;
import app.render.ColladaParser.InputPair;
import app.render.ColladaParser.InputRef;
import app.render.ColladaParser.IntArrayReader;
import app.render.ColladaParser.JointAnimation;
import app.render.ColladaParser.MaterialDef;
import app.render.ColladaParser.MorphInfo;
import app.render.ColladaParser.NameArrayReader;
import app.render.ColladaParser.NestedIntArrayReader;
import app.render.ColladaParser.NodeStack;
import app.render.ColladaParser.Param;
import app.render.ColladaParser.ParseState;
import app.render.ColladaParser.PolygonsPrimitive;
import app.render.ColladaParser.PolylistPrimitive;
import app.render.ColladaParser.Primitives;
import app.render.ColladaParser.Reference;
import app.render.ColladaParser.Sampler;
import app.render.ColladaParser.Semantic;
import app.render.ColladaParser.SkinInfo;
import app.render.ColladaParser.SourceData;
import app.render.ColladaParser.SourceInput;
import app.render.ColladaParser.Texture2;
import app.render.ColladaParser.TrianglesPrimitive;
import app.render.ColladaParser.UriRef;
import app.render.ColladaParser.VertexWeights;
import app.render.ColladaParser.Vertices;
import app.render.ColladaParser.VisualNode;
import app.render.ColladaParser.XmlElement;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Tag parser for COLLADA documents that collects materials, geometries, controllers and nodes.
 */
public final class ColladaModelParser implements ITagParser {

	private final ModelReaderSettings readerSettings;
	private final AssetManager assetManager;
	/**
	 * Copied from readerSettings.animated; when false, no key frames, skin weights or morph
	 * targets are read, and applySkeleton builds no default animation.
	 */
	private final boolean animated, relativeTexturePaths;
	
	/**
	 * Open node elements: parseTag pushes, parseTagEnd pops, and the top receives transforms,
	 * instances and nested child nodes.
	 */
	private final Array<XmlElement> nodeStack = new Array<XmlElement>();
	private final Array<ImageInfo> images = new Array<ImageInfo>();
	private final Array<MaterialDef> materialEntries = new Array<MaterialDef>();
	private final Array<EffectProfile> effects = new Array<EffectProfile>();
	private final Array<GeometryData2> geometries = new Array<GeometryData2>();
	/**
	 * Top-level nodes declared under library_nodes; buildNodes reaches them only through an
	 * instance_node reference on a scene node.
	 */
	private final Array<XmlElement> libraryNodes = new Array<XmlElement>();
	/**
	 * Every other top-level node; these are the roots that buildNodes walks and that
	 * findMeshInstance and findNodeBySid search.
	 */
	public final Array<XmlElement> visualSceneNodes = new Array<XmlElement>();
	/**
	 * All source elements in document order whatever their owner, so array and accessor tags
	 * always fill the source opened last.
	 */
	private final Array<SourceInput> sources = new Array<SourceInput>();
	private final Array<AnimationData> animations = new Array<AnimationData>();
	private final Array<Controller> controllers = new Array<Controller>();
	
	/**
	 * Joint data built once in parseEnd from all skin controllers, or null when no joint names
	 * exist; buildNodes fills its per-joint transforms and key frames.
	 */
	private JointAnimation skinData = null;
	/**
	 * Null until parseEnd; a part's material key is an index into this list.
	 */
	public Array<MaterialStandard> materials;

	/**
	 * Set from the authoring_tool text, and read in parseEnd to invert effect transparency when no
	 * opaque mode was given.
	 */
	@Deprecated private boolean sketchupSource = false;

	/**
	 * Strips a leading '#', finds the first material entry with that id, and returns the position
	 * of its built material in materials, compared by identity; -1 before parseEnd or when nothing
	 * matches.
	 */
	private int findMaterialIndex(final String nodeText) {
		final Array<MaterialStandard> localMaterials = materials;
		if (localMaterials != null) {
			final String key = stripHash(nodeText);
			for (final MaterialDef material : materialEntries) {
				if (key.equals(material.id)) {
					final MaterialStandard localEntry = material.material;
					for (int i = 0; i < localMaterials.size(); i++) {
						if (localMaterials.get(i) == localEntry) {
							return i;
						}
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Builds one key per distinct time over all channels that target this node. The first pass
	 * gathers the times into a sorted set, which drops duplicates. The second pass writes each
	 * channel's sampled value into the node's matching transform source and then snapshots
	 * buildTransform. It returns null when not animated or when no usable channel targets the
	 * node.
	 */
	private KeyFrame<Transform> buildKeyFrames(final float[] endTime, final XmlElement node) {
		if (animated) {
			final TreeSet<Float> timeInputs = new TreeSet<Float>();
			for (final AnimationData animation : animations) {
				for (final UriRef link : animation.links) {
					// Only channels whose target directory equals this node's id belong to it.
					if (link.getDirectory().equals(node.id)) {
						final Sampler sampler = findSampler(animation, link);
						if (sampler == null) continue;
						final SourceInput input = findSource(animation.inputs, sampler.input.sourceId);
						final SourceInput output = findSource(animation.inputs, sampler.output.sourceId);
						if (input == null || output == null) continue;
						for (float value : input.state.floats.getFloats()) {
							timeInputs.add(value);
						}
					}
				}
			}
			// No key times means no animation; callers then fall back to the static transform.
			if (timeInputs.isEmpty()) return null;
			// endTime[0] only grows, so it ends up holding the latest key time of all nodes built
			// with it.
			endTime[0] = MathFunc.max(endTime[0], timeInputs.last().floatValue());
			// Times are visited in ascending order because the TreeSet is sorted.
			final KeyFrame<Transform> result = new KeyFrame<Transform>(timeInputs.size());
			for (final float time : timeInputs) {
				for (final AnimationData animation : animations) {
					for (final UriRef uri : animation.links) {
						if (uri.getDirectory().equals(node.id)) {
							final Sampler sampler = findSampler(animation, uri);
							if (sampler == null) continue;
							final SourceInput input = findSource(animation.inputs, sampler.input.sourceId);
							final SourceInput output = findSource(animation.inputs, sampler.output.sourceId);
							if (input == null || output == null) continue;
							
							// The transform sid sits between the last '/' and the last '.' of the
							// target, e.g. "Bone1/rotateZ.ANGLE" gives "rotateZ" and
							// "Bone1/matrix" gives "matrix".
							int pos = uri.path.lastIndexOf("/");
							int sdot = uri.path.lastIndexOf(".");
							String s;
							if (pos >= 0) {
								if (sdot >= 0) {
									s = uri.path.substring(pos+1, sdot);
								} else {
									s = uri.path.substring(pos + 1);
								}
							} else {
								s = null;
							}
							final SourceData source = node.findSource(s);
							if (source == null) continue;
							final float[] values = output.state.floats.getFloats();
							final int stride = output.accessor.stride;
							// A zero stride or an output shorter than one element would break the
							// index arithmetic below, so such channels are skipped.
							if (stride <= 0 || values.length < stride) continue;
							
							// An exact hit returns the key index; otherwise the insertion point is
							// used, so a channel without a key at this time takes its next later
							// key with no interpolation. With times {0,1,2} and time 1.5,
							// binarySearch returns -3 and the index becomes 2.
							int index = Arrays.binarySearch(input.state.floats.getFloats(), time);
							if (index < 0) {
								index = MathFunc.clamp((-index) - 1, 0, values.length - 1);
							}
							// Caps the index so index*stride+stride stays inside the output: 6
							// values with stride 3 allow indices 0 and 1 only.
							index = MathFunc.min(index, values.length / stride - 1);
							// ALL copies up to stride values, while X, Y, Z and ANGLE overwrite
							// one slot (0 to 3) with the first component of the key; e.g. ".ANGLE"
							// on a rotate sets slot 3, the angle.
							final Axis axis = Axis.parse(uri.getExtension());
							switch (axis) {
							case ALL: {
								final float[] dest = source.values;
								for (int i = 0; i < MathFunc.min(stride, dest.length); i++) {
									dest[i] = values[index * stride + i];
								}
								break;
							}
							case X:
								if (source.values.length > 0) {
									source.values[0] = values[index * stride];
								}
								break;
							case Y:
								if (source.values.length > 1) {
									source.values[1] = values[index * stride];
								}
								break;
							case Z:
								if (source.values.length > 2) {
									source.values[2] = values[index * stride];
								}
								break;
							case ANGLE:
								if (source.values.length > 3) {
									source.values[3] = values[index * stride];
								}
								break;
							default:
								// An unknown target field is only logged; the channel changes
								// nothing.
								Log.println("Unknown field: " + axis + " [" + uri.getExtension() + "]");
							}
						}
					}
				}
				// The snapshot is taken after every channel for this time has been written, so
				// each key combines all animated components.
				result.insert(time, buildTransform(node));
			}
			return result;
		}
		return null;
	}

	/**
	 * Resolves a texture reference to a Map or null. The name is first treated as a newparam sid:
	 * sampler params point through samplerSource to a surface param, whose surfaceImage names an
	 * image whose init_from is the file. If that chain fails, the name is tried directly as an
	 * image id.
	 */
	private Map createTextureMap(final EffectProfile material, final Map.MapType type, final String image) {
		String textureId = null;
		Texture2 effect = findEffectParam(material, image);
		// follow the sampler chain down to the surface image
		while (effect != null) {
			if (effect.surfaceImage != null) {
				textureId = effect.surfaceImage;
				ImageInfo imageObj = null;
				for (final ImageInfo img : images) {
					if (img.id.equals(effect.surfaceImage)) {
						imageObj = img;
						break;
					}
				}
				// An unknown image id leaves the surface value itself as the texture path.
				if (imageObj != null) {
					textureId = imageObj.initFrom;
				} else {
					textureId = effect.surfaceImage;
				}
				break;
			} else if (effect.samplerSource != null) {
				effect = findEffectParam(material, effect.samplerSource);
			} else {
				effect = null;
			}
		}
		// Fallback for effects whose texture attribute names an image directly.
		if (textureId == null) {
			for (final ImageInfo img : images) {
				if (img.id != null && img.id.equals(image)) {
					textureId = img.initFrom;
					if (textureId != null) {
						break;
					}
				}
			}
		}
		if (textureId != null) {
			// Undoes two URL escapes: "my%20tex%5Cwood.png" becomes "my tex/wood.png".
			final String textureName = textureId.replace("%20", " ").replace("%5C", "/");
			final Map map = new Map(type);
			final String textPath;
			// Relative mode prefixes the configured texture path, adds a separator if needed, and
			// folds "." and ".." parts with '/'; otherwise the settings pick the final name.
			if (relativeTexturePaths) {
				String s = Stream.appendsSeparator(readerSettings.prependTexturePath) + textureName;
				Stream text = new Stream(s);
				s = text.flattenRelativePath('/').getPath();
				textPath = s;
			} else {
				textPath = readerSettings.textureName(textureName);
			}
			map.setTexture(assetManager, textPath);
			return map;
		}
		return null;
	}

	/**
	 * Reads 16 floats as a matrix and returns its transpose; node matrices, inverse bind matrices
	 * and the bind shape matrix all pass through here.
	 */
	private static final Mat4x4 toTransposedMatrix(final float[] values) {
		return new Mat4x4(values).clone().transpose();
	}

	/**
	 * Values are axis x, y, z and an angle in degrees; a zero angle yields null so callers can
	 * skip an identity rotation. [0,0,1,90] is a quarter turn about Z.
	 */
	private static final Quat toAxisAngleQuat(final float[] values) {
		final Vec3 axis = new Vec3(values[0], values[1], values[2]);
		final float angle = MathFunc.toRadians(values[3]);
		return (angle == 0) ? null : new Quat().setAxisAngle(axis, angle);
	}
	
	/**
	 * Collapses a node's transform elements into one Transform. Runs of the same element type are
	 * merged first. If what remains follows translate, scale, rotate order with each at most once,
	 * the parts go straight into a decomposed Transform. Otherwise everything is multiplied into a
	 * matrix in document order.
	 */
	private static final Transform buildTransform(final XmlElement node) {
		final Array<Object> list = new Array<Object>(node.sources.size());
		final Array<ElementType> types = new Array<ElementType>(node.sources.size());
		ElementType previous = null;
		Object sequent = null;

		// merge consecutive transforms of the same kind
		for (final SourceData src : node.sources) {
			// src.index is the ElementType ordinal stored by parseTagContains through addSource.
			final ElementType type = ElementType.values()[src.index];
			// Merging only joins neighbours: translate, translate sums both offsets, but
			// translate, rotate, translate keeps three entries.
			if (previous == type) {
				switch (type) {
				case matrix:
					((Mat4x4)sequent).multiply((Mat4x4)sequent, toTransposedMatrix(src.values));
					break;
				case rotate:
					final Quat rot = toAxisAngleQuat(src.values);
					if (rot != null) {
						((Quat)sequent).multiply((Quat)sequent, rot);
					}
					break;
				case scale:
					((Vec3)sequent).multiply(toVec3(src.values));
					break;
				case translate:
					((Vec3)sequent).add(toVec3(src.values));
					break;
				default:
					break;
				}
			} else {
				switch (type) {
				case matrix:
					sequent = toTransposedMatrix(src.values);
					break;
				case rotate:
					final Quat rot = toAxisAngleQuat(src.values);
					if (rot == null) {
						// A zero-angle rotation is dropped without updating previous, so the
						// elements around it can still merge.
						continue;
					}
					sequent = rot;
					break;
				case scale:
					sequent = toVec3(src.values);
					break;
				case translate:
					sequent = toVec3(src.values);
					break;
				default:
					continue;
				}
				list.add(sequent);
				types.add(type);
				previous = type;
			}
		}

		// translate, scale, rotate in this order can be stored as a decomposed transform
		final Array<ElementType> stack = new Array<ElementType>(3);
		stack.add(ElementType.translate);
		stack.add(ElementType.scale);
		stack.add(ElementType.rotate);

		boolean directed = true;
		Transform transform;

		// Each type must be found further along the translate, scale, rotate stack than the one
		// before. [translate, rotate] passes, skipping scale. [rotate, scale] fails because rotate
		// used up the stack. A matrix never matches, and an empty list passes and gives an
		// identity Transform.
		for (final ElementType type : types) {
			boolean correct = false;
			while (!stack.isEmpty()) {
				final ElementType p = stack.remove(0);
				if (p == type) {
					correct = true;
					break;
				}
			}
			if (!correct) {
				directed = false;
				break;
			}
		}
		if (directed) {
			transform = new Transform();
			for (int i = 0; i < types.size(); i++) {
				final Object obj = list.get(i);
				switch (types.get(i)) {
				case rotate:
					transform.setRotation((Quat)obj);
					break;
				case scale:
					transform.setScale((Vec3)obj);
					break;
				case translate:
					transform.setPosition((Vec3)obj);
					break;
				default:
					break;
				}
			}
		} else if (list.size() == 1) {
			final Mat4x4 change = (Mat4x4)list.get(0);
			transform = new Transform().setMatrix(change);
		} else {
			// Mixed or out-of-order elements are applied left to right on an identity matrix,
			// matching the document order.
			final Mat4x4 state = Mat4x4.identity();
			for (int i = 0; i < types.size(); i++) {
				final Object obj = list.get(i);
				switch (types.get(i)) {
				case matrix:
					state.multiply(state, (Mat4x4)obj);
					break;
				case rotate:
					state.rotate((Quat)obj);
					break;
				case scale:
					state.scale((Vec3)obj);
					break;
				case translate:
					state.translateLocal((Vec3)obj);
					break;
				default:
					break;
				}
			}
			transform = new Transform().setMatrix(state);
		}
		// A scale within 1e-5 of (1,1,1) is removed so that isIdentity can succeed and callers can
		// skip the node's transform.
		if (transform.hasScale()) {
			final Vec3 scale = transform.getScale(new Vec3());
			final double deviation = scale.distance(Vec3.ONE);
			if (deviation < 0.00001) {
				transform.setScale(null);
			}
		}
		return transform;
	}

	/**
	 * Returns null for unsupported strides, which readFaces treats as no texture coordinates.
	 * Stride 2 copies the floats as they are; stride 3 keeps the first two of each triple, e.g.
	 * u,v of u,v,w.
	 */
	private static Vec2Array toVec2Array(final SourceInput source) {
		final float[] elements = source.state.floats.getFloats();
		final int stride;
		stride = source.accessor.stride;
		if (stride <= 0) {
			return null;
		}
		// the accessor cannot address more vectors than the array holds
		final int count = elements.length / stride;

		final Vec2 tmp = new Vec2();
		final Vec2Array vectors;
		
		switch (stride) {
		case 2:
			(vectors = new Vec2Array(count)).setElements(elements);
			break;
		case 3:
			vectors = new Vec2Array(count);
			for (int i=0; i < count; i++) {
				vectors.set(i, tmp.set(elements[i * 3], elements[i * 3 + 1]));
			}
			break;
		default:
			return null;
		}
		return vectors;
	}
	
	private static final Vec3 toVec3(float[] values) {
		return new Vec3(values[0], values[1], values[2]);
	}

	/**
	 * The vector count is accessor.count capped to whole elements in the array; stride 2 pads z
	 * with 0, stride 3 copies the floats, and any other stride returns null.
	 */
	private static Vec3Array toVec3Array(final SourceInput source) {
		final Vec3Array vectors;
		final float[] elements = source.state.floats.getFloats();
		final int stride = source.accessor.stride;
		final int count = (stride > 0) ? MathFunc.clamp(source.accessor.count, 0, elements.length / stride) : 0;

		final Vec3 tmp = new Vec3();
		switch (source.accessor.stride) {
		case 2:
			vectors = new Vec3Array(count);
			for (int i=0; i < count; i++) {
				vectors.set(i, tmp.set(elements[i * 2], elements[i * 2 + 1], 0));
			}
			break;
		case 3:
			(vectors = new Vec3Array(count)).setElements(elements);
			break;
		default:
			return null;
		}
		return vectors;
	}

	/**
	 * Makes a per-instance copy of the geometry's mesh built by loadGeometry, so each instance can
	 * bind its own materials. It returns null when loadGeometry produced no mesh for the geometry.
	 */
	private Mesh buildMesh(final XmlElement source, final GeometryData2 geometry, final Array<VisualNode> currentStack) {
		Mesh mesh = null;
		if (geometry.mesh != null) {
			mesh = geometry.mesh.duplicate(false, false, false);
			mesh.setChilds(mesh.getChilds().clone());
			// Every part is rebuilt as a new GeometryData from the face data and key of the
			// original, so the key changes below apply to the copy's parts.
			for (final GeometryData st : mesh.setGeometries(null)) {
				mesh.addGeometry(new GeometryData(st.getFaceData(), st.getMaterialKey()));
			}
			mesh.name = source.getValueText();
			final Array<GeometryData> storages = mesh.getGeometries();
			
			// First pass: the part's material symbol is looked up among this instance's
			// instance_material bindings (symbol as id, target as name) and the bound target is
			// resolved. Symbol "mat0" bound to "#Wood" gives the index of Wood.
			for (int i = 0; i < storages.size(); i++) {
				final GeometryData storage = storages.get(i);
				final String materialRef = geometry.sourceNames.get(i);
				if (materialRef != null) {
					for (final VisualNode material : currentStack) {
						if (materialRef.equals(material.id)) {
							storage.setMaterialKey(findMaterialIndex(material.name));
							break;
						}
					}
				}
			}
			
			// Second pass: a part still unresolved tries its symbol as a material id directly.
			for (int i = 0; i < storages.size(); i++) {
				final GeometryData storage = storages.get(i);
				final String materialRef = geometry.sourceNames.get(i);
				if (materialRef == null) continue;
				if (storage.getMaterialKey() == null || Objects.equals(storage.getMaterialKey(), -1)) {
					storage.setMaterialKey(findMaterialIndex(materialRef));
				}
			}
		}
		return mesh;
	}
	
	/**
	 * Reads every complete primitive of the geometry into indexed triangles. Vertex arrays go into
	 * the shared vertexData, so all primitives index the same positions, normals, coordinates and
	 * colours. The first valid source of each kind wins. A primitive that refers to a different
	 * position source gets no position offset and is skipped.
	 */
	private GeometryIndexed.FaceStorage readFaces(final GeometryData2 geometry, final VertexData vertexData) {
		String positionSource = null;
		String texCoordSource = null;
		String texCoord2Source = null;
		String normalSource = null;
		String colorSource = null;

		// texture coordinate set bound to the diffuse texture of the instance material
		int texCoordSet;
		// The primary texture coordinate set comes from the first scene instance of this geometry.
		// For each bound material, the effect's diffuse texcoord name is matched against the
		// semantic of that material's bind_vertex_input entries. With no match the set is 0.
		search: {
			final NodeStack instanceStack = findMeshInstance(geometry, visualSceneNodes);
			if (instanceStack != null) {
				for (final VisualNode instance : instanceStack.nodes) {
					final String name = stripHash(instance.name);
					MaterialDef materialDef = null;
					for (int i = 0; i < materialEntries.size(); i++) {
						final MaterialDef materialDef2 = materialEntries.get(i);
						if (materialDef2.id.equals(name)) {
							materialDef = materialDef2;
							break;
						}
					}

					if (materialDef != null) {
						final EffectProfile effect = findEffect(materialDef.target);
						if (effect != null) {
							for (final InputRef input : instance.instances) {
								// effect.diffuseTexcoord holds the texcoord attribute of the diffuse
								// texture. It is matched against the semantic of a
								// bind_vertex_input, whose input_set gives the set.
								if (Objects.equals(effect.diffuseTexcoord, input.semantic)) {
									texCoordSet = input.inputSet;
									break search;
								}
							}
						}
					}
				}
			}
			texCoordSet = 0;
		}

		// Secondary set: 1 when the primary is 0, else 0; so a primary of 2 makes 0 the secondary.
		final int texCoordSet2 = (texCoordSet == 0) ? 1 : 0;
		final boolean readNormals = readerSettings.options.isReaderDaeNormals();

		// load faces.
		final GeometryIndexed.FaceStorage faces = new GeometryIndexed.FaceStorage();
		for (int primitivesIndex = 0; primitivesIndex < geometry.primitives.size(); primitivesIndex++) {
			final Primitives primitives = geometry.primitives.get(primitivesIndex);
			if (!primitives.isComplete()) {
				continue;
			}
			final Array<InputBinding> inputs = new Array<InputBinding>();
			for (final InputBinding input : primitives.inputs) {
				// A VERTEX input stands for all inputs of the geometry's vertices element; each is
				// copied with the primitive's offset so it reads the same index slot.
				if (input.semantic == Semantic.VERTEX) {
					final String vertexId = stripHash(input.sourceId);
					if (geometry.vertices != null && geometry.vertices.id.equals(vertexId)) {
						for (final InputBinding vertexInput : geometry.vertices.inputs) {
							final InputBinding expanded = new InputBinding();
							expanded.semantic = vertexInput.semantic;
							expanded.sourceId = vertexInput.sourceId;
							expanded.offset = input.offset;
							expanded.set = vertexInput.set;
							inputs.add(expanded);
						}
					}
				} else {
					inputs.add(input);
				}
			}
			int vertexIndexOffset = -1;
			int texCoordIndexOffset = -1;
			int normalIndexOffset = -1;
			int colorIndexOffset = -1;
			int texCoord2IndexOffset = -1;
			for (final InputBinding input : inputs) {
				final String sourceId = input.sourceId;
				final SourceInput source = findSource(geometry.inputs, sourceId);
				// Inputs whose source is missing or invalid are ignored rather than failing the
				// primitive.
				if (source == null || !source.isValid()) {
					continue;
				}
				if (input.semantic == Semantic.POSITION) {
					if (vertexData.positions == null) {
						vertexData.positions = toVec3Array(source);
						if (vertexData.positions != null) {
							positionSource = input.sourceId;
						} else {
							continue;
						}
					}
					if (Objects.equals(positionSource, input.sourceId)) {
						vertexIndexOffset = input.offset;
					}
				} else if (input.semantic == Semantic.TEXCOORD) {
					// Coordinate inputs belonging to neither chosen set are not read.
					if (input.set == texCoordSet) {
						if (vertexData.texCoords == null) {
							vertexData.texCoords = toVec2Array(source);
							if (vertexData.texCoords != null) {
								texCoordSource = input.sourceId;
							} else {
								continue;
							}
						}
						if (Objects.equals(texCoordSource, input.sourceId)) {
							texCoordIndexOffset = input.offset;
						}
					} else if (input.set == texCoordSet2) {
						if (vertexData.texCoords2 == null) {
							vertexData.texCoords2 = toVec2Array(source);
							if (vertexData.texCoords2 != null) {
								texCoord2Source = input.sourceId;
							} else {
								continue;
							}
						}
						if (Objects.equals(texCoord2Source, input.sourceId)) {
							texCoord2IndexOffset = input.offset;
						}
					}
				} else if (input.semantic == Semantic.COLOR) {
					if (vertexData.colors == null) {
						final float[] elements = source.state.floats.getFloats();
						final int stride = source.accessor.stride;
						// Only RGB or RGBA colours are read; RGB gets full alpha, and every
						// channel is converted to a byte.
						if (stride != 3 && stride != 4) {
							continue;
						}
						final int count = elements.length / stride;
						final VecByteArray vectors = new VecByteArray(4, count);
						final byte[] color = new byte[4];
						for (int i = 0; i < count; i++) {
							color[0] = Color4.floatToByte(elements[i * stride]);
							color[1] = Color4.floatToByte(elements[i * stride + 1]);
							color[2] = Color4.floatToByte(elements[i * stride + 2]);
							if (stride == 4) {
								color[3] = Color4.floatToByte(elements[i * stride + 3]);
							} else {
								color[3] = Color4.floatToByte(1f);
							}
							vectors.set(i, color);
						}
						vertexData.colors = vectors;
						if (vertexData.colors != null) {
							colorSource = input.sourceId;
						} else {
							continue;
						}
					}
					if (Objects.equals(colorSource, input.sourceId)) {
						colorIndexOffset = input.offset;
					}
				} else if (input.semantic == Semantic.NORMAL) {
					if (readNormals) {
						if (vertexData.normals == null) {
							vertexData.normals = toVec3Array(source);
							if (vertexData.normals != null) {
								normalSource = input.sourceId;
							} else {
								continue;
							}
						}
						if (Objects.equals(normalSource, input.sourceId)) {
							normalIndexOffset = input.offset;
						}
					}
				}
			}
			// Without a usable position offset the primitive cannot be indexed and contributes no
			// faces.
			if (vertexIndexOffset == -1) {
				continue;
			}
			// reused for every face vertex that is not triangulated
			final GeometryIndexed.VertexIndexed vertex = new GeometryIndexed.VertexIndexed();
			final ArrayReader in = primitives.values;
			if (in instanceof IntArrayReader) {
				final int[] intValues = ((IntArrayReader)in).getInts();
				// dataSize is the count of ints per face vertex. offsetsFit rejects any offset
				// beyond it, so every index read below stays inside one vertex's slots.
				final int dataSize = primitives.getIndicesPerVertex();
				if (!offsetsFit(dataSize, vertexIndexOffset, texCoordIndexOffset, texCoord2IndexOffset, normalIndexOffset, colorIndexOffset)) {
					continue;
				}
				// Faces are stored per primitive index; loadGeometry later treats each resulting
				// part's material key as an index into geometry.primitives.
				final Array<GeometryIndexed.FaceIndexed> faceTriangles = faces.getStorage(primitivesIndex, primitives.count);
				if (primitives.vcount != null) {
					int offset = 0;
					for (final int vertexNum : primitives.vcount.getInts()) {
						// Reading stops at the first negative count or the first polygon that
						// would run past the index list. For example, with dataSize 3 and vcount
						// [4,3], the first polygon uses ints 0 to 11 and the second 12 to 20.
						if (vertexNum < 0 || (long) offset + (long) dataSize * vertexNum > intValues.length) {
							break;
						}
						final GeometryIndexed.VertexIndexed[] polygon = new GeometryIndexed.VertexIndexed[vertexNum];
						for (int i = 0; i < vertexNum; i++) {
							final int indexFrom = offset + i * dataSize;
							polygon[i] = new GeometryIndexed.VertexIndexed(
								intValues[indexFrom + vertexIndexOffset],
								(texCoordIndexOffset != -1) ? intValues[indexFrom + texCoordIndexOffset] : -1,
								(texCoord2IndexOffset != -1) ? intValues[indexFrom + texCoord2IndexOffset] : -1,
								(normalIndexOffset != -1) ? intValues[indexFrom + normalIndexOffset] : -1,
								(colorIndexOffset != -1) ? intValues[indexFrom + colorIndexOffset] : -1,
								intValues[indexFrom + vertexIndexOffset]);
						}
						offset += dataSize * vertexNum;
						// Polygons are split with the positions as a guide, and every resulting
						// triangle gets smooth group 1.
						for (final GeometryIndexed.FaceIndexed triangle : Triangulation.triangulate(polygon, vertexData.positions)) {
							triangle.setSmoothGroups(1L);
							faceTriangles.add(triangle);
						}
					}
					
				} else {
					int offset = 0;
					// Plain triangles take 3*dataSize ints each, bounded by both the declared
					// count and the actual list length.
					for (int i = 0; i < primitives.count; i++) {
						if ((long) offset + 3L * dataSize > intValues.length) {
							break;
						}
						final GeometryIndexed.FaceIndexed triangle = new GeometryIndexed.FaceIndexed(true);
						for (int j = 0; j < 3; j++) {
							final int vertexIndexOffset2 = offset + vertexIndexOffset;
							triangle.setVertex(j, vertex.set(
								intValues[vertexIndexOffset2],
								(texCoordIndexOffset != -1) ? intValues[offset + texCoordIndexOffset] : -1,
								(texCoord2IndexOffset != -1) ? intValues[offset + texCoord2IndexOffset] : -1,
								(normalIndexOffset != -1) ? intValues[offset + normalIndexOffset] : -1,
								(colorIndexOffset != -1) ? intValues[offset + colorIndexOffset] : -1,
								intValues[vertexIndexOffset2]));
							offset += dataSize;
						}
						faceTriangles.add(triangle);
					}
				}
			} else if (in instanceof NestedIntArrayReader) {
				final int[][] nested = ((NestedIntArrayReader)in).getNested();
				// The stride is the primitive's input count. offsetsFit also rules out a zero
				// stride here, because the position offset is at least 0.
				final int strideSize = primitives.inputs.size();
				if (!offsetsFit(strideSize, vertexIndexOffset, texCoordIndexOffset, texCoord2IndexOffset, normalIndexOffset, colorIndexOffset)) {
					continue;
				}
				final Array<GeometryIndexed.FaceIndexed> faceTriangles = faces.getStorage(primitivesIndex, nested.length);
				// readFaces treats each nested row as one polygon.
				for (final int[] data : nested) {
					final int vcount = data.length / strideSize;
					// fan triangulation around the first vertex
					for (int i = 0; i < vcount - 2; i++) {
						final int first = strideSize * 0;
						final int second = strideSize * (i + 1);
						final int third = strideSize * (i + 2);
						final GeometryIndexed.FaceIndexed triangle = new GeometryIndexed.FaceIndexed(true);
						triangle.setVertex(0, vertex.set(
							data[first + vertexIndexOffset],
							(texCoordIndexOffset != -1) ? data[first + texCoordIndexOffset] : -1,
							(texCoord2IndexOffset != -1) ? data[first + texCoord2IndexOffset] : -1,
							(normalIndexOffset != -1) ? data[first + normalIndexOffset] : -1,
							(colorIndexOffset != -1) ? data[first + colorIndexOffset] : -1,
							data[first + vertexIndexOffset]));
						triangle.setVertex(1, vertex.set(
							data[second + vertexIndexOffset],
							(texCoordIndexOffset != -1) ? data[second + texCoordIndexOffset] : -1,
							(texCoord2IndexOffset != -1) ? data[second + texCoord2IndexOffset] : -1,
							(normalIndexOffset != -1) ? data[second + normalIndexOffset] : -1,
							(colorIndexOffset != -1) ? data[second + colorIndexOffset] : -1,
							data[second + vertexIndexOffset]));
						triangle.setVertex(2, vertex.set(
							data[third + vertexIndexOffset],
							(texCoordIndexOffset != -1) ? data[third + texCoordIndexOffset] : -1,
							(texCoord2IndexOffset != -1) ? data[third + texCoord2IndexOffset] : -1,
							(normalIndexOffset != -1) ? data[third + normalIndexOffset] : -1,
							(colorIndexOffset != -1) ? data[third + colorIndexOffset] : -1,
							data[third + vertexIndexOffset]));
						faceTriangles.add(triangle);
					}
				}
			}
		}
		
		return faces;
	}
	
	/**
	 * Returns null for null text or for any failure while parsing it, so callers keep their
	 * default.
	 */
	private static final Integer parseOptionalInt(String text) {
		Integer value;
		try {
			if (text != null) {
				value = ParserUtils.parseInt(text);
			} else {
				value = null;
			}
		} catch (final Throwable ex) {
			value = null;
		}
		return value;
	}

	/**
	 * -1 marks an absent input and passes; any other offset must lie in 0 to size-1. For size 3,
	 * the offsets 0, 2 and -1 fit, but 3 does not.
	 */
	private static boolean offsetsFit(final int size, final int... offsets) {
		for (final int offset : offsets) {
			if (offset < -1 || offset >= size) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes one leading '#' from a URI fragment: "#geom1" gives "geom1", "geom1" stays. The
	 * value must be non-null.
	 */
	private static String stripHash(String value) {
		return (value.startsWith("#")) ? value.substring(1) : value;
	}

	/**
	 * The newparam opened last in the current effect; sampler2D source and surface init_from text
	 * arrive while inside it.
	 */
	private final Texture2 currentEffectParam() {
		final EffectProfile material = currentEffect();
		return material.textures.get(material.textures.size() - 1);
	}

	/**
	 * Matches by the newparam sid.
	 */
	private static Texture2 findEffectParam(final EffectProfile material, final String sid2) {
		// Exact comparison with no '#' stripping, first match wins.
		for (final Texture2 expression : material.textures) {
			if (expression.sid.equals(sid2)) {
				return expression;
			}
		}
		return null;
	}

	/**
	 * Builds the bind pose from every (joint names, inverse bind matrices) pair. Joint names from
	 * all skin controllers are merged. Each joint is created once, from the first pair that lists
	 * it, with the inverse of its inverse bind matrix as its single key at time 0. Joint order
	 * follows first appearance.
	 */
	private static JointAnimation buildSkin(final Array<InputPair> sources) {
		final HashSet<String> jointNames = new HashSet<String>();
		for (final InputPair pair : sources) {
			for (final String name : pair.first.state.names.getNames()) {
				jointNames.add(name);
			}
		}
		final int jointCount = jointNames.size();
		// No joint names at all means no skin, so skinData stays null.
		if (jointCount <= 0) return null;
		final Joint[] joints = new Joint[jointCount];
		final String[] jointNames2 = new String[jointCount];

		final HashSet<ElementType> types = new HashSet<ElementType>();
		final float[] rawMatrix = new float[16];
		final Mat4x4 mat = new Mat4x4();
		int jointIndex = 0;
		
		for (final InputPair pair : sources) {
			final String[] names = pair.first.state.names.getNames();
			final float[] matrices = pair.second.state.floats.getFloats();
			// Only entries present in the accessor count, the names and the complete 16-float
			// matrices are used.
			final int count = MathFunc.min(pair.first.accessor.count, MathFunc.min(names.length, matrices.length / 16));
			types.add(pair.first.state.type);
			
			// update joints.
			for (int nameIndex = 0; nameIndex < count; nameIndex++) {
				// Set removal succeeds only the first time a name is seen, which skips duplicates
				// from later controllers.
				if (jointNames.remove(names[nameIndex])) {
					// nameIndex << 4 is nameIndex*16, so joint 2 reads floats 32 to 47.
					System.arraycopy(matrices, nameIndex << 4, rawMatrix, 0, 16);
					mat.inverse(toTransposedMatrix(rawMatrix));
					final Transform transform = new Transform();
					transform.setMatrix(mat);
					final Joint joint = new Joint(names[nameIndex]);
					joint.keys.insert(0, transform);
					joints[jointIndex] = joint;
					jointNames2[jointIndex] = joint.getName();
					jointIndex++;
				}
			}
		}
		
		// All joint sources must use the same array tag, because that type later decides how nodes
		// are matched to joints.
		if (types.size() > 1) {
			throw new RuntimeException("Unsupported multiple skin controller with different tag");
		}
		
		return new JointAnimation (
			new JointMotion("bind-pose", joints),
			jointNames2,
			types.iterator().next()
		);
	}

	private final SourceInput currentSource() {
		return sources.get(sources.size() - 1);
	}

	private static SourceInput findSourceBySemantic(final Array<InputBinding> inputs, final Array<SourceInput> compoundSources, final Semantic semantic) {
		for (final InputBinding input : inputs) {
			final SourceInput source = findSource(compoundSources, input.sourceId);
			if (source.isValid() && (input.semantic == semantic)) {
				return source;
			}
		}
		return null;
	}

	private static SourceInput findSource(final Array<SourceInput> compoundSources, String localId) {
		localId = stripHash(localId);
		for (int i = 0; i < compoundSources.size(); i++) {
			final SourceInput source = compoundSources.get(i);
			if (source.id.equals(localId)) {
				return source;
			}
		}
		return null;
	}

	private final AnimationData currentAnimation() {
		return animations.get(animations.size() - 1);
	}
	
	private final Sampler currentSampler() {
		final AnimationData animation = currentAnimation();
		return animation.samplers.get(animation.samplers.size() - 1);
	}

	private static Sampler findSampler(final AnimationData animation, final UriRef link) {
		final String localId = stripHash(link.name);
		for (final Sampler sampler : animation.samplers) {
			final boolean usable = (sampler.id != null)
				&& (sampler.input != null)
				&& (sampler.output != null);
			if (!usable) continue;
			if (sampler.id.equals(localId)) {
				return sampler;
			}
		}
		return null;
	}

	private final Controller currentController() {
		return controllers.get(controllers.size() - 1);
	}
	
	private Controller findController(String name) {
		name = stripHash(name);
		for (final Controller controller : controllers) {
			if (controller.id.equals(name)) {
				return controller;
			}
		}
		return null;
	}
	
	private final EffectProfile currentEffect() {
		return effects.get(effects.size() - 1);
	}
	
	private EffectProfile findEffect(String id) {
		id = stripHash(id);
		for (int i = 0; i < effects.size(); i++) {
			final EffectProfile effect = effects.get(i);
			if (effect.id.equals(id)) {
				return effect;
			}
		}
		return null;
	}

	private final GeometryData2 currentGeometry() {
		return geometries.get(geometries.size() - 1);
	}

	private GeometryData2 findGeometry(final String name) {
		final String localName = stripHash(name);
		for (final GeometryData2 geometry : geometries) {
			if (localName.equals(geometry.id)) {
				return geometry;
			}
		}
		return null;
	}

	private NodeStack findMeshInstance(final GeometryData2 geometry, final Array<XmlElement> nodes) {
		for (final XmlElement node : nodes) {
			if (node.hasStacks()) {
				for (final NodeStack instance : node.geometryInstances) {
					final String nodeId = stripHash(instance.name);
					if (Objects.equals(nodeId, geometry.id)) {
						return instance;
					}
				}
			}
			final NodeStack instance = findMeshInstance(geometry, node.children);
			if (instance != null) {
				return instance;
			}
		}
		return null;
	}
	
	private final Primitives currentPrimitives() {
		final GeometryData2 geom = currentGeometry();
		return geom.primitives.get(geom.primitives.size() - 1);
	}
	
	private final XmlElement currentNode() {
		return nodeStack.peek();
	}
	
	/**
	 * Finds the joint node with the given sid and collects it and its joint ancestors, innermost first.
	 */
	private XmlElement findNodeBySid(final Array<XmlElement> compoundNodes, final String sid, final Array<XmlElement> linear) {
		for (final XmlElement node : compoundNodes) {
			// Matching uses the same text lookup that the skin's array type selects in buildNodes.
			if (node.isJoint() && node.resolveText(this.skinData.type).equals(sid)) {
				linear.add(node);
				return node;
			}
			final XmlElement childNode = findNodeBySid(node.children, sid, linear);
			if (childNode == null) continue;
			if (node.isJoint()) {
				linear.add(node);
			}
			return childNode;
		}
		return null;
	}
	
	/**
	 * Installs a skeleton built from the bind pose and adds the bind-pose animation. It needs
	 * skinData from parseEnd, and, when animated, the per-joint transforms and key frames that
	 * buildNodes records. The bind pose is converted to relative form and the bind pose matrices
	 * are built after the skeleton sort. The sort's map is returned for callers.
	 */
	public final HashMap<Integer, Integer> applySkeleton(final Model model) {
		final JointMotion bindPoseMotion = this.skinData.motion;
		final Skeleton skeleton = new Skeleton(bindPoseMotion);
		model.skeleton = skeleton;
		model.addAnimationBindPose();
		if (animated) {

			// build the default animation from the joints' transforms.
			final int jointCount = this.skinData.count;
			final JointMotion defaultAnimation = bindPoseMotion.duplicateHierarchy(readerSettings.getDefaultSkinAnimName());
			boolean containsNaAFrames = false;
			float end = 0;
			// Each joint takes its animated keys, or else its static transform at time 0; clones
			// keep the default animation from sharing Transform objects with skinData.
			for (int i = 0; i < jointCount; i++) {
				final Joint joint = defaultAnimation.joints[i];
				final Transform transform = this.skinData.transforms[i];
				final KeyFrame<Transform> transformKeys = this.skinData.keyFrames[i];
				if (transformKeys != null && transformKeys.size() > 0) {
					for (final KeyData keyData : transformKeys) {
						final Transform value = ((Transform) keyData.value).clone();
						joint.keys.insert(keyData.time, value);
					}
				} else if (transform != null) {
					final Transform value = transform.clone();
					joint.keys.insert(0, value);
				} else {
					// A joint with neither keys nor transform stops the default animation from
					// being added at all.
					containsNaAFrames = true;
				}
				end = MathFunc.max(end, joint.keys.getEndTime());

			}

			if (!containsNaAFrames) {
				// correct hierarchy
				final Array<Joint> roots = new Array<Joint>();
				for (int i = 0; i < defaultAnimation.joints.length; i++) {
					final Joint joint = defaultAnimation.joints[i];
					// Joints still without a parent after buildNodes are roots whose scene
					// ancestors may hold further joints or transforms.
					if (joint.getParent() < 0) {
						roots.add(joint);
					}
				}
				for (int i = 0; i < roots.size(); i++) {
					final Joint joint = roots.get(i);
					// find node.
					final Array<XmlElement> nodes = new Array<XmlElement>();
					findNodeBySid(visualSceneNodes, joint.getName(), nodes);
					if (nodes.isEmpty()) {
						continue;
					}
					// The first collected node is the root joint's own node; what remains are its
					// ancestors, innermost first.
					nodes.remove(0);

					int parentOffset = -1, stop;
					for (stop = 0; stop < nodes.size(); stop++) {
						final XmlElement node = nodes.get(stop);
						final Joint parentJoint = defaultAnimation.getJoint(node.resolveText(this.skinData.type));
						if (parentJoint == null) {
							continue;
						}
						parentOffset = defaultAnimation.indexOf(parentJoint);
						break;
					}
					// With no ancestor known as a joint, the joint stays a root and every
					// collected ancestor's transform is folded in.
					if (parentOffset == -1) {
						stop = nodes.size();
					} else {
						// The parent is set in both the bind pose and the default animation so the
						// two hierarchies agree.
						bindPoseMotion.getJoint(joint.getName()).setParent(parentOffset);
						joint.setParent(parentOffset);
					}

					// apply the transforms of the non-joint ancestors below the parent joint
					for (int j = 0; j < stop; j++) {
						final XmlElement node = nodes.get(j);
						// A throwaway end-time array, so these ancestor keys do not change the
						// animation end computed above.
						final KeyFrame<Transform> transformKeys = buildKeyFrames(new float[1], node);
						if (transformKeys != null) {
							KeyFrameTransform.multiply(joint.keys, transformKeys, joint.keys);
						} else {
							final Transform transform = buildNonIdentityTransform(node);
							if (transform != null) {
								KeyFrameTransform.multiply(joint.keys, transform, false);
							}
						}
					}
				}
				
				final Animation animationInfo = new Animation();
				animationInfo.end = end;
				model.addAnimation(animationInfo, defaultAnimation);
			}
		}
		

		// Sorting happens before the bind pose is made relative, and the bind pose matrices are
		// built last.
		final HashMap<Integer, Integer> remapping = skeleton.sort();
		bindPoseMotion.absoluteToRelative();
		skeleton.makeBindPoseMatrices();
		return remapping;
	}
	
	/**
	 * Recursively builds meshes from visual nodes.
	 * 
	 * @param root - list that receives the built meshes.
	 * @param parent - the parent node, or null.
	 * @param nodes - nodes to build.
	 * @param length - receives the length of the animation.
	 * @param skinned - set to true when a skinned geometry is used.
	 * @param bindShapeMatrices - receives the bind shape matrix of skinned meshes.
	 */
	public final void buildNodes(final Array<Mesh> root, final XmlElement parent, final Array<XmlElement> nodes, final float[] length, final boolean[] skinned, final HashMap<Mesh, Mat4x4> bindShapeMatrices) {
		for (final XmlElement xmlNode : nodes) {
			// Collects meshes made from this node's instances; null marks a controller or its
			// geometry that could not be resolved.
			Array<Mesh> fromController = new Array<Mesh>();
			buildController: {
				// Geometry instances take precedence: a node that has them never reads its
				// controller instance.
				if (xmlNode.hasStacks()) {
					for (final NodeStack instance : xmlNode.geometryInstances) {
						final GeometryData2 geometry = findGeometry(instance.name);
						if (geometry == null) continue;
						final Mesh mesh = buildMesh(xmlNode, geometry, instance.nodes);
						if (mesh != null) {
							fromController.add(mesh);
						}
					}
				} else if (xmlNode.controllerInstance != null) {
					final Controller controller = findController(xmlNode.controllerInstance.name);
					if (controller == null) {
						fromController = null;
						break buildController;
					}
					GeometryData2 geometry;
					// A skin normally names a geometry; if it names a morph controller instead,
					// the morph's base geometry is used.
					if (controller.hasSkin()) {
						geometry = findGeometry(controller.skin.source);
						if (geometry == null) {
							// the skin may be applied to a morph controller
							final Controller sourceController = findController(controller.skin.source);
							if (sourceController != null && sourceController.hasMorph()) {
								geometry = findGeometry(sourceController.morph.source);
							}
						}
					} else if (controller.hasMorph()) {
						geometry = findGeometry(controller.morph.source);
					} else {
						geometry = null;
					}
					if (geometry == null) {
						fromController = null;
						break buildController;
					}
					final Mesh mesh = buildMesh(xmlNode, geometry, xmlNode.controllerInstance.nodes);
					if (mesh != null) {
						fromController.add(mesh);
						// A bind shape matrix is recorded for the new mesh only when it is not the
						// identity.
						if (controller.hasSkin() && controller.skin.bindShapeMatrix != null) {
							final float[] matrixValues = controller.skin.bindShapeMatrix.getFloats();
							final Mat4x4 matrix = (matrixValues == null) ? null : toTransposedMatrix(matrixValues);
							final Transform transform = new Transform();
							transform.setMatrix(matrix);
							if (!transform.isIdentity()) {
								bindShapeMatrices.put(mesh, matrix);
							}
						}
						if (geometry.hasSkin) {
							skinned[0] = true;
						}
					}
				}
				if (animated && this.skinData != null) {
					String targetString;
					boolean shouldOverride;
					// A node found by getText always sets its joint's parent and transforms. A
					// node matched only by name or id fills empty slots only, and re-parents only
					// a joint that has no parent yet.
					if ((targetString = xmlNode.getText(this.skinData.type)) == null) {
						// The joint is looked up by the name the skin type selects, and the parent
						// joint by the parent node's name or id; a parent that is not a joint, or
						// no parent, gives -1.
						targetString = xmlNode.getNameOrId(this.skinData.type);
						shouldOverride = true;
					} else {
						shouldOverride = false;
					}
					final int jointIndex = this.skinData.indexOf(targetString);
					if (jointIndex >= 0) {
						final int parentIndex;
						if (parent != null) {
							final String uniqueId = parent.getNameOrId(this.skinData.type);
							parentIndex = this.skinData.indexOf(uniqueId);
						} else {
							parentIndex = -1;
						}
						final JointMotion motion = this.skinData.motion;
						if (!shouldOverride || motion.joints[jointIndex].getParent() == -1) {
							motion.joints[jointIndex].setParent(parentIndex);
						}
						final Transform nonAnimatedResult = buildNonIdentityTransform(xmlNode);
						// get animations
						final KeyFrame<Transform> animatedResult;
						{
							// The key times also extend the running animation length here.
							final float[] refLength = { length[0] };
							animatedResult = buildKeyFrames(refLength, xmlNode);
							length[0] = refLength[0];
						}
						if (shouldOverride) {
							if (this.skinData.transforms[jointIndex] == null && this.skinData.keyFrames[jointIndex] == null) {
								this.skinData.transforms[jointIndex] = nonAnimatedResult;
								this.skinData.keyFrames[jointIndex] = animatedResult;
							}
						} else {
							this.skinData.transforms[jointIndex] = nonAnimatedResult;
							this.skinData.keyFrames[jointIndex] = animatedResult;
						}
					}
				}
			}
			
			Mesh mesh;
			boolean isGroup;
			// A single instance mesh stands for the node itself; zero or several become children
			// of a new group mesh named after the node.
			if (fromController != null && fromController.size() == 1) {
				mesh = fromController.get(0);
				isGroup = false;
			} else {
				
				// An unresolved controller with no children and no instance_node leaves nothing to
				// build, so the node is skipped.
				if (fromController == null && xmlNode.children.isEmpty() && !xmlNode.hasReference()) {
					continue;
				}
				mesh = new Mesh();
				mesh.name = xmlNode.getValueText();
				isGroup = true;
				if (fromController != null) {
					for (final Mesh child : fromController) {
						mesh.addChild(child);
					}
				}
			}
			
			final Transform transform = buildNonIdentityTransform(xmlNode);
			// Animation keys win; otherwise a non-identity static transform becomes a single key
			// at time 0, and an identity transform leaves no keys.
			KeyFrame<Transform> animatedMatrices = buildKeyFrames(length, xmlNode);
			if (animatedMatrices == null) {
				if (transform != null) {
					animatedMatrices = new KeyFrame<Transform>();
					animatedMatrices.insert(0, transform);
				}
			}
			mesh.setTransforms(animatedMatrices);
			// Children are built into this mesh with this node as parent, which the joint parent
			// lookup above relies on.
			buildNodes(mesh.getChilds(), xmlNode, xmlNode.children, length, skinned, bindShapeMatrices);
			// An instance_node is resolved by id among library_nodes and built as an extra child
			// with this node as parent.
			if (xmlNode.hasReference()) {
				String refId = xmlNode.reference.target;
				refId = stripHash(refId);
				XmlElement node;
				find_lib_node: {
					for (final XmlElement node2 : libraryNodes) {
						if (refId.equals(node2.id)) {
							node = node2;
							break find_lib_node;
						}
					}
					node = null;
				}
				if (node != null) {
					final Array<XmlElement> refNodes = new Array<XmlElement>(1);
					refNodes.add(node);
					buildNodes(mesh.getChilds(), xmlNode, refNodes, length, skinned, bindShapeMatrices);
				}
			}
			// Empty groups are dropped; a mesh from a single instance is always kept.
			if (!isGroup || (mesh.getNumChilds() > 0)) {
				root.add(mesh);
			}
		}
	}

	/**
	 * Same as buildTransform but returns null for the identity, so callers can skip storing it.
	 */
	private static final Transform buildNonIdentityTransform(final XmlElement node) {
		final Transform transform = buildTransform(node);
		if (transform.isIdentity()) {
			return null;
		}
		return transform;
	}
	
	/**
	 * Bakes transforms into vertex data down the mesh tree. Each mesh's first transform key is
	 * multiplied onto the parent matrix, and that key list is then removed. Vertex data that
	 * shareChecker marks as used by more than one part is cloned first, so the copies baked here
	 * do not affect other users.
	 */
	public static final void transformMesh(final Mesh mesh, final Mat4x4 parent, final HashSet<VertexData> shareChecker) {
		final Mat4x4 absolute = new Mat4x4();
		absolute.set(parent);
		
		// the first key of the mesh transforms is baked into the vertices
		final KeyFrame<Transform> frames = mesh.getTransforms();
		if (frames != null && frames.size() > 0) {
			final Transform oldState = frames.getValueAt(0);
			mesh.setTransforms(null);
			Transform.multiply(absolute, absolute, oldState);
		}
		
		final Array<GeometryData> localStorages = mesh.getGeometries();
		for (int i = 0; i < localStorages.size(); i++) {
			final GeometryData localStorage = localStorages.get(i);
			VertexData vertexData = localStorage.getVertices();
			boolean shared = shareChecker.contains(vertexData);
			if (shared) {
				vertexData = vertexData.clone();
			}
			// The part is told of the change only when multiply reports a change to the vertices.
			if (vertexData.multiply(absolute)) {
				localStorage.onVerticesChanged(true);				
			}
			if (shared) {
				localStorages.set(i, localStorage.with(vertexData));
			}
		}
		
		for (final Mesh child : mesh.getChilds()) {
			transformMesh(child, absolute, shareChecker);
		}
	}
	
	/**
	 * Marks vertex data used by more than one part anywhere in the tree. The first sighting goes
	 * into vertices, a later one into shareChecker. If parts in A and B both use V, V ends up in
	 * shareChecker. Run it over the whole tree before transformMesh.
	 */
	public static final void collectSharedVertices(final Mesh mesh, final HashSet<VertexData> shareChecker, final HashSet<VertexData> vertices) {
		for (final GeometryData storage : mesh.getGeometries()) {
			final VertexData vertexData = storage.getVertices();
			if (vertices.contains(vertexData)) {
				shareChecker.add(vertexData);
			} else {
				vertices.add(vertexData);
			}
		}
		for (final Mesh child : mesh.getChilds()) {
			collectSharedVertices(child, shareChecker, vertices);
		}
	}


	/**
	 * After unused materials are removed, counts opaque (transparency 0) and partly transparent
	 * materials. If there are none, so every remaining material is exactly 1, all values are
	 * inverted: two materials at 1 become 0. With no materials left only the log line is written.
	 */
	public final static void fixTransparency(final Model model) {
		Utils.removeUnusedMaterials(model);	
		int partial = 0;
		int opaque = 0;
		for (int i=0; i< model.getNumMaterials(); i++) {
			final float transparency = model.getMaterial(i).getSurfaceDefault().getTransparency();
			if (transparency == 0) {
				opaque++;
			} else if (transparency != 1) {
				partial++;
			}
		}
		final boolean fix = (partial + opaque) == 0;
		if (fix) {
			Log.println("Fix transparency");
			for (int i=0; i< model.getNumMaterials(); i++) {
				final SurfaceStandard surface = model.getMaterial(i).getSurfaceDefault();
				surface.setTransparency(1f - surface.getTransparency());
			}
		}
	}
	
	
	/**
	 * Builds the shared mesh of one geometry. It reads faces, then skin weights when a skin
	 * controller and skinData exist, then morph targets, and triangulates with the configured
	 * lighting mode. The result is stored in geometry.mesh together with the material symbol of
	 * each part. Returns false when no part was produced. A geometry used by several controllers
	 * is rebuilt once per controller, and the last build stays.
	 */
	private boolean loadGeometry(final GeometryData2 geometry, final Controller controller) {
		// load geometry faces.
		final VertexData vertexData = new VertexData();
		final GeometryIndexed.FaceStorage faces = readFaces(geometry, vertexData);
		
		// load weight data.
		if (animated && controller != null && controller.hasSkin() && this.skinData != null) {
			// process skin.
			final SkinInfo sourceData = controller.skin;
			final SourceInput jointsInput = findSourceBySemantic(sourceData.jointInputs, sourceData.sources, Semantic.JOINT);
			final VertexWeights indexData = sourceData.vertexWeights;
			if (indexData != null && indexData.isComplete() && jointsInput != null) {
				final int vertexCount = indexData.count;
				// The per-vertex influence counts must match the declared vertex count, or no
				// weights are read.
				if (indexData.vcount.getInts().length == vertexCount) {
					int jointOffset = -1;
					int weightOffset = -1;
					SourceInput weightsInput = null;
					for (final InputBinding input : indexData.inputs) {
						final SourceInput source = findSource(sourceData.sources, input.sourceId);
						if (!source.isValid()) {
							continue;
						}
						if (input.semantic == Semantic.JOINT) {
							jointOffset = input.offset;
						} else if (input.semantic == Semantic.WEIGHT) {
							weightOffset = input.offset;
							weightsInput = source;
						}
					}
					// Weights need both a joint and a weight input plus a valid weight source.
					if (jointOffset != -1 && weightOffset != -1 && weightsInput != null) {
						final String[] jointNames = jointsInput.state.names.getNames();
						// Maps each joint index local to this controller to its index in the
						// shared skinData joints.
						final int[] indexMapping = new int[jointNames.length];
						for (int i = 0; i < jointNames.length; i++) {
							indexMapping[i] = this.skinData.indexOf(jointNames[i]);
						}
						
						final int[] ids = ((IntArrayReader)indexData.values).getInts();
						final int[] counters = indexData.vcount.getInts();
						final int skip = indexData.inputs.size();
						final float[] weights = weightsInput.state.floats.getFloats();
						SkinVertex skinVertex;
						
						final SkinData skin = new SkinData(vertexCount);
						// Both offsets must fit inside one influence of skip ints, or no weights
						// are read.
						boolean complete = jointOffset >= 0 && jointOffset < skip && weightOffset >= 0 && weightOffset < skip;
						
						// Vertex i has counters[i] influences of skip ints each. With skip 2,
						// joint offset 0, weight offset 1, vcount [2,1] and v [0 0 1 1 2 2],
						// vertex 0 gets joints 0 and 1 with weights 0 and 1, and vertex 1 gets
						// joint 2 with weight 2.
						vertices: for (int i = 0, pos = 0; complete && i < counters.length; i++) {
							final int n = counters[i];
							// The whole influence list of a vertex is checked to fit before any
							// index is read.
							if (n < 0 || (long) pos + (long) n * skip > ids.length) {
								complete = false;
								break;
							}
							skinVertex = new SkinVertex(n);
							for (int j = 0; j < n; j++, pos += skip) {
								final int jointId = ids[pos + jointOffset];
								final int weightId = ids[pos + weightOffset];
								if (jointId < 0 || jointId >= indexMapping.length || weightId < 0 || weightId >= weights.length) {
									complete = false;
									break vertices;
								}
								skinVertex.ids[j] = indexMapping[jointId];
								skinVertex.weights[j] = weights[weightId];
							}
							skinVertex.weld();
							skin.skinVertices.set(i, skinVertex);
						}
						
						// One bad count or index drops the whole skin for this geometry rather
						// than leaving part of it filled.
						if (complete) {
							vertexData.skin = skin;
						}
					}
				}
			}
		}
		
		// morph targets
		HashMap<String, VertexData> morphData = null;
		// Each morph target geometry is read through readFaces into its own vertex data; targets
		// that are not found or have no positions are left out.
		if (animated && controller != null && controller.hasMorph()) {
			final MorphInfo sd = controller.morph;
			final SourceInput targetsNode = findSourceBySemantic(sd.targetInputs, sd.sources, Semantic.MORPH_TARGET);
			if (targetsNode != null) {
				final String[] ids = targetsNode.state.names.getNames();
				morphData = new HashMap<String, VertexData>();
				for (final String id : ids) {
					final GeometryData2 geomRef = findGeometry(id);
					if (geomRef != null) {
						final VertexData vd = new VertexData();
						readFaces(geomRef, vd);
						if (vd.positions != null) {
							morphData.put(id, vd);
						}
					}
				}
				if (morphData.isEmpty()) {
					morphData = null;
				}
			}
		}
		
		final Mesh mesh = new Mesh();
		mesh.name = (geometry.name != null) ? geometry.name : geometry.id;
		
		// make triangles.
		final LightingMode lighting;
		final ModelReaderSettings settings = this.readerSettings;
		LightingMode mode = settings.lighting;
		// Default lighting becomes SmoothAngle when a positive smooth angle is set, and PerVertex
		// otherwise.
		if (mode == LightingMode.Default) {
			if (readerSettings.lightingSmoothAngle > 0) {
				mode = LightingMode.SmoothAngle;
			} else {
				mode = LightingMode.PerVertex;
			}
		}
		lighting = mode;
		
		final GeometryIndexed geomPrimitives = new GeometryIndexed(lighting, false);
		geomPrimitives.setFaces(faces);
		
		if (lighting == LightingMode.SmoothAngle || lighting == LightingMode.SmoothGroupAndAngle) {
			geomPrimitives.setSmoothAngle(settings.lightingSmoothAngle);
		}
		
		final boolean bitmask;
		if (vertexData.normals != null && settings.options.isReaderDaeFixBadsidedNormals()) {
			bitmask = true;
		} else {
			bitmask = false;
		}
		geomPrimitives.fillGeometry(mesh, vertexData, morphData == null);
		if (morphData != null) {
			for (final java.util.Map.Entry<String, VertexData> target : morphData.entrySet()) {
				final VertexData value = target.getValue();
				if (value.normals != null) {
					// A target's normals are discarded when their count differs from the base
					// geometry's normals.
					if ((vertexData.normals != null) && (vertexData.normals.length != value.normals.length)) {
						value.normals = null;
					}
				}
			}
			geomPrimitives.fillTargets(mesh, morphData);
		}
		if (bitmask) {
			GeometryIndexed.fixNormalOrientation(mesh);
		}
		final boolean hasSkin = (vertexData.skin != null);
		
		final int storagesCount = mesh.getNumGeometries();
		final boolean meshOk;
		if (storagesCount > 0) {
			// remember the material symbol of each part; the keys are resolved per instance
			final Array<GeometryData> storages = mesh.getGeometries();
			for (int i = 0; i < storages.size(); i++) {
				final GeometryData storage = storages.get(i);
				// The material key still holds the primitive index from readFaces; it is swapped
				// for that primitive's material symbol, and -1 is left for buildMesh to resolve
				// per instance.
				final Primitives primitives = geometry.primitives.get((Integer)storage.getMaterialKey());
				geometry.sourceNames.put(i, primitives.material);
				storage.setMaterialKey(-1);
			}
			geometry.mesh = mesh;
			geometry.hasSkin = hasSkin;
			meshOk = true;
		} else {
			meshOk = false;
		}

		return meshOk;
	}
	

	public ColladaModelParser (
		final ModelReaderSettings readerSettings,
		final AssetManager assetManager,
		final boolean relativeTexturePaths) {
		this.readerSettings = readerSettings;
		this.assetManager = assetManager;
		this.animated = readerSettings.animated;
		this.relativeTexturePaths = relativeTexturePaths;
	 }
	
	@Override
	public final Class[] getAttributeClasses() {
		// Attributes are reported through the Attribute2 enum.
		return new Class[] { Attribute2.class };
	}
	
	@Override
	public final Enum getTag(final String name) {
		// Maps an element name to its ElementType, which the three callbacks below switch on.
		return ElementType.fromName(name);
	}

	@Override
	public final void parseEnd() {
		// Material indices follow the order of material entries, so the position in materials
		// equals the entry's position.
		this.materials = new Array<MaterialStandard>();
		for (int i=0; i<this.materialEntries.size(); i++) {
			final MaterialDef entry = this.materialEntries.get(i);
			final EffectProfile effect = findEffect(entry.target);
			final MaterialStandard material;
			if (effect != null) {
				material = effect.material.clone();
				final SurfaceStandard surface = material.getSurfaceDefault();
				final MapList diffuseMaps = surface.getMapList();
				
				// hack for sketchup.
				if (effect.transparency != null) {
					if (this.sketchupSource && effect.opaqueMode == null) {
						effect.transparency = 1f - effect.transparency;
					}
				}
				
				// Modes 1 to 4 come from the transparent element's opaque attribute, and 1 is the
				// default. With mode 1 and alpha 0.25 the transparency is 0.75; with mode 2 and
				// reflectivity 0.25 the opacity is 0.75 and the transparency is 0.25.
				int type = 1;
				if (effect.opaqueMode != null) {
					type = effect.opaqueMode;
				}
				
				float opaq;
				switch (type) {
				case 2: opaq = 1f - effect.getReflectivity(); break;
				case 3: opaq = 1f - effect.getAlpha(); break;
				case 4: opaq = effect.getReflectivity(); break;
				default:
				case 1: opaq = effect.getAlpha(); break;
				}
				surface.setTransparency(1f - opaq);
				if (effect.diffuseTexture != null) {
					final Map diffuseMap = createTextureMap(effect, Map.MapType.Diffuse, effect.diffuseTexture);
					if (diffuseMap != null) {
						diffuseMaps.put(diffuseMap);
					}
				}
				
				// A bump texture adds a Height map plus a Normal copy whose texture name carries a
				// "#DOT3#" suffix.
				if (effect.bumpTexture != null) {
					final Map heightMap = createTextureMap(effect, Map.MapType.Height, effect.bumpTexture);
					if (heightMap != null) {
						diffuseMaps.put(heightMap);
						final Map normalMap = heightMap.clone();
						normalMap.type = Map.MapType.Normal;
						normalMap.setTexture(this.assetManager, heightMap.getTextureName() + "#DOT3#");
						diffuseMaps.put(normalMap);
					}
				}
				
				if (effect.specularTexture != null) {
					final Map specularMap = createTextureMap(effect, Map.MapType.Specular, effect.specularTexture);
					if (specularMap != null) {
						diffuseMaps.put(specularMap);
					}
				}

			} else {
				material = new MaterialStandard();
			}
			if (entry.name != null) {
				material.setName(entry.name);
			} else {
				material.setName(entry.id);
			}
			material.setName(ModelReaderSettings.materialName(material.getName()));
			this.materials.add(material);
			// Kept on the entry so findMaterialIndex can map an entry id to its index by identity.
			entry.material = material;
		}
		
		// find skin
		final Array<InputPair> skins = new Array<InputPair>();
		
		for (final Controller controller : this.controllers) {
			if (controller.hasSkin()) {
				final SkinInfo source = controller.skin;
				final SourceInput joints = findSourceBySemantic(source.jointInputs, source.sources, Semantic.JOINT);
				final SourceInput bindMatrices = findSourceBySemantic(source.jointInputs, source.sources, Semantic.INV_BIND_MATRIX);
				// Only inverse bind matrix sources of 16 floats per element are paired with joint
				// names.
				if (joints != null && bindMatrices != null && bindMatrices.accessor.stride == 16) {
					skins.add(new InputPair(joints, bindMatrices));
				}
			}
		}
		// Built before any geometry is loaded, because weight loading maps joint names through
		// skinData.
		this.skinData = buildSkin(skins);
		
		// select appropriate meshes.
		for (final Controller controller : this.controllers) {
			GeometryData2 geometry;
			if (controller.hasSkin()) {
				geometry = findGeometry(controller.skin.source);
			} else if (controller.hasMorph()) {
				geometry = findGeometry(controller.morph.source);
			} else {
				geometry = null;
			}
			if (geometry == null) {
				continue;
			}
			loadGeometry(geometry, controller);
		}
		for (final GeometryData2 geometry : this.geometries) {
			if (geometry.mesh != null) continue;
			loadGeometry(geometry, null);
		}
	}

	@Override
	public final void parseTag(final Enum type, final ITagParser.TagAttributes attributes) {
		final ElementType tag = (ElementType)type;
		
		switch (tag) {
		case image: {
			final ImageInfo image = new ImageInfo();
			image.id = attributes.getAttribValue(Attribute2.id);
			this.images.add(image);
			}
			break;

		// animations
		case animation:
			animations.add(new AnimationData());
			break;

		case sampler:
			// Only samplers directly inside an animation are recorded.
			switch ((ElementType)attributes.getTagAt(1)) {
			case animation: {
				final Sampler sampler = new Sampler();
				sampler.id = attributes.getAttribValue(Attribute2.id);
				currentAnimation().samplers.add(sampler);
				}
				break;
			default:
				break;
			}
			break;

		case channel: {
			final UriRef link = new UriRef();
			// The channel source names a sampler, while its target names the node, transform sid
			// and field that buildKeyFrames reads.
			link.name = attributes.getAttribValue(Attribute2.source);
			link.path = attributes.getAttribValue(Attribute2.target);
			currentAnimation().links.add(link);
			}
			break;
			
		case material: {
			final MaterialDef entry = new MaterialDef();
			entry.id = attributes.getAttribValue(Attribute2.id);
			entry.name = attributes.getAttribValue(Attribute2.name);
			this.materialEntries.add(entry);
			}
			break;

		case instance_effect: {
			// Attaches the effect URL to the material entry opened last.
			final MaterialDef lastMaterial = this.materialEntries.get(this.materialEntries.size() - 1);
			lastMaterial.target = attributes.getAttribValue(Attribute2.url);
			}
			break;
			
		case effect: {
			final EffectProfile material = new EffectProfile();
			material.id = attributes.getAttribValue(Attribute2.id);
			this.effects.add(material);
			}
			break;

		case newparam: {
			// Every newparam gets an entry; sampler and surface text fill it in parseTagContains.
			final Texture2 state2 = new Texture2();
			state2.sid = attributes.getAttribValue(Attribute2.sid);
			currentEffect().textures.add(state2);
			}
			break;

		case transparent: {
			final String solidMode;
			// Unrecognised opaque values leave opaqueMode null, which parseEnd treats as mode 1.
			if ((solidMode = attributes.getAttribValue(Attribute2.opaque)) != null) {
				final EffectProfile mat = currentEffect();
				// The opaque mode is kept as 1 to 4 and read back in parseEnd.
				if (solidMode.equals("A_ONE")) {
					mat.opaqueMode = 1;
				} else if (solidMode.equals("RGB_ZERO")) {
					mat.opaqueMode = 2;
				} else if (solidMode.equals("A_ZERO")) {
					mat.opaqueMode = 3;
				} else if (solidMode.equals("RGB_ONE")) {
					mat.opaqueMode = 4;
				}
			}
			}
			break;
			
		case geometry: {
			final GeometryData2 geometry = new GeometryData2();
			geometry.id = attributes.getAttribValue(Attribute2.id);
			geometry.name = attributes.getAttribValue(Attribute2.name);
			this.geometries.add(geometry);
			}
			break;

		case accessor: {
			final SourceInput inputSource = currentSource();
			inputSource.accessor = new Accessor();
			attributes.getAttribValue(Attribute2.source);
			final Integer count = parseOptionalInt(attributes.getAttribValue(Attribute2.count));
			if (count != null) {
				inputSource.accessor.count = count;
			}
			final Integer stride = parseOptionalInt(attributes.getAttribValue(Attribute2.stride));
			// A missing or unparsable stride falls back to 1.
			if (stride != null) {
				inputSource.accessor.stride = stride;
			} else {
				inputSource.accessor.stride = 1;
			}
			}
			break;

		case param:
			switch ((ElementType)attributes.getTagAt(1)) {
			case accessor: {
				final Array<Param> params = currentSource().accessor.params;
				attributes.getAttribValue(Attribute2.name);
				attributes.getAttribValue(Attribute2.type);
				// One empty Param is added per accessor param.
				params.add(new Param());
				}
				break;
			default:
				break;
			}
			break;

		case vertices: {
			final Vertices vertices = new Vertices();
			vertices.id = attributes.getAttribValue(Attribute2.id);
			currentGeometry().vertices = vertices;
			}
			break;

		case polylist: {
			final PolylistPrimitive primitive = new PolylistPrimitive();
			primitive.material = attributes.getAttribValue(Attribute2.material);
			final Integer pCount = parseOptionalInt(attributes.getAttribValue(Attribute2.count));
			if (pCount != null) {
				primitive.count = pCount;
			}
			currentGeometry().primitives.add(primitive);
			}
			break;

		// Inputs are routed by their parent element: samplers keep only INPUT and OUTPUT, and
		// geometry, morph, joint and weight inputs join their owners.
		case input: {
			final InputBinding input = new InputBinding();
			input.semantic = Semantic.parse(attributes.getAttribValue(Attribute2.semantic));
			input.sourceId = attributes.getAttribValue(Attribute2.source);
			final Integer offset = parseOptionalInt(attributes.getAttribValue(Attribute2.offset));
			if (offset != null) {
				input.offset = offset;
			}
			final Integer set = parseOptionalInt(attributes.getAttribValue(Attribute2.set));
			if (set != null) {
				input.set = set;
			}
			switch ((ElementType)attributes.getTagAt(1)) {
			// animation
			case sampler:
				if (input.semantic == Semantic.INPUT) {
					currentSampler().input = input;
				} else if (input.semantic == Semantic.OUTPUT) {
					currentSampler().output = input;
				}
				break;
			// geometry - vertices
			case vertices:
				currentGeometry().vertices.inputs.add(input);
				break;
			// primitives data.
			case polylist:
			case triangles:
			case polygons:
				currentPrimitives().inputs.add(input);
				break;
			case targets:
				currentController().morph.targetInputs.add(input);
				break;
			case joints:
				currentController().skin.jointInputs.add(input);
				break;
			case vertex_weights:
				currentController().skin.vertexWeights.inputs.add(input);
				break;
			default:
				break;
			}
			}
			break;

		case vcount:
			switch ((ElementType)attributes.getTagAt(1)) {
			case polylist: {
				final PolylistPrimitive primitives2 = (PolylistPrimitive) currentPrimitives();
				if (primitives2.vcount == null) {
					// The vcount reader is sized by the primitive or weight count and reused when
					// the element repeats.
					primitives2.vcount = new IntArrayReader(primitives2.count);
				}
				primitives2.vcount.begin();
				}
				break;
			case vertex_weights: {
				final VertexWeights polyBuilder = currentController().skin.vertexWeights;
				if (polyBuilder.vcount == null) {
					polyBuilder.vcount = new IntArrayReader(polyBuilder.count);
				}
				polyBuilder.vcount.begin();
				}
				break;
			default:
				break;
			}
			break;

		case p: {
			final Primitives primitives = currentPrimitives();
			// Each p element begins a new run in the primitive's index reader, which parseTagEnd
			// closes with newLine.
			primitives.begin();
			if (primitives.values != null) {
				primitives.values.begin();
			}
			}
			break;

		case v: {
			// vertex weight data.
			final VertexWeights indexData = currentController().skin.vertexWeights;
			// Each v element begins a new run of joint and weight index pairs.
			indexData.begin();
			if (indexData.values != null) {
				indexData.values.begin();
			}
			}
			break;

		case triangles:
		case polygons: {
			final Primitives primitives2;
			if (tag == ElementType.polygons) {
				primitives2 = new PolygonsPrimitive();
			} else {
				primitives2 = new TrianglesPrimitive();
			}
			primitives2.material = attributes.getAttribValue(Attribute2.material);
			final Integer tCount = parseOptionalInt(attributes.getAttribValue(Attribute2.count));
			if (tCount != null) {
				primitives2.count = tCount;
			}
			currentGeometry().primitives.add(primitives2);
			}
			break;

		case controller: {
			final Controller controller = new Controller();
			controller.id = attributes.getAttribValue(Attribute2.id);
			this.controllers.add(controller);
			}
			break;

		case morph: {
			final MorphInfo morph = new MorphInfo();
			morph.source = attributes.getAttribValue(Attribute2.source);
			currentController().morph = morph;
			}
			break;

		case skin: {
			final SkinInfo skin = new SkinInfo();
			skin.source = attributes.getAttribValue(Attribute2.source);
			currentController().skin = skin;
			}
			break;

		case IDREF_array:
		case Name_array:
		case float_array: {
			// Every array element replaces the current source's state; readers are set up only for
			// arrays directly inside a source.
			final ParseState state = new ParseState(tag);
			attributes.getAttribValue(Attribute2.id);
			final Integer count = parseOptionalInt(attributes.getAttribValue(Attribute2.count));
			if (count != null) {
				state.count = count;
			}
			currentSource().state = state;
			switch ((ElementType)attributes.getTagAt(1)) {
			case source:
				switch (tag) {
				case IDREF_array:
				case Name_array:
					if (state.names == null) {
						state.names = new NameArrayReader(state.count);
					}
					state.names.begin();
					break;
				case float_array:
					if (state.floats == null) {
						state.floats = new FloatArrayReader(state.count);
					}
					state.floats.begin();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			}
			break;

		case bind_shape_matrix: {
			final Controller controller = currentController();
			if (controller.skin.bindShapeMatrix == null) {
				// Room for the 16 floats of one matrix.
				controller.skin.bindShapeMatrix = new FloatArrayReader(16);
			}
			controller.skin.bindShapeMatrix.begin();
			}
			break;

		case vertex_weights: {
			final VertexWeights indexData = new VertexWeights();
			indexData.count = parseOptionalInt(attributes.getAttribValue(Attribute2.count));
			currentController().skin.vertexWeights = indexData;
			}
			break;

		case node: {
			final XmlElement node = new XmlElement();
			node.id = attributes.getAttribValue(Attribute2.id);
			node.sid = attributes.getAttribValue(Attribute2.sid);
			node.name = attributes.getAttribValue(Attribute2.name);
			node.type = attributes.getAttribValue(Attribute2.type);
			
			// Nested nodes become children of the open node; top-level nodes go to libraryNodes
			// under library_nodes and to visualSceneNodes elsewhere.
			if (!this.nodeStack.isEmpty()) {
				nodeStack.peek().children.add(node);
			} else {
				nodeSelection : {
					switch ((ElementType)attributes.getTagAt(1)) {
					case library_nodes:
						this.libraryNodes.add(node);
						break nodeSelection;
					default:
					}
					this.visualSceneNodes.add(node);
				}
			}

			// Pushed for every node and popped in parseTagEnd, so the stack depth matches the node
			// nesting.
			this.nodeStack.push(node);
			}
			break;

		case translate:
		case rotate:
		case scale:
		case matrix:
			// Only the sid is kept here; the element's numbers arrive in parseTagContains.
			currentNode().transformSid = attributes.getAttribValue(Attribute2.sid);
			break;

		case instance_node: {
			final Reference reference = new Reference();
			reference.target = attributes.getAttribValue(Attribute2.url);
			currentNode().reference = reference;
			}
			break;

		case instance_geometry: {
			final NodeStack geomInstance = new NodeStack();
			geomInstance.name = attributes.getAttribValue(Attribute2.url);
			currentNode().geometryInstances.add(geomInstance);
			}
			break;

		case instance_material: {
			final VisualNode materialInstance = new VisualNode();
			// The symbol becomes the id and the target the name, the two fields buildMesh matches
			// against.
			materialInstance.id = attributes.getAttribValue(Attribute2.symbol);
			materialInstance.name = attributes.getAttribValue(Attribute2.target);
		
			// Bindings attach to the node's last geometry instance or to its controller instance.
			switch ((ElementType)attributes.getTagAt(3)) {
			case instance_geometry: {
				currentNode().peekStack().nodes.add(materialInstance);
			} break;
			case instance_controller: {
				currentNode().controllerInstance.nodes.add(materialInstance);
			} break;
			default: break;
			}
			}
			break;

		case bind_vertex_input: {
			VisualNode targetStack;
			// bind_vertex_input sits one level deeper than instance_material.
			switch ((ElementType)attributes.getTagAt(4)) {
			case instance_geometry:
				targetStack = currentNode().peekStack().peek();
				break;
			case instance_controller:
				// bindings of controller instances are not kept
				currentNode().controllerInstance.peek();
			default:
				targetStack = null;
				break;
			}
			
			if (targetStack != null) {
				final InputRef nodeRef = new InputRef();
				// The semantic is the texcoord name matched against the effect's diffuse texcoord
				// in readFaces, and input_set chooses the coordinate set.
				nodeRef.semantic = attributes.getAttribValue(Attribute2.semantic);
				Semantic.parse(attributes.getAttribValue(Attribute2.input_semantic));
				final Integer nodeOffset = parseOptionalInt(attributes.getAttribValue(Attribute2.input_set));
				if (nodeOffset != null) {
					nodeRef.inputSet = nodeOffset;
				}
				targetStack.instances.add(nodeRef);
			}
			}
			break;

		case instance_controller: {
			final NodeStack bindInstance = new NodeStack();
			bindInstance.name = attributes.getAttribValue(Attribute2.url);
			currentNode().controllerInstance = bindInstance;
			}
			break;

		case texture: {
			// The texture attribute holds a newparam sid or an image id that createTextureMap
			// resolves; the texcoord is kept for diffuse only.
			final String sid = attributes.getAttribValue(Attribute2.texture);
			final String texcoord = attributes.getAttribValue(Attribute2.texcoord);
			if (sid != null) {
				switch ((ElementType)attributes.getTagAt(1)) {
				case diffuse: {
					final EffectProfile surface = currentEffect();
					surface.diffuseTexture = sid;
					surface.diffuseTexcoord = texcoord;
					} break;
				case specular:
					currentEffect().specularTexture = sid;
					break;
				case bump:
					currentEffect().bumpTexture = sid;
					break;
				default:
					break;
				}
			}
			}
			break;

		case source: {
			final SourceInput source = new SourceInput();
			source.id = attributes.getAttribValue(Attribute2.id);
			// Every source joins the global list so currentSource can find it, and is also filed
			// under its owning animation, mesh, morph or skin.
			this.sources.add(source);
			switch ((ElementType)attributes.getTagAt(1)) {
			case animation: {
				currentAnimation().inputs.add(source);
				} break;
			case mesh: {
				currentGeometry().inputs.add(source);
				} break;
			case morph: {
				currentController().morph.sources.add(source);
				} break;
			case skin: {
				currentController().skin.sources.add(source);
				} break;
			default: break;
			}
			}
			break;

		default:
			break;
		}
	}
	
	
	@Override
	public final void parseTagContains(final Enum type, final ITagParser.TagContains contains) {
		final ElementType tag = (ElementType)type;
		final ITagParser.TagAttributes attrs = contains.getAttributes();
		
		switch (tag) {
		case authoring_tool: {
			final String authTool = contains.decodeString();
			if (authTool != null) {
				final String value = authTool.toLowerCase();
				// Any authoring tool text containing "google" or "sketchup", in any case, marks
				// the file for the transparency inversion in parseEnd.
				this.sketchupSource = value.contains("google") || value.contains("sketchup");
			}
			}
			break;

		case vcount:
			switch ((ElementType)attrs.getTagAt(1)) {
			case polylist: {
				final PolylistPrimitive primitives2 = (PolylistPrimitive) currentPrimitives();
				final String valueRaw = contains.decodeStringNoTrim();
				primitives2.vcount.readText(valueRaw);
				break;
			}
			case vertex_weights: {
				final VertexWeights indexData = currentController().skin.vertexWeights;
				final String valueRaw = contains.decodeStringNoTrim();
				indexData.vcount.readText(valueRaw);
				break;
			}
			default:
				break;
			}
			break;

		case p:
		case v:
			switch ((ElementType)attrs.getTagAt(1)) {
			case polylist:
			case triangles:
			case polygons: {
				final Primitives primitives = currentPrimitives();
				final String rawStr2 = contains.decodeStringNoTrim();
				primitives.values.readText(rawStr2);
				break;
			}
			case vertex_weights: {
				final VertexWeights indexData = currentController().skin.vertexWeights;
				final String rawVList = contains.decodeStringNoTrim();
				indexData.values.readText(rawVList);
				break;
			}
			default:
				break;
			}
			break;

		case IDREF_array:
		case Name_array:
			switch ((ElementType)attrs.getTagAt(1)) {
			case source: {
				final ParseState state = currentSource().state;
				final String rawStr = contains.decodeStringNoTrim();
				state.names.readText(rawStr);
				break;
			}
			default:
				break;
			}
			break;

		case bind_shape_matrix: {
			final Controller controller = currentController();
			final String rawStr = contains.decodeStringNoTrim();
			controller.skin.bindShapeMatrix.readText(rawStr);
			}
			break;

		case translate:
		case scale: {
			final float[] vec = contains.decodeFloatArray(3);
			if (vec != null) {
				// The ordinal is stored with the values so that buildTransform can recover the
				// element type; elements whose floats cannot be decoded are skipped.
				currentNode().addSource(tag.ordinal(), vec);
			}
			}
			break;

		case rotate: {
			final float[] vec4 = contains.decodeFloatArray(4);
			if (vec4 != null) {
				currentNode().addSource(tag.ordinal(), vec4);
			}
			}
			break;

		case matrix: {
			final float[] matrix4 = contains.decodeFloatArray(16);
			if (matrix4 != null) {
				currentNode().addSource(tag.ordinal(), matrix4);
			}
			}
			break;

		case source:
			switch ((ElementType)attrs.getTagAt(1)) {
			case sampler2D: {
				final String src = contains.decodeString();
				if (src != null) {
					// A sampler's source names the surface param it reads, which createTextureMap
					// follows.
					currentEffectParam().samplerSource = src;
				}
				} break;
			default: break;
			}
			break;

		case init_from:
			switch ((ElementType)attrs.getTagAt(1)) {
			case image: {
				final String src = contains.decodeString();
				if (src != null) {
					// An image's file path goes to the image opened last.
					this.images.get(this.images.size() - 1).initFrom = src;
				}
				} break;
			case surface: {
				final String src = contains.decodeString();
				if (src != null) {
					// A surface's init_from names an image id.
					currentEffectParam().surfaceImage = src;
				}
				} break;
			default: break;
			}
			break;

		case Float:
			switch ((ElementType)attrs.getTagAt(1)) {
			case shininess: {
				Float shininess2 = contains.decodeFloat();
				if (shininess2 != null) {
					currentEffect().material.getSurfaceDefault().setShininess(shininess2);
				}
				}
				break;
			case transparency: {
				Float transparent = contains.decodeFloat();
				if (transparent != null) {
					currentEffect().transparency = transparent;
				}
				}
				break;
			default:
				break;
			}
			break;

		case color:
			switch ((ElementType)attrs.getTagAt(1)) {
			case emission: {
				// Only the first three components are kept for these colours.
				final float[] s = contains.decodeFloatArray(3);
				if (s != null) {
					currentEffect().material.getSurfaceDefault().emission.set(s[0], s[1], s[2]);
				}
				} break;
			case ambient: {
				final float[] s = contains.decodeFloatArray(3);
				if (s != null) {
					currentEffect().material.getSurfaceDefault().ambient.set(s[0], s[1], s[2]);
				}
				} break;
			case diffuse: {
				final float[] s = contains.decodeFloatArray(3);
				if (s != null) {
					currentEffect().material.getSurfaceDefault().diffuse.set(s[0], s[1], s[2]);
				}
				} break;
			case specular: {
				final float[] s = contains.decodeFloatArray(3);
				if (s != null) {
					currentEffect().material.getSurfaceDefault().specular.set(s[0], s[1], s[2]);
				}
				} break;
			case transparent: {
				// The transparent colour keeps all four components.
				final float[] s = contains.decodeFloatArray(4);
				if (s != null) {
					final EffectProfile mat = currentEffect();
					mat.transparentColor = new Color4();
					mat.transparentColor.set(s);
				}
				} break;
			default: break;
			}
			break;

		case float_array:
			switch ((ElementType)attrs.getTagAt(1)) {
			case source: {
				final ParseState state = currentSource().state;
				final String rawStr = contains.decodeStringNoTrim();
				state.floats.readText(rawStr);
				break;
			}
			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	@Override
	public final void parseTagEnd(final Enum type, final ITagParser.TagAttributes attributes) {
		final ElementType tag = (ElementType)type;
		
		switch (tag) {
		case vcount:
			switch ((ElementType)attributes.getTagAt(1)) {
			case polylist: {
				final PolylistPrimitive primitives2 = (PolylistPrimitive) currentPrimitives();
				if (primitives2.vcount != null) {
					// Closes the run begun in parseTag; a missing reader is tolerated.
					primitives2.vcount.newLine();
				}
				break;
			}
			case vertex_weights: {
				final VertexWeights indexData = currentController().skin.vertexWeights;
				if (indexData.vcount != null) {
					indexData.vcount.newLine();
				}
				break;
			}
			default:
				break;
			}
			break;

		case p:
		case v:
			switch ((ElementType)attributes.getTagAt(1)) {
			case polylist:
			case triangles:
			case polygons: {
				final Primitives primitives = currentPrimitives();
				if (primitives.values != null) {
					primitives.values.newLine();
				}
				break;
			}
			case vertex_weights: {
				final VertexWeights indexData = currentController().skin.vertexWeights;
				if (indexData.values != null) {
					indexData.values.newLine();
				}
				break;
			}
			default:
				break;
			}
			break;

		case IDREF_array:
		case Name_array:
		case float_array: {
			final ParseState state = currentSource().state;
			switch ((ElementType)attributes.getTagAt(1)) {
			case source:
				switch (tag) {
				case IDREF_array:
				case Name_array:
					state.names.newLine();
					break;
				case float_array:
					state.floats.newLine();
					break;
				default: break;
				}
				break;
			default:
				break;
			}
			} break;

		case bind_shape_matrix:
			currentController().skin.bindShapeMatrix.newLine();
			break;

		case node:
			// Pops the node pushed in parseTag, making its parent current again.
			this.nodeStack.pop();
			break;

		default:
			break;
		}
	}
	

}
