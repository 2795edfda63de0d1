/*
 * Reads a binary FBX stream into a Model by walking its records one after another in a single flat
 * loop, with no recursion into nested records. Each record header gives a property count, a
 * property-list length and a name; the name's Token picks a handler that reads some properties
 * into the parser-state object. The parser state collects the data as it goes: meshes, transforms,
 * materials, textures, skin clusters, animation curves and connections. Because nesting is not
 * followed, context is carried in the shared fields nodeType (current top-level section),
 * lastNodeType (most recent object record), childType (current layer element or shape) and depth
 * (current UV layer index). Whatever a handler leaves unread is skipped, and only after the whole
 * stream is read does buildModel assemble the result, followed by the settings' post-processing.
 */
package com.ixledex.model.reader.fbx;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;

import app.render.FbxReader.AnimLayer;
import app.render.FbxReader.ChannelBundle;
import app.render.FbxReader.ConnectionRecord;
import app.render.FbxReader.CurveChannel;
import app.render.FbxReader.CurveData;
import app.render.FbxReader.CurveKey;
import app.render.FbxReader.CurveNode;
import app.render.FbxReader.CurveNodeGroup;
import app.render.FbxReader.EmbeddedTexture;
import app.render.FbxReader.GeometryLayer;
import app.render.FbxReader.MaterialData;
import app.render.FbxReader.MaterialTexture;
import app.render.FbxReader.MeshGeometry;
import app.render.FbxReader.ModelNode;
import app.render.FbxReader.NamedObject;
import app.render.FbxReader.PropertyType;
import app.render.FbxReader.ReadState;
import app.render.FbxReader.SkinCluster;
import app.render.FbxReader.Token;

/**
 * Stateless adapter between the reader framework and the parser-state object; each read call
 * creates its own parser state, so nothing carries over between models.
 */
public final class FbxReader implements IModelReader
{
	/**
	 * Accepts a source only by its format extension, compared without regard to case, so "FBX" and
	 * "fbx" both match; the stream content is not examined here.
	 */
	@Override public final boolean isSupported(ModelReaderSettings settings)
	{
		return "fbx".equalsIgnoreCase(settings.getFormatExtension());
	}

	/**
	 * Parses the whole stream first and builds the model afterwards. An IOException from a
	 * malformed record propagates after the input is closed, and in that case neither buildModel
	 * nor postProcess runs.
	 */
	@Override public final void read (Model model, ModelReaderSettings readerSettings) throws IOException
	{
		Stream stream = readerSettings.stream;

		// Set the name of the model
		model.name = readerSettings.getId();

		// Register the location of the source with the model's assets
		readerSettings.registerPath(model.assets, stream.getLocation());

		// Parser state that collects the nodes read from the file
		app.render.FbxReader fbxReader = new app.render.FbxReader();

		// Get a input stream to read
		ByteInputStream input = new ByteInputStream(stream);

		// Open the stream
		input.open();

		// Report the access to the stream
		readerSettings.fireStreamAccess_(stream);

		// Settings must be in place before parsing because handlers consult its options, such as
		// the normals and high-accuracy vertex flags.
		fbxReader.settings = readerSettings;
		// Every shape, skin-cluster, take and animation-curve branch below checks this flag, so a
		// non-animated read leaves all of those lists empty.
		fbxReader.readAnimations = readerSettings.animated;

		try
		{
			// The 18-character magic and the following 9 bytes, 27 bytes in total, are consumed
			// without any check; a stream with a different header is still parsed from byte 27
			// onward.
			input.readString(18); // file magic
			fbxReader.readBytes(input, 9); // rest of the file header
			boolean more;
			do
			{
				// Positions are counted from the start of each record, so the end positions
				// computed below are relative to the record and the int counter cannot grow across
				// the whole file.
				fbxReader.bytesRead = 0; // reset for each node

				ReadState readState = fbxReader.readState;
				// A -1 here means the stream ended, which stops the loop even when no end-marker
				// record was seen.
				int firstByte = fbxReader.readByte(input);
				readState.firstByte = (byte) firstByte;
				boolean nodeFound;
				if (firstByte == -1)
				{
					nodeFound = false;
				}
				else
				{
					// Record header layout after the first byte: one byte kept unsigned, a flag
					// byte, one discarded byte, two ints and the name length, thirteen bytes
					// counting the first.
					readState.secondByte = fbxReader.readByte(input) & 0xff;
					readState.flagByte = (byte) fbxReader.readByte(input);
					fbxReader.readByte(input);
					// secondInt is used below as the property count and thirdInt as the byte
					// length of the property list that follows the name.
					readState.secondInt = fbxReader.readInt(input);
					readState.thirdInt = fbxReader.readInt(input);
					readState.thirdByte = (byte) fbxReader.readByte(input);
					// a record with these marker values ends the node list
					nodeFound = !(readState.firstByte == -6 && readState.secondByte == 188 && readState.flagByte != 0 && readState.thirdInt < 0);
				}

				if (!nodeFound)
				{
					more = false;
				}
				else
				{
					// A zero-length name reads nothing more and skips nothing, so the next
					// iteration starts at the byte right after this header.
					int nameLength = fbxReader.readState.thirdByte & 0xff;
					if (nameLength > 0)
					{
						Token token = Token.fromName(fbxReader.readString(input, nameLength));
						// NODE_END_POSITION and LIST_END_POSITION are computed the same way: the
						// position just after the name plus the property-list length, which is
						// where the next record header starts.
						final int NODE_END_POSITION = fbxReader.bytesRead + fbxReader.readState.thirdInt;
						final int PROPERTY_COUNT = fbxReader.readState.secondInt;
						final int LIST_END_POSITION = fbxReader.bytesRead + fbxReader.readState.thirdInt;

						// every property takes at least one byte of the property list
						if (PROPERTY_COUNT < 0 || (PROPERTY_COUNT > 0 && PROPERTY_COUNT > fbxReader.readState.thirdInt))
						{
							// For example, a count of 10 with a property-list length of 5 throws,
							// while a count of 0 is accepted with any length.
							throw new IOException("Invalid property count: " + PROPERTY_COUNT);
						}

						// Handlers dispatch on the record name and the saved context. Most object
						// records set lastNodeType, reset childType to IGNORE and create a new
						// entry, and later data records attach to that entry; any record name
						// without a case is simply skipped.
						switch (token)
						{
							case FBXVersion:
								// keepTransforms is true for versions below 6000, so 5800 gives
								// true and 7400 false. When it is true, the data records below are
								// accepted without a matching layer element, and Models and
								// Children are honoured.
								fbxReader.keepTransforms = ((Integer)fbxReader.readProperty(input)) < 6000;
								break;

							case Objects:
								// Only sets the section; the records that follow inside it are
								// checked against it with isNodeType.
								fbxReader.nodeType = Token.Objects;
								break;

							case NodeAttribute:
								// Only inside the Objects section; readPropertiesUntil fills the
								// new entry from this record's own properties, stopping at the
								// list end.
								if (fbxReader.isNodeType(Token.Objects))
								{
									fbxReader.lastNodeType = token;
									fbxReader.childType = Token.IGNORE;
									fbxReader.namedObjects.add(new NamedObject());
									fbxReader.readPropertiesUntil(input, LIST_END_POSITION, fbxReader.lastNamedObject());
								}
								break;

							case Geometry:
								if (fbxReader.isNodeType(Token.Objects))
								{
									fbxReader.lastNodeType = token;
									fbxReader.childType = Token.IGNORE;
									fbxReader.geometries.add(new MeshGeometry());
									fbxReader.readPropertiesUntil(input, LIST_END_POSITION, fbxReader.lastGeometry());
								}
								break;

							case Models:
								// With keepTransforms on, a Models record opens the same section
								// as Objects, so the Model records inside it are collected.
								if (fbxReader.keepTransforms)
								{
									fbxReader.nodeType = Token.Objects;
								}
								break;

							case Model:
								// Under Objects a Model record starts a scene node. Under Takes it
								// starts a curve node in the current take, but only when
								// lastNodeType is still Take.
								if (fbxReader.isNodeType(Token.Objects))
								{
									fbxReader.lastNodeType = token;
									fbxReader.childType = Token.IGNORE;
									fbxReader.modelNodes.add(new ModelNode());
									fbxReader.readPropertiesUntil(input, LIST_END_POSITION, fbxReader.lastModelNode());
								}
								else if (fbxReader.isNodeType(Token.Takes) && fbxReader.lastNodeType == Token.Take)
								{
									if (fbxReader.readAnimations)
									{
										fbxReader.lastCurveNodeGroup().curveNodes.add(new CurveNode());
										fbxReader.readPropertiesUntil(input, LIST_END_POSITION, fbxReader.lastCurveNode());
									}
								}
								break;

							case TypeFlags:
								// Which target gets the string depends on lastNodeType: a Model
								// node's objectType or a node attribute's label; under any other
								// object the value is left unread.
								if (fbxReader.lastNodeType == Token.Model)
								{
									fbxReader.lastModelNode().objectType = (String)fbxReader.readProperty(input);
								}
								else if (fbxReader.lastNodeType == Token.NodeAttribute)
								{
									fbxReader.lastNamedObject().label = (String)fbxReader.readProperty(input);
								}
								break;

							case P:
							case Property:
								// At least two properties are needed because the first one names
								// the property type and the values follow it; a record with only a
								// name is skipped.
								if (PROPERTY_COUNT > 1)
								{
									final PropertyType PROPERTY_TYPE = PropertyType.fromName((String)fbxReader.readProperty(input));
									// Types mapped to IGNORE and unknown owners fall through, and
									// the remaining properties are skipped at the end of the
									// record.
									if (PROPERTY_TYPE != PropertyType.IGNORE)
									{
										switch (fbxReader.lastNodeType)
										{
											case Model:
												{
													final ModelNode currentModelNode = fbxReader.lastModelNode();
													switch (PROPERTY_TYPE)
													{
														case Lcl_Translation:
															{
																final Vec3 lclTranslation = fbxReader.readVec3(input);
																// transformValues holds translation in slots 0 to 2,
																// rotation in 3 to 5 and scaling in 6 to 8; the
																// geometric transform below uses the same layout.
																currentModelNode.localTransform.transformValues[0] = lclTranslation.x;
																currentModelNode.localTransform.transformValues[1] = lclTranslation.y;
																currentModelNode.localTransform.transformValues[2] = lclTranslation.z;
															}
															break;

														case Lcl_Rotation:
															{
																final Vec3 lclRotation = fbxReader.readVec3(input);
																currentModelNode.localTransform.transformValues[3] = lclRotation.x;
																currentModelNode.localTransform.transformValues[4] = lclRotation.y;
																currentModelNode.localTransform.transformValues[5] = lclRotation.z;
															}
															break;

														case Lcl_Scaling:
															{
																final Vec3 lclScaling = fbxReader.readVec3(input);
																currentModelNode.localTransform.transformValues[6] = lclScaling.x;
																currentModelNode.localTransform.transformValues[7] = lclScaling.y;
																currentModelNode.localTransform.transformValues[8] = lclScaling.z;
															}
															break;

														case RotationPivot:
															{
																final Vec3 rotationPivot = fbxReader.readVec3(input);
																currentModelNode.localTransform.rotationPivot = rotationPivot;
															}
															break;

														case RotationOffset:
															{
																final Vec3 translationPivot = fbxReader.readVec3(input);
																currentModelNode.localTransform.translation = translationPivot;
															}
															break;

														case ScalingPivot:
															{
																final Vec3 scalingPivot = fbxReader.readVec3(input);
																currentModelNode.localTransform.scalingPivot = scalingPivot;
															}
															break;

														case ScalingOffset:
															{
																final Vec3 translation = fbxReader.readVec3(input);
																currentModelNode.localTransform.scalingOffset = translation;
															}
															break;

														case PreRotation:
															{
																final Vec3 preRotation = fbxReader.readVec3(input);
																// A zero pre-rotation is stored as null, so later
																// code can treat "absent" and "zero" alike;
																// post-rotation below follows the same rule.
																currentModelNode.localTransform.preRotation = preRotation.isZeroVector() ? null : preRotation;
															}
															break;

														case PostRotation:
															{
																final Vec3 postRotation = fbxReader.readVec3(input);
																currentModelNode.localTransform.postRotation = postRotation.isZeroVector() ? null : postRotation;
															}
															break;

														case GeometricTranslation:
															{
																final Vec3 geometricTranslation = fbxReader.readVec3(input);
																currentModelNode.geometricTransform.transformValues[0] = geometricTranslation.x;
																currentModelNode.geometricTransform.transformValues[1] = geometricTranslation.y;
																currentModelNode.geometricTransform.transformValues[2] = geometricTranslation.z;
															}
															break;

														case GeometricRotation:
															{
																final Vec3 geometricRotation = fbxReader.readVec3(input);
																currentModelNode.geometricTransform.transformValues[3] = geometricRotation.x;
																currentModelNode.geometricTransform.transformValues[4] = geometricRotation.y;
																currentModelNode.geometricTransform.transformValues[5] = geometricRotation.z;
																// inheritScale is true only when the rotation came
																// from a P record and false when it came from a
																// Property record.
																currentModelNode.geometricTransform.inheritScale = token == Token.P;
															}
															break;

														case GeometricScaling:
															{
																final Vec3 geometricScaling = fbxReader.readVec3(input);
																currentModelNode.geometricTransform.transformValues[6] = geometricScaling.x;
																currentModelNode.geometricTransform.transformValues[7] = geometricScaling.y;
																currentModelNode.geometricTransform.transformValues[8] = geometricScaling.z;
															}
															break;

														default: break;
													}
												}
												break;
											case Material:
												{
													final MaterialData materialData = fbxReader.lastMaterial();
													switch (PROPERTY_TYPE)
													{
														case EmissiveColor:
															materialData.emissiveColor = fbxReader.readColor(input);
															break;

														case AmbientColor:
															materialData.ambientColor = fbxReader.readColor(input);
															break;

														case DiffuseColor:
															materialData.diffuseColor = fbxReader.readColor(input);
															break;

														case SpecularColor:
															materialData.specularColor = fbxReader.readColor(input);
															break;

														case ShininessExponent:
															materialData.shininess = fbxReader.readNumber(input);
															break;

														case Opacity:
															materialData.opacity = fbxReader.readNumber(input);
															break;

														case EmissiveFactor:
															materialData.emissiveFactor = fbxReader.readNumber(input);
															break;

														case AmbientFactor:
															materialData.ambientFactor = fbxReader.readNumber(input);
															break;

														case DiffuseFactor:
															materialData.diffuseFactor = fbxReader.readNumber(input);
															break;

														case SpecularFactor:
															materialData.specularFactor = fbxReader.readNumber(input);
															break;

														default: break;
													}
												}
												break;
											case Texture:
												{
													fbxReader.lastTexture();
													switch (PROPERTY_TYPE)
													{
														case UVSet:
															// skip the remaining values
															for (int i=0;i<PROPERTY_COUNT-2;i++)
															{
																fbxReader.readProperty(input);
															}
															// The type name already used one property, the loop
															// reads count minus two and this read takes the
															// last, so all properties are consumed and
															// discarded. For example, a count of 5 gives 1 plus
															// 3 plus 1.
															fbxReader.readProperty(input);
															break;
														default : break;
													}
												}
												break;

											default: break;
										}
									}
								}
								break;

							case Vertices:
								{
									// Vertex data counts only while the current object is a Model
									// or Geometry record; otherwise the whole property list is
									// skipped.
									if (fbxReader.lastNodeType != Token.Model && fbxReader.lastNodeType != Token.Geometry)
									{
										break;
									}
									boolean highAccuracyModelVertices = fbxReader.settings.options.isReaderFbxHighAccuracyDoubleConversion();
									// Inside a shape, positions go to the newest geometry layer as
									// doubles, and only the first Vertices record for that layer
									// is kept.
									if (fbxReader.readAnimations && fbxReader.childType == Token.Shape)
									{
										if (fbxReader.lastGeometryLayer().positions == null)
										{
											GeometryLayer geometryLayer = fbxReader.lastGeometryLayer();
											final double[] positions;
											if (PROPERTY_COUNT != 0)
											{
												final Object rp = fbxReader.readProperty(input);
												if (rp instanceof Double)
												{
													// The values after the first are each read as one
													// byte plus a double, so nine bytes are required per
													// remaining value. For example, a count of 4 with 20
													// bytes left needs 27 and throws; the long
													// arithmetic keeps a huge count from overflowing.
													if ((long)(PROPERTY_COUNT - 1) * 9L > (long)LIST_END_POSITION - fbxReader.bytesRead)
													{
														throw new IOException("Invalid property count: " + PROPERTY_COUNT);
													}
													positions = new double[PROPERTY_COUNT];
													positions[0] = (Double)rp;
													for (int i=1;i<PROPERTY_COUNT;i++)
													{
														fbxReader.readByte(input);
														positions[i] = fbxReader.readDouble(input);
													}
												}
												else if (rp instanceof float[])
												{
													final float[] fv = (float[])rp;
													positions = new double[fv.length];
													for (int i=0;i<fv.length;i++)
													{
														positions[i] = fv[i];
													}
												}
												else if (rp instanceof double[])
												{
													positions = (double[])rp;
												}
												else
												{
													positions = null;
												}
											}
											else
											{
												positions = null;
											}
											geometryLayer.positions = positions;
										}
										// Resetting childType means that shape Normals, Colors, UV
										// and Indexes records are only stored for this shape when
										// they come before its Vertices record.
										fbxReader.childType = Token.IGNORE;
										break;
									}

									// use real vertices
									MeshGeometry meshGeometry = fbxReader.currentGeometry();
									// Only the first vertex array per geometry is kept; later
									// Vertices records for the same geometry are skipped.
									if (meshGeometry.vertexPositions == null)
									{
										if(highAccuracyModelVertices){
											// store the vertices relative to a pivot to keep the precision of the doubles
											final float[] rv;
											// The pivot belongs to the geometry, so values written
											// here replace any earlier pivot. Positions are stored
											// as float offsets from it, which keeps precision for
											// large coordinates.
											final Vec3 pivot = meshGeometry.pivot;
											if (PROPERTY_COUNT != 0)
											{
												final Object rp = fbxReader.readProperty(input);
												if (rp instanceof Double)
												{
													if ((long)(PROPERTY_COUNT - 1) * 9L > (long)LIST_END_POSITION - fbxReader.bytesRead)
													{
														throw new IOException("Invalid property count: " + PROPERTY_COUNT);
													}
													final double[] hdv = new double[PROPERTY_COUNT];
													hdv[0] = ((Double)rp);
													// When the values arrive one at a time, pivot x
													// comes from the first value and pivot y from the
													// second (the i < 2 test). Each value then stores
													// its difference from pivot component i % 3.
													pivot.setX((float)hdv[0]);
													rv = new float[hdv.length];
													rv[0] = (float)(hdv[0] - pivot.x);
													for (int i=1;i<PROPERTY_COUNT;i++)
													{
														fbxReader.readByte(input);
														hdv[i] = fbxReader.readDouble(input);
														if (i < 2) pivot.set(i, (float)hdv[i]);
														rv[i] = (float)(hdv[i] - pivot.get(i%3));
													}
												}
												else if (rp instanceof float[])
												{
													// A float array gives no extra precision to keep, so
													// the pivot is zeroed and the floats are stored
													// unchanged.
													pivot.setZero();
													rv = (float[])rp;
												}
												else if(rp instanceof double[])
												{
													final double[] hv = (double[])rp;
													rv = new float[hv.length];
													// A non-empty array is assumed to hold at least
													// three values. For example, a first vertex at
													// 1000.25, 2000.5, 3000.75 becomes the pivot and is
													// stored as zeros, and a later x of 1001.25 is
													// stored as 1.0.
													if(rv.length!=0)
													{
														pivot.set((float)hv[0], (float)hv[1], (float)hv[2]);
														for(int i=0;i<hv.length;i++)
														{
															rv[i] = (float)(hv[i] - pivot.get(i%3));
														}
													}
												}
												else
												{
													rv = null;
												}
											}
											else
											{
												rv = null;
											}
											meshGeometry.vertexPositions = rv;
										}else{
											// Without the high-accuracy option, positions are read
											// straight as floats and the pivot is not touched.
											meshGeometry.vertexPositions = fbxReader.readFloatArray(input, PROPERTY_COUNT);
										}
									}
								}
								break;

							case PolygonVertexIndex:
								{
									if (fbxReader.lastNodeType == Token.Model || fbxReader.lastNodeType == Token.Geometry)
									{
										MeshGeometry meshGeometry = fbxReader.currentGeometry();
										// As with vertices, the first index array per geometry is
										// kept and later ones are skipped.
										if (meshGeometry.polygonIndices == null)
										{
											meshGeometry.polygonIndices = fbxReader.readIntArray(input, PROPERTY_COUNT);
										}
									}
								}
								break;

							case Edges:
							case Visibility:
								if (fbxReader.lastNodeType != Token.Model)
								{
									final Token lastGeometryLayerSubStackToken = Token.Geometry;
								}
								break;

							case LayerElementColor:
							case LayerElementNormal:
							case LayerElementMaterial:
							case LayerElementTransparentUV:
							case LayerElementTexture:
							case LayerElementSmoothing:
							case LayerElementTransparentTextures:
								// Records up to the next object record are read as children of
								// this layer element; the data cases below check childType to
								// decide whether to accept them.
								fbxReader.childType = token;
								break;

							case Colors:
								{
									// Colors are accepted for the mesh in keepTransforms mode or
									// under a color layer element; otherwise they are stored for
									// the current shape when animations are read.
									if (fbxReader.keepTransforms || fbxReader.childType == Token.LayerElementColor)
									{
										if (fbxReader.lastNodeType == Token.Model || fbxReader.lastNodeType == Token.Geometry)
										{
											MeshGeometry meshGeometry = fbxReader.currentGeometry();
											if (meshGeometry.colors == null)
											{
												meshGeometry.colors = fbxReader.readFloatArray(input, PROPERTY_COUNT);
											}

										}
									}
									else if (fbxReader.readAnimations && fbxReader.childType == Token.Shape)
									{
										if (fbxReader.lastGeometryLayer().vertexColors == null)
											fbxReader.lastGeometryLayer().vertexColors = fbxReader.readFloatArray(input, PROPERTY_COUNT);
									}
								}
								break;

							case ColorIndex:
								{
									if (fbxReader.keepTransforms || fbxReader.childType == Token.LayerElementColor)
									{
										if (fbxReader.lastNodeType == Token.Model || fbxReader.lastNodeType == Token.Geometry)
										{
											MeshGeometry meshGeometry = fbxReader.currentGeometry();
											if (meshGeometry.colorIndices == null)
											{
												meshGeometry.colorIndices = fbxReader.readIntArray(input, PROPERTY_COUNT);
											}
										}
									}
								}
								break;

							case Normals:
								// With the normals option off, every Normals record is skipped,
								// including those of shapes.
								if (fbxReader.settings.options.isReaderFbxNormals())
								{
									if (fbxReader.keepTransforms || fbxReader.childType == Token.LayerElementNormal)
									{
										if (fbxReader.lastNodeType == Token.Model || fbxReader.lastNodeType == Token.Geometry)
										{
											final MeshGeometry meshGeometry = fbxReader.currentGeometry();
											if (meshGeometry.normals == null)
											{
												meshGeometry.normals = fbxReader.readFloatArray(input, PROPERTY_COUNT);
											}
										}
									}
									else if (fbxReader.readAnimations && fbxReader.childType == Token.Shape)
									{
										if (fbxReader.lastGeometryLayer().normals == null)
										{
											fbxReader.lastGeometryLayer().normals = fbxReader.readFloatArray(input, PROPERTY_COUNT);
										}
									}
								}
								break;

							case LayerElementUV:
								// the layer index selects the uv set
								if(PROPERTY_COUNT > 0)
								{
									// The first property is the UV layer index. It keys
									// textureNames, uvLayers, textureCoordIndices and the shape
									// uvByLayer maps until the next LayerElementUV record changes
									// it; without properties it defaults to 0.
									fbxReader.depth = (int)fbxReader.readProperty(input);
									fbxReader.childType = token;
								}
								else
								{
									fbxReader.depth = 0;
									fbxReader.childType = token;
								}

								break;

							case Name:
								{
									if (fbxReader.keepTransforms || fbxReader.childType == Token.LayerElementUV)
									{
										if (fbxReader.lastNodeType == Token.Model || fbxReader.lastNodeType == Token.Geometry)
										{
											MeshGeometry meshGeometry = fbxReader.currentGeometry();
											// One name per UV layer index; a later name for the
											// same index is skipped.
											if (!meshGeometry.textureNames.containsKey(fbxReader.depth))
											{
												meshGeometry.textureNames.put(fbxReader.depth, (String)fbxReader.readProperty(input));
											}
										}
									}
								}
								break;

							case UV:
							case TextureUV:
								{
									if (fbxReader.keepTransforms || fbxReader.childType == Token.LayerElementUV)
									{
									if (fbxReader.lastNodeType == Token.Model || fbxReader.lastNodeType == Token.Geometry)
										{

											MeshGeometry meshGeometry = fbxReader.currentGeometry();
											// Coordinates are stored per UV layer index and the
											// first array for an index is kept. Shape records
											// under Shape context go to the layer's own map
											// instead.
											if(!meshGeometry.uvLayers.containsKey(fbxReader.depth ))
											{
												meshGeometry.uvLayers.put(fbxReader.depth, fbxReader.readFloatArray(input, PROPERTY_COUNT));
											}
										}
									}
									else if (fbxReader.readAnimations && fbxReader.childType == Token.Shape)
									{
										if (	false == fbxReader.lastGeometryLayer().uvByLayer.containsKey(fbxReader.depth))
										{
											fbxReader.lastGeometryLayer().uvByLayer.put(fbxReader.depth, fbxReader.readFloatArray(input, PROPERTY_COUNT));
										}
									}
								}
								break;

							case UVIndex:
								{
									if (fbxReader.keepTransforms || fbxReader.childType == Token.LayerElementUV)
									{
										if (fbxReader.lastNodeType == Token.Model || fbxReader.lastNodeType == Token.Geometry)
										{
											MeshGeometry meshGeometry = fbxReader.currentGeometry();
											if (!meshGeometry.textureCoordIndices.containsKey(fbxReader.depth ))
											{
												meshGeometry.textureCoordIndices.put(fbxReader.depth, fbxReader.readIntArray(input, PROPERTY_COUNT));
											}
										}
									}
								}
								break;

							case Materials:
								{
									if (fbxReader.keepTransforms || fbxReader.childType == Token.LayerElementMaterial)
									{
										if (fbxReader.lastNodeType == Token.Model || fbxReader.lastNodeType == Token.Geometry)
										{
											MeshGeometry meshGeometry = fbxReader.currentGeometry();
											if (meshGeometry.materialIndices == null)
											{
												meshGeometry.materialIndices = fbxReader.readIntArray(input, PROPERTY_COUNT);
											}
										}
									}
								}
								break;

							case TextureId:
								{
									if (fbxReader.keepTransforms || fbxReader.childType == Token.LayerElementTexture)
									{
										if (fbxReader.lastNodeType == Token.Model || fbxReader.lastNodeType == Token.Geometry)
										{
											MeshGeometry meshGeometry = fbxReader.currentGeometry();
											int[] textureIds = fbxReader.readIntArray(input, PROPERTY_COUNT);
											// A later array of the same length only fills the
											// entries that are still negative. For example, an
											// existing [-1, 2] and a new [5, 7] give [5, 2]; an
											// array of a different length is read and dropped.
											if (meshGeometry.uvIndices == null)
											{
												meshGeometry.uvIndices = textureIds;
											}
											else if (textureIds.length == meshGeometry.uvIndices.length)
											{
												// fill the entries that are still unassigned
												for (int i = 0; i < textureIds.length; i++)
												{
													if (meshGeometry.uvIndices[i] < 0)
													{
														meshGeometry.uvIndices[i] = textureIds[i];
													}
												}
											}
										}
									}
								}
								break;

							case Smoothing:
								{
									if (fbxReader.keepTransforms || fbxReader.childType == Token.LayerElementSmoothing)
									{
										if (fbxReader.lastNodeType == Token.Model || fbxReader.lastNodeType == Token.Geometry)
										{
											MeshGeometry meshGeometry = fbxReader.currentGeometry();
											if (meshGeometry.smoothingGroups == null)
											{
												meshGeometry.smoothingGroups = fbxReader.readIntArray(input, PROPERTY_COUNT);
											}
										}
									}
								}
								break;

							case Children:
								// Each child id becomes a connection from the child to this node's
								// short name, with no joint name. The array size was already
								// checked against the property-list length.
								if (fbxReader.keepTransforms && fbxReader.lastNodeType == Token.Model)
								{
									ModelNode modelNode = fbxReader.lastModelNode();
									String[] childIds = new String[PROPERTY_COUNT];
									for (int i = 0; i < PROPERTY_COUNT; i++)
									{
										childIds[i] = (String)fbxReader.readProperty(input);
									}
									for (String childId : childIds)
									{
										ConnectionRecord connection = new ConnectionRecord(childId, modelNode.getShortName(), null);
										fbxReader.connections.add(connection);
									}
								}
								break;

							case Shape:
								if (fbxReader.readAnimations && (fbxReader.lastNodeType == Token.Model || fbxReader.lastNodeType == Token.Geometry))
								{
									// Opens a new layer on the current geometry and switches
									// childType to Shape, so the following Vertices, Normals,
									// Colors, UV and Indexes records fill this layer.
									fbxReader.currentGeometry().layers.add(new GeometryLayer());
									fbxReader.readPropertiesUntil(input, LIST_END_POSITION, fbxReader.lastGeometryLayer());
									fbxReader.childType = Token.Shape;
								}
								break;

							// BEGIN PRIMER SKELETAL ANIMATION

							case Deformer:
								// Unlike most object records this is not limited to the Objects
								// section. lastNodeType is set even when animations are off, so
								// later data records do not attach to an earlier object.
								fbxReader.lastNodeType = token;
								fbxReader.childType = Token.IGNORE;
								if (fbxReader.readAnimations)
								{
									fbxReader.clusters.add(new SkinCluster());
									fbxReader.readPropertiesUntil(input, LIST_END_POSITION, fbxReader.lastCluster());
								}
								break;

							case SubDeformer:
								fbxReader.lastNodeType = token;
								fbxReader.childType = Token.IGNORE;
								if (fbxReader.readAnimations)
								{
									fbxReader.clusters.add(new SkinCluster());
									fbxReader.readPropertiesUntil(input, LIST_END_POSITION, fbxReader.lastCluster());
								}
								break;

							case Indexes:
								if (fbxReader.readAnimations)
								{
									if (fbxReader.lastNodeType == Token.Deformer || fbxReader.lastNodeType == Token.SubDeformer)
									{
										// Deformer indexes go to the newest cluster, and shape
										// indexes go to the newest geometry layer, but only while
										// childType is still Shape.
										fbxReader.lastCluster().indexes = fbxReader.readIntArray(input, PROPERTY_COUNT);
									}
									else if ((fbxReader.lastNodeType == Token.Model || fbxReader.lastNodeType == Token.Geometry))
									{
										if (fbxReader.childType == Token.Shape)
										{
											fbxReader.lastGeometryLayer().indices = fbxReader.readIntArray(input, PROPERTY_COUNT);
										}
									}
								}
								break;

							case Weights:
								if (fbxReader.readAnimations)
								{
									// Weights, Transform and TransformLink always write to the
									// newest cluster, whatever lastNodeType is, so they rely on
									// coming after a Deformer or SubDeformer record.
									fbxReader.lastCluster().weights = fbxReader.readFloatArray(input, PROPERTY_COUNT);
								}
								break;

							case Transform:
								if (fbxReader.readAnimations)
								{
									fbxReader.lastCluster().transform = fbxReader.readMatrix(input, PROPERTY_COUNT);
								}
								break;

							case TransformLink:
								if (fbxReader.readAnimations)
								{
									fbxReader.lastCluster().transformLink = fbxReader.readMatrix(input, PROPERTY_COUNT);
								}
								break;

							// END PRIMER SKELETAL ANIMATION

							case Takes:
								// A Take record is only honoured inside this section, and
								// curve-node Model records only after a Take record.
								fbxReader.nodeType = Token.Takes;
								break;

							case Take:
								if (fbxReader.isNodeType(Token.Takes))
								{
									fbxReader.lastNodeType = token;
									fbxReader.childType = Token.IGNORE;
									if (fbxReader.readAnimations)
									{
										fbxReader.animStacks.add(new CurveNodeGroup());
										fbxReader.readPropertiesUntil(input, LIST_END_POSITION, fbxReader.lastCurveNodeGroup());
									}
								}
								break;

							case Channel:
								if (fbxReader.lastNodeType == Token.Take && fbxReader.readAnimations)
								{
									// The Channel record's properties fill a new key, which is
									// pushed onto the curve node's key stack before its slot is
									// chosen.
									CurveNode curveNode = fbxReader.lastCurveNode();
									if (curveNode != null)
									{
										CurveKey curveKey = new CurveKey();
										fbxReader.readPropertiesUntil(input, LIST_END_POSITION, curveKey);
										curveNode.keyStack.push(curveKey);

										int axisTypeOrdinal = -1;
										int i = curveNode.axisIndex();

										if (curveNode.keyStack.isEmpty() || i < 0)
										{
											axisTypeOrdinal = -1;
										}
										else
										{
											// The entry at size minus 2 minus axisIndex selects
											// the table row: "T" gives 0, "R" gives 1, "S" gives
											// 2, and anything else files the key nowhere. For
											// example, with size 3 and axis 0, entry 1 is read,
											// and an "R" there files the key under [1][0].
											String type = curveNode.keyStack.get((curveNode.keyStack.size()-2-i)).getShortName();
											if (type.equals("T")) axisTypeOrdinal = 0;
											else if (type.equals("R")) axisTypeOrdinal = 1;
											else if (type.equals("S")) axisTypeOrdinal = 2;
											else axisTypeOrdinal = -1;
										}

										i = curveNode.axisIndex();
										if (axisTypeOrdinal >= 0 && i >= 0)
										{
											// Each row and axis slot may be filled only once; a
											// second key for the same slot throws.
											if (curveNode.curveKeys[axisTypeOrdinal][i] != null) throw new RuntimeException();
											curveNode.curveKeys[axisTypeOrdinal][i] = curveKey;
										}
									}
								}
								break;

							case Default:
								if (fbxReader.lastNodeType == Token.Take && fbxReader.readAnimations)
								{
									CurveKey curveKey = fbxReader.currentKey();
									// Default, KeyCount and Key only apply while the current key
									// belongs to the newest curve node; otherwise they are
									// skipped.
									if (curveKey != null && fbxReader.lastCurveNode().containsCurveKey(curveKey))
									{
										curveKey.value = (float) ((Double)fbxReader.readProperty(input)).doubleValue();
									}
								}
								break;

							case KeyCount:
								if (fbxReader.lastNodeType == Token.Take && fbxReader.readAnimations)
								{
									CurveKey curveKey = fbxReader.currentKey();
									if (curveKey != null && fbxReader.lastCurveNode().containsCurveKey(curveKey))
									{
										// The count is kept in keyIndex and used as the array size
										// by the Key record that follows.
										curveKey.keyIndex = (Integer)fbxReader.readProperty(input);
									}
								}
								break;

							case Key:
								if (fbxReader.lastNodeType == Token.Take && fbxReader.readAnimations)
								{
									CurveKey curveKey = fbxReader.currentKey();
									if (curveKey != null && fbxReader.lastCurveNode().containsCurveKey(curveKey))
									{

										// The arrays are sized from the count read earlier, so
										// each key must fit in at least two bytes of what is left
										// of the property list. For example, 100 keys with 150
										// bytes left needs 200 and throws.
										final int KEY_COUNT = curveKey.keyIndex;
										// every key takes at least two bytes of the property list
										if (KEY_COUNT < 0 || (long)KEY_COUNT * 2L > (long)LIST_END_POSITION - fbxReader.bytesRead)
										{
											throw new IOException("Invalid key count: " + KEY_COUNT);
										}
										CurveData curveData = new CurveData();
										curveData.times  = new long[KEY_COUNT];
										curveData.values = new float[KEY_COUNT];
										curveKey.curveData = curveData;
										// The loop also stops at the list end, so entries it does
										// not reach stay zero; each pair is read as a long time
										// and a Double value.
										for (int i = 0; LIST_END_POSITION > fbxReader.bytesRead && i < KEY_COUNT ;i++ )
										{
											Long time = fbxReader.readLongValue(input);
											Double value = (Double)fbxReader.readProperty(input);

											curveData.times[i] = time;
											curveData.values[i] = value.floatValue();
										}
									}
								}
								break;

							// BEGIN MATERIALS

							case Material:
								if (fbxReader.isNodeType(Token.Objects))
								{
									fbxReader.lastNodeType = token;
									fbxReader.childType = Token.IGNORE;
									fbxReader.materials.add(new MaterialData());
									fbxReader.readPropertiesUntil(input, LIST_END_POSITION, fbxReader.lastMaterial());
								}
								break;

							case Video:
								if (fbxReader.isNodeType(Token.Objects))
								{
									fbxReader.lastNodeType = token;
									fbxReader.childType = Token.IGNORE;
									fbxReader.embeddedTextures.add(new EmbeddedTexture());
									fbxReader.readPropertiesUntil(input, LIST_END_POSITION, fbxReader.lastEmbeddedTexture());
								}
								break;

							case Texture:
								if (fbxReader.isNodeType(Token.Objects))
								{
									fbxReader.lastNodeType = token;
									fbxReader.childType = Token.IGNORE;
									fbxReader.textures.add(new MaterialTexture());
									fbxReader.readPropertiesUntil(input, LIST_END_POSITION, fbxReader.lastTexture());
								}
								break;

							case FileName:
								// FileName names a Texture's file and Filename a Video's;
								// RelativeFilename below gives the fallback name for either.
								if (fbxReader.lastNodeType == Token.Texture)
								{
									fbxReader.lastTexture().primaryName = (String)fbxReader.readProperty(input);
								}
								break;

							case Filename:
								if (fbxReader.lastNodeType == Token.Video)
								{
									fbxReader.lastEmbeddedTexture().primaryName = (String)fbxReader.readProperty(input);
								}
								break;

							case RelativeFilename:
								if (fbxReader.lastNodeType == Token.Texture)
								{
									fbxReader.lastTexture().fallbackName = (String)fbxReader.readProperty(input);
								}
								else if (fbxReader.lastNodeType == Token.Video)
								{
									fbxReader.lastEmbeddedTexture().fallbackName = (String)fbxReader.readProperty(input);
								}
								break;

							// END MATERIALS

							case Relations:
								fbxReader.nodeType = Token.Relations;
								break;

							case Connections:
								fbxReader.nodeType = Token.Connections;
								break;

							case C:
							case Connect:
								if (fbxReader.isNodeType(Token.Connections))
								{
									fbxReader.lastNodeType = token;
									fbxReader.childType = Token.IGNORE;
									ConnectionRecord connection = null;
									// lastNodeType was just set to this token, so this test tells
									// the two record forms apart. Connect carries string ids,
									// while C carries long ids that are turned into decimal
									// strings.
									if (fbxReader.lastNodeType == Token.Connect)
									{
										fbxReader.readProperty(input); // connection type
										String drivedObjectId = (String)fbxReader.readProperty(input);
										String referencedObjectId = (String)fbxReader.readProperty(input);
										// A fourth property, when present, is read as the joint
										// name; the first property, the connection type, is read
										// and dropped.
										String jointName = PROPERTY_COUNT > 3 ? (String)fbxReader.readProperty(input) : null;
										connection = new ConnectionRecord(drivedObjectId, referencedObjectId, jointName);
									}
									else if (fbxReader.lastNodeType == Token.C)
									{
										fbxReader.readProperty(input); // connection type
										String drivedObjectId = ((Long)fbxReader.readProperty(input)).toString();
										String referencedObjectId = ((Long)fbxReader.readProperty(input)).toString();
										String jointName = PROPERTY_COUNT > 3 ? (String)fbxReader.readProperty(input) : null;
										connection = new ConnectionRecord(drivedObjectId, referencedObjectId, jointName);
									}

									if (connection != null) fbxReader.connections.add(connection);
								}
								break;

							case AnimationStack:
								// AnimationStack, AnimationLayer, AnimationCurveNode and
								// AnimationCurve each start a new entry in their own list, and
								// KeyTime and KeyValueFloat fill the newest curve data.
								fbxReader.lastNodeType = token;
								fbxReader.childType = Token.IGNORE;
								if (fbxReader.readAnimations)
								{
									fbxReader.animLayers.add(new AnimLayer());
									fbxReader.readPropertiesUntil(input, LIST_END_POSITION, fbxReader.animLayers.get(fbxReader.animLayers.size()-1));
								}
								break;

							case AnimationLayer:
								fbxReader.lastNodeType = token;
								fbxReader.childType = Token.IGNORE;
								if (fbxReader.readAnimations)
								{
									fbxReader.curveBundles.add(new ChannelBundle());
									fbxReader.readPropertiesUntil(input, LIST_END_POSITION, fbxReader.curveBundles.get(fbxReader.curveBundles.size()-1));
								}
								break;

							case AnimationCurveNode:
								fbxReader.lastNodeType = token;
								fbxReader.childType = Token.IGNORE;
								if (fbxReader.readAnimations)
								{
									fbxReader.curveChannels.add(new CurveChannel());
									fbxReader.readPropertiesUntil(input, LIST_END_POSITION, fbxReader.curveChannels.get(fbxReader.curveChannels.size()-1));
								}
								break;

							case AnimationCurve:
								fbxReader.lastNodeType = token;
								fbxReader.childType = Token.IGNORE;
								if (fbxReader.readAnimations)
								{
									fbxReader.curveDatas.add(new CurveData());
									fbxReader.readPropertiesUntil(input, LIST_END_POSITION, fbxReader.lastCurveData());
								}
								break;

							case KeyTime:
								if (fbxReader.readAnimations)
								{
									fbxReader.lastCurveData().times = fbxReader.readLongArray(input, PROPERTY_COUNT);
								}
								break;

							case KeyValueFloat:
								if (fbxReader.readAnimations)
								{
									fbxReader.lastCurveData().values = fbxReader.readFloatArray(input, PROPERTY_COUNT);
								}
								break;

							case SceneInfo:
								// SceneInfo adds no entry, but changing lastNodeType stops its P
								// records from being applied to the previous model or material.
								if (fbxReader.isNodeType(Token.Objects))
								{
									fbxReader.lastNodeType = token;
									fbxReader.childType = Token.IGNORE;
								}
								break;

							case Content:
								if (fbxReader.lastNodeType == Token.Video && PROPERTY_COUNT > 0)
								{
									// Only taken when there is at least one property; the raw
									// bytes of the embedded file are kept on the newest embedded
									// texture.
									fbxReader.lastEmbeddedTexture().content = (byte[])fbxReader.readProperty(input);
								}
								break;

							default:
								break;
						}

						// skip whatever is left of the node
						if (NODE_END_POSITION > fbxReader.bytesRead)
						{
							// Handlers may read only part of the properties, or none at all;
							// skipping to the list end puts the stream at the next record header.
							// The counter is advanced by the requested amount, not by what skip
							// reports.
							int r = NODE_END_POSITION-fbxReader.bytesRead;
							input.skip(r);
							fbxReader.bytesRead += r;
						}

					}
					// Any record that is not the end marker keeps the loop going, including
					// empty-name and unknown records.
					more = true;
				}

			} while (more);
		}
		finally
		{

			// The input is closed on both normal completion and failure, before any model building
			// begins.
			input.close();
		}

		// Only now are the collected lists, connections and curves turned into the model, since
		// connections may refer to objects that appear later in the file.
		fbxReader.buildModel(model);

		// Let the settings finish the model
		readerSettings.postProcess(model);
	}

}
