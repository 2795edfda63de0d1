package com.ixledex.material;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.Objects;

/** Describes how an image (or part of) will be projected/mapped onto model surfaces.
 * In addition to the MapType and Texture, it contains scale and offset values.
 */
public final class Map implements Cloneable, Comparable<Map>
{
    public enum MapType
    {
        /**
         * Stored on disk by ordinal, so reordering or inserting constants changes the meaning of
         * existing files.
         */
        Diffuse, Diffuse2, Normal, Height, Opacity, Reflect, Refract,
        Specular, Emission, Lightmap;

        private static final MapType[] cachedValues = values();
        public static final int size() { return cachedValues.length; }
        public static final MapType[] valuesCached() { return cachedValues; }
    }

    private Texture texture;
    private String textureName;
    public float uTile = 1f;		// u tiling
    public float vTile = 1f;		// v tiling
    public float uOffset = 0f;		// u offset
    public float vOffset = 0f;		// v offset
    public MapType type;

    /** Creates a new material map of the given type. */
    public Map(MapType type)
    {
        this.type = type;
    }

    /**
     * Reads fields in the order write() emits them: flag byte, type ordinal, texture name, then
     * u/v tile and offset.
     */
    protected static final Map read(ByteInputStream in, AssetManager assets, String[] strings)
        throws IOException
    {
        boolean readStrings = in.readByte() > 0;
        MapType type = MapType.valuesCached()[in.readInt()];
        String textureName = Model.readString(in, strings, readStrings);
        Map map = new Map(type);
        // Takes a texture reference, which this Map holds until unreferenceAssets().
        map.setTexture(assets, textureName);
        map.uTile = in.readFloat();
        map.vTile = in.readFloat();
        map.uOffset = in.readFloat();
        map.vOffset = in.readFloat();
        return map;
    }

    @Override
    public final Map clone()
    {
        // Goes through setTexture so the clone holds its own texture reference rather than sharing
        // this Map's.
        Map clone = new Map(type);
        // Copy the texture reference - if there is none, keep the name for later restoration.
        if (texture != null)
            clone.setTexture(texture);
        else
            clone.textureName = textureName;
        clone.uTile = uTile;
        clone.vTile = vTile;
        clone.uOffset = uOffset;
        clone.vOffset = vOffset;
        return clone;
    }

    @Override
    public final int compareTo(Map o) {
        // Orders by texture name only, so this does not match equals(), which also compares type,
        // tiling and offsets.
        return ParserUtils.compare(getTextureName(), o.getTextureName());
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (obj == null || getClass() != obj.getClass())
            return false;

        Map other = (Map) obj;
        // Compares the texture name, not the Texture object, so a map whose texture was dropped
        // still equals its loaded copy.
        return type == other.type
                && Objects.equals(this.textureName, other.textureName)
                && uTile == other.uTile
                && vTile == other.vTile
                && uOffset == other.uOffset
                && vOffset == other.vOffset;
    }

    /** Returns the {@code Texture} of this Map. */
    public final Texture getTexture() {
        return texture;
    }

    /** Returns the {@code TextureID} of the {@code Texture} of this Map. */
    public final TextureID getTextureID() {
        // Null whenever no Texture is held, e.g. after unreferenceAssets().
        return texture == null ? null : texture.get();
    }

    /** Returns the texture name of the {@code Texture} for this Map. */
    public final String getTextureName() {
        return textureName;
    }

    /** Reloads the texture by its name if this Map holds no {@code Texture}. */
    public final void restoreAssetReferences(AssetManager assets)
    {
        // Works only after unreferenceAssets(), which keeps the name, or after cloning a Map that
        // held no texture.
        if (texture == null && textureName != null)
            setTexture(assets, textureName);
    }

    /** Sets the texture image for this Map using the given AssetManager.
     * Note that a reference to the Texture is taken until the reference is
     * dropped with a call to {@link #unreferenceAssets()}. */
    public final void setTexture(AssetManager assets, String textureName)
    {
        if (assets.textures == null)
            throw new IllegalArgumentException();

        // Name lookup takes a reference; the one taken by setTexture(Texture) below is the one
        // this Map keeps.
        Texture texture = assets.textures.use(textureName);
        setTexture(texture);
        texture.release();   // Set method uses texture, so we can lose our reference.
    }

    /** Sets the {@code Texture} of this Map.
     * Note that a reference to the Texture is taken until the reference is
     * dropped with a call to {@link #unreferenceAssets()}. */
    public final void setTexture(Texture newValue)
    {
        // Same texture: only the name is refreshed, and the reference count stays as it is.
        if (texture == newValue)
            textureName = newValue == null ? null : newValue.name;
        else {
            Texture prevTexture = texture;
            texture = newValue;
            textureName = newValue == null ? null : newValue.name;

            if (newValue != null) {
                // The new texture is used before the old one is released.
                newValue.use();
            }

            if (prevTexture != null) {
                prevTexture.release();
            }
        }
    }

    /** Returns the texture name of this Map. */
    @Override
    public final String toString() {
        return getTextureName();
    }

    /**
     * Clears the texture but keeps textureName so restoreAssetReferences() can reload it.
     */
    public final void unreferenceAssets()
    {
        Texture prevTexture = texture;
        texture = null;
        if (prevTexture != null) {
            prevTexture.release();
        }
    }

    protected final void write(ByteOutputStream out, Array<String> strings)
        throws IOException
    {
        // Always writes 1 as the flag that read() checks first.
        out.writeByte((byte)1);
        out.writeInt(type.ordinal());
        // The name is stored as an index into the shared string table, which must already contain
        // it.
        out.writeInt(strings.indexOf(textureName));

        out.writeFloat(uTile);
        out.writeFloat(vTile);
        out.writeFloat(uOffset);
        out.writeFloat(vOffset);
    }
}
