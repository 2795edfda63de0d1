/*
 * Decodes a TGA image from a ByteInputStream into public fields: the header, an optional color map
 * and a texels array. read drives the whole process. It fills a TgaHeader from the fixed header
 * bytes and skips the image ID. It then loads and byte-swaps the color map when one is present.
 * Finally it picks a raw or run-length decoder from the image type and pixel depth. Each decoder
 * sizes texels through texelCount and stores pixels in file order, turning the stored
 * blue-green-red order into red-green-blue, with alpha last. getWidth, getHeight, the setters and
 * texelCount all go through header, so read or clone must set it first.
 */
package thirdparty;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;

import java.io.IOException;

public class TgaRead
{

    /**
     * Message for refused sizes, depths and overflowing runs; ERROR_TYPE below is formatted with
     * the unknown image type byte.
     */
    protected static final String ERROR_NOTSUPPORTED = "Not supported. Contact support.";
    protected static final String ERROR_TYPE = "Unknown TGA image type: %d.";

    /**
     * Mask for the high bit of an RLE packet header: when set, one pixel value is repeated; when
     * clear, that many literal pixels follow.
     */
    protected static final int TGA_RLE_COMPRESS = 128;

    /**
     * Entries of mapSize bytes each, with their first and third bytes swapped; null when the
     * header reports no color map. No decoder looks colors up here, so color-mapped images keep
     * raw indices in texels.
     */
    public byte[] colorMap;

    /**
     * Replaced by each read call and null on a new instance, so the size getters and setters throw
     * NullPointerException until read or clone sets it.
     */
    public TgaHeader header;

    /**
     * Decoded pixels in the order the file stores them, 1 to 4 bytes each depending on the
     * decoder; image type 0 leaves whatever array was here before.
     */
    public byte[] texels;

    /**
     * Multiplies in long so width times height times components cannot wrap before the check: 256
     * x 256 x 4 gives 262144, while a negative dimension or a product above Integer.MAX_VALUE is
     * refused.
     */
    private int texelCount(int components) throws IOException
    {
        long count = (long) this.getWidth() * this.getHeight() * components;
        if (this.getWidth() < 0 || this.getHeight() < 0 || count > Integer.MAX_VALUE)
        {
            throw new IOException(ERROR_NOTSUPPORTED);
        }
        return (int) count;
    }

    /**
     * Refuses a packet that would write past the end of texels: at idx 10 in a 12-byte array, 2
     * repetitions of 3 components need 6 bytes but only 2 remain, so it throws. The long cast
     * keeps the product from wrapping.
     */
    private void checkRun(int idx, int repetitions, int components) throws IOException
    {
        if ((long) repetitions * components > this.texels.length - idx)
        {
            throw new IOException(ERROR_NOTSUPPORTED);
        }
    }

    /**
     * One byte per pixel, copied in a single call; also used for raw color-mapped indices.
     */
    private final void readRawGrayscale(ByteInputStream in) throws IOException
    {
        this.texels = new byte[this.texelCount(1)];
        in.readBytes(texels, 0, texels.length);
    }

    /**
     * Two bytes per pixel, gray then alpha, kept in stored order.
     */
    private final void readRawGrayAlpha(ByteInputStream in) throws IOException
    {
        this.texels = new byte[this.texelCount(2)];
        for (int i = 0; i < texels.length / 2; i++)
        {
            int cur = i << 1;
            this.texels[cur] = (byte) in.readByte();
            this.texels[cur + 1] = (byte) in.readByte();
        }
    }

    /**
     * Packet loop shared in shape by every RLE decoder; it ends only when texels is full, so a
     * stream that runs short fails inside a read call.
     */
    private final void readRleGrayscale(ByteInputStream in) throws IOException
    {
        this.texels = new byte[this.texelCount(1)];

        for (int idx = 0; idx < this.texels.length;)
        {
            byte header = (byte) in.readByte();
            // The low seven bits hold the count minus one, so header 0x85 gives 6 repetitions and
            // 0x00 gives 1.
            int repetitions = 1 + (header & 0x7f);
            // Checked before any write, so a corrupt count raises IOException rather than an array
            // index error halfway through a packet.
            this.checkRun(idx, repetitions, 1);
            // A run packet carries one value for all its repetitions; a raw packet carries one
            // value per repetition.
            if ((header & TGA_RLE_COMPRESS) != 0)
            {
                byte luminance = (byte) in.readByte();
                for (int j = 0; j < repetitions; j++, idx++)
                {
                    this.texels[idx] = luminance;
                }
            }
            else
            {
                for (int j = 0; j < repetitions; j++, idx++)
                {
                    this.texels[idx] = (byte) in.readByte();
                }
            }
        }
    }

    /**
     * Expands 5-bit channels to 3 bytes per pixel.
     */
    private final void readRleRgb16(ByteInputStream in) throws IOException
    {
        this.texels = new byte[this.texelCount(3)];

        for (int idx = 0; idx < this.texels.length;)
        {
            byte header = (byte) in.readByte();
            int repetitions = 1 + (header & 0x7f);
            this.checkRun(idx, repetitions, 3);
            if ((header & TGA_RLE_COMPRESS) != 0)
            {
                short pixel = in.readShort();
                for (int j = 0; j < repetitions; j++, idx += 3)
                {
                    // Each 5-bit field is moved to the top of a byte: for pixel 0x7FFF the first
                    // output byte takes bits 10 to 14, giving 31 << 3 = 248, and so do the other
                    // two; bit 0x8000 is ignored.
                    this.texels[idx] = (byte) (((pixel & 0x7c00) >> 10) << 3);
                    this.texels[idx + 1] = (byte) (((pixel & 0x3e0) >> 5) << 3);
                    this.texels[idx + 2] = (byte) ((pixel & 0x1f) << 3);
                }
            }
            else
            {
                for (int j = 0; j < repetitions; j++, idx += 3)
                {
                    short pixel = in.readShort();
                    this.texels[idx] = (byte) (((pixel & 0x7c00) >> 10) << 3);
                    this.texels[idx + 1] = (byte) (((pixel & 0x3e0) >> 5) << 3);
                    this.texels[idx + 2] = (byte) ((pixel & 0x1f) << 3);
                }
            }
        }
    }

    private final void readRleRgb24(ByteInputStream in) throws IOException
    {
        this.texels = new byte[this.texelCount(3)];

        // Holds one run's pixel exactly as stored, before reordering.
        byte[] stack = new byte[3];
        for (int idx = 0; idx < this.texels.length;)
        {
            byte header = (byte) in.readByte();
            int repetitions = 1 + (header & 0x7f);
            this.checkRun(idx, repetitions, 3);
            if ((header & TGA_RLE_COMPRESS) != 0)
            {
                in.readBytes(stack, 0, 3);
                for (int j = 0; j < repetitions; j++)
                {
                    // The third stored byte goes first, so stored blue, green, red come out as
                    // red, green, blue.
                    this.texels[idx] = stack[2];
                    this.texels[idx + 1] = stack[1];
                    this.texels[idx + 2] = stack[0];
                    idx += 3;
                }
            }
            else
            {
                for (int j = 0; j < repetitions; j++)
                {
                    // Literal pixels get the same reordering, one byte at a time.
                    byte b = (byte) in.readByte();
                    byte g = (byte) in.readByte();
                    byte r = (byte) in.readByte();
                    this.texels[idx + 2] = b;
                    this.texels[idx + 1] = g;
                    this.texels[idx] = r;
                    idx += 3;
                }
            }
        }
    }

    /**
     * Like readRleRgb24 but with a fourth byte per pixel.
     */
    private final void readRleRgb32(ByteInputStream in) throws IOException
    {
        this.texels = new byte[this.texelCount(4)];

        byte[] stack = new byte[4];
        for (int idx = 0; idx < this.texels.length;)
        {
            byte header = (byte) in.readByte();
            int repetitions = 1 + (header & 0x7f);
            this.checkRun(idx, repetitions, 4);
            if ((header & TGA_RLE_COMPRESS) != 0)
            {
                in.readBytes(stack, 0, 4);
                for (int j = 0; j < repetitions; j++)
                {
                    this.texels[idx] = stack[2];
                    this.texels[idx + 1] = stack[1];
                    this.texels[idx + 2] = stack[0];
                    // Alpha keeps its fourth position; only the first three bytes are swapped.
                    this.texels[idx + 3] = stack[3];
                    idx += 4;
                }
            }
            else
            {
                for (int j = 0; j < repetitions; j++)
                {
                    byte b = (byte) in.readByte();
                    byte g = (byte) in.readByte();
                    byte r = (byte) in.readByte();
                    byte a = (byte) in.readByte();

                    this.texels[idx + 2] = b;
                    this.texels[idx + 1] = g;
                    this.texels[idx] = r;
                    this.texels[idx + 3] = a;
                    idx += 4;
                }
            }
        }
    }

    /**
     * Runs and literals here are gray and alpha pairs, two bytes per repetition.
     */
    private final void readRleGrayAlpha(ByteInputStream in) throws IOException
    {
        this.texels = new byte[this.texelCount(2)];

        for (int idx = 0; idx < this.texels.length;)
        {
            byte header = (byte) in.readByte();
            int repetitions = 1 + (header & 0x7f);
            this.checkRun(idx, repetitions, 2);
            if ((header & TGA_RLE_COMPRESS) != 0)
            {
                byte luminance = (byte) in.readByte();
                byte alpha = (byte) in.readByte();
                for (int j = 0; j < repetitions; j++)
                {
                    this.texels[idx] = luminance;
                    this.texels[idx + 1] = alpha;
                    idx += 2;
                }
            }
            else
            {
                for (int j = 0; j < repetitions; j++)
                {
                    this.texels[idx] = (byte) in.readByte();
                    this.texels[idx + 1] = (byte) in.readByte();
                    idx += 2;
                }
            }
        }
    }

    public final int getHeight()
    {
        return this.header.height;
    }

    public final int getWidth()
    {
        return this.header.width;
    }

    /**
     * The stream must sit at the start of the header; on return it has consumed the header, ID,
     * color map and pixel data.
     */
    public void read(ByteInputStream in) throws IOException
    {
        // Scratch values for the raw true-color loops in case 2.
        byte blue, green, red, alpha;
        short pixel;

        // A new header on every call, so nothing carries over from an earlier read.
        this.header = new TgaHeader();
        this.header.read(in);

        if (this.header.colorMapType != 0)
        {
            // Entry size in bits becomes bytes: 24 gives 3, 32 gives 4. colorMapSize is a signed
            // byte, so sizes above 127 turn negative and are refused. Entries under 3 bytes are
            // refused because the swap below touches offset 2.
            int mapSize = this.header.colorMapSize >> 3;
            if (mapSize < 0 || this.header.colormapLength < 0
                    || (this.header.colormapLength > 0 && mapSize < 3))
            {
                throw new IOException(ERROR_NOTSUPPORTED);
            }

            // colormapLength is at most 16 bits and mapSize at most 15, so this product fits in an
            // int.
            this.colorMap = new byte[this.header.colormapLength * mapSize];
            in.readBytes(colorMap, 0, colorMap.length);

            // byte swap each color map entry
            for (int i = 0; i < this.header.colormapLength; i++)
            {
                // Swaps the first and third byte of each entry to match the red-first order of
                // texels; a fourth byte is left in place.
                byte temp = colorMap[i * mapSize];
                colorMap[i * mapSize] = colorMap[i * mapSize + 2];
                colorMap[i * mapSize + 2] = temp;
            }
        }
        else
        {
            // Cleared so a map from an earlier read does not remain.
            this.colorMap = null;
        }

        switch (this.header.imageType)
        {
            // Type 0 carries no image data, and texels is not touched.
            case 0:
            {
                break;
            }
            // One index byte per pixel whatever pixelDepth says; indices are not resolved through
            // colorMap.
            case 1:
            { // raw color mapped
                this.readRawGrayscale(in);
                break;
            }
            case 2:
            { // raw true-color
                switch (this.header.pixelDepth)
                {
                    case 16:
                    {
                        // Each stored short is unpacked exactly as in readRleRgb16.
                        this.texels = new byte[this.texelCount(3)];

                        for (int i = 0; i < texels.length / 3; i++)
                        {
                            pixel = in.readShort();

                            texels[i * 3] = (byte) (((pixel & 0x7c00) >> 10) << 3);
                            texels[i * 3 + 1] = (byte) (((pixel & 0x3e0) >> 5) << 3);
                            texels[i * 3 + 2] = (byte) ((pixel & 0x1f) << 3);
                        }
                        break;
                    }
                    case 24:
                    {
                        // Stored blue, green, red become red, green, blue in texels.
                        this.texels = new byte[this.texelCount(3)];

                        for (int i = 0; i < texels.length / 3; i++)
                        {
                            blue = (byte) in.readByte();
                            green = (byte) in.readByte();
                            red = (byte) in.readByte();

                            texels[i * 3 + 2] = blue;
                            texels[i * 3 + 1] = green;
                            texels[i * 3] = red;
                        }
                        break;
                    }
                    case 32:
                    {
                        // Four bytes per pixel, with alpha kept last.
                        this.texels = new byte[this.texelCount(4)];

                        for (int i = 0; i < texels.length / 4; i++)
                        {
                            blue = (byte) in.readByte();
                            green = (byte) in.readByte();
                            red = (byte) in.readByte();
                            alpha = (byte) in.readByte();

                            texels[(i << 2) + 2] = blue;
                            texels[(i << 2) + 1] = green;
                            texels[i << 2] = red;
                            texels[(i << 2) + 3] = alpha;
                        }
                        break;
                    }
                    // Any other depth, such as 8 or 15, is refused.
                    default:
                    {
                        throw new IOException(ERROR_NOTSUPPORTED);
                    }
                }
                break;
            }
            case 3:
            { // raw gray-scale
                // Any depth other than 8 is read as two bytes per pixel.
                if (this.header.pixelDepth == 8)
                {
                    this.readRawGrayscale(in);
                }
                else
                {
                    this.readRawGrayAlpha(in);
                }
                break;
            }
            case 9:
            { // rle color mapped
                // Color-mapped RLE stores one index byte per pixel, so it shares the 8-bit gray
                // decoder.
                this.readRleGrayscale(in);
                break;
            }
            case 10:
            { // rle true-color
                switch (this.header.pixelDepth)
                {
                    case 16:
                    {
                        this.readRleRgb16(in);
                        break;
                    }
                    case 24:
                    {
                        this.readRleRgb24(in);
                        break;
                    }
                    case 32:
                    {
                        this.readRleRgb32(in);
                        break;
                    }
                    default:
                    {
                        throw new IOException(ERROR_NOTSUPPORTED);
                    }
                }
                break;
            }
            case 11:
            { // rle gray-scale
                if (this.header.pixelDepth == 8)
                {
                    this.readRleGrayscale(in);
                }
                else
                {
                    this.readRleGrayAlpha(in);
                }
                break;
            }
            default:
            {
                // Only this path closes the stream before throwing; the other errors leave it
                // open.
                in.close();
                throw new IOException(String.format(ERROR_TYPE, header.imageType));
            }
        }
    }

    /**
     * Changes only the header; texels is not resized.
     */
    public final void setHeight(int value)
    {
        this.header.height = value;
    }

    public final void setWidth(int value)
    {
        this.header.width = value;
    }

    /**
     * Builds a new instance instead of calling super.clone and copies the header and both arrays,
     * so writes to the copy's arrays do not reach this one.
     */
    @Override
    public TgaRead clone()
    {
        TgaRead tgaRead = new TgaRead();

        tgaRead.header = this.header == null ? null : this.header.clone();

        if (this.colorMap != null)
        {
            tgaRead.colorMap = new byte[this.colorMap.length];
            System.arraycopy(this.colorMap, 0, tgaRead.colorMap, 0, this.colorMap.length);
        }
        else
        {
            tgaRead.colorMap = null;
        }

        if (this.texels != null)
        {
            tgaRead.texels = new byte[this.texels.length];
            System.arraycopy(this.texels, 0, tgaRead.texels, 0, this.texels.length);
        }
        else
        {
            tgaRead.texels = null;
        }

        return tgaRead;
    }

    /**
     * Fields of the TGA header in stored order; SIZEOF counts those bytes without the image ID
     * that follows them.
     */
    public static class TgaHeader implements Cloneable
    {

        public static final int SIZEOF = 18;

        /**
         * Number of image ID bytes after the fixed header; read skips them and write fills them
         * with zeros.
         */
        public byte idLength;
        public byte colorMapType;
        public byte imageType;
        public int colorMapFirstEntry;
        public int colormapLength;
        /**
         * Bits per color map entry, turned into bytes by read.
         */
        public byte colorMapSize;
        /**
         * Only copied, read and written back; the decoders never use the origin.
         */
        private int xOrigin;
        private int yOrigin;
        public int width;
        public int height;
        public byte pixelDepth;
        /**
         * Kept for write but not used by any decoder.
         */
        public byte imageDescriptor;

        /**
         * Copies every field one by one, including the private origin fields.
         */
        @Override
        public TgaHeader clone()
        {
            TgaHeader h = new TgaHeader();

            h.idLength = this.idLength;
            h.colorMapType = this.colorMapType;
            h.imageType = this.imageType;
            h.colorMapFirstEntry = this.colorMapFirstEntry;
            h.colormapLength = this.colormapLength;
            h.colorMapSize = this.colorMapSize;
            h.xOrigin = this.xOrigin;
            h.yOrigin = this.yOrigin;
            h.width = this.width;
            h.height = this.height;
            h.pixelDepth = this.pixelDepth;
            h.imageDescriptor = this.imageDescriptor;

            return h;
        }

        /**
         * Reads the fixed header bytes in stored order, then skips the image ID so the stream sits
         * at the color map.
         */
        protected void read(ByteInputStream in) throws IOException
        {
            this.idLength = (byte) in.readByte();
            this.colorMapType = (byte) in.readByte();
            this.imageType = (byte) in.readByte();
            this.colorMapFirstEntry = in.readShort();
            this.colormapLength = in.readShort();
            this.colorMapSize = (byte) in.readByte();
            this.xOrigin = in.readShort();
            this.yOrigin = in.readShort();
            this.width = in.readShort();
            this.height = in.readShort();
            this.pixelDepth = (byte) in.readByte();
            this.imageDescriptor = (byte) in.readByte();
            in.skip(this.idLength);
        }

        /**
         * Writes fields in the same order read takes them, narrowing the ints back to shorts. The
         * image ID is replaced by idLength zero bytes because read keeps none of it.
         */
        public void write(ByteOutputStream out) throws IOException
        {
            out.writeByte(idLength);
            out.writeByte(colorMapType);
            out.writeByte(imageType);
            out.writeShort((short) colorMapFirstEntry);
            out.writeShort((short) colormapLength);
            out.writeByte(colorMapSize);
            out.writeShort((short) xOrigin);
            out.writeShort((short) yOrigin);
            out.writeShort((short) width);
            out.writeShort((short) height);
            out.writeByte(pixelDepth);
            out.writeByte(imageDescriptor);
            for (int i = 0; i < idLength; i++)
            {
                out.writeByte((byte) 0);
            }
        }
    }

}
