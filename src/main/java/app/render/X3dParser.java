/*
 * Builds a model from X3D-style tags that arrive one at a time through the ITagParser callbacks.
 * parseTag keeps a stack of open Group and Transform nodes. It hangs each new node or Shape on the
 * innermost open node, or on rootNodes and shapes when no node is open; parseTagEnd pops the
 * stack. Appearance, texture, material, face and coordinate tags write into currentShape, so they
 * must follow their Shape tag. buildMesh then turns the GroupNode tree into Meshes with materials
 * and geometry, and pruneMeshes removes or flattens empty and unnamed containers.
 */
package app.render;

import app.render.X3dTypes.Attribute2;
import app.render.X3dTypes.GroupNode;
import app.render.X3dTypes.Key;
import app.render.X3dTypes.ShapeData;
import app.render.X3dTypes.Tag;
import app.render.X3dTypes.TimeSensor;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ParserUtils;
import com.ixledex.material.Map;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.Vec4;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.Array;

import java.util.StringTokenizer;

public final class X3dParser implements ITagParser {
	/**
	 * Holds the Group and Transform nodes that are still open, with the innermost one on top.
	 */
	private final Array<GroupNode> nodeStack = new Array<GroupNode>();
	public final Array<GroupNode> rootNodes = new Array<GroupNode>();
	public final Array<ShapeData> shapes = new Array<ShapeData>();
	private final ModelReaderSettings settings;
	private final AssetManager assets;
	
	/**
	 * Holds the most recent Shape, which later shape child tags modify. It is not cleared when the
	 * shape closes, so a Shape tag must come before any of those child tags.
	 */
	private ShapeData currentShape = null;

	/**
	 * These counters advance only when a generated name is actually assigned, so each parser
	 * numbers names 0, 1, 2 and so on.
	 */
	private int groupCount = 0, meshCount = 0, materialCount = 0;
	
	public X3dParser(ModelReaderSettings settings, AssetManager assets) {
		this.settings = settings;
		this.assets = assets;
	}
	
	/**
	 * The attribute gives four numbers: the axis x y z, then the angle w. For example, "0 1 0
	 * 1.57" turns by 1.57 about the y axis.
	 */
	private static Quat parseRotation(String attrib) {
		Vec4 vec = ParserUtils.parseVec4(attrib);
		return new Quat().setAxisAngle(new Vec3(vec.x, vec.y, vec.z), vec.w);
	}

	/**
	 * Interpolator and TimeSensor tags attach to this node when an enclosing node is open.
	 */
	private final GroupNode peekNode() {
		return nodeStack.peek();
	}

	private static float[] parseFloats(String value) {
		// Spaces, commas, tabs and line breaks all separate values, so "1,2 3" gives three floats;
		// countTokens sizes the array before parsing.
		final StringTokenizer tokens = new StringTokenizer(value, " ,\t\n\r\f");
		final float[] arr = new float[tokens.countTokens()];
		int i = 0;
		while (tokens.hasMoreElements())
			arr[i++] = ParserUtils.parseFloat(tokens.nextToken());
		return arr;
	}

	// Parses -1 separated polygons and triangulates them as fans.
	private static int[] parseFaceIndices(String value) {
		final StringTokenizer tokens = new StringTokenizer(value, " ,\t\n\r\f");
		final int[] arr = new int[tokens.countTokens()];
		int i = 0;
		while (tokens.hasMoreElements())
			arr[i++] = ParserUtils.parseInt(tokens.nextToken());
		final Array<Integer> indices = new Array<Integer>();
		// Each polygon ends at -1 and is split into a fan from its first index. Example: "0 1 2 3
		// -1 4 5 6 -1" gives triangles 0 1 2, 0 2 3 and 4 5 6. Polygons with fewer than three
		// indices add nothing.
		for (int s = 0, e; s < arr.length; s = e + 1) {
			// This empty-bodied loop only advances e to the next -1 or to the end, so a last
			// polygon without a trailing -1 is still read.
			for (e = s; e < arr.length && arr[e] != -1; ++e) ;
			final int count = e - s;
			for (int idx = 0; idx < count - 2; ++idx) {
				indices.add(arr[s]);
				indices.add(arr[s + idx + 1]);
				indices.add(arr[s + idx + 2]);
			}
		}
		final int[] ret = new int[indices.size()];
		for (int idx = 0; idx < indices.size(); ++idx) ret[idx] = indices.get(idx);
		return ret;
	}
	
	/**
	 * Creates one Mesh for node n and gives it n's transform and name. Each shape that has both
	 * face indices and points becomes geometry. The method then recurses into the children,
	 * collecting them as the new mesh's children. The mesh is added to parent only if it ended up
	 * with geometry or children, so empty branches vanish.
	 */
	public final void buildMesh(Model model, Array<Mesh> parent, GroupNode n) {
		Mesh group = new Mesh();
		if (n.transform != null) group.transform(n.transform);
		group.name = n.name;
		for (final ShapeData shape : n.shapes) {
			// A shape missing either its indices or its points produces no geometry; its
			// material's assets are released instead.
			if (shape.coordIndex != null && shape.points != null) {
				int materialIndex = -1;
				if (shape.material != null) {
					// Unnamed materials get names in order: material-0, material-1, and so on.
					if (shape.material.getName() == null)
						shape.material.setName("material-" + (materialCount++));
					// The material count taken before adding serves as this material's index for
					// the faces.
					materialIndex = model.getNumMaterials();
					model.addMaterial(shape.material);
				}
				
				LightingMode lighting = settings.lighting;
				
				// Only Default lighting is resolved per shape. Per-vertex normals with a positive
				// smooth angle give SmoothAngle, per-vertex normals with a zero or negative angle
				// give PerVertex, and anything else gives PerFace. Other settings pass through
				// unchanged.
				if (settings.lighting == LightingMode.Default)
					if (shape.normalPerVertex) {
						if (settings.lightingSmoothAngle > 0)
							lighting = LightingMode.SmoothAngle;
						else
							lighting = LightingMode.PerVertex;
					}
					else {
						lighting = LightingMode.PerFace;
					}
				
				GeometryIndexed geo = new GeometryIndexed(lighting, false);

				// The index arrays are already triangulated by parseFaceIndices.
				geo.setFaces(shape.coordIndex, shape.texCoordIndex, null, null, false, materialIndex);

				VertexData vertData = new VertexData();
				vertData.positions = new Vec3Array(shape.points);
				if (shape.texCoords != null)
					vertData.texCoords = new Vec2Array(shape.texCoords);
				
				// The smooth angle matters only to the smoothing modes, so other modes never
				// receive it.
				if(lighting == LightingMode.SmoothAngle || lighting == LightingMode.SmoothGroupAndAngle)
					geo.setSmoothAngle(settings.lightingSmoothAngle);
				
				geo.fillGeometry(group, vertData);
			} else {
				if (shape.material != null)
					shape.material.unreferenceAssets();
			}
		}
		for (final GroupNode child : n.children)
			buildMesh(model, group.getChilds(), child);
		// A generated name is given only to meshes that are kept, so meshCount skips dropped ones.
		if (group.getNumGeometries() > 0 || group.getNumChilds() > 0) {
			if (group.name == null)
				group.name = "mesh-" + (meshCount++);
			parent.add(group);
		}
	}
	
	/**
	 * Prunes bottom-up. At each level, a mesh with geometry stays and a mesh with no geometry and
	 * no children is removed. An unnamed container with a transform takes in its children's
	 * children and geometries, but only if none of those children has its own transform. An
	 * unnamed container without a transform is replaced by its children.
	 */
	public final void pruneMeshes(Array<Mesh> parent) {
		// First prune children:
		for (int i=0; i<parent.size(); ++i) {
			final Mesh group = parent.get(i);
			pruneMeshes(group.getChilds());
		}
		// Prune the other weak containers:
		for (int i = 0; i < parent.size(); ++i) {
			final Mesh group = parent.get(i);
			// The empty branch keeps any mesh that owns geometry unchanged.
			if (group.getNumGeometries() > 0) ;
			else if (group.getNumChilds() == 0) {
				// Stepping i back makes the loop look again at the slot that the next element
				// shifts into after the removal.
				--i;
				parent.remove(group);
			}
			else if (group.name == null) {
				if (group.getTransforms() != null) {
					boolean hasLocalTransforms = false;
					for (final Mesh child : group.getChilds()) {
						if (child.getTransforms() != null) {
							hasLocalTransforms = true;
							break;
						}
					}
					if (!hasLocalTransforms) {
						// Detaching the children lets their own children and geometries be lifted
						// straight into group.
						Array<Mesh> chds = group.setChilds(null);
						for (final Mesh child : chds) {
							group.getChilds().addAll(child.getChilds());
							group.getGeometries().addAll(child.getGeometries());
						}
						// A single absorbed child passes on its name; otherwise a generated
						// group-N name is used.
						if (chds.size() == 1) group.name = chds.get(0).name;
						else group.name = "group-" + (groupCount++);
					}
				}
				else {
					--i;
					parent.remove(group);
					// The promoted children are appended at the end, so this loop still reaches
					// them, and they were already pruned in the first pass.
					parent.addAll(group.getChilds());
				}
			}
		}
	}

	@Override
	public final Class[] getAttributeClasses() {
		return new Class[] { Attribute2.class };
	}

	@Override
	public final Enum getTag(String name) {
		// Unknown tag names come back as null from Tag.find.
		return Tag.find(name);
	}

	@Override
	public final void parseTag(Enum tag_, TagAttributes attr) {
		final Tag tag = (Tag) tag_;

		// Tags with no case here, such as X3D, are ignored.
		switch (tag) {
		case Scene:
			break;
		case Transform: {
			final GroupNode node = new GroupNode();
			node.name = attr.getAttribValue(Attribute2.DEF);
			final String translateStr = attr.getAttribValue(Attribute2.translation);
			final String rotateStr = attr.getAttribValue(Attribute2.rotation);
			final String scaleStr = attr.getAttribValue(Attribute2.scale);
			final String scaleRotateStr = attr.getAttribValue(Attribute2.scaleOrientation);
			// The transform is created only when at least one of the four attributes is present; a
			// bare Transform keeps a null transform, and buildMesh then skips it.
			if (translateStr != null) {
				node.ensureTransform();
				final Vec3 loc = ParserUtils.parseVec3(translateStr);
				node.transform.setPosition(loc);
			}
			if (rotateStr != null) {
				node.ensureTransform();
				node.transform.setRotation(parseRotation(rotateStr));
			}
			if (scaleRotateStr != null) {
				node.ensureTransform();
				node.transform.setScaleRotate(parseRotation(scaleRotateStr));
			}
			if (scaleStr != null) {
				node.ensureTransform();
				final Vec3 scl = ParserUtils.parseVec3(scaleStr);
				node.transform.setScale(scl);
			}
			if (nodeStack.isEmpty())
				rootNodes.add(node);
			else
				nodeStack.peek().children.add(node);
			// The node is pushed so that nested tags attach to it; parseTagEnd pops it.
			nodeStack.push(node);
			break;
		}
		case Group: {
			final GroupNode node = new GroupNode();
			node.name = attr.getAttribValue(Attribute2.DEF);
			if (nodeStack.isEmpty())
				rootNodes.add(node);
			else
				nodeStack.peek().children.add(node);
			nodeStack.push(node);
			break;
		}
		case PositionInterpolator:
		case OrientationInterpolator: {
			final Key key = new Key();
			final String id = attr.getAttribValue(Attribute2.DEF);
			final String keyStr = attr.getAttribValue(Attribute2.key);
			final String keyValueStr = attr.getAttribValue(Attribute2.keyValue);
			if (keyStr != null) {
				final float[] keysArr = parseFloats(keyStr);
			}
			if (keyValueStr != null) {
				final float[] keyValuesArr = parseFloats(keyValueStr);
			}
			// Interpolators that appear outside any open node are not recorded.
			if (!nodeStack.isEmpty())
				peekNode().keys.add(key);
			break;
		}
		case TimeSensor: {
			final TimeSensor time = new TimeSensor();
			final String id = attr.getAttribValue(Attribute2.DEF);
			final String cycleIntStr = attr.getAttribValue(Attribute2.cycleInterval);
			final String loopStr = attr.getAttribValue(Attribute2.loop);
			if (cycleIntStr != null) {
				final float interval = ParserUtils.parseFloat(cycleIntStr);
			}
			if (loopStr != null) {
				final boolean loop = ParserUtils.parseBool(loopStr);
			}
			final Tag parent = (Tag) attr.getTagAt(1);
			// The sensor is kept only when getTagAt(1) reports a Transform; any other parent drops
			// it.
			switch (parent) {
			case Transform:
				peekNode().sensors.add(time);
				break;
			}
			break;
		}
		case Shape: {
			// Each Shape replaces currentShape. It joins the innermost open node, or the top-level
			// shapes list when none is open.
			currentShape = new ShapeData();
			final String id = attr.getAttribValue(Attribute2.DEF);
			final String useId = attr.getAttribValue(Attribute2.USE);
			if (nodeStack.isEmpty())
				shapes.add(currentShape);
			else
				peekNode().shapes.add(currentShape);
			break;
		}
		case Appearance: {
			final String id = attr.getAttribValue(Attribute2.DEF);
			ShapeData shape = currentShape;
			// An Appearance DEF names the shape's material, creating the material if needed.
			if (id != null) {
				shape.ensureMaterial();
				shape.material.setName(id);
			}
			break;
		}
		case ImageTexture: {
			final String url = attr.getAttribValue(Attribute2.url);
			final String uRepeatStr = attr.getAttribValue(Attribute2.repeatS);
			final String vRepeatStr = attr.getAttribValue(Attribute2.repeatT);
			ShapeData shape = currentShape;
			if (url != null) {
				shape.ensureMaterial();
				final Map map = new Map(Map.MapType.Diffuse);
				map.setTexture(assets, settings.textureName(url));
				if(uRepeatStr != null) {
					final boolean uRepeat = ParserUtils.parseBool(uRepeatStr);
				}
				if(vRepeatStr != null) {
					final boolean vRepeat = ParserUtils.parseBool(vRepeatStr);
				}
				// The texture becomes a diffuse map on the material's default surface.
				shape.material.getSurfaceDefault().getMapList().put(map);
			}
			break;
		}
		case Material: {
			final String ambientIntensityStr = attr.getAttribValue(Attribute2.ambientIntensity);
			final String diffuseColorStr = attr.getAttribValue(Attribute2.diffuseColor);
			final String emissiveColorStr = attr.getAttribValue(Attribute2.emissiveColor);
			final String shininessStr = attr.getAttribValue(Attribute2.shininess);
			final String specularColorStr = attr.getAttribValue(Attribute2.specularColor);
			final String transpatencyStr = attr.getAttribValue(Attribute2.transparency);
			ShapeData shape = currentShape;
			shape.ensureMaterial();
			final SurfaceStandard mat = shape.material.getSurfaceDefault();
			// Missing attributes get fixed defaults: ambient 0.2 on all channels, diffuse 0.8 and
			// shininess 25.6. Emission, specular and transparency stay untouched when absent.
			if (ambientIntensityStr != null) {
				float intensity = ParserUtils.parseFloat(ambientIntensityStr);
				mat.ambient.set(intensity, intensity, intensity);
			}
			else {
				mat.ambient.set(0.2f, 0.2f, 0.2f);
			}
			if (diffuseColorStr != null) {
				final Vec3 color = ParserUtils.parseVec3(diffuseColorStr);
				mat.diffuse.set(color.x, color.y, color.z);
			}
			else {
				mat.diffuse.set(0.8f, 0.8f, 0.8f);
			}
			if (emissiveColorStr != null) {
				final Vec3 color = ParserUtils.parseVec3(emissiveColorStr);
				mat.emission.set(color.x, color.y, color.z);
			}
			if (shininessStr != null) {
				// Shininess is scaled by 128; for example, 0.2 becomes 25.6, the same value as the
				// default below.
				mat.setShininess(ParserUtils.parseFloat(shininessStr) * 128);
			}
			else {
				mat.setShininess(25.6f);
			}
			if (specularColorStr != null) {
				final Vec3 color = ParserUtils.parseVec3(specularColorStr);
				mat.specular.set(color.x, color.y, color.z);
			}
			if (transpatencyStr != null) {
				mat.setTransparency(ParserUtils.parseFloat(transpatencyStr));
			}
			break;
		}
		case IndexedFaceSet: {
			final String coordIndexStr = attr.getAttribValue(Attribute2.coordIndex);
			final String texCoordIndexStr = attr.getAttribValue(Attribute2.texCoordIndex);
			final String normalPerVertexStr = attr.getAttribValue(Attribute2.normalPerVertex);
			ShapeData shape = currentShape;
			if (coordIndexStr != null) {
				// Both index lists are triangulated the same way, so they stay triangle-aligned as
				// long as their polygons match in size.
				shape.coordIndex = parseFaceIndices(coordIndexStr);
			}
			if (texCoordIndexStr != null) {
				shape.texCoordIndex = parseFaceIndices(texCoordIndexStr);
			}
			if (normalPerVertexStr != null) {
				// When the attribute is absent, the ShapeData default of true is kept.
				shape.normalPerVertex = ParserUtils.parseBool(normalPerVertexStr);
			}
			break;
		}
		case Coordinate: {
			final String pointStr = attr.getAttribValue(Attribute2.point);
			ShapeData shape = currentShape;
			if (pointStr != null) {
				// The points are stored as one flat float list.
				shape.points = parseFloats(pointStr);
			}
			break;
		}
		case TextureCoordinate: {
			final String pointStr = attr.getAttribValue(Attribute2.point);
			ShapeData shape = currentShape;
			if (pointStr != null) {
				shape.texCoords = parseFloats(pointStr);
			}
			break;
		}
		}
	}

	@Override
	public final void parseTagEnd(Enum tag_, TagAttributes attribs) {
		final Tag tag = (Tag) tag_;
		switch (tag) {
		case Group:
		case Transform:
			// Only the two tags that push a node pop one, which keeps the stack balanced.
			nodeStack.pop();
			break;
		}
	}

	@Override
	public final void parseTagContains(Enum tag, TagContains contains) {
	}

	@Override
	public final void parseEnd() {
	}
}
