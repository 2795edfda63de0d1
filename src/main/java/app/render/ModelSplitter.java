/*
 * Splits the meshes of a model, and of its child models without transforms, into a tree of
 * axis-aligned boxes so that each LOD level is regrouped by region. For each level, splitModel
 * fully subdivides a root box with subdivide and loads the level's meshes into the root.
 * distributeMeshes and distributeMesh then push the meshes down the tree. Finally the level's mesh
 * list is rebuilt from the root's collectMeshes plus one buildMergedMesh hierarchy per root child.
 * Transformed meshes stay whole. Other meshes move into the first child box that fully contains
 * them, and large geometries that fit no child are cut into per-child face sets. The tree must be
 * subdivided before distribution, because distributeMesh reads node.children.
 */
package app.render;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.model.Face;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IntersectTest;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.util.HashMap;
import java.util.Map;

public final class ModelSplitter {
	/**
	 * Represents a node in an Octree as a bounding box and contains references to its child nodes.
	 */
	static final class OctreeNode {
		public final Box bounds;
		/**
		 * Whole meshes held at this node, either kept intact here or still waiting to be pushed
		 * further down by distributeMeshes.
		 */
		public final Array<Mesh> meshes;
		/**
		 * Comes from the subdivide call that created the node: children of a node subdivided at
		 * depth d hold d, so the root and its children both hold 0.
		 */
		public final int depth;
		/**
		 * Equals the node's slot in its parent's children array; distributeMesh relies on this to
		 * index its per-child arrays.
		 */
		public final int index;
		/**
		 * Geometries assigned to this node, grouped by the source mesh they came from, so
		 * collectMeshes can emit one mesh per source.
		 */
		public final HashMap<Mesh, Array<GeometryData>> geometriesByMesh;
		/**
		 * Null until subdivide runs; an empty array marks a leaf.
		 */
		public OctreeNode[] children;
		
		public OctreeNode(Box bounds, int depth, int index) {
			this.bounds = bounds;
			this.depth = depth;
			this.index = index;
			meshes = new Array<>();
			geometriesByMesh = new HashMap<>();
		}
		
		/**
		 * Returns the node's whole meshes, followed by one new mesh per source mesh that holds the
		 * geometries assigned here, named after the source plus "[depth-index]", e.g. "rock[1-3]";
		 * the order of those follows HashMap iteration, so it is not fixed.
		 */
		public final Array<Mesh> collectMeshes() {
			Array<Mesh> meshes = new Array<>();
			Mesh geometryMesh = new Mesh();
			geometryMesh.name = "merged";
			for (Mesh mesh : this.meshes) {
				meshes.add(mesh);
			}
			for (Map.Entry<Mesh, Array<GeometryData>> entry : geometriesByMesh.entrySet()) {
				Mesh mesh = new Mesh();
				mesh.name = entry.getKey().name + "[" + depth + "-" + index + "]";
				for (GeometryData geometry : entry.getValue()) {
					mesh.addGeometry(geometry);
				}
				meshes.add(mesh);
			}
			return meshes;
		}
		
		public final void addGeometry(Mesh mesh, GeometryData geometry) {
			// Creates the list for a mesh on its first geometry, so repeated calls for one mesh
			// append to the same list.
			Array<GeometryData> list = geometriesByMesh.get(mesh);
			if (list == null) {
				list = new Array<GeometryData>();
				geometriesByMesh.put(mesh, list);
			}
			list.add(geometry);
		}
	}
	
	// The source model.
	public Model model;
	// The subdivision depth limit.
	public int depthLimit;
	// The maximum number of faces per rendering mesh (0=Ignore).
	public int maxFaces;
	// The minimum volume of a rendering mesh (0=Ignore).
	public float minVolume;
	
	/**
	 * Creates a new ModelSplitter.
	 * 
	 * @param model
	 *            the source model to split
	 * @param depthLimit
	 *            the subdivision depth
	 * @param maxFacesPerMesh
	 *            the maximum number of faces per rendering mesh (0=Ignore)
	 * @param minVolumePerMesh
	 *            the minimum volume of a rendering mesh (0=Ignore)
	 */
	public ModelSplitter(Model model, int depthLimit, int maxFacesPerMesh, float minVolumePerMesh) {
		this.model = model;
		this.depthLimit = depthLimit;
		this.maxFaces = maxFacesPerMesh;
		this.minVolume = minVolumePerMesh;
	}
	
	/**
	 * Merges all geometries and meshes per octree node.
	 * 
	 * @param node
	 *            the current node
	 * @param parent
	 *            the parent mesh
	 * @return the mesh created for the current node
	 */
	private Mesh buildMergedMesh(OctreeNode node, Mesh parent) {
		Mesh mesh = parent;
		// A new level is made only for a node that holds something, or for the top call where
		// parent is null; an empty node reuses parent, so its descendants attach straight to the
		// nearest non-empty ancestor.
		if (!node.geometriesByMesh.isEmpty() || !node.meshes.isEmpty() || parent == null) {
			mesh = new Mesh();
			mesh.name = "[" + node.depth + "-" + node.index + "]";
			for (Mesh child : node.collectMeshes()) {
				mesh.addChild(child);
			}
		}
		for (OctreeNode child : node.children) {
			Mesh childMesh = buildMergedMesh(child, mesh);
			// The same reference comes back when the child was empty; in that case it has already
			// attached its own descendants to mesh.
			if (mesh != childMesh) {
				mesh.addChild(childMesh);
			}
		}
		return mesh;
	}
	
	/**
	 * Incrementally distributes all meshes along the octree.
	 * 
	 * @param node
	 *            the current node
	 */
	private void distributeMeshes(OctreeNode node) {
		// Iterates a copy because distributeMesh can add a mesh back to node.meshes; the recursion
		// below then handles the meshes that were pushed into the children.
		Array<Mesh> meshes = node.meshes.clone();
		node.meshes.clear();
		for (Mesh mesh : meshes) {
			distributeMesh(node, mesh);
		}
		for (OctreeNode child : node.children) {
			distributeMeshes(child);
		}
	}
	
	/**
	 * Subdivides the given Octree node.
	 * 
	 * @param node
	 *            the node
	 * @param depth
	 *            the current depth
	 */
	private void subdivide(OctreeNode node, int depth) {
		// The tree is built fully to the limit regardless of contents: with depthLimit 2 and a
		// start depth of 0, nodes at depths 0, 1 and 2 get children, so leaves sit three levels
		// below the root.
		if (depth <= depthLimit) {
			SplitType type = SplitType.classify(node);
			OctreeNode[] childs;
			// The 4-way types halve the two axes other than the named one, the 2-way types halve
			// the named axis, and Octree8 halves all three.
			switch (type) {
				case Octree4X:
				case Octree4Y:
				case Octree4Z:
					childs = new OctreeNode[4];
					break;
				case Octree2X:
				case Octree2Y:
				case Octree2Z:
					childs = new OctreeNode[2];
					break;
				case Octree8:
					childs = new OctreeNode[8];
					break;
				default:
					throw new RuntimeException();
			}
			for (int i = 0; i < childs.length; i++) {
				// Each child box takes every axis either whole, from min to center, or from center
				// to max, chosen by type and i, so the children together tile the parent box.
				Vec3 min = node.bounds.getMin();
				Vec3 max = node.bounds.getMax();
				Vec3 center = node.bounds.getCenter(new Vec3());
				float minX = min.x;
				float minY = min.y;
				float minZ = min.z;
				float maxX = max.x;
				float maxY = max.y;
				float maxZ = max.z;
				float centerX = center.x;
				float centerY = center.y;
				float centerZ = center.z;
				Vec3 newMin = new Vec3();
				Vec3 newMax = new Vec3();
				switch (type) {
					case Octree4X:
						switch (i) {
							case 0:
								newMin.set(minX, minY, minZ);
								newMax.set(maxX, centerY, centerZ);
								break;
							case 1:
								newMin.set(minX, minY, centerZ);
								newMax.set(maxX, centerY, maxZ);
								break;
							case 2:
								newMin.set(minX, centerY, minZ);
								newMax.set(maxX, maxY, centerZ);
								break;
							case 3:
								newMin.set(minX, centerY, centerZ);
								newMax.set(maxX, maxY, maxZ);
								break;
						}
						break;
					case Octree4Y:
						switch (i) {
							case 0:
								newMin.set(minX, minY, minZ);
								newMax.set(centerX, maxY, centerZ);
								break;
							case 1:
								newMin.set(centerX, minY, minZ);
								newMax.set(maxX, maxY, centerZ);
								break;
							case 2:
								newMin.set(minX, minY, centerZ);
								newMax.set(centerX, maxY, maxZ);
								break;
							case 3:
								newMin.set(centerX, minY, centerZ);
								newMax.set(maxX, maxY, maxZ);
								break;
						}
						break;
					case Octree4Z:
						switch (i) {
							case 0:
								newMin.set(minX, minY, minZ);
								newMax.set(centerX, centerY, maxZ);
								break;
							case 1:
								newMin.set(centerX, minY, minZ);
								newMax.set(maxX, centerY, maxZ);
								break;
							case 2:
								newMin.set(minX, centerY, minZ);
								newMax.set(centerX, maxY, maxZ);
								break;
							case 3:
								newMin.set(centerX, centerY, minZ);
								newMax.set(maxX, maxY, maxZ);
								break;
						}
						break;
					case Octree2X:
						switch (i) {
							case 0:
								newMin.set(minX, minY, minZ);
								newMax.set(centerX, maxY, maxZ);
								break;
							case 1:
								newMin.set(centerX, minY, minZ);
								newMax.set(maxX, maxY, maxZ);
								break;
						}
						break;
					case Octree2Y:
						switch (i) {
							case 0:
								newMin.set(minX, minY, minZ);
								newMax.set(maxX, centerY, maxZ);
								break;
							case 1:
								newMin.set(minX, centerY, minZ);
								newMax.set(maxX, maxY, maxZ);
								break;
						}
						break;
					case Octree2Z:
						switch (i) {
							case 0:
								newMin.set(minX, minY, minZ);
								newMax.set(maxX, maxY, centerZ);
								break;
							case 1:
								newMin.set(minX, minY, centerZ);
								newMax.set(maxX, maxY, maxZ);
								break;
						}
						break;
					case Octree8:
						switch (i) {
							case 0:
								newMin.set(minX, minY, minZ);
								newMax.set(centerX, centerY, centerZ);
								break;
							case 1:
								newMin.set(centerX, minY, minZ);
								newMax.set(maxX, centerY, centerZ);
								break;
							case 2:
								newMin.set(minX, minY, centerZ);
								newMax.set(centerX, centerY, maxZ);
								break;
							case 3:
								newMin.set(centerX, minY, centerZ);
								newMax.set(maxX, centerY, maxZ);
								break;
							case 4:
								newMin.set(minX, centerY, minZ);
								newMax.set(centerX, maxY, centerZ);
								break;
							case 5:
								newMin.set(centerX, centerY, minZ);
								newMax.set(maxX, maxY, centerZ);
								break;
							case 6:
								newMin.set(minX, centerY, centerZ);
								newMax.set(centerX, maxY, maxZ);
								break;
							case 7:
								newMin.set(centerX, centerY, centerZ);
								newMax.set(maxX, maxY, maxZ);
								break;
						}
						break;
				}
				Box bounds = new Box(newMin, newMax);
				// Using i as the index keeps the invariant that index equals the slot in the
				// children array.
				childs[i] = new OctreeNode(bounds, depth, i);
				subdivide(childs[i], depth + 1);
			}
			node.children = childs;
		} else {
			node.children = new OctreeNode[0];
		}
	}
	
	/**
	 * Incrementally distributes the given mesh to the Octree node.<br>
	 * 
	 * @param node
	 *            the current node
	 * @param mesh
	 *            the mesh to be distributed
	 */
	private void distributeMesh(OctreeNode node, Mesh mesh) {
		// A transformed mesh stays whole at this node with its children still attached, since it
		// is never placed by its own bounds.
		boolean hasTransforms = mesh.getTransforms() != null;
		if (hasTransforms) {
			node.meshes.add(mesh);
		} else {
			// The children are detached here and distributed one by one at the end, so each one is
			// placed by its own bounds.
			Array<Mesh> childs = mesh.setChilds(null);
			// A mesh with no geometries is never added anywhere, so it drops out of the result and
			// only its children remain.
			if (mesh.getNumGeometries() > 0) {
				Box bounds = Volumes.asBox(mesh.getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
				boolean added = false;
				for (OctreeNode child : node.children) {
					// The first child that fully contains the mesh box wins; the mesh then travels
					// further down when distributeMeshes recurses into that child.
					if (bounds.intersectTest(child.bounds) == IntersectTest.Inside) {
						child.meshes.add(mesh);
						added = true;
						break;
					}
				}
				if (!added) {
					boolean isGeometryMesh = false;
					// A mesh that is small by face count or by volume is kept whole at this node;
					// a limit of zero or less turns its test off. Example: with maxFaces 500, a
					// 300-face mesh stays whole.
					isGeometryMesh |= maxFaces > 0 && mesh.getNumFaces() <= maxFaces;
					isGeometryMesh |= !(minVolume <= 0) && !(bounds.getVolume() > minVolume);
					if (!isGeometryMesh) {
						// A leaf cannot split further, so a large mesh that reaches one is kept
						// whole there.
						if (node.children.length == 0) {
							node.meshes.add(mesh);
						} else {
							for (GeometryData geometry : mesh.getGeometries()) {
								Box geomBounds = Volumes.asBox(geometry.getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
								int numFaces = geometry.getFaceData().faces.getNumFaces();
								boolean isMorphableOrSkinnable = geometry.getVertices().hasMorphing() || geometry.getVertices().hasSkinning();
								// Morphing or skinning geometry is never split. Otherwise a
								// geometry is worth splitting only if it exceeds every enabled
								// limit; anything else stays at this node as a geometry of the
								// mesh.
								boolean isMedium = !isMorphableOrSkinnable
										&& (maxFaces <= 0 || numFaces > maxFaces)
										&& (minVolume <= 0 || geomBounds.getVolume() > minVolume);
								if (!isMedium) {
									node.addGeometry(mesh, geometry);
									continue;
								}
								boolean moved = false;
								for (OctreeNode child : node.children) {
									if (geomBounds.intersectTest(child.bounds) == IntersectTest.Inside) {
										child.addGeometry(mesh, geometry);
										moved = true;
										break;
									}
								}
								if (moved) {
									continue;
								}
								// The geometry fits no single child, so its faces are sorted into
								// per-child lists by where their vertices lie.
								Faces faces = geometry.getFaceData().faces;
								int numChilds = node.children.length;
								Array<Face>[] childFaces = new Array[numChilds];
								for (int i = 0; i < childFaces.length; i++) {
									childFaces[i] = new Array<>(numFaces / numChilds);
								}
								Array<Face> leftFaces = new Array<>();
								Vec3 pos = new Vec3();
								boolean[] boxes = new boolean[numChilds];
								for (int i = 0; i < numFaces; i++) {
									Face face = faces.get(i, new Face());
									for (int k = 0; k < boxes.length; k++) {
										boxes[k] = false;
									}
									boolean facePosFound = false;
									// Each vertex assigns the face to the first child box containing it.
									for (int j = 0; j < 3; j++) {
										int indice = face.getIndice(j);
										geometry.getVertices().positions.get(indice, pos);
										boolean vertexPosFound = false;
										for (OctreeNode child : node.children) {
											float posX = pos.x;
											float posY = pos.y;
											float posZ = pos.z;
											vertexPosFound |= posX >= child.bounds.getMin().x && posX <= child.bounds.getMax().x && posY >= child.bounds.getMin().y && posY <= child.bounds.getMax().y
													&& posZ >= child.bounds.getMin().z && posZ <= child.bounds.getMax().z;
											if (vertexPosFound) {
												// A face whose vertices lie in different children is
												// added once to each of them, so it can land in up
												// to three lists. The inclusive test sends a vertex
												// on a shared boundary to the earlier child in array
												// order.
												if (!boxes[child.index]) {
													boxes[child.index] = true;
													childFaces[child.index].add(face);
													facePosFound = true;
												}
												break;
											}
										}
									}
									// Faces with no vertex inside any child stay with this node.
									if (!facePosFound) {
										leftFaces.add(face);
									}
								}
								int splittedFaces = 0;
								for (int i = 0; i < childFaces.length; i++) {
									Array<Face> faceList = childFaces[i];
									// Only lists larger than maxFaces become a new geometry in the
									// child, sharing the source vertices and material key; smaller
									// lists stay with the parent. With maxFaces 0, every non-empty
									// list moves.
									if (faceList.size() > maxFaces) {
										childFaces[i] = null;
										Faces splittedFacesList = new Faces(faceList.size());
										for (int k = 0; k < faceList.size(); k++) {
											splittedFacesList.set(k, faceList.get(k));
										}
										splittedFaces += splittedFacesList.getNumFaces();
										GeometryData childGeometry = new GeometryData(new FaceData(splittedFacesList, geometry.getVertices()), geometry.getMaterialKey());
										node.children[i].addGeometry(mesh, childGeometry);
									}
								}
								if (splittedFaces > 0) {
									// Shared faces are counted once per child, so splittedFaces
									// can exceed the total. For example, 100 faces with 104 moved
									// would give a capacity of -4, which max clamps to 0.
									Array<Face> meshFaces = new Array<>(MathFunc.max(faces.getNumFaces() - splittedFaces, 0));
									for (int i = 0; i < childFaces.length; i++) {
										Array<Face> faceList = childFaces[i];
										if (faceList != null) {
											meshFaces.addAll(faceList);
										}
									}
									// The faces that stay form one replacement geometry at this
									// node; if none remain, the node gets nothing for this
									// geometry.
									meshFaces.addAll(leftFaces);
									if (!meshFaces.isEmpty()) {
										Faces meshFacesList = new Faces(meshFaces.size());
										for (int k = 0; k < meshFaces.size(); k++) {
											meshFacesList.set(k, meshFaces.get(k));
										}
										GeometryData meshGeometry = new GeometryData(new FaceData(meshFacesList, geometry.getVertices()), geometry.getMaterialKey());
										node.addGeometry(mesh, meshGeometry);
									}
								} else {
									// No child list was large enough to move, so the original
									// geometry stays here unchanged.
									node.addGeometry(mesh, geometry);
								}
							}
						}
					} else {
						node.meshes.add(mesh);
					}
				}
			}
			// The detached children are distributed from this same node, not from the root.
			for (Mesh child : childs) {
				distributeMesh(node, child);
			}
		}
	}
	
	/**
	 * Splits the source mesh.<br>
	 * 
	 * The model must be finalized before it can be split to have access to all lod meshes.
	 * 
	 * @param model
	 *            the model to split
	 * @param bounds
	 *            the bounding box of the model
	 * @param depth
	 *            the current depth
	 */
	public final void splitModel(Model model, Box bounds, int depth) {
		// Each LOD level gets a fresh tree, because distribution fills the nodes with that level's
		// meshes.
		for (int i = 0; i < model.getNumLodLevels(); i++) {
			OctreeNode node = new OctreeNode(bounds, 0, 0);
			subdivide(node, depth);
			for (Mesh mesh : model.getMeshes(i)) {
				node.meshes.add(mesh);
			}
			Array<Mesh> meshes = new Array<>();
			distributeMeshes(node);
			// The root's own content becomes top-level meshes, and each root child contributes its
			// own hierarchy; hierarchies with no geometries and no children are dropped.
			for (Mesh mesh : node.collectMeshes()) {
				meshes.add(mesh);
			}
			for (OctreeNode child : node.children) {
				Mesh mesh = buildMergedMesh(child, null);
				if (mesh.getNumGeometries() > 0 || mesh.getNumChilds() > 0) {
					meshes.add(mesh);
				}
			}
			// Replaces the whole mesh list of this level with the split result.
			model.setMeshes(i, meshes);
		}
		for (Model child : model.getChilds()) {
			boolean hasNoTransforms = child.getTransforms() == null;
			// Child models with transforms are left as they are. Others are split within the same
			// bounds but start one level deeper, so they get one level less of subdivision.
			if (hasNoTransforms) {
				splitModel(child, bounds, depth + 1);
			}
		}
		model.initialize();
	}
	
	/**
	 * Identifies the Octree setup to create for the current node.
	 */
	static enum SplitType {
		Octree4X, Octree4Y, Octree4Z, Octree2X, Octree2Y, Octree2Z, Octree8;
		
		/**
		 * Example: sizes (10,4,4) make X strictly largest with 10 > 4 * 1.5, giving Octree2X.
		 * Sizes (5,4,4) fail that test because 5 ≤ 6, then pass the 4X test because 6 > 5. Sizes
		 * (4,4,4) have no strictly largest axis and also give Octree4X.
		 */
		public static SplitType classify(OctreeNode node) {
			Vec3 extend = node.bounds.getSize(new Vec3());
			float sizeX = extend.x;
			float sizeY = extend.y;
			float sizeZ = extend.z;
			// OctTree2
			if (sizeX > sizeZ & sizeX > sizeY) {
				if (sizeX > MathFunc.max(sizeY, sizeZ) * 1.5f) {
					return Octree2X;
				}
			} else if (sizeY > sizeZ & sizeY > sizeX) {
				if (sizeY > MathFunc.max(sizeX, sizeZ) * 1.5f) {
					return Octree2Y;
				}
			} else if (sizeZ > sizeY & sizeZ > sizeX) {
				if (sizeZ > MathFunc.max(sizeX, sizeY) * 1.5f) {
					return Octree2Z;
				}
			}
			// OctTree4
			if ((sizeY + sizeZ) / 2f * 1.5f > sizeX) {
				return Octree4X;
			}
			if ((sizeX + sizeZ) / 2f * 1.5f > sizeY) {
				return Octree4Y;
			}
			if ((sizeX + sizeY) / 2f * 1.5f > sizeZ) {
				return Octree4Z;
			}
			return Octree8;
		}
	}
}
