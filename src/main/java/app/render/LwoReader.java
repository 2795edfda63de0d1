/*
 * Parses a big-endian Lightwave binary object into an LwoModelBuilder, whose name comes from the
 * name field. readObject walks the top-level chunks and turns each four-character id into an enum
 * constant; ids with no matching constant become UNKNOWN and are skipped. Helpers read sub-chunks
 * the same way and close each one with endChunk, which skips unread bytes and passes the sub-chunk
 * and its parent to BigEndianReader.accumulate. Every parent loop runs until the parent's position
 * reaches its size. Points, polygons, vertex maps, clips and surfaces attach to a current layer
 * that a LAYR chunk replaces, and reader must be set before any call.
 */
package app.render;

import app.render.BigEndianReader.Ch;
import app.render.LwoScene.ImageType;
import app.render.LwoScene.IntPair;
import app.render.LwoScene.KeyInterpolation;
import app.render.LwoScene.LwoChunkId;
import app.render.LwoScene.ClipInfo;
import app.render.LwoScene.VertexRef;
import app.render.LwoScene.SurfaceDef;
import app.render.LwoScene.PolygonDef;
import app.render.LwoScene.SurfaceEntry;
import app.render.LwoScene.SubChunkType;
import app.render.LwoScene.SurfaceMaterial;
import app.render.LwoScene.SurfaceBlock;
import app.render.LwoScene.TextureAxis;
import app.render.LwoScene.NamedValue;
import app.render.LwoScene.MorphValues;
import app.render.LwoScene.PolygonGroup;
import app.render.LwoScene.SpanType;
import app.render.LwoScene.SurfaceAttr;
import app.render.LwoScene.SurfaceChannel;
import app.render.LwoScene.SurfaceValues;
import app.render.LwoScene.TextureChannel;
import app.render.LwoScene.TextureMapType;
import app.render.LwoScene.TextureParam2;
import app.render.LwoScene.TextureType;
import app.render.LwoScene.UnknownType;
import app.render.LwoScene.VmapStore;
import app.render.LwoScene.VmapType;
import com.ixledex.material.Map;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;

/**
 * Lightwave binary object file reader.
 * <p>
 * Requirement(s):
 * <ul>
 *     <li>{@link #name} field has to be set externally</li>
 *     <li>{@link #reader} field has to be set externally</li>
 * </ul>
 */
public final class LwoReader {

    /**
     * Object name
     */
    public String name;

    /**
     * Binary file reader
     */
    public BigEndianReader reader;

    /**
     * Reads strings back to back until the chunk's position reaches its size, so an empty chunk
     * gives an empty array. readObject uses it for the first TAGS chunk only.
     */
    private Array<String> readStrings(Ch chunk) throws IOException {
        Array<String> rv = new Array<String>();
        while (chunk.position < chunk.size)
            rv.add(reader.readString(chunk));
        return rv;
    }

    /**
     * The int clip index comes first. The sub-chunks after it are scanned, and only a STIL entry
     * is kept; a later STIL replaces an earlier one.
     */
    private ClipInfo readClip(Ch parent) throws IOException {
        ClipInfo rv = new ClipInfo();

        rv.index = reader.readInt(parent);
        // Stays null when the clip has no STIL sub-chunk.
        rv.name = null;

        while (parent.position < parent.size) {
            Ch child = reader.openSubChunk();

            ImageType type;
            // Enum valueOf throws IllegalArgumentException for an id with no constant. Catching
            // RuntimeException also covers a null id, and both cases map to UNKNOWN.
            try { type = ImageType.valueOf(child.id); } catch (RuntimeException ignored) { type = ImageType.UNKNOWN; }
            switch (type) {
                case STIL:
                    rv.name = reader.readString(child);
                    break;
                default:
                    skipChunk(child);
                    break;
            }

            // Skipping the rest of the child keeps the stream aligned when a STIL holds bytes
            // after its string.
            endChunk(parent, child);
        }

        return rv;
    }

    /**
     * Reads an envelope. A SPAN fills the params of the most recent KEY entry, so a SPAN with no
     * KEY before it is rejected.
     */
    private PolygonGroup readEnvelope(Ch owner) throws IOException {
        PolygonGroup rv = new PolygonGroup();
        // The variable-length value at the start of the envelope is consumed and not kept.
        reader.readVariableLength(owner);

        // allocate value collections
        rv.behaviors = new int[ 2 ];
        rv.keys = new Array<>();

        // Holds the most recent KEY entry, which the next SPAN fills in; it stays null until the
        // first KEY arrives.
        MorphValues obj = null;

        while (owner.position < owner.size) {
            Ch chunk = reader.openSubChunk();

            SpanType type;
            // Trimming lets a space-padded four-byte id such as "KEY " match the enum constant
            // KEY, because constant names cannot hold spaces.
            try { type = SpanType.valueOf(chunk.id.trim()); } catch (RuntimeException ignored) { type = SpanType.UNKNOWN; }
            switch (type) {
                case PRE:
                    rv.behaviors[ 0 ] = reader.readUnsignedShort(chunk);
                    break;
                case POST:
                    rv.behaviors[ 0 ] = reader.readUnsignedShort(chunk);
                    break;
                case KEY: {
                    // add new entry
                    obj = new MorphValues();

                    // time and value are read but not used
                    reader.readFloat(chunk);
                    reader.readFloat(chunk);

                    // push value
                    rv.keys.add(obj);
                    break;
                }
                case SPAN: {
                    if (obj == null) { throw new IOException("A 'KEY' chunk must be read before."); }

                    // read interpolation
                    String tmp = reader.readId(chunk);
                    KeyInterpolation interpolation;
                    try { interpolation = KeyInterpolation.valueOf(tmp); } catch (RuntimeException ignored) { interpolation = KeyInterpolation.UNKNOWN; }

                    // read values
                    int count = ( chunk.size - chunk.position ) / 4;
                    switch (interpolation) {
                        case STEP:
                        case LINE:
                            // STEP and LINE carry no parameters, so any float left in the chunk
                            // rejects the file.
                            if (count != 0) { throw new IOException("This chunk must contains no floats, number of floats present is: " + count); }
                            // no parameter to read
                            break;
                        case TCB:
                            if (count != 3) { throw new IOException("This chunk must contains 3 floats, number of floats present is: " + count); }
                            obj.params = new float[ 3 ];
                            obj.params[ 0 ] = reader.readFloat(chunk);
                            obj.params[ 1 ] = reader.readFloat(chunk);
                            obj.params[ 2 ] = reader.readFloat(chunk);
                            break;
                        case HERM:
                        case BEZI:
                        case BEZ2:
                            // Hermite and Bezier spans take however many floats are present, and
                            // zero floats give an empty array.
                            obj.params = new float[ count ];
                            for (int i = 0; i < count; ++i) { obj.params[ i ] = reader.readFloat(chunk); }
                            break;
                        case UNKNOWN:
                        default: // unknown
                            skipChunk(chunk);
                            break;
                    }
                    // Discards trailing bytes that do not make up a whole float. After a branch
                    // that already skipped everything, this call reads nothing.
                    skipChunk(chunk);
                    break;
                }
                case NAME:
                    /*UNUSED*/
                    reader.readString(chunk);
                    break;
                case UNKNOWN:
                default: // unknown span type
                    skipChunk(chunk);
                    break;
            }

            endChunk(owner, chunk);
        }

        return rv;
    }

    /**
     * Returns the given layer, or makes a new layer and registers it with the builder when no LAYR
     * has come yet. The callers assign the result back to current, so later chunks reuse the same
     * layer.
     */
    private static SurfaceDef currentLayer(LwoModelBuilder owner, SurfaceDef layer) {
        if (layer == null) {
            // allocate a layer when none has been declared yet
            layer = new SurfaceDef();
            owner.layers.add(layer);
        }
        return layer;
    }

    /**
     * Reads the surface name and a second string, then its attribute sub-chunks, into a
     * MaterialStandard. Diffuse and specular values are written on the surface returned by
     * getSurfaceDefault. Only BLOK sub-chunks that readTexture turns into a texture are added to
     * the textures list.
     */
    private SurfaceMaterial readSurface(Ch owner) throws IOException {
        SurfaceMaterial rv = new SurfaceMaterial();
        MaterialStandard material = new MaterialStandard();
        SurfaceStandard surface = material.getSurfaceDefault();
        rv.material = material;

        material.setName(reader.readString(owner));
        rv.imageName = reader.readString(owner);

        // check if empty name
        if (rv.imageName.equals(rv.material.getName()) || (rv.imageName.length() == 0)) {
            rv.imageName = null;
        }

        // fixed colour
        Color4 col = new Color4(1, 1, 1, 1);

        while (owner.position < owner.size) {
            Ch chunk = reader.openSubChunk();

            SurfaceAttr type;
            try { type = SurfaceAttr.valueOf(chunk.id); } catch (RuntimeException ignored) { type = SurfaceAttr.UNKNOWN; }
            switch (type) {
                case COLR:
                    // Java evaluates arguments left to right, so the three floats fill red, green
                    // and blue in file order. The envelope index that follows is read and not
                    // kept.
                    col = new Color4(reader.readFloat(chunk), reader.readFloat(chunk), reader.readFloat(chunk), 1.0f);
                    reader.readVariableLength(chunk);
                    break;
                case DIFF:
                    float diffuseScalar = reader.readFloat(chunk);
                    // The base colour times the scalar, clamped to 0..1. For example, colour (0.8,
                    // 0.4, 0.2) with DIFF 2.0 gives (1.0, 0.8, 0.4).
                    surface.diffuse.r = MathFunc.clamp(col.r * diffuseScalar, 0, 1);
                    surface.diffuse.g = MathFunc.clamp(col.g * diffuseScalar, 0, 1);
                    surface.diffuse.b = MathFunc.clamp(col.b * diffuseScalar, 0, 1);
                    reader.readVariableLength(chunk);
                    break;
                case SPEC:
                    float specularScalar = reader.readFloat(chunk);
                    surface.specular.r = MathFunc.clamp(col.r * specularScalar, 0, 1);
                    surface.specular.g = MathFunc.clamp(col.g * specularScalar, 0, 1);
                    surface.specular.b = MathFunc.clamp(col.b * specularScalar, 0, 1);
                    reader.readVariableLength(chunk);
                    break;
                case TRAN:
                    float transparencyScalar = reader.readFloat(chunk);
                    // Only the first float is used; skipChunk then drops the envelope reference
                    // and anything after it.
                    surface.setTransparency(transparencyScalar);
                    skipChunk(chunk);
                    break;
                case SMAN: // Surface Smoothing Angle
                    rv.smoothingAngle = reader.readFloat(chunk);
                    break;
                case TIMG:
                    // Consumes an image reference without keeping it, as RIMG does below.
                    reader.readVariableLength(chunk);
                    break;
                case RIMG:
                    reader.readVariableLength(chunk);
                    break;
                case ALPH:
                    // Consumes a mode value and a float without storing either.
                    reader.readUnsignedShort(chunk);
                    reader.readFloat(chunk);
                    break;
                case BLOK: { // Surface Block subChunk
                    TextureAxis surfuv = readTexture(chunk);
                    // readTexture returns null for blocks it does not keep, and those are left out
                    // of the list.
                    if (surfuv != null) {
                        rv.textures.add(surfuv);
                    }
                    break;
                }
                case UNKNOWN:
                default: // unknown
                    skipChunk(chunk);
                    break;
            }

            endChunk(owner, chunk);
        }

        return rv;
    }

    /**
     * Reads a polygon list: a type id, then repeated vertex-count and index records until the
     * chunk ends.
     */
    private SurfaceBlock readPolygonSet(Ch owner) throws IOException {
        String tmp = reader.readId(owner);
        SurfaceBlock rv = new SurfaceBlock();
        try {
            rv.mapType = LwoScene.MapType.valueOf(tmp);
        } catch (RuntimeException ignored) {
            rv.mapType = LwoScene.MapType.UNKNOWN;
        }
        rv.polygons = new Array<>();

        while (owner.position < owner.size) {
            // get vertex count then create object
            int count = reader.readUnsignedShort(owner);
            PolygonDef polygon = new PolygonDef();
            // Keeps the low ten bits as the vertex count, so the most is 1023. For example, 0x0403
            // gives 3 vertices and 0 gives an empty polygon.
            count &= 0x03ff;
            polygon.vertices = new int[ count ];

            // store the vertex indices
            for (int i = 0; i < count; ++i) {
                // Indices are stored as read, with no check against the number of points.
                polygon.vertices[ i ] = reader.readVariableLength(owner);
            }

            // add to set
            rv.polygons.add(polygon);
        }
        return rv;
    }

    /**
     * Reads a type id followed by (polygon index, tag) pairs until the chunk ends. readObject
     * attaches the result to the most recent polygon set of the current layer.
     */
    private SurfaceEntry readPolygonTags(Ch chunk) throws IOException {
        // build header object
        String tmp = reader.readId(chunk);
        SurfaceEntry rv = new SurfaceEntry();
        try {
            rv.subType = SubChunkType.valueOf(tmp);
        } catch (RuntimeException ignored) {
            rv.subType = SubChunkType.UNKNOWN;
        }
        rv.tags = new Array<>();

        // read tag values
        while (chunk.position < chunk.size) {
            VertexRef data = new VertexRef();
            data.polygon = reader.readVariableLength(chunk);
            data.tag = reader.readUnsignedShort(chunk);
            rv.tags.add(data);
        }

        return rv;
    }

    /**
     * Returns a texture only for an IMAP block whose header has a CHAN entry with a mapped
     * channel. Every other block is skipped to its end, and the method returns null.
     */
    private TextureAxis readTexture(Ch owner) throws IOException {
        TextureAxis rv = new TextureAxis();

        // retrieve texture type
        Ch child = reader.openSubChunk();

        TextureType type;
        try { type = TextureType.valueOf(child.id); } catch (RuntimeException ignored) { type = TextureType.UNKNOWN; }

        // read image name (at sub chunk level)
        /*UNUSED*/ reader.readString(child);

        // Header entries are read one at a time, and the check at the bottom of the loop runs
        // after each entry.
        while (child.position < child.size) {
            Ch entry = reader.openSubChunk();

            int index;
            TextureChannel textureChannel;
            try { textureChannel = TextureChannel.valueOf(entry.id); } catch (RuntimeException ignored) { textureChannel = TextureChannel.UNKNOWN; }
            switch (textureChannel) {
                // Enable and opacity values are consumed so the reader stays aligned, but they are
                // not kept.
                case ENAB: // is texture active
                    index = reader.readUnsignedShort(entry); // UNUSED
                    break;
                case OPAC: // texture opacity settings
                    index = reader.readUnsignedShort(entry); // UNUSED
                    float opac = reader.readFloat(entry); // UNUSED
                    index = reader.readVariableLength(entry); // UNUSED
                    break;
                case CHAN: {
                    String tmp = reader.readId(entry);
                    SurfaceChannel surfaceChannel;

                    try { surfaceChannel = SurfaceChannel.valueOf(tmp); } catch (RuntimeException ignored) { surfaceChannel = SurfaceChannel.UNKNOWN; }
                    // Colour and diffuse both become a diffuse map. GLOS and unmatched channels
                    // leave image null, and the block is then dropped.
                    switch (surfaceChannel) {
                        case COLR:
                        case DIFF:
                            rv.image = new Map(MapType.Diffuse);
                            break;
                        case SPEC:
                            rv.image = new Map(MapType.Specular);
                            break;
                        case REFL:
                            rv.image = new Map(MapType.Reflect);
                            break;
                        case TRAN:
                            rv.image = new Map(MapType.Opacity);
                            break;
                        case RIND:
                            rv.image = new Map(MapType.Refract);
                            break;
                        case BUMP:
                            rv.image = new Map(MapType.Height);
                            break;
                        case LUMI:
                            rv.image = new Map(MapType.Emission);
                            break;
                        case GLOS:
                        default:
                            break;
                    }
                    break;
                }
                case UNKNOWN:
                default:
                    skipChunk(entry);
                    break;
            }

            endChunk(child, entry);

            // close after channel creation
            if (rv.image == null) {
                skipChunk(child);
                endChunk(owner, child);
                skipChunk(owner);
                return null;
            }
        }
        endChunk(owner, child);

        // all must have a 'CHAN' chunk
        if (rv.image == null) {
            skipChunk(owner);
            return null;
        }

        // retrieve projection values
        if (
            (type == TextureType.IMAP)
                || (type == TextureType.PROC)
        ) {
            // For image and procedural textures, the next sub-chunk is taken as the mapping block.
            // Only a TMAP id is walked entry by entry; any other id is skipped whole.
            Ch children = reader.openSubChunk();
            TextureMapType textureMapType;
            try { textureMapType = TextureMapType.valueOf(children.id); } catch (RuntimeException ignored) { textureMapType = TextureMapType.UNKNOWN; }
            if (textureMapType == TextureMapType.TMAP) {
                while (children.position < children.size) {
                    Ch grandchild = reader.openSubChunk();

                    UnknownType unknownType;
                    try { unknownType = UnknownType.valueOf(grandchild.id); } catch (RuntimeException ignored) { unknownType = UnknownType.UNKNOWN; }
                    // Every entry falls to a skipping branch, so the mapping values are consumed
                    // and not kept.
                    switch (unknownType) {
                        case UNKNOWN:
                        default:
                            // unknown chunk type
                            skipChunk(grandchild);
                            break;
                    }

                    endChunk(children, grandchild);
                }
            } else {
                skipChunk(children);
            }

            endChunk(owner, children);
        }

        // retrieve image reference and mapping for imap type texture
        if (type == TextureType.IMAP) {
            // read values
            while (owner.position < owner.size) {
                Ch entry = reader.openSubChunk();

                TextureParam2 param;
                try { param = TextureParam2.valueOf(entry.id); } catch (RuntimeException ignored) { param = TextureParam2.UNKNOWN; }
                switch (param) {
                    case PROJ:
                        rv.projection = reader.readUnsignedShort(entry);
                        break;
                    case IMAG:
                        // Stores the clip index that identifies the image, as a variable-length
                        // value.
                        rv.clipIndex = reader.readVariableLength(entry);
                        break;
                    case WRPW:
                        // Keeps the wrap width; the envelope index after it is read and not kept,
                        // and the same holds for WRPH.
                        rv.scaleX = reader.readFloat(entry);
                        reader.readVariableLength(entry);
                        break;
                    case WRPH:
                        rv.scaleY = reader.readFloat(entry);
                        reader.readVariableLength(entry);
                        break;
                    case AXIS:
                        rv.axis = reader.readUnsignedShort(entry);
                        break;
                    case UNKNOWN:
                    default: // unknown
                        skipChunk(entry);
                        break;
                }

                endChunk(owner, entry);
            }
        } else {
            // Procedural and other non-image types are passed over and return null, so only IMAP
            // blocks give a texture.
            skipChunk(owner);
            return null;
        }
        return rv;
    }

    /**
     * Moves the reader past any bytes of the chunk that have not been read yet.
     */
    private void skipChunk(Ch chunk) throws IOException {
        reader.skipRemaining(chunk);
    }

    /**
     * Skipping the rest of the sub-chunk before BigEndianReader.accumulate lets the parent's loop
     * continue at the next sub-chunk even when a handler read only part of this one.
     */
    private void endChunk(Ch parent, Ch sub) throws IOException {
        reader.skipRemaining(sub);
        BigEndianReader.accumulate(parent, sub);
    }

    /**
     * Valid indices run from 0 to count - 1. For example, with count 4, index 4 or -1 throws.
     */
    private static void checkVertexIndex(int index, int count) throws IOException {
        if ((index < 0) || (index >= count)) {
            throw new IOException("Vertex index out of range: " + index + " (vertex count: " + count + ")");
        }
    }

    /**
     * Reads the binary content of a LWO object
     *
     * @param chunk root block
     * @return new model description
     * @throws IOException if any read access failed
     */
    public final LwoModelBuilder readObject(Ch chunk) throws IOException {
        // current is the layer that later chunks attach to; it stays null until a LAYR chunk or
        // currentLayer supplies one.
        LwoModelBuilder rv = new LwoModelBuilder(name);
        SurfaceDef current = null;

        while (chunk.position < chunk.size) {
            Ch nested = reader.openChunk();

            LwoChunkId chunkType;
            try { chunkType = LwoChunkId.valueOf(nested.id); } catch (RuntimeException ignored) { chunkType = LwoChunkId.UNKNOWN; }
            switch (chunkType) {
                case LAYR: {
                    // Every LAYR starts a new layer, so the chunks after it attach there rather
                    // than to the earlier layer.
                    current = new SurfaceDef();

                    current.layerIndex = reader.readUnsignedShort(nested);
                    current.flags = reader.readUnsignedShort(nested);
                    // Three floats are consumed here and not stored on the layer.
                    Vec3 bbox0 = new Vec3(reader.readFloat(nested), reader.readFloat(nested), reader.readFloat(nested));
                    current.name = reader.readString(nested);

                    // read optional parent index
                    if (nested.position <= (nested.size - 2)) {
                        current.parentIndex = reader.readUnsignedShort(nested);
                    } else {
                        current.parentIndex = -1;
                    }

                    rv.layers.add(current);
                    break;
                }
                case PNTS: {
                    current = currentLayer(rv, current);

                    // only the first geometry points chunk of a layer is used
                    if (current.vertexMaps != null) {
                        skipChunk(nested);
                        break;
                    }

                    // Each point is three 4-byte floats. For example, a 36-byte chunk gives 3
                    // points and a 40-byte chunk also gives 3, with the leftover 4 bytes skipped
                    // by endChunk.
                    int count = nested.size / 12;
                    VmapStore positions = new VmapStore();
                    positions.positions = new NamedValue<>();
                    positions.positions.name = null;
                    positions.positions.value = new Vec3Array(count);

                    Vec3 point = new Vec3();

                    for (int i = 0; i < count; ++i) {
                        // Arguments are evaluated left to right, so x, y and z come in file order;
                        // z is negated as it is stored.
                        point.set(reader.readFloat(nested), reader.readFloat(nested), -reader.readFloat(nested));
                        positions.positions.value.set(i, point);
                    }

                    // set the object positions to the first vmap found
                    current.vertexMaps = positions;
                    break;
                }
                case POLS:
                    current = currentLayer(rv, current);

                    SurfaceBlock surfaceMap = readPolygonSet(nested);
                    current.polygonSets.add(surfaceMap);
                    break;
                case VMAP:
                    // Vertex maps are sized by the layer's point count, so they are skipped until
                    // the layer has points.
                    if ((current == null)
                            || (current.vertexMaps == null)
                            || (current.vertexMaps.positions == null)) {
                        skipChunk(nested);
                        break;
                    }

                    VmapStore map = current.vertexMaps;

                    // type, count and name are declared here; the VMAD case shares this switch
                    // scope and assigns them before using them.
                    String type = reader.readId(nested).trim();
                    int count = reader.readUnsignedShort(nested);
                    String name = reader.readString(nested);

                    VmapType vmapType;
                    try { vmapType = VmapType.valueOf(type); } catch (RuntimeException ignored) { vmapType = VmapType.UNKNOWN; }
                    switch (vmapType) {
                        case RGB: {
                            // The dimension read from the file is replaced by the point count,
                            // which sets the size of the colour array and the range of valid
                            // indices.
                            count = map.positions.value.length;
                            byte[] color = new byte[ 4 ];
                            // Only bytes 0 to 2 are written in the loop, so alpha stays 0xFF for
                            // every vertex listed.
                            color[ 3 ] = ( byte ) 0xFF;
                            NamedValue<VecByteArray> rgbMap = new NamedValue<>();

                            // RGB and RGBA share colorMap, so a later colour map replaces an
                            // earlier one; UV and weight maps are appended instead.
                            map.colorMap = rgbMap;
                            map.colorMap.name = name;
                            map.colorMap.value = new VecByteArray(4, count);

                            while (nested.position < nested.size) {
                                int index = reader.readVariableLength(nested);
                                checkVertexIndex(index, count);
                                color[ 0 ] = Color4.floatToByte(reader.readFloat(nested));
                                color[ 1 ] = Color4.floatToByte(reader.readFloat(nested));
                                color[ 2 ] = Color4.floatToByte(reader.readFloat(nested));
                                // Vertices that the chunk does not list keep whatever the new
                                // VecByteArray starts with.
                                map.colorMap.value.set(index, color);
                            }
                            break;
                        }
                        case RGBA: {
                            byte[] color = new byte[ 4 ];
                            count = map.positions.value.length;
                            NamedValue<VecByteArray> rgbaMap = new NamedValue<>();

                            // Like RGB, this replaces any earlier colour map on the layer.
                            map.colorMap = rgbaMap;
                            map.colorMap.name = name;
                            map.colorMap.value = new VecByteArray(4, count);

                            while (nested.position < nested.size) {
                                int index = reader.readVariableLength(nested);
                                checkVertexIndex(index, count);

                                color[ 0 ] = Color4.floatToByte(reader.readFloat(nested));
                                color[ 1 ] = Color4.floatToByte(reader.readFloat(nested));
                                color[ 2 ] = Color4.floatToByte(reader.readFloat(nested));
                                color[ 3 ] = Color4.floatToByte(reader.readFloat(nested));

                                rgbaMap.value.set(index, color);
                            }
                            break;
                        }
                        case TXUV: {
                            NamedValue<Vec2Array> uvs = new NamedValue<>();
                            uvs.name = name;
                            // The UV array has one slot per point, so only indices below the point
                            // count pass the check.
                            uvs.value = new Vec2Array(map.positions.value.length);

                            Vec2 uv = new Vec2();
                            while (nested.position < nested.size) {
                                int index = reader.readVariableLength(nested);
                                checkVertexIndex(index, map.positions.value.length);
                                uv.set(reader.readFloat(nested), reader.readFloat(nested));
                                uvs.value.set(index, uv);
                            }

                            map.uvs.add(uvs);
                            break;
                        }
                        case WGHT: {
                            NamedValue<Float[]> weights = new NamedValue<>();
                            weights.name = name;
                            // A boxed Float array starts with null in every slot, so vertices
                            // without a weight stay null.
                            weights.value = new Float[ map.positions.value.length ];

                            while (nested.position < nested.size) {
                                int index = reader.readVariableLength(nested);
                                checkVertexIndex(index, map.positions.value.length);
                                float weight = reader.readFloat(nested);
                                weights.value[ index ] = weight;
                            }

                            map.weightMaps.add(weights);
                            break;
                        }
                        case UNKNOWN:
                        default:
                            skipChunk(nested);
                            break;
                    }
                    break;
                case VMAD:
                    // Per-polygon maps are read only after the layer has points, like plain vertex
                    // maps.
                    if ((current == null)
                            || (current.vertexMaps == null)
                            || (current.vertexMaps.positions == null)) {
                        skipChunk(nested);
                        break;
                    }

                    // The per-polygon container is created on the first VMAD of a layer and reused
                    // by the later ones.
                    if (current.polygonVertexMaps == null)
                        current.polygonVertexMaps = new SurfaceValues();

                    SurfaceValues map32 = current.polygonVertexMaps;

                    type = reader.readId(nested).trim();
                    count = reader.readUnsignedShort(nested);
                    name = reader.readString(nested);

                    try { vmapType = VmapType.valueOf(type); } catch (RuntimeException ignored) { vmapType = VmapType.UNKNOWN; }
                    switch (vmapType) {
                        case RGB: {
                            LwoScene.KeyedValues<Color4> rgbMap = new LwoScene.KeyedValues<>();
                            rgbMap.name = name;
                            rgbMap.valuesByKey = new HashMap<>();

                            while (nested.position < nested.size) {
                                int vertex = reader.readVariableLength(nested);
                                int polygon = reader.readVariableLength(nested);
                                Color4 color = new Color4(reader.readFloat(nested), reader.readFloat(nested), reader.readFloat(nested), 1.0f);
                                // Entries are keyed by (polygon, vertex), the reverse of the order
                                // in the file. A pair that repeats overwrites the earlier value in
                                // the HashMap, and the indices are not range-checked.
                                rgbMap.valuesByKey.put(new IntPair(polygon, vertex), color);
                            }

                            // Colour maps replace the earlier one, while UV maps are appended to
                            // uvValues.
                            map32.colorValues = rgbMap;
                            break;
                        }
                        case RGBA: {
                            LwoScene.KeyedValues<Color4> rgbaMap = new LwoScene.KeyedValues<>();
                            rgbaMap.name = name;
                            rgbaMap.valuesByKey = new HashMap<>();

                            while (nested.position < nested.size) {
                                int vertex = reader.readVariableLength(nested);
                                int polygon = reader.readVariableLength(nested);
                                // The fourth float becomes alpha; the RGB branch above fixes alpha
                                // at 1.0.
                                Color4 color = new Color4(reader.readFloat(nested), reader.readFloat(nested), reader.readFloat(nested),
                                    reader.readFloat(nested));
                                rgbaMap.valuesByKey.put(new IntPair(polygon, vertex), color);
                            }

                            map32.colorValues = rgbaMap;
                            break;
                        }
                        case TXUV: {
                            LwoScene.KeyedValues<Vec2> uvs = new LwoScene.KeyedValues<>();
                            uvs.name = name;
                            uvs.valuesByKey = new HashMap<>();

                            while (nested.position < nested.size) {
                                int vertex = reader.readVariableLength(nested);
                                int polygon = reader.readVariableLength(nested);
                                Vec2 uv = new Vec2(reader.readFloat(nested), reader.readFloat(nested));
                                uvs.valuesByKey.put(new IntPair(polygon, vertex), uv);
                            }

                            map32.uvValues.add(uvs);
                            break;
                        }
                        case WGHT: {
                            // weights are read but not stored
                            LwoScene.KeyedValues<Float> weights = new LwoScene.KeyedValues<>();
                            weights.name = name;
                            weights.valuesByKey = new HashMap<>();

                            while (nested.position < nested.size) {
                                int vertex = reader.readVariableLength(nested);
                                int polygon = reader.readVariableLength(nested);
                                float weight = reader.readFloat(nested);
                                weights.valuesByKey.put(new IntPair(polygon, vertex), weight);
                            }
                            break;
                        }
                        case UNKNOWN:
                        default:
                            skipChunk(nested);
                            break;
                    }
                    break;
                case PTAG:
                    // Tags belong to the most recent POLS of the current layer, so a PTAG with no
                    // polygon set before it is skipped.
                    if ((current == null) || current.polygonSets.isEmpty()) {
                        skipChunk(nested);
                        break;
                    }

                    current.polygonSets.get(current.polygonSets.size() - 1).tagLists.add(readPolygonTags(nested));
                    break;
                case TAGS:
                    // Only the first TAGS chunk fills surfaceNames; later ones are skipped.
                    if (rv.surfaceNames == null) {
                        rv.surfaceNames = readStrings(nested);
                    } else {
                        skipChunk(nested);
                    }
                    break;
                case ENVL:
                    current = currentLayer(rv, current);
                    // The envelope is parsed so that its structure is checked and its bytes
                    // consumed, and a SPAN with no KEY before it still fails the whole read.
                    readEnvelope(nested);
                    break;
                case CLIP:
                    current = currentLayer(rv, current);
                    // Clips and surfaces are stored on the current layer, which currentLayer
                    // supplies if no LAYR has come yet.
                    current.clips.add(readClip(nested));
                    break;
                case SURF:
                    current = currentLayer(rv, current);
                    current.surfaces.add(readSurface(nested));
                    break;
                case UNKNOWN:
                default:
                    // unknown chunk type
                    skipChunk(nested);
                    break;
            }

            // Closing the chunk moves the root position forward even when a handler stopped
            // partway through the chunk.
            endChunk(chunk, nested);
        }

        return rv;
    }
}
