/*
 * Parses a DXF drawing, text or binary, into a tree of entity objects and turns that tree into
 * shape groups of a Drawing. A DxfReader holds the stream and the current group code. readEntities
 * on a DxfDocument reads each code and hands it to readGroup, which subclasses override to keep
 * the codes they understand, passing the rest up to DxfEntity. Code 0 starts a new entity: it is
 * made from its type name, kept as a child when it is a known kind, and left to read its own
 * groups. With document and palette set, populateDrawing walks the ENTITIES section, expands
 * INSERT references from the BLOCKS section, and lets each entity's toShapes colour and add its
 * shape.
 */
package app.render;

import com.ixledex.drawing.AbstractShape;
import com.ixledex.drawing.Arc;
import com.ixledex.drawing.Circle;
import com.ixledex.drawing.Drawing;
import com.ixledex.drawing.Ellipse;
import com.ixledex.drawing.LineStrip;
import com.ixledex.drawing.Lines;
import com.ixledex.drawing.Points;
import com.ixledex.drawing.ShapeGroup;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public final class DxfLoader {

	/**
	 * Reads one group value at a time and is shared by every entity parsed from the stream, so the
	 * mode and the last code carry from parent to child. Neither binaryReader nor textReader
	 * exists until the first readEntities call clears firstRead and picks the mode.
	 */
	public static final class DxfReader {
		final InputStream                   input;
		/**
		 * Code of the group being read; readEntities sets it before each readGroup call, and
		 * readValue uses it to pick the value's type.
		 */
		int                                 code;
		/**
		 * value, intValue and stringValue are each overwritten only by a read of their own type,
		 * so a getter whose type differs from the code's returns an older value; e.g. readInt on
		 * code 10 parses a double into value and returns the previous intValue.
		 */
		private float                       value;
		private int                         intValue;
		private String                      stringValue;
		ByteInputStream                     binaryReader;
		BufferedReader                      textReader;
		boolean                             binary;
		boolean                             eof;
		/**
		 * Strings are decoded as windows-1252 in both modes.
		 */
		final Charset                       charset = Charset.forName("windows-1252");
		boolean                             firstRead;
		
		public DxfReader (InputStream input)
		{
			this.input = input;
			this.firstRead = true;
		}
		
		/**
		 * Both ends are inclusive.
		 */
		private boolean inRange (int min, int max)
		{
			return this.code >= min && this.code <= max;
		}
		
		/**
		 * Each getter consumes the current code's value through readValue, then returns the field
		 * of its own type.
		 */
		public final float readFloat () throws IOException
		{
			this.readValue();
			return this.value;
		}

		public final int readInt () throws IOException
		{
			this.readValue();
			return this.intValue;
		}

		public final String readString () throws IOException
		{
			this.readValue();
			return this.stringValue;
		}
	
		/**
		 * Consumes exactly one value for the current code, its width and type chosen by the code's
		 * range; in text mode every value is one line whatever its type.
		 */
		final void readValue () throws IOException
		{
			// Codes 290–299: one byte in binary, an integer line in text; read only to advance the
			// stream, nothing is stored.
			if (this.inRange(0x122, 0x12B))
			{
				if (this.binary)
				{
					this.binaryReader.readByte();
				}
				else
				{
					ParserUtils.parseInt(this.textReader.readLine().trim());
				}
			}
			else if (this.inRange(0x3C, 0x4F) || this.inRange(0xAA, 0xB3) || this.inRange(0x10E, 0x121) || this.inRange(0x172, 0x185) || this.inRange(0x190, 0x199) || this.inRange(0x424, 0x42E))
			{
				// Codes 60–79, 170–179, 270–289, 370–389, 400–409 and 1060–1070: a 16-bit value in
				// binary, a parsed line in text, both stored in intValue.
				if (this.binary)
				{
					this.intValue = this.binaryReader.readShort();
				}
				else
				{
					this.intValue = ParserUtils.parseInt(this.textReader.readLine().trim());
				}
			}
			else if (this.inRange(0x5A, 0x63) || this.inRange(0x1A4, 0x1AD) || this.inRange(0x1B8, 0x1C1) || this.inRange(0x42F, 0x42F)
					|| this.inRange(0x1C2, 0x1CB))
			{
				// Codes 90–99, 420–429, 440–459 and 1071: a 32-bit value in binary.
				if (this.binary)
				{
					this.intValue = this.binaryReader.readInt();
				}
				else
				{
					this.intValue = ParserUtils.parseInt(this.textReader.readLine().trim());
				}
			}
			else if (this.inRange(0xA0, 0xA9))
			{
				// Codes 160–169: a 64-bit value, consumed and dropped.
				if (this.binary)
				{
					this.binaryReader.readLong();
				}
				else
				{
					ParserUtils.parseLong(this.textReader.readLine().trim());
				}
			}
			else if (this.inRange(0xA, 0x3B) || this.inRange(0x6E, 0x95) || this.inRange(0xD2, 0xEF) || this.inRange(0x1CC, 0x1D5) || this.inRange(0x3F2, 0x423))
			{
				// Codes 10–59, 110–149, 210–239, 460–469 and 1010–1059: doubles, narrowed to
				// float, so precision beyond float is lost.
				if (this.binary)
				{
					this.value = (float)this.binaryReader.readDouble();
				}
				else
				{
					this.value = (float)ParserUtils.parseDouble(this.textReader.readLine().trim());
				}
			}
			else if (this.inRange(0x00, 0x09) || this.inRange(0x64, 0x66) || this.inRange(0x69, 0x69) || this.inRange(0x12C, 0x135) || this.inRange(0x140, 0x171)
					|| this.inRange(0x186, 0x18F) || this.inRange(0x19A, 0x1A3) || this.inRange(0x1AE, 0x1B7) || this.inRange(0x1D6, 0x1E1) || this.inRange(0x3E7, 0x3EB) || this.inRange(0x3ED, 0x3F1))
			{
				// Codes 0–9, 100–102, 105, 300–309, 320–369, 390–399, 410–419, 430–439, 470–481,
				// 999–1003 and 1005–1009 are strings; text mode trims the line, dropping leading
				// and trailing spaces.
				if (this.binary)
				{
					this.stringValue = this.binaryReader.readStringNullTerminatedVarLength(2050, this.charset);
				}
				else
				{
					this.stringValue = this.textReader.readLine().trim();
				}
			}
			else if (this.inRange(0x136, 0x13F) || this.inRange(0x3EC, 0x3EC))
			{
				// Codes 310–319 and 1004: in binary a length byte precedes the data; text keeps
				// the line as a string.
				if (this.binary)
				{
					final int length = this.binaryReader.readByte();
					this.stringValue = this.binaryReader.readString(length);
				}
				else
				{
					this.stringValue = this.textReader.readLine().trim();
				}
			}
			else
			{
				// For any other code binary mode cannot know the value's width and stops; text
				// mode skips the line, so unknown codes are tolerated only in text files.
				if (this.binary)
				{
					throw new UnsupportedOperationException("Dxf code not supported:" + this.code);
				}
				this.textReader.readLine();
			}
		}
	}

	/**
	 * Base of every parsed node, holding the layer, visibility, colour and child list. A bare
	 * DxfEntity stands for a record whose groups are read to keep the stream aligned but not kept.
	 */
	public static class DxfEntity 
	{
		/**
		 * Filled in file order; bare DxfEntity instances are never added.
		 */
		public final Array<DxfEntity>       children = new Array<DxfEntity>();
		public boolean                      visible = true;
		public String                       layerName;
		/**
		 * 256 takes the colour from the layer, 0 from the enclosing insert, 1–255 from the
		 * palette; see resolveColor and addShape.
		 */
		public int                          colorIndex = 256;
		/**
		 * When true, a code 0 group opens child entities instead of ending this one; DxfDocument
		 * sets it, and code 66 does for INSERT and POLYLINE.
		 */
		boolean                             entitiesFollow;
		/**
		 * Set when an end marker closes this container or a leaf meets the next code 0; stops
		 * readEntities.
		 */
		private boolean                     endReached;
		/**
		 * Cleared only when a leaf meets code 0, so readEntities returns false and the parent
		 * reads that code's type name.
		 */
		private boolean       keepReading = true;
		
		private DxfEntity ()
		{
		}
		
		/**
		 * Types without their own override, such as VertexEntity, LayerEntity and InsertEntity,
		 * throw here if rendered; populateDrawing never passes an InsertEntity to it.
		 */
		public ShapeGroup toShapes (ShapeGroup currentGroup, DxfEntity document, InsertEntity insert, Color4[] palette)
		{
			throw new IllegalStateException();
		}
		
		/**
		 * The layers of the drawing's LAYER table; none when it has no TABLES section or no LAYER table.
		 */
		static final Array<LayerEntity> layersOf (DxfEntity document)
		{
			final DxfEntity tables = document.findTable("SECTION", "TABLES");
			final DxfEntity layerTable = tables == null ? null : tables.findTable("TABLE", "LAYER");
			return layerTable == null ? new Array<LayerEntity>() : layerTable.childrenOfType(LayerEntity.class);
		}
		
		/**
		 * Returns null when hidden or the index is negative. Index 256 with a layer name takes the
		 * colour of the first layer of that name, or null if none matches; other indices read the
		 * palette, e.g. 3 gives palette[3]. Index 256 without a layer name reads palette[256], so
		 * that case needs a palette of at least 257 entries.
		 */
		public final Color4 resolveColor (DxfEntity document, Color4[] palette)
		{
			if (this.visible && this.colorIndex >= 0)
			{
				if (this.colorIndex == 256 && this.layerName != null)
				{
					final Array<LayerEntity> layers = layersOf(document);
					for (LayerEntity layer : layers)
					{
						if (this.layerName.equals(layer.name))
						{
							return layer.resolveColor(document, palette);
						}
					}
					return null;
				}
				return palette[this.colorIndex];
			}
			return null;
		}
		
		/**
		 * Keeps order; the unchecked cast holds because of the isAssignableFrom test.
		 */
		public final <T extends DxfEntity> Array<T> childrenOfType (Class<T> type)
		{
			final Array<T> result = new Array<T>();
			for (DxfEntity child : this.children)
			{
				if (type.isAssignableFrom(child.getClass()))
				{
					result.add((T)child);
				}
			}
			return result;
		}
	
		/**
		 * Searches direct children only, by record kind and code 2 name, so a TABLE is found
		 * through its section: document.findTable("SECTION", "TABLES"), then findTable("TABLE",
		 * "LAYER"). Null if none matches.
		 */
		public final DxfEntity findTable (String type, String value)
		{
			for (DxfEntity child : this.children)
			{
				if (!(child instanceof GenericEntity))
				{
					continue;
				}
				final GenericEntity table = (GenericEntity) child;
				if (type.equals(table.type) && value.equals(table.value))
				{
					return table;
				}
			}
			return null;
		}

		/**
		 * Handles one group whose code is already in reader.code; subclasses catch their own codes
		 * first and pass the rest here.
		 */
		public void readGroup (DxfReader reader) throws IOException
		{
			DxfEntity entity = null;
			switch (reader.code)
			{
				case 0:
					// Each pass reads one child. Its type name is the value of a code 0 group
					// whose code was consumed by the caller for the first child, or by the
					// previous leaf child when it stopped.
					while (true)
					{
						entity = null;
						if (this.entitiesFollow)
						{
							final String entityType = reader.readString();
							switch (entityType)
							{
								case "POINT":
									entity = new DxfLoader.PointEntity();
									break;
								case "LINE":
									entity = new DxfLoader.LineEntity();
									break;
								case "LWPOLYLINE":
									entity = new DxfLoader.LwPolylineEntity();
									break;
								case "ELLIPSE":
									entity = new DxfLoader.EllipseEntity();
									break;
	                            case "ARC":
	                            	entity = new DxfLoader.ArcEntity();
	                            break;
								case "POLYLINE":
									entity = new DxfLoader.PolylineEntity();
									break;
								case "VERTEX":
									entity = new DxfLoader.VertexEntity();
									break;
								case "CIRCLE":
									entity = new DxfLoader.CircleEntity();
									break;
								case "MLINE":
	                                entity = new MlineEntity();
	                            break;
								case "TEXT":
	                                entity = new TextEntity();
	                            break;
								case "MTEXT":
	                                entity = new MTextEntity();
	                            break;
								case "LAYER":
	                                entity = new LayerEntity();
	                            break;
								case "INSERT":
									entity = new DxfLoader.InsertEntity();
									break;
								// End markers close this container; any groups of the marker
								// itself are left for the enclosing entity's loop to read.
								case "ENDSEC":
								case "ENDBLK":
								case "ENDTAB":
									break;
								// The shared eof flag stops every readEntities loop up the chain;
								// the bare entity returns at once.
								case "EOF":
									reader.eof = true;
									entity = new DxfLoader.DxfEntity();
									break;
		                        case "SECTION":
		                        case "BLOCK":
		                        case "TABLE":
		                            // These records become containers named by their later code 2
		                            // group.
		                            entity = new DxfLoader.GenericEntity(entityType);
		                        break;
		                        case "SEQEND":
		                            // read the sequence end's own groups without keeping it as a child
		                            if (this instanceof DxfDocument)
		                            {
		                                entity = new DxfLoader.DxfEntity();
		                            }
		                            break;
								// Unknown types are read through a bare entity so the stream stays
								// aligned, then dropped.
								default:
									entity = new DxfLoader.DxfEntity();
									break;
							}
							// null comes from an end marker, or from SEQEND inside a non-document
							// container such as a POLYLINE or INSERT; either ends this container's
							// children.
							if (entity == null)
							{
								this.endReached = true;
								return;
							}
							else if (entity.getClass() != DxfLoader.DxfEntity.class)
							{
								this.children.add(entity);
							}
							// false means the child was a leaf that stopped at the next code 0, so
							// loop to read its type name; true means it ended with a marker or
							// EOF, so return and let the enclosing readEntities read the next
							// code.
							if (entity.readEntities(reader))
							{
								break;
							}
						}
						else
						{
							// A leaf's code 0 belongs to the next sibling; its value is left
							// unread for the parent.
							this.endReached = true;
							this.keepReading = false;
							break;
						}
					}
					return;
				case 8:
					this.layerName = reader.readString();
					break;
				case 60:
					// 0 means visible; any other value hides the entity.
					this.visible = reader.readInt() == 0;
					break;
				case 62:
					this.colorIndex = reader.readInt();
					break;
				case 67:
					reader.readInt();
					break;
				default:
					// Unhandled codes are consumed so the next read starts at a code.
					reader.readValue();
					break;
			}
		}
		
		
        /**
         * Reads groups until EOF or this entity's end. Returns false only when a leaf stopped at a
         * code 0 whose type name the caller must still read, true otherwise.
         */
        public final boolean readEntities(DxfReader reader) throws IOException
        {
            while (!reader.eof && !this.endReached)
            {
                if (reader.firstRead)
                {
                    // the first byte tells a binary DXF from a text one
                    reader.firstRead = false;
                    final byte firstByte = (byte) reader.input.read();
                    // Only the first byte of the binary sentinel is compared; any other first byte
                    // selects text mode.
                    if (firstByte == "AutoCAD Binary DXF\r\n\u001a\0".getBytes()[0])
                    {
                        reader.binary = true;
                    }
                    // The byte came from the raw stream before any wrapper existed, so it is put
                    // back in front of what follows: the rest of the header in binary, the first
                    // code line in text.
                    final String firstChar = new String(new byte[] {firstByte}, reader.charset);
                    if (reader.binary)
                    {
                        reader.binaryReader = new ByteInputStream(reader.input, ByteOrder.LITTLE_ENDIAN, false);
                        // 1 + 21 bytes make the 22-character sentinel; a mismatch aborts with
                        // IOException.
                        final String header = firstChar + reader.binaryReader.readString(21);
                        if (!header.equals("AutoCAD Binary DXF\r\n\u001a\0"))
                        {
                            throw new IOException("Invalid binary DXF header");
                        }
                    }
                    else
                    {
                        reader.textReader = new BufferedReader(new InputStreamReader(reader.input, reader.charset));
                    }
                    if (reader.binary)
                    {
                        final int val = reader.binaryReader.readShort();
                        // Masking keeps the low 16 bits, so the code is never negative; a raw -1
                        // becomes 65535.
                        reader.code = val & 0xFFFF;
                    }
                    else
                    {
                        // E.g. a first line of "  0": firstChar is a space, readLine gives " 0",
                        // and trimming gives code 0.
                        reader.code = ParserUtils.parseInt((firstChar + reader.textReader.readLine()).trim());
                    }
                    this.readGroup(reader);
                    if (!this.keepReading)
                    {
                        return false;
                    }
                }
                else
                {
                    if (reader.binary)
                    {
                        final int val = reader.binaryReader.readShort();
                        reader.code = val & 0xFFFF;
                    }
                    else
                    {
                        reader.code = ParserUtils.parseInt(reader.textReader.readLine().trim());
                    }
                    this.readGroup(reader);
                    if (!this.keepReading)
                    {
                        return false;
                    }
                }
            }
            return true;
        }
	}
	
	/**
	 * Container for SECTION, BLOCK and TABLE records: entitiesFollow inherited from DxfDocument
	 * makes its code 0 groups open children, and value holds the name findTable matches.
	 */
	static final class GenericEntity extends DxfDocument
	{
		public final String type;
		public String       value;
		
		public GenericEntity (String type)
		{
			this.type = type;
		}
		
		@Override
		public final void readGroup (DxfReader reader) throws IOException
		{
			switch (reader.code)
			{
				case 2:
					this.value = reader.readString();
					break;
				default:
					super.readGroup(reader);
					break;
			}
		}
	}
	
	/**
	 * Root of the tree. Being a DxfDocument also makes SEQEND read as a dropped record rather than
	 * ending it.
	 */
	public static class DxfDocument extends DxfEntity
	{
		
		public DxfDocument ()
		{
			this.entitiesFollow = true;
		}
	}
	
	/**
	 * Base for entities that draw something; addShape picks the colour and decides whether the
	 * shape is kept.
	 */
	static class ShapeEntity extends DxfEntity
	{
        /**
         * Index 0 with an insert takes the insert's colour, 1–255 the palette, 256 the layer's;
         * anything else, including 0 outside an insert, gives no colour and the shape is dropped.
         * The passed group is always returned, so callers spot new groups by identity. E.g. index
         * 256 inside a block inserted on layer "B" uses layer "B" whatever the entity's own layer.
         */
        public final ShapeGroup addShape (final ShapeGroup group, AbstractShape shape, DxfEntity document, InsertEntity insert, Color4[] palette)
        {
            String effectiveLayer = this.layerName;
            if (insert != null)
            {
                effectiveLayer = insert.layerName;
            }
            final Color4 color;
            if (this.colorIndex == 0 && insert != null)
            {
                color = insert.resolveColor(document, palette);
            }
            else if (this.colorIndex > 0 && this.colorIndex <= 0xFF)
            {
                color = palette[this.colorIndex];
            }
            else if (this.colorIndex == 256 && effectiveLayer != null)
            {
                Color4 resolvedColor = null;
                final Array<LayerEntity> layers = layersOf(document);
                for (LayerEntity layer : layers)
                {
                    if (effectiveLayer.equals(layer.name))
                    {
                        resolvedColor = layer.resolveColor(document, palette);
                        break;
                    }
                }
                color = resolvedColor;
            }
            else
            {
                color = null;
            }
            // Hidden or uncoloured shapes are skipped.
            if (this.visible && color != null)
            {
                shape.setColor(color);
                group.addShape(shape);
            }
            return group;
        }
	}
	
	/**
	 * Centre from codes 10/20/30, radius from code 40.
	 */
	static class CircleEntity extends ShapeEntity
	{
		public float                     radius;
		public final Vec3 center = new Vec3();
		
		@Override
		public ShapeGroup toShapes (final ShapeGroup group, DxfEntity document, InsertEntity insert, Color4[] palette)
		{
			return addShape(group, new Circle(this.center, this.radius), document, insert, palette);
		}
		
		@Override
		public void readGroup (DxfReader reader) throws IOException
		{
			switch (reader.code)
			{
				case 10:
					this.center.x = reader.readFloat();
					break;
				case 20:
					this.center.y = reader.readFloat();
					break;
				case 30:
					this.center.z = reader.readFloat();
					break;
				case 40:
					this.radius = reader.readFloat();
					break;
				default:
					super.readGroup(reader);
					break;
			}
		}
	}

	/**
	 * Reuses the circle's centre and radius parsing. Angles come in degrees and go to Arc in
	 * radians; without codes 50 and 51 the 0 and 360 defaults give a full circle.
	 */
	static final class ArcEntity extends CircleEntity
	{
		private float startAngle = 0.0F;
		private float endAngle   = 360.0F;
		
		@Override
		public final ShapeGroup toShapes (final ShapeGroup group, DxfEntity document, InsertEntity insert, Color4[] palette)
		{
			return addShape(group, new Arc(this.center, this.radius, MathFunc.toRadians(this.startAngle), MathFunc.toRadians(this.endAngle)),
					document, insert, palette);
		}
		
		@Override
		public final void readGroup (DxfReader reader) throws IOException
		{
			switch (reader.code)
			{
				case 50:
					this.startAngle = reader.readFloat();
					break;
				case 51:
					this.endAngle = reader.readFloat();
					break;
				default:
					super.readGroup(reader);
					break;
			}
		}
	}
	
	
	static final class EllipseEntity extends ShapeEntity
	{
		/**
		 * Stays 0 without code 40, giving a minor radius of 0.
		 */
		private float     ratio;
		private Vec3 center = new Vec3();
		private Vec3 majorAxis = new Vec3();
		// start and end parameters are in radians
		private float     startAngle = 0.0F;
		private float     endAngle = MathFunc.PI * 2;
		
		@Override
		public final ShapeGroup toShapes (ShapeGroup currentGroup, DxfEntity document, InsertEntity insert, Color4[] palette)
		{
			// The major axis is a vector from the centre; e.g. (3, 4, 0) with ratio 0.5 gives a =
			// 5 and b = 2.5.
			final float a = majorAxis.magnitude();
			final float b = a * this.ratio;
			
			Vec3 center = this.center;
			// When the axis is off X, the ellipse is drawn axis-aligned in a new group whose
			// transform rotates by this angle about Z and moves to the centre, which is why the
			// centre given to Ellipse becomes zero.
			final float angle = Vec3.AXIS_X.angleOriented(this.majorAxis, Vec3.AXIS_Z);
			if (angle != 0.0F)
			{
				// rotates around the ellipse's centre
				final Transform tl = new Transform();
				tl.setRotation(new Quat().setAxisAngle(Vec3.AXIS_Z, angle));
				tl.setPosition(center);
				center = Vec3.ZERO;
				// An existing group transform, such as an insert's, is combined with the local one
				// so the insert's placement is kept.
				if (currentGroup.getTransform() != null)
				{
					tl.multiply(currentGroup.getTransform(), tl);
				}

				// Returning a different group makes populateDrawing add it separately.
				currentGroup = new ShapeGroup();
				currentGroup.setTransform(tl);
			}
			return addShape(currentGroup, new Ellipse(center, a, b, this.startAngle, this.endAngle),
					document, insert, palette);
		}
		
		@Override
		public final void readGroup (DxfReader reader) throws IOException
		{
			switch (reader.code)
			{
				case 10:
					this.center.x = reader.readFloat();
					break;
				case 20:
					this.center.y = reader.readFloat();
					break;
				case 30:
					this.center.z = reader.readFloat();
					break;
				case 11:
					this.majorAxis.x = reader.readFloat();
					break;
				case 21:
					this.majorAxis.y = reader.readFloat();
					break;
				case 31:
					this.majorAxis.z = reader.readFloat();
					break;
				case 40:
					this.ratio = reader.readFloat();
					break;
				case 41:
					this.startAngle = reader.readFloat();
					break;
				case 42:
					this.endAngle = reader.readFloat();
					break;
				default:
					super.readGroup(reader);
					break;
			}
		}
	}
	
	
	/**
	 * Block reference: name from code 2, insertion point, per-axis scale and rotation in degrees.
	 * populateDrawing expands it instead of calling toShapes.
	 */
	static final class InsertEntity extends DxfEntity
	{
		public String     blockName;
		public Vec3 position = new Vec3();
		public Vec3 scale = new Vec3().setUnit();
		public float      rotation;

		@Override
		public final void readGroup (DxfReader reader) throws IOException
		{
			switch (reader.code)
			{
				case 2:
					this.blockName = reader.readString();
					break;
				case 10:
					this.position.x = reader.readFloat();
					break;
				case 20:
					this.position.y = reader.readFloat();
					break;
				case 30:
					this.position.z = reader.readFloat();
					break;
				case 41:
					this.scale.x = reader.readFloat();
					break;
				case 42:
					this.scale.y = reader.readFloat();
					break;
				case 43:
					this.scale.z = reader.readFloat();
					break;
				case 50:
					this.rotation = reader.readFloat();
					break;
				case 66:
					// With 1 the following code 0 records become children until SEQEND, which ends
					// it because it is not a DxfDocument; record types without a case, such as
					// attribute records, are read and dropped.
					this.entitiesFollow = reader.readInt() == 1;
					break;
				default:
					super.readGroup(reader);
					break;
			}
		}
	}

	/**
	 * LAYER table entry; code 2 is its name, and its colour comes from the inherited code 62
	 * through resolveColor.
	 */
	static final class LayerEntity extends DxfEntity
	{
		public String name;
		
		@Override
		public final void readGroup (DxfReader reader) throws IOException
		{
			switch (reader.code)
			{
				case 2:
					this.name = reader.readString();
					break;
				default:
					super.readGroup(reader);
					break;
			}
		}
	}
	
	/**
	 * Start point from codes 10/20/30, end point from 11/21/31.
	 */
	static final class LineEntity extends ShapeEntity
	{
		private Vec3Array points = new Vec3Array(2);
		
		@Override
		public final ShapeGroup toShapes (final ShapeGroup group, DxfEntity document, InsertEntity insert, Color4[] palette)
		{
			return addShape(group, new Lines(this.points), document, insert, palette);
		}
		
		@Override
		public final void readGroup (DxfReader reader) throws IOException
		{
			switch (reader.code)
			{
				case 0xA:
					this.points.setX(0, reader.readFloat());
					break;
				case 0x14:
					this.points.setY(0, reader.readFloat());
					break;
				case 0x1E:
					this.points.setZ(0, reader.readFloat());
					break;
				case 11:
					this.points.setX(1, reader.readFloat());
					break;
				case 21:
					this.points.setY(1, reader.readFloat());
					break;
				case 31:
					this.points.setZ(1, reader.readFloat());
					break;
				default:
					super.readGroup(reader);
					break;
			}
		}
	}
	
	static final class LwPolylineEntity extends ShapeEntity
	{
		/**
		 * Separate counters per axis put the n-th x, y and z into vertex n however the groups
		 * interleave.
		 */
		private int       xCount;
		private int       yCount;
		private int       zCount;
		private int       bulgeCount;
		private int       flags;
		private float     elevation = 0.0F;
		private Vec3Array vertices;
		private float[]   bulges;
		
		@Override
		public final ShapeGroup toShapes (final ShapeGroup group, DxfEntity document, InsertEntity insert, Color4[] palette)
		{
		    for (int i = 0; i < this.vertices.length; i++)
		    {
		        // raw() holds x, y, z per vertex, so i*3+2 is vertex i's z. A nonzero z from code
		        // 30 throws; otherwise the elevation from code 38 is written in place.
		        if (this.vertices.raw()[i*3+2] != 0)
		        {
		            throw new IllegalStateException();
		        }
		        this.vertices.raw()[i*3+2] = this.elevation;
		    }
		    
			// Bit 0x01 of code 70 closes the strip.
			final boolean closed = (this.flags & 0x01) != 0;
			return addShape(group, new LineStrip(this.vertices, closed), document, insert, palette);
		}
		
		@Override
		public final void readGroup (DxfReader reader) throws IOException
		{
			switch (reader.code)
			{
				case 90:
					// Code 90 must come before any 10/20/30 group, or checkIndex fails on the null
					// array; a negative count fails checkCount.
					this.vertices = new Vec3Array(checkCount(reader.readInt()));
					break;
				case 70:
					this.flags = reader.readInt();
					break;
				case 10:
					this.vertices.setX(checkIndex(this.vertices, this.xCount++), reader.readFloat());
					break;
				case 20:
					this.vertices.setY(checkIndex(this.vertices, this.yCount++), reader.readFloat());
					break;
				case 30:
					this.vertices.setZ(checkIndex(this.vertices, this.zCount++), reader.readFloat());
					break;
				case 38:
					this.elevation = reader.readFloat();
					break;
				case 42:
					if (this.bulges == null)
					{
						// Sized to the vertex count at the first code 42; with no earlier code 90
						// it has length 0 and the bulge fails checkIndex with IOException.
						this.bulges = new float[this.vertices == null ? 0 : this.vertices.length];
					}
					this.bulges[checkIndex(this.bulges, this.bulgeCount++)] = reader.readFloat();
					break;
				default:
					super.readGroup(reader);
					break;
			}
		}
	}
	
	/**
	 * Code 72 sizes the vertex and both offset arrays; each code 74 opens a new parameter array,
	 * filled by the following 41 groups and kept in order in lineParams.
	 */
	static final class MlineEntity extends ShapeEntity
	{
		private Vec3            origin = new Vec3();
		private Vec3Array       vertices;
		private Vec3Array       offsets1;
		private Vec3Array       offsets2;
		private int             vertexXIndex;
		private int             vertexYIndex;
		private int             vertexZIndex;
		private int             offsets1XIndex;
		private int             offsets1YIndex;
		private int             offsets1ZIndex;
		private int             offsets2XIndex;
		private int             offsets2YIndex;
		private int             offsets2ZIndex;
		private float[]         elementParams;
		private int             elementParamIndex;

		private Array<float[]> lineParams = new Array<float[]>();
		
		@Override
		public final ShapeGroup toShapes (final ShapeGroup group, DxfEntity document, InsertEntity insert, Color4[] palette)
		{
			// Rounded down to even: 5 vertices give 4 points and the fifth is dropped.
			final Vec3Array lines = new Vec3Array(this.vertices.length - (this.vertices.length % 2));
			for (int i = 0; i < lines.length; i++)
			{
				final Vec3 point = this.vertices.get(i, new Vec3());
				final Vec3 miter1 = this.offsets1.get(i, new Vec3());
				final Vec3 miter2 = this.offsets2.get(i, new Vec3());
				// Vertex i uses entry i of the first and second parameter arrays, so at least two
				// 74 groups with enough entries must have been read; the point moves along
				// offsets2 by the first value and along offsets1 by the second.
				final float param1 = this.lineParams.get(0)[i];
				final float param2 = this.lineParams.get(1)[i];
				point.addScale(point, miter2, param1);
				point.addScale(point, miter1, param2);
				lines.set(i, point);
			}
			return addShape(group, new Lines(lines), document, insert, palette);
		}
		
		@Override
		public final void readGroup (DxfReader reader) throws IOException
		{
			switch (reader.code)
			{
				case 10:
					this.origin.x = reader.readFloat();
					break;
				case 20:
					this.origin.y = reader.readFloat();
					break;
				case 30:
					this.origin.z = reader.readFloat();
					break;
				case 72:
					final int vertexCount = checkCount(reader.readInt());
					this.vertices = new Vec3Array(vertexCount);
					this.offsets1 = new Vec3Array(vertexCount);
					this.offsets2 = new Vec3Array(vertexCount);
					break;
				case 11:
					this.vertices.setX(checkIndex(this.vertices, this.vertexXIndex++), reader.readFloat());
					break;
				case 21:
					this.vertices.setY(checkIndex(this.vertices, this.vertexYIndex++), reader.readFloat());
					break;
				case 31:
					this.vertices.setZ(checkIndex(this.vertices, this.vertexZIndex++), reader.readFloat());
					break;
				case 12:
					this.offsets1.setX(checkIndex(this.offsets1, this.offsets1XIndex++), reader.readFloat());
					break;
				case 22:
					this.offsets1.setY(checkIndex(this.offsets1, this.offsets1YIndex++), reader.readFloat());
					break;
				case 32:
					this.offsets1.setZ(checkIndex(this.offsets1, this.offsets1ZIndex++), reader.readFloat());
					break;
				case 13:
					this.offsets2.setX(checkIndex(this.offsets2, this.offsets2XIndex++), reader.readFloat());
					break;
				case 23:
					this.offsets2.setY(checkIndex(this.offsets2, this.offsets2YIndex++), reader.readFloat());
					break;
				case 33:
					this.offsets2.setZ(checkIndex(this.offsets2, this.offsets2ZIndex++), reader.readFloat());
					break;
				case 74:
					this.elementParams = new float[checkCount(reader.readInt())];
					this.elementParamIndex = 0;
					this.lineParams.add(this.elementParams);
					break;
				case 41:
					// Fills the latest 74 array; a 41 before any 74 fails checkIndex with
					// IOException.
					this.elementParams[checkIndex(this.elementParams, this.elementParamIndex++)] = reader.readFloat();
					break;
				case 71:
					reader.readInt();
					break;
				default:
					super.readGroup(reader);
					break;
			}
		}
	}
	
	/**
	 * Collects position, direction and text, with code 3 chunks and the code 1 part appended in
	 * file order, but toShapes draws nothing and returns the group unchanged.
	 */
	static final class MTextEntity extends ShapeEntity
	{
		private String    text = "";
		private Vec3 position = new Vec3();
		private Vec3 direction = new Vec3();

		@Override
		public final ShapeGroup toShapes (ShapeGroup currentGroup, DxfEntity document, InsertEntity insert, Color4[] palette)
		{
			return currentGroup;
		}
		
		@Override
		public final void readGroup (DxfReader reader) throws IOException
		{
			switch (reader.code)
			{
				case 10:
					this.position.x = reader.readFloat();
					break;
				case 20:
					this.position.y = reader.readFloat();
					break;
				case 30:
					this.position.z = reader.readFloat();
					break;
				case 11:
				    this.direction.x = reader.readFloat();
                    break;
                case 21:
                    this.direction.y = reader.readFloat();
                    break;
                case 31:
                    this.direction.z = reader.readFloat();
                    break;
				case 40:
					reader.readFloat(); // text char height
					break;
				case 41:
					reader.readFloat(); // rectangle width
					break;
				case 50:
					reader.readFloat(); // rotation angle
					break;
				case 72:
					reader.readInt(); // drawing direction
					break;
				case 63:
					reader.readInt(); // background fill color
					break;
				case 42:
					reader.readFloat();
					break;
				case 43:
					reader.readFloat();
					break;
				case 90:
					reader.readInt();
					break;
				case 3:
				case 1:
				    this.text += reader.readString();
					break;
				default:
					super.readGroup(reader);
					break;
			}
		}
	}
	
	/**
	 * A single point from codes 10/20/30.
	 */
	static final class PointEntity extends ShapeEntity
	{
		private Vec3Array points = new Vec3Array(1);
		
		@Override
		public final ShapeGroup toShapes (final ShapeGroup group, DxfEntity document, InsertEntity insert, Color4[] palette)
		{
			return addShape(group, new Points(this.points), document, insert, palette);
		}
		
		@Override
		public final void readGroup (DxfReader reader) throws IOException
		{
			switch (reader.code)
			{
				case 0xA:
					this.points.setX(0, reader.readFloat());
					break;
				case 0x14:
					this.points.setY(0, reader.readFloat());
					break;
				case 0x1E:
					this.points.setZ(0, reader.readFloat());
					break;
				default:
					super.readGroup(reader);
					break;
			}
		}
	}
	
	
	/**
	 * Header of a vertex sequence; with code 66 equal to 1 its VERTEX records become children
	 * until SEQEND.
	 */
	static final class PolylineEntity extends ShapeEntity
	{
		private int   flags;
		private int   curveType;
		private float elevation = 0.0F;
		
		@Override
		public final ShapeGroup toShapes (final ShapeGroup group, DxfEntity document, InsertEntity insert, Color4[] palette)
		{
			if (this.curveType == 0)
			{
				// 2D when none of bits 0x08, 0x10, 0x40 is set; then each z becomes the elevation.
				// E.g. flags 0x09 has 0x08, so the polyline is 3D, and 0x01 closes it.
				final boolean is2DPolyline = (this.flags & 0x58) == 0;
				
				// Vertices come only from VERTEX children, so a polyline read without code 66
				// equal to 1 gets an empty strip.
				final Array<VertexEntity> verticesL = childrenOfType(VertexEntity.class);
				final Vec3Array vertices = new Vec3Array(verticesL.size());
				
				for (int i = 0; i < vertices.length; i++)
				{
					vertices.set(i, verticesL.get(i).position);
					if (is2DPolyline)
					{
						vertices.raw()[i*3+2] = this.elevation;
					}
				}
				
				final boolean closed = (this.flags & 0x01) != 0;
				return addShape(group, new LineStrip(vertices, closed), document, insert, palette);
			}
			// Other curve types are logged and skipped.
			Log.println("Dxf polyline not supported with type " + this.curveType);
			return group;
		}
		
		@Override
		public final void readGroup (DxfReader reader) throws IOException
		{
			switch (reader.code)
			{
				case 66:
					this.entitiesFollow = reader.readInt() == 1;
					break;
				case 70:
					this.flags = reader.readInt();
					break;
				case 75:
					this.curveType = reader.readInt();
					break;
				case 38:
					this.elevation = reader.readFloat();
					break;
				default:
					super.readGroup(reader);
					break;
			}
		}
	}

	/**
	 * Keeps only the position; codes 70 and 42 are consumed.
	 */
	static class VertexEntity extends ShapeEntity
	{
		public final Vec3 position = new Vec3();
		
		@Override
		public final void readGroup (DxfReader reader) throws IOException
		{
			switch (reader.code)
			{
				case 10:
					this.position.x = reader.readFloat();
					break;
				case 20:
					this.position.y = reader.readFloat();
					break;
				case 30:
					this.position.z = reader.readFloat();
					break;
				case 70:
					reader.readInt();
					break;
				case 42:
					reader.readFloat();
					break;
				default:
					super.readGroup(reader);
					break;
			}
		}
	}

	/**
	 * Parsed so the stream stays aligned, but toShapes draws nothing.
	 */
	static final class TextEntity extends ShapeEntity
	{
		private Vec3 position = new Vec3();
		private Vec3 alignment = new Vec3();
		
		@Override
		public final ShapeGroup toShapes (ShapeGroup currentGroup, DxfEntity document, InsertEntity insert, Color4[] palette)
		{
			return currentGroup;
		}
		
		@Override
		public final void readGroup (DxfReader reader) throws IOException
		{
			switch (reader.code)
			{
				case 10:
					this.position.x = reader.readFloat();
					break;
				case 20:
					this.position.y = reader.readFloat();
					break;
				case 30:
					this.position.z = reader.readFloat();
					break;
				case 40:
					reader.readFloat(); // text char height
					break;
				case 50:
					reader.readFloat(); // rotation angle
					break;
				case 72:
					reader.readInt(); // horizontal alignment
					break;
				case 73:
					reader.readInt(); // vertical alignment
					break;
				case 1:
					reader.readString();
					break;
				case 11:
                    this.alignment.x = reader.readFloat();
                    break;
                case 21:
                    this.alignment.y = reader.readFloat();
                    break;
                case 31:
                    this.alignment.z = reader.readFloat();
                    break;
				default:
					super.readGroup(reader);
					break;
			}
		}
	}

	/**
	 * Set by the caller before populateDrawing; palette is indexed by colour number.
	 */
	public DxfDocument      document;
	public Color4[]         palette;
	
	/**
	 * Turns a negative count from the file into IOException before it sizes an array.
	 */
	private static int checkCount (int count) throws IOException
	{
		if (count < 0)
		{
			throw new IOException("Invalid dxf count: " + count);
		}
		return count;
	}
	
	/**
	 * Turns a missing array or an index past its end into IOException; the float[] overload
	 * applies the same rule.
	 */
	private static int checkIndex (Vec3Array array, int index) throws IOException
	{
		if (array == null || index < 0 || index >= array.length)
		{
			throw new IOException("Dxf index out of range: " + index);
		}
		return index;
	}
	
	private static int checkIndex (float[] array, int index) throws IOException
	{
		if (array == null || index < 0 || index >= array.length)
		{
			throw new IOException("Dxf index out of range: " + index);
		}
		return index;
	}
	
	/**
	 * Expects an ENTITIES section, and a BLOCKS section once an insert appears. Each visible
	 * top-level entity yields one or more groups, and the non-empty ones are added in order.
	 */
	public final void populateDrawing (Drawing drawing)
	{
		final DxfEntity main = this.document.findTable("SECTION", "ENTITIES");
		final DxfEntity blocks = this.document.findTable("SECTION", "BLOCKS");
		
		for (DxfEntity child : main.children)
		{
			if (!child.visible)
			{
				continue;
			}
			final Array<ShapeGroup> groups = new Array<ShapeGroup>();
			if (child instanceof InsertEntity)
			{
				final InsertEntity insert = (InsertEntity)child;
				// The group takes the block name and a transform built from the insert's position,
				// scale and rotation about Z, converted from degrees.
				final ShapeGroup group = new ShapeGroup(insert.blockName);
				Transform tl = new Transform();
				tl.setPosition(insert.position);
				tl.setScale(insert.scale);
				if (insert.rotation != 0)
				{
					tl.setRotation(new Quat().setAxisAngle(Vec3.AXIS_Z, MathFunc.toRadians(insert.rotation)));
				}
				// Stored as null when identity, e.g. an insert at the origin with unit scale and
				// no rotation.
				if (tl.isIdentity())
				{
					tl = null;
				}
				group.setTransform(tl);
				groups.add(group);

				// Expects a BLOCK of that name; its children get the insert, so colour 0 and layer
				// lookups follow it.
				final DxfEntity block = blocks.findTable("BLOCK", insert.blockName);
				for (final DxfEntity blockChild : block.children)
				{
					// Nested inserts are skipped, so only one level of block reference is
					// expanded.
					if (!blockChild.visible || blockChild instanceof InsertEntity)
					{
						continue;
					}
					ShapeGroup result = blockChild.toShapes(group, this.document, insert, this.palette);
					// A different group, such as a rotated ellipse's, is kept as well.
					if (result != group)
					{
						groups.add(result);
					}
				}
			}
			else
			{
				final ShapeGroup group = new ShapeGroup();
				groups.add(group);
				ShapeGroup result = child.toShapes(group, this.document, null, this.palette);
				if (result != group)
				{
					groups.add(result);
				}
			}
			for (ShapeGroup group : groups)
			{
			    // Groups whose shapes were all hidden or uncoloured are not added.
			    if (group.getNumShapes() > 0)
			    {
			        drawing.addGroup(group);
			    }
			}
		}
	}
}
