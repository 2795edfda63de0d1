/*
 * Defines the data types a COLLADA reader fills while walking a document. Enums map element,
 * semantic and attribute names to constants. Array readers turn whitespace-separated element text
 * into typed arrays. Plain records hold geometry, primitives, controllers, effects, animations and
 * scene nodes. Text is pushed into a reader through readText, possibly in several chunks, and read
 * back through getData, which throws while fewer values have arrived than the reader's length.
 * Primitives size their value reader in begin from count, vcount and the input bindings, so those
 * must be filled before begin is called.
 */
package app.render;

import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ParserUtils;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2i;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

public final class ColladaParser {
	
	static final class Param {
	}

	enum Axis {
		ALL, X, Y, Z, ANGLE, UNKNOW;
		
		/**
		 * Null text maps to ALL and text naming no constant maps to UNKNOW; matching is case
		 * sensitive, so "x" gives UNKNOW.
		 */
		static Axis parse(String text) {
			Axis result;

			if (text == null) {
				result = ALL;
			} else {
				try {
					result = valueOf(text);
				} catch (Throwable t) {
					result = UNKNOW;
				}
			}
			
			return result;
		}
	}

	enum ElementType {
		COLLADA,
		asset,
		contributor,
		authoring_tool,
		library_images,
		image,
		library_animations,
		animation,
		sampler,
		channel,
		library_materials,
		material,
		instance_effect,
		library_effects,
		effect,
		profile_COMMON,
		newparam,
		surface,
		sampler2D,
		technique,
		phong,
		blinn,
		lambert,
		emission,
		ambient,
		diffuse,
		specular,
		shininess,
		transparent,
		transparency,
		extra,
		bump,
		library_geometries,
		geometry,
		mesh,
		technique_common,
		accessor,
		param,
		vertices,
		polylist,
		input,
		vcount,
		p,
		v,
		triangles,
		polygons,
		library_controllers,
		controller,
		morph,
		targets,
		skin,
		IDREF_array,
		Name_array,
		bind_shape_matrix,
		joints,
		vertex_weights,
		library_nodes,
		library_visual_scenes,
		visual_scene,
		node,
		translate,
		rotate,
		scale,
		matrix,
		instance_node,
		instance_geometry,
		bind_material,
		instance_material,
		bind_vertex_input,
		instance_controller,
		texture, source, init_from,
		Float, color, float_array;

		/**
		 * Names are matched exactly against the constant names, so an element with no constant,
		 * such as an unlisted tag, yields null and callers must check for it.
		 */
		static ElementType fromName(String name) {
			ElementType result;
			try {
				result = valueOf(name);
			} catch (Throwable t) {
				// "float" clashes with the Java keyword, so the constant is named Float
				if (name.equals("float")) {
					result = Float;
				} else {
					result = null;
				}
			}
			return result;
		}
	}

	enum Semantic {
		POSITION,
		VERTEX,
		TEXCOORD,
		NORMAL,
		COLOR,
		JOINT,
		WEIGHT,
		INV_BIND_MATRIX,
		INPUT,
		OUTPUT,
		INTERPOLATION,
		MORPH_TARGET,
		MORPH_WEIGHT, UNKNOWN;

		/**
		 * Any text naming no constant, including null (valueOf throws on null and the catch takes
		 * it), yields UNKNOWN.
		 */
		static Semantic parse(String text) {
			Semantic result;
			try {
				result = valueOf(text);
			} catch (Throwable t) {
				result = UNKNOWN;
			}
			return result;
		}
	}

	enum Attribute2 {
		id,
		name,
		type,
		url,
		material,
		count,
		stride,
		sid,
		semantic,
		source,
		offset,
		set,
		input_semantic,
		input_set, texture, texcoord, symbol, target, version, opaque;
	}

	/**
	 * The id is whatever transformSid held on the owning element when addSource ran.
	 */
	static final class SourceData {
		final int index;
		final float[] values;
		final String id;

		SourceData(int index, float[] values, String id) {
			super();
			this.index = index;
			this.values = values;
			this.id = id;
		}
	}

	/**
	 * Length is the number of values expected and offset the number written so far; subclasses
	 * write into data at offset and advance it.
	 */
	abstract static class ArrayReader {
		int length;
		protected int offset = 0;
		final Object data;

		ArrayReader(int length, Object data) {
			this.length = length;
			this.data = data;
		}

		/**
		 * Passes only once offset has reached length, so a partly filled array cannot be read
		 * back.
		 */
		protected Object getData() {
			if (length > offset)
				throw new RuntimeException("Uncomplete array");
			return data;
		}

		/**
		 * Trailing token of the previous chunk, held because the chunk ended mid-token.
		 */
		private String pending = null;

		void begin() {
		}

		// Text may arrive in chunks: a last token not followed by whitespace is kept until more text comes
		final void readText(String text) {
			if (pending != null) {
				text = pending + text;
				pending = null;
			}
			StringTokenizer st = new StringTokenizer(text);
			while (st.hasMoreElements()) {
				final String token = st.nextToken();
				// A token is final if another follows it or if the whole text ends in whitespace.
				// Chunks "1.5 2." then "5 3\n" add 1.5, hold "2.", then join to "2.5 3\n" and add
				// 2.5 and 3.
				if (st.hasMoreElements()
						|| " \t\n\r\f".contains(text.substring(text.length() - 1, text.length()))) {
					addToken(token);
				} else {
					pending = token;
				}
			}
		}

		/**
		 * Feeding a newline flushes any pending token as complete.
		 */
		void newLine() {
			readText("\n");
		}

		abstract void addToken(String token);
	}

	static final class NameArrayReader extends ArrayReader {
		NameArrayReader(int length) {
			super(length, new String[length]);
		}

		final String[] getNames() {
			return (String[]) getData();
		}

		@Override
		final void addToken(String token) {
			String[] values = (String[]) data;
			// A token beyond the declared length overruns the array and throws.
			values[offset++] = new String(token);
		}
	}

	static final class FloatArrayReader extends ArrayReader {
		FloatArrayReader(int length) {
			super(length, new float[length]);
		}

		final float[] getFloats() {
			return (float[]) getData();
		}

		@Override
		final void addToken(String token) {
			float[] values = (float[]) data;
			values[offset++] = ParserUtils.parseFloat(token);
		}
	}

	static final class IntArrayReader extends ArrayReader {
		IntArrayReader(int length) {
			super(length, new int[length]);
		}

		final int[] getInts() {
			return (int[]) getData();
		}

		@Override
		final void addToken(String token) {
			int[] values = (int[]) data;
			values[offset++] = ParserUtils.parseInt(token);
		}
	}

	/**
	 * The length given to the constructor is the number of groups; after begin, the inherited
	 * length and offset describe only the current group. Each group is opened by begin, filled by
	 * addToken and closed by newLine, and getData requires every group to be closed.
	 */
	static final class NestedIntArrayReader extends ArrayReader {
		NestedIntArrayReader(int length, int stride) {
			super(length, new int[length][]);
			this.stride = stride;
		}

		private int group = 0;
		private int stride;

		@Override
		protected final Object getData() {
			int[][] array = (int[][]) this.data;
			if (group != array.length) {
				throw new RuntimeException("Uncomplete array");
			}
			return array;
		}

		@Override
		final void begin() {
			super.begin();
			int[][] array = (int[][]) this.data;
			int size;
			// Initial guess for the group size; later groups reuse the previous group's length
			if (group == 0) {
				// With stride 2 the first group starts with 6 slots.
				size = stride * 3;
			} else {
				size = array[group - 1].length;
			}
			array[group] = new int[size];
			// Resetting here is what lets addToken and newLine work on the new group instead of
			// the group count.
			length = size;
			offset = 0;
		}

		final int[][] getNested() {
			return (int[][]) getData();
		}

		@Override
		final void newLine() {
			super.newLine();
			int[][] array = (int[][]) this.data;
			// Trim the current group to the number of values actually read
			if (offset != length) {
				int[] dst = new int[offset];
				System.arraycopy(array[group], 0, dst, 0, dst.length);
				array[group] = dst;
				length = offset = dst.length;
			}
			if (offset != length)
				throw new RuntimeException("Uncomplete array");
			// The next begin writes the following row; calling begin after the last row runs past
			// the outer array.
			group += 1;
		}

		@Override
		final void addToken(String token) {
			try {
				int[][] values = (int[][]) this.data;
				// Grow the current group by one stride when it is full
				if (offset >= length) {
					// With stride 2 and 6 slots full, the seventh value grows the group to 8
					// slots.
					int[] src = new int[length + stride];
					System.arraycopy(values[group], 0, src, 0, offset);
					values[group] = src;
					length = src.length;
				}
				values[group][offset++] = ParserUtils.parseInt(token);
			} catch (RuntimeException ex) {
				// The parse or index error is printed and rethrown unchanged.
				ex.printStackTrace();
				throw ex;
			}
		}
	}

	/**
	 * Offset is this input's position within each vertex's index tuple; set separates several
	 * inputs of one semantic.
	 */
	static final class InputBinding {
		int offset;
		Semantic semantic = Semantic.UNKNOWN;
		String sourceId;
		int set;
	}

	static final class SourceInput {
		String id;
		Accessor accessor;
		ParseState state;

		/**
		 * An accessor with zero count or stride makes the input unusable, as does a missing parse
		 * state.
		 */
		boolean isValid() {
			return state != null && accessor != null && accessor.count != 0
					&& accessor.stride != 0;
		}
	}

	static final class NodeStack {
		String name;
		final Array<VisualNode> nodes = new Array<VisualNode>();

		/**
		 * Returns the most recently added node, so the list must not be empty.
		 */
		final VisualNode peek() {
			return nodes.get(nodes.size() - 1);
		}
	}

	static final class VisualNode {
		String name;
		String id;
		final Array<InputRef> instances = new Array<InputRef>();
	}

	public static final class XmlElement {
		String type;
		String id;
		Reference reference;
		NodeStack controllerInstance;
		String sid;
		String name;
		final Array<NodeStack> geometryInstances = new Array<NodeStack>();
		String transformSid = null;
		final Array<SourceData> sources = new Array<SourceData>();
		final Array<XmlElement> children = new Array<XmlElement>();

		XmlElement() {
		}

		final String getValueText() {
			// The name, when present, takes precedence over the id.
			return name == null ? id : name;
		}

		/**
		 * Either field may be null; resolveText supplies the fallback.
		 */
		final String getText(ElementType type) {
			switch (type) {
			case IDREF_array:
				return id;
			default:
				return sid;
			}
		}

		/**
		 * Linear search that returns the first match, so a later source with the same id is never
		 * found; the argument must be non-null.
		 */
		final SourceData findSource(String id) {
			for (SourceData entry : sources) {
				if (id.equals(entry.id)) {
					return entry;
				}
			}
			return null;
		}

		final NodeStack peekStack() {
			// The most recently added stack; the list must not be empty.
			return geometryInstances.get(geometryInstances.size() - 1);
		}

		final void addSource(int index, float[] values) {
			// The source is keyed by whatever transformSid currently holds, so transformSid must
			// be set before this call.
			sources.add(new SourceData(index, values, transformSid));
		}

		final boolean hasReference() {
			return reference != null;
		}

		final String getNameOrId(ElementType type) {
			switch (type) {
			case IDREF_array:
				// IDREF arrays refer to ids, so the id is preferred there; every other type
				// prefers the sid.
				return id != null ? id : sid;
			default:
				return sid != null ? sid : id;
			}
		}

		final boolean hasStacks() {
			return !geometryInstances.isEmpty();
		}

		final String resolveText(ElementType type) {
			// For IDREF arrays a null id falls back to the sid, and otherwise a null sid falls
			// back to the id.
			String result = getText(type);
			return result == null ? getNameOrId(type) : result;
		}

		final boolean isJoint() {
			// Exact, case-sensitive match on the type attribute.
			return type != null && type.equals("JOINT");
		}
	}

	static final class InputPair {
		final SourceInput first;
		final SourceInput second;

		InputPair(SourceInput first, SourceInput second) {
			this.first = first;
			this.second = second;
		}
	}

	static final class Vertices {
		String id;
		final Array<InputBinding> inputs = new Array<InputBinding>();
	}

	abstract static class Primitives {
		int count;
		String material;
		ArrayReader values;
		IntArrayReader vcount;
		final Array<InputBinding> inputs = new Array<InputBinding>();

		// Number of distinct (offset, set) pairs, i.e. indices per vertex
		final int getIndicesPerVertex() {
			HashSet<Vec2i> set = new HashSet<Vec2i>();
			for (InputBinding input : inputs) {
				set.add(new Vec2i(input.offset, input.set));
			}
			return set.size();
		}

		abstract void begin();

		/**
		 * A reader with zero length counts as not complete.
		 */
		boolean isComplete() {
			return values != null && values.length > 0;
		}
	}

	static final class TrianglesPrimitive extends Primitives {

		@Override
		final void begin() {
			if (values == null) {
				// Two triangles with 3 indices per vertex need 2 × 3 × 3 = 18 values. A zero
				// capacity leaves values null, so isComplete stays false.
				final int capacity = count * 3 * getIndicesPerVertex();
				if (capacity > 0) {
					values = new IntArrayReader(capacity);
				}
			}
		}
	}

	static final class PolygonsPrimitive extends Primitives {

		@Override
		final void begin() {
			if (values == null && count > 0) {
				// One nested row per polygon, each grown in steps of the indices-per-vertex count
				// as tokens arrive.
				values = new NestedIntArrayReader(count, getIndicesPerVertex());
			}
		}
	}

	static final class PolylistPrimitive extends Primitives {

		@Override
		final void begin() {
			if (values != null) {
				return;
			}
			// Without vcount the size is unknown, so values stays null and begin has to be called
			// again once vcount is read.
			if (vcount == null) {
				return;
			}
			int vertexCount = 0;
			// getInts throws if vcount has not received all its values.
			for (int item : this.vcount.getInts()) {
				vertexCount += item;
			}
			// A vcount of 3 and 4 with 2 indices per vertex gives (3 + 4) × 2 = 14 values.
			values = new IntArrayReader(vertexCount * getIndicesPerVertex());
		}

		@Override
		final boolean isComplete() {
			return vcount != null && super.isComplete();
		}
	}

	static final class VertexWeights extends Primitives {

		@Override
		final void begin() {
			if (values != null) {
				return;
			}
			if (vcount == null) {
				return;
			}
			int vertexCount = 0;
			for (int item : this.vcount.getInts()) {
				vertexCount += item;
			}
			// Sized like a polylist: each vcount entry adds that many index tuples, each tuple
			// holding one index per distinct offset and set.
			values = new IntArrayReader(vertexCount * getIndicesPerVertex());
		}

		@Override
		final boolean isComplete() {
			return vcount != null && super.isComplete();
		}
	}

	static final class Texture2 {
		String sid;
		String surfaceImage;
		String samplerSource;
	}

	static final class EffectProfile {
		String id;
		String diffuseTexture;
		final MaterialStandard material = new MaterialStandard();
		final Array<Texture2> textures = new Array<Texture2>();
		Integer opaqueMode = null;
		Color4 transparentColor = null;
		Float transparency = null;
		String diffuseTexcoord;
		String bumpTexture;
		String specularTexture;

		/**
		 * Each unset factor counts as 1. Transparency 0.5 with colour alpha 0.8 gives 0.4.
		 */
		final float getAlpha() {
			float result = 1;
			if (transparency != null) {
				result *= transparency;
			}
			if (transparentColor != null) {
				result *= transparentColor.a;
			}
			return result;
		}

		final float getReflectivity() {
			// Unset factors count as 1, so with neither set the result is 1.
			float result = 1;
			if (transparency != null) {
				result *= transparency;
			}
			if (transparentColor != null) {
				// Colour (0.2, 0.4, 0.6) with transparency 0.5 gives 0.4 × 0.5 = 0.2.
				result *= (transparentColor.r + transparentColor.g + transparentColor.b) / 3f;
			}
			return result;
		}
	}

	/**
	 * The transforms and keyFrames arrays run parallel to names; indexOf gives the slot to use in
	 * them.
	 */
	static final class JointAnimation {
		final ElementType type;
		final JointMotion motion;
		private String[] names;
		final int count;
		final Transform transforms[];
		final KeyFrame<Transform>[] keyFrames;

		@SuppressWarnings("unchecked")
		JointAnimation(JointMotion motion, String[] names, ElementType type) {
			this.type = type;
			this.motion = motion;
			this.names = names;
			this.count = names.length;
			this.transforms = new Transform[count];
			this.keyFrames = new KeyFrame[count];
		}

		/**
		 * A name absent from the list gives -1; with duplicate names the first index wins.
		 */
		final int indexOf(String name) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(name)) {
					return i;
				}
			}
			return -1;
		}
	}

	static final class MaterialDef {
		MaterialStandard material;
		String id;
		String name;
		String target;
	}

	static final class MorphInfo {
		String source;
		final Array<SourceInput> sources = new Array<SourceInput>();
		final Array<InputBinding> targetInputs = new Array<InputBinding>();
		String method;
		PolylistPrimitive polylist;
		FloatArrayReader weights;
	}

	static final class SkinInfo {
		String source;
		final Array<SourceInput> sources = new Array<SourceInput>();
		final Array<InputBinding> jointInputs = new Array<InputBinding>();
		FloatArrayReader bindShapeMatrix;
		VertexWeights vertexWeights;
	}

	static final class Controller {
		String id;
		SkinInfo skin;
		MorphInfo morph;

		final boolean hasMorph() {
			return morph != null;
		}

		final boolean hasSkin() {
			return skin != null;
		}
	}

	static final class Accessor {
		int count;
		int stride;
		final Array<Param> params = new Array<Param>();
	}

	static final class Reference {
		String target;
	}

	static final class ImageInfo {
		String id;
		String initFrom;
	}

	static final class Sampler {
		String id;
		InputBinding input;
		InputBinding output;
	}

	static final class InputRef {
		int inputSet;
		String semantic;
	}

	/**
	 * Tracks one source while it is parsed: the declared count plus the reader for its name or
	 * float array.
	 */
	static final class ParseState {
		final ElementType type;
		int count = 0;
		NameArrayReader names;
		FloatArrayReader floats;

		ParseState(ElementType type) {
			this.type = type;
		}
	}

	static final class GeometryData2 {
		String id;
		Vertices vertices;
		boolean hasSkin;
		String name;
		final Array<SourceInput> inputs = new Array<SourceInput>();
		final Array<Primitives> primitives = new Array<Primitives>();
		Mesh mesh = null;
		HashMap<Integer, String> sourceNames = new HashMap<Integer, String>();
	}

	static final class UriRef {
		String name;
		String path;

		final String getDirectory() {
			// "textures/wood.png" gives "textures"; a path with no slash gives null.
			final int n = path.lastIndexOf("/");
			return n >= 0 ? path.substring(0, n) : null;
		}

		final String getExtension() {
			// "textures/wood.png" gives "png"; a path with no dot gives null.
			final int n = path.lastIndexOf(".");
			return n >= 0 ? path.substring(n + 1) : null;
		}
	}

	static final class AnimationData {
		final Array<SourceInput> inputs = new Array<SourceInput>();
		final Array<Sampler> samplers = new Array<Sampler>();
		final Array<UriRef> links = new Array<UriRef>();
	}

}
