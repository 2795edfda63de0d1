package com.ixledex.texture.format;

import com.ixledex.math.MathFunc;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureID;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 *
 * A multi-texture, multi-level image in floating point format of variable
 * width, height and channels.
 * This can be used for e.g. storing mip maps of HDR images.
 * 
 * Data are stored as a linear sequence of 16 or 32 Bit floating point values
 * using little endian order.
 * 
 */
public class TextureFloat implements ITexture 
{
    
    
    private final static float byteToNormalizedFloat(byte byteVal)
    {
        // Masking treats the byte as unsigned, so -1 maps to 1.0 rather than a negative value.
        return (byteVal&0xFF)/255f;
    }
    
    
    /**
     * Convert half float (16 Bit floating point) to single precision float.
     * 
     * @param halfFloatBits
     * 
     * @return single precision value
     */
    @SuppressWarnings("empty-statement")
    private final static float halfToFloat(int halfFloatBits) 
    {
        float result;
        int sign   = (halfFloatBits >> 0xf)  & 0x0001;
        int exp    = (halfFloatBits >> 0xa)  & 0x001f;
        int mant   = (halfFloatBits        ) & 0x03ff;
        
        // Exponent 0 returns 0 regardless of sign and mantissa.
        if(exp == 0) 
        { 
            result = 0;  
        }
        else 
        {
            exp -= 0xf;
            // Example: 0x3C00 gives sign 0, exp 15-15=0, mant 0, so 1.0. 0xC000 gives sign 1, exp
            // 1, so -2.0.
            result = (sign==1?-1:1)*MathFunc.pow(2f, exp)*(1+mant/1024f);
        }
        
        return result;
    }
    
    
    /**
     * Converts a floating point value in range [0.0 - 1.0] to a byte value.
     * 
     * @param floatingPoint value to convert
     * 
     * @return value in range [0-255]. 
     */
    private final static int floatToByteValue(float floatingPoint)
    {
        // Clamping before the cast keeps out-of-range floats inside 0..255. The cast truncates:
        // 0.5 gives 127.5, so 127, and 1.0 gives 255.
        floatingPoint = MathFunc.clamp(floatingPoint, 0f, 1f)*255f;
        return ((int)floatingPoint) & 0xFF;
    }
    
    
    /** calculated lazily from the color channels, or set explicitly */
    private TextureID.AlphaMode alphaMode;
    
    /** calculated lazily from the color channels, or set explicitly */
    private TextureID.RgbMode rgbMode;
    
    
    /** float precision in bits (16 or 32)*/
    private final int precisionBits;
    
    /** r,g,b,a */
    private final int channels;
    
    private final int width;
    private final int height;
    
    /** has alpha channel? */
    private final boolean alpha;
    
    /** number of texture items */
    private final int numTextures;
        
    /** number of levels per texture */
    private final int numLevels;
    
            
    /** pixel data, with mip maps stored consecutively with no gap */
    private final byte[] data;
    
    
    
    public TextureFloat(int precisionInBits, 
                       int channels, 
                       int width, 
                       int height, 
                       boolean addAlphaChannel, 
                       int numTextures, 
                       int numLevels)
    {
        this(precisionInBits, channels, width, height, addAlphaChannel, numTextures, numLevels,
             new byte[size(precisionInBits, channels, width, height, numTextures, numLevels)]);
    }
    

    
    public TextureFloat(int precisionInBits, 
                        int channels, 
                        int width, 
                        int height, 
                        boolean addAlphaChannel, 
                        int numTextures, 
                        int numLevels,
                        byte data[])
    {        
        if(precisionInBits != 16 && precisionInBits != 32)
        {
            throw new IllegalArgumentException("Unsupported floating point precision: " + precisionInBits);
        }
        
        if(width <= 0 || height <= 0)
        {
            throw new IllegalArgumentException("Invalid size: " + width + "x" + height);
        }
                
        if(channels <= 0 || channels > 4)
        {
            throw new IllegalArgumentException("Invalid channels: " + channels);
        }
                
        if(numLevels <= 0)
        {
            throw new IllegalArgumentException("Invalid levels: " + numLevels);
        }
        
        // numTextures is not range-checked; with 0 the required length is 0.
        int sizeInBytes = size(precisionInBits, channels, width, height, numTextures, numLevels);

        if(data.length != sizeInBytes)
        {
            throw new IllegalArgumentException("Invalid length: " + data.length + " != " + sizeInBytes);
        }
                
        
        this.precisionBits = precisionInBits;
        this.channels = channels;
        this.width = width;
        this.height = height;
        // Four or two channels always carry alpha in the last channel, three never do, and a
        // single channel does only when addAlphaChannel is set.
        this.alpha = (channels==4) || (channels==2) || (channels==1&&addAlphaChannel);
        this.numTextures = numTextures;
        this.numLevels = numLevels;
        // The array is kept as given, not copied; getRaw() hands out this same array.
        this.data = data;
    }
    
    
    /**
     * @param texture
     * @param level
     * @param channel
     * @param x
     * @param y
     * @return offset in bytes to the specified texel channel, relative to data start.
     */
    private int getTexelOffset(int texture, int level, int channel, int x, int y)
    {
        // TODO check range
        return getOffsetInBytes(texture, level)+(channels*(getLevelWidth(level)*y+x)+channel)*(precisionBits/8);
    }
    
    
    /**
     * Sets pixel data of a specified mip map level.
     * 
     * @param texture
     * @param level
     * @param x
     * @param y
     * @param pixel 
     */
    private final void setPixel(int texture, int level, int x, int y, float[] pixel)
    {
        for(int i=0;i<channels;++i)
        {
            setChannel(texture, level, i, x, y, pixel[i]);
        }
    
        // alpha
        if(alpha == true)
        {
            setChannel(texture, level, channels-1, x, y, pixel[3]);
        }
    }
    

    /**
     * Reads all bytes of a row in the specified texture and level.
     * 
     * @param texture
     * @param level
     * @param y
     * @param data
     * @param length number of bytes to read 
     */
    private final void readBytes(int texture, int level, int y, byte[] data, int length)
    {
        int offsetInBytes = getTexelOffset(texture, level, 0, 0, y);
        System.arraycopy(this.data, offsetInBytes, data, 0, length);
    }
    
    
    /**
     * Reads floating point pixel data of a specified mip map level.
     * 
     * @param buffer
     * @param texture
     * @param level
     * @param x
     * @param y 
     */
    private final void getPixel(float[] buffer, int texture, int level, int x, int y)
    {
        float lastValue=0;
        
        // rgb
        for(int i=0;i<channels;++i)
        {
            lastValue = getChannelF(texture, level, i, x, y);
            buffer[i] = lastValue;
        }
    
        // fill up mono
        for(int i=channels; i<3; ++i)
        {
            buffer[i] = lastValue;
        }
        
        // alpha
        if(alpha==true)
        {
            buffer[3] = getChannelF(texture, level, channels-1, x, y);
        }
        else
        {
            buffer[3] = 1;
        }
    }
    
    
    /**
     * Writes all bytes of a row in the specified texture and level.
     * 
     * @param texture
     * @param level
     * @param y
     * @param data
     * @param length number of bytes to write
     */
    private final void writeBytes(int texture, int level, int y, byte[] data, int length)
    {
        int offsetInBytes = getTexelOffset(texture, level, 0, 0, y);        
        System.arraycopy(data, 0, this.data, offsetInBytes, length);
    }

    
    /**
     * Copies as much pixel data as possible from source to target texture and level 
     * using no interpolation.
     * 
     * @param target
     * @param targetTexture
     * @param targetLevel
     * @param source
     * @param srcTexture
     * @param srcLevel 
     */
    public final static void copyUnsafe(TextureFloat target, int targetTexture, int targetLevel, 
                                        TextureFloat source, int srcTexture, int srcLevel)
    {
        // The loops cover the target level, and the source is read at the same x,y, so the source
        // level must be at least as large.
        int width = target.getLevelWidth(targetLevel);
        int height = target.getLevelHeight(targetLevel);
                
        int srcChannels = source.alpha ? source.channels-1 : source.channels;
        int targetChannels = target.alpha ? target.channels-1 : target.channels;

        float[] rgba = new float[4];
        // Index 3 is written only when the source has alpha, so without it the 1 set here stays
        // for every texel.
        rgba[3] = 1; // alpha
        
        float t;
        
        for(int y=0; y<height; ++y)
        {
            for(int x=0; x<width; ++x)
            {
                // Reset so a source whose only channel is alpha gives black rgb rather than the
                // previous texel's value.
                t = 0;
                
                // rgb
                for(int i=0;i<srcChannels;++i)
                {
                    t = source.getChannelF(srcTexture, srcLevel, i, x, y);
                    rgba[i] = t;
                }
                
                // fill up mono
                for(int i=srcChannels; i<3; ++i)
                {
                    rgba[i] = t;
                }
                
                // alpha
                if(source.alpha == true)
                {
                    rgba[3] = source.getChannelF(srcTexture, srcLevel, source.channels-1, x, y);
                }

                // target channels
                for(int i=0;i<targetChannels;++i)
                {
                    target.setChannel(targetTexture, targetLevel, i, x, y, rgba[i]);
                }
                
                // target alpha
                if(target.alpha == true)
                {
                    target.setChannel(targetTexture, targetLevel, target.channels-1, x, y, rgba[3]);
                }                
            }
        }
        
    }
    

    /**
     * Divides target texture dimensions by two using a quad-box filter.
     * 
     * @param target         target dimensions are divided by two
     * @param targetTexture  
     * @param targetLevel
     * @param source         target size x2 !!
     * @param srcTexture
     * @param srcLevel 
     */
    public final static void divideByTwoUnsafe(TextureFloat target, int targetTexture, int targetLevel, 
                                               TextureFloat source, int srcTexture, int srcLevel)
    {
        int width = target.getLevelWidth(targetLevel);
        int height = target.getLevelHeight(targetLevel);
        
        // Source stride is taken from the target width, so the source level must be exactly twice
        // the target width, or the rows drift.
        int srcWidth = width*2;
              
        // Source bytes are stepped with the target's channel count, so both textures must have the
        // same number of channels; alpha is averaged like any other channel.
        int srcChannels = target.channels;
        int bytesPerChannel = source.precisionBits/8;
        int bytesPerPixel = srcChannels * bytesPerChannel;
                                   
        int chan;
        
        int top_left;
        int top_right;
        int bottom_left;
        int bottom_right;
        
        float sum;
        
        byte[] data = source.data;
        
        // Source texels are read straight from the raw bytes, starting at row 0 of srcLevel and
        // decoded in place, rather than through getChannelF.
        int srcOffset = source.getTexelOffset(srcTexture, srcLevel, 0, 0, 0);
        
        // box filter; each target row consumes two source rows
        for(int y=0;y<height;++y, srcOffset+=srcWidth*bytesPerPixel)
        {
            for(int x=0;x<width;++x, srcOffset+=bytesPerPixel*2)
            {
                top_left     = srcOffset;
                top_right    = srcOffset + bytesPerPixel;
                bottom_left  = srcOffset + bytesPerPixel*srcWidth;
                bottom_right = bottom_left + bytesPerPixel;
                
                // rgb
                for(chan=0;chan<srcChannels;++chan, top_left+=bytesPerChannel, top_right+=bytesPerChannel, bottom_left+=bytesPerChannel, bottom_right+=bytesPerChannel)
                {
                    // convert and sum up
                    if(source.precisionBits == 32)
                    {
                        // 32F
                        sum = Float.intBitsToFloat( (data[top_left   ]&0xFF)     | ((data[top_left   +1]&0xFF)<<8) | ((data[top_left    +2]&0xFF)<<16) | ((data[top_left   +3]&0xFF)<<24))+
                              Float.intBitsToFloat( (data[top_right   ]&0xFF)     | ((data[top_right  +1]&0xFF)<<8) | ((data[top_right   +2]&0xFF)<<16) | ((data[top_right  +3]&0xFF)<<24))+
                              Float.intBitsToFloat( (data[bottom_left ]&0xFF)     | ((data[bottom_left+1]&0xFF)<<8) | ((data[bottom_left +2]&0xFF)<<16) | ((data[bottom_left+3]&0xFF)<<24))+
                              Float.intBitsToFloat( (data[bottom_right]&0xFF)     | ((data[bottom_right+1]&0xFF)<<8)| ((data[bottom_right+2]&0xFF)<<16) | ((data[bottom_right+3]&0xFF)<<24)); 
                                                       
                    }
                    else
                    {
                        // 16F
                        sum = halfToFloat((data[top_left    ]&0xFF) | ((data[top_left    +1]&0xFF)<<8)) +
                              halfToFloat((data[top_right   ]&0xFF) | ((data[top_right   +1]&0xFF)<<8)) +
                              halfToFloat((data[bottom_left ]&0xFF) | ((data[bottom_left +1]&0xFF)<<8)) +
                              halfToFloat((data[bottom_right]&0xFF) | ((data[bottom_right+1]&0xFF)<<8));
                                
                    }
                    
                    target.setChannel(targetTexture, targetLevel, chan, x, y, sum/4);                        
                }
            }
        }
    }
    

    /**
     * Resizes a texture by averaging source texture pixel data into target
     * using a box filter.
     * 
     * @param targetTex
     * @param targetTextureIndex
     * @param targetLevel
     * @param srcTex
     * @param srcTextureIndex
     * @param srcLevel 
     */
    public final static void resizeUnsafe(TextureFloat targetTex, int targetTextureIndex, int targetLevel,
                                          TextureFloat srcTex, int srcTextureIndex, int srcLevel)
    {
        int srcWidth = srcTex.getLevelWidth(srcLevel);
        int srcHeight = srcTex.getLevelHeight(srcLevel);
        
        int targetWidth = targetTex.getLevelWidth(targetLevel);
        int targetHeight = targetTex.getLevelHeight(targetLevel);
                
        // Colour channels exclude the alpha channel; a 2-channel source has one colour channel,
        // which the mono fill spreads to rgb.
        int srcChannels = srcTex.alpha ? srcTex.channels-1 : srcTex.channels;
        int targetChannels = targetTex.alpha ? targetTex.channels-1 : targetTex.channels;
        
        // calculate scale
        float xScale = (float) srcWidth / (float) targetWidth ;
        float yScale = (float) srcHeight / (float) targetHeight;
     
        float t;
        
        // Decides per texel below whether source alpha is read or 1 is used.
        boolean totalAlpha = srcTex.alpha && targetTex.alpha;
        float[] pixels = new float[4];
        
        // iterate over pixels of target texture
        for (int y=0; y<targetHeight; ++y)
        {
            for (int x=0; x<targetWidth; ++x)
            {
            
                // calculate range of source pixels to cover
                int x0 = (int)(x*xScale);
                int x1 = (int)((x+1)*xScale);
                int y0 = (int)(y*yScale);
                int y1 = (int)((y+1)*yScale);

                // average all covered source samples using a box filter
                pixels[0] = pixels[1] = pixels[2] = pixels[3] = 0;

                int sum = 0;
                
                for(int v=y0; v<y1; ++v)
                {
                    for (int u=x0; u<x1; ++u)
                    {
                        // sample
                        t = 0;
                        
                        // rgb
                        for(int i=0;i<srcChannels;++i)
                        {
                            t = srcTex.getChannelF(srcTextureIndex, srcLevel, i, u, v);
                            pixels[i] += t;
                        }
                        
                        // fill up mono
                        for(int i=srcChannels; i<3; ++i)
                        {
                            pixels[i] += t;
                        }
                        
                        // alpha
                        pixels[3] += totalAlpha==true ? srcTex.getChannelF(srcTextureIndex, srcLevel, srcTex.channels-1, u, v) : 1;

                        ++sum;
                    }
                }

                // fallback if resolution is higher
                if(sum == 0)
                {
                    t = 0;
                    // rgb
                    for(int i=0;i<srcChannels;++i)
                    {
                        t = srcTex.getChannelF(srcTextureIndex, srcLevel, i, x0, y0);
                        pixels[i] = t;
                    }

                    // fill up mono
                    for(int i=srcChannels; i<3; ++i)
                    {
                        pixels[i] = t;
                    }
                    
                    // alpha
                    pixels[3] = totalAlpha==true ? srcTex.getChannelF(srcTextureIndex, srcLevel, srcTex.channels-1, x0, y0) : 1;                    
                }
                else
                {
                    // divide by total
                    for(int i=0;i<4;++i)
                    {
                        pixels[i] /= sum;
                    }
                }           
                

                // write target channels
                for(int i=0;i<targetChannels;++i)
                {
                    targetTex.setChannel(targetTextureIndex, targetLevel, i, x, y, pixels[i]);
                }
                
                // target alpha
                if(targetTex.alpha == true)
                {
                    targetTex.setChannel(targetTextureIndex, targetLevel, targetTex.channels-1, x, y, pixels[3]);
                }           
            }
        }
        
    }
    
    
    /**
     * Calculates required total data size in bytes for a specified 
     * data format (precision, channels, etc.).
     * @param precisionInBits
     * @param channels
     * @param width
     * @param height
     * @param numTextures
     * @param numLevels
     * @return total number of bytes required for specified parameters.
     */
    public final static int size(int precisionInBits, 
                                 int channels, 
                                 int width, 
                                 int height, 
                                 int numTextures, 
                                 int numLevels)
    {
        int count=0;
        
        for(int i=0; i<numLevels; ++i)
        {
            // Each level is counted once per texture, which gives the same total as the
            // texture-major layout used by getOffsetInBytes. Example: 4x2, 4 channels, 1 texture,
            // 3 levels has 8+2+1 = 11 texels, 44 values, 176 bytes at 32 bits.
            count += width*height*channels*numTextures;
            // Halving rounds down with a floor of 1 (5 -> 2 -> 1 -> 1); getLevelWidth,
            // getLevelHeight, getSizeInBytes, getOffsetInBytes and flip use the same rule and must
            // stay in step.
            width = MathFunc.max(width/2,1);
            height = MathFunc.max(height/2,1);
        }

        return (precisionInBits/8)*count;
    }
    
    
    /**
     * Clones this texture bitmap.
     */
    @Override
    public final TextureFloat clone()
    {
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        
        // Passing alpha as addAlphaChannel yields the same alpha flag, since that argument only
        // matters for one channel.
        TextureFloat tex = new TextureFloat(precisionBits,
                                            channels, 
                                            width, 
                                            height, 
                                            alpha,
                                            numTextures, 
                                            numLevels,
                                            copy);
        
        // Copies the cached modes so the clone does not recompute them.
        tex.rgbMode = this.rgbMode;
        tex.alphaMode = this.alphaMode;
        
        return tex;
    }
    
    
    /**
     * Flips pixels of each mip map level in X and/or Y axis.
     * 
     * @param flipX
     * @param flipY 
     */
    @Override
    public final void flip(boolean flipX, boolean flipY)
    {
        if(flipX==false && flipY==false)
        {
            return;
        }
        
        // Sized for level 0, so the buffers also hold every smaller level's row.
        byte row1[] = new byte[width*channels*(precisionBits/8)];
        byte row2[] = new byte[width*channels*(precisionBits/8)];
        
        float[] pixel1 = new float[4];
        float[] pixel2 = new float[4];
        
        int w, h; 
        int otherW;
        int otherH;
        
        for(int i=0; i<numTextures; ++i)
        {
            w = width;
            h = height;
                    
            for(int k=0; k<numLevels; ++k)
            {
                // flip texel data
                if(flipX == true)
                {
                    for(int y=0; y<h; ++y)
                    {                    
                        for(int x=0; x<w/2; ++x)
                        {
                            otherW = w-1-x;

                            // swap pixel
                            getPixel(pixel1, i, k, x, y);
                            getPixel(pixel2, i, k, otherW, y);
                            setPixel(i, k, x,      y, pixel2);
                            setPixel(i, k, otherW, y, pixel1);
                        }                    
                    }
                }

                // flip rows
                if(flipY)
                {
                    int rowSize = channels*w*(precisionBits/8);
                    
                    for(int y=0; y<h/2; ++y)
                    {            
                        otherH = h-1-y;

                        // swap rows
                        readBytes(i, k, y, row1, rowSize);
                        readBytes(i, k, otherH, row2, rowSize);
                        writeBytes(i, k, otherH, row1, rowSize);
                        writeBytes(i, k, y, row2, rowSize); 
                    }
                }
                
                w = MathFunc.max(w/2,1);
                h = MathFunc.max(h/2,1);           
            }
        }
    }
    
    
    @Override
    public final TextureID.AlphaMode getAlphaMode(int threshold)
    {
        if(alphaMode == null)
        {
            // Computed from the first threshold asked for, then cached and returned for every
            // threshold until setChannelMode replaces it.
            alphaMode = TextureByte.getAlphaChannelMode(this, threshold);
        }
        
        return alphaMode;
    }
    
    
    @Override
    public byte getChannel(int tex, int level, int chan, int x, int y, int z)
    {
        // z is not used; depth is always 1.
        return (byte)floatToByteValue(getChannelF(tex, level, chan, x, y));
    }
    
    
    public float getChannelF(int tex, int level, int chan, int x, int y)
    {
        int offset = getTexelOffset(tex, level, chan, x, y);
 
        if(precisionBits == 32)
        {
            // 32F
            return Float.intBitsToFloat( (data[offset]&0xFF) | ((data[offset+1]&0xFF)<<8) | ((data[offset+2]&0xFF)<<16) | ((data[offset+3]&0xFF)<<24));
            
        } 
        else
        {
            // 16F
            return halfToFloat(data[offset]&0xFF | ((data[offset+1]&0xFF)<<8));
        }
    }


    @Override
    public int getColor(int tex, int level, int x, int y, int z)
    {
        // Without alpha, the top byte is forced to 0xFF so the colour is opaque.
        int out = alpha==false?0xFF000000:0x00000000;
        
        int chan = alpha ? channels-1 : channels;
        int byteColor=0;
        
        for(int i=0;i<chan;++i)
        {
            byteColor = floatToByteValue(getChannelF(tex, level, i, x, y));
            // Channel i goes to byte i: red in the low byte, alpha in the top byte. A 1-channel
            // value of 0.5 gives 0xFF7F7F7F through the mono fill below.
            out |= byteColor   << (i<<3);
        }
        
        // fill up mono
        for(int i=chan; i<3; ++i)
        {
            out |= byteColor << (i<<3);
        }
        
        // alpha
        if(alpha == true)
        {
            out |= (floatToByteValue(getChannelF(tex, level, channels-1, x, y))<<24);
        }
        
        return out;
    }
    

    @Override
    public int getDataType()
    {
        return precisionBits==32 ? IGL.FLOAT : IGL.HALF_FLOAT;
    }
    

    @Override
    public final int getDepth()
    {
        return 1;
    }
    
    
    /**
     * @return float precision in bits (16 or 32).
     */
    public final int getFloatPrecisionInBits()
    {
        return precisionBits;
    }


    @Override
    public int getFormat()
    {
        int format;

        switch(channels)
        {
            case 1:
                // A single channel with alpha is uploaded as alpha only, without luminance.
                format = alpha ? IGL.ALPHA : IGL.LUMINANCE;
                break;
            case 2:
                format = IGL.LUMINANCE_ALPHA;
                break;
            case 3: format = IGL.RGB;
                break;
            case 4: format = IGL.RGBA;
                break;
            // The constructor limits channels to 1..4, so this branch is not reached.
            default:
                format=0;
                break;
        }
        
        return format;
    }


    @Override
    public final int getHeight()
    {
        return height;
    }
    

    @Override
    public int getInternalFormat(IGL gl, int numChannelBits)
    {
        if(precisionBits == 32)
        {
            switch (channels)
            {
                case 1:
                    return alpha ? IGL.ALPHA32F_ARB : IGL.LUMINANCE32F_ARB;

                case 2:
                    return IGL.LUMINANCE_ALPHA_FLOAT32_ATI;

                case 3:
                    return IGL.RGB32F;

                case 4:
                    return IGL.RGBA32F;
                }
        }
        else // 16F
        {
            switch (channels)
            {
                case 1:
                    return alpha ? IGL.ALPHA16F_ARB : IGL.LUMINANCE16F_ARB;

                case 2:
                    return IGL.LUMINANCE_ALPHA_FLOAT16_ATI;

                case 3:
                    return IGL.RGB16F;

                case 4:
                    return IGL.RGBA16F;
                }
        }

        // Reached only when channels is outside 1..4, which the constructor rules out.
        return 0;
    }


    @Override
    public final int getLevelDepth(int level)
    {
        return 1;
    }


    @Override
    public final int getLevelHeight(int level)
    {
        int h = height;
        
        for(int i=0; i<level; ++i)
        {
            h = MathFunc.max(h/2,1);
        }
        
        return h;
    }


    @Override
    public final int getLevelWidth(int level)
    {
        int w = width;
        
        for(int i=0; i<level; ++i)
        {
            w = MathFunc.max(w/2,1);
        }
        
        return w;
    }


    @Override
    public final int getNumChannels()
    {
        return channels;
    }


    @Override
    public final int getNumLevels()
    {
        return numLevels;
    }


    @Override
    public final int getNumTextures()
    {
        return numTextures;
    }


    @Override
    public final int getOffsetInBytes(int tex, int level)
    {
        int w;
        int h;
        int offset=0;
                
        for(int i=0;i<numTextures; ++i)
        {
            // same start
            w = width;
            h = height;
            
            for(int k=0; k<numLevels; ++k)
            {
                // Layout is texture-major: all levels of texture 0, then all levels of texture 1.
                // With 4x2, 1 channel, 16-bit and 3 levels, texture 1 level 0 starts at (8+2+1)*2
                // = 22 bytes.
                if(tex == i && k == level)
                {
                    return offset * (precisionBits/8);
                }
                
                offset += w*h*channels;
                w = MathFunc.max(w/2,1);
                h = MathFunc.max(h/2,1);
            }
        }
        
        // Reached for any tex or level outside the stored range, negative values included.
        throw new IllegalArgumentException();
    }
    
    
    @Override
    public final void getRaw(int tex, int level, ByteBuffer out)
    {
        // Size of one level of one texture; numTextures is not factored in.
        int size = getSizeInBytes(level);
        int offset = getOffsetInBytes(tex, level);
        // put advances the position; restoring it leaves the copied bytes ready to read from the
        // caller's original position.
        int restorePos = out.position();
                
        out.put(data, offset, size);
        
        ((Buffer) out).position(restorePos);
    }


    @Override
    public final void getRaw(int tex, int level, byte[] out)
    {
        int size = getSizeInBytes(level);
        int offset = getOffsetInBytes(tex, level);
         
        // out must hold at least getSizeInBytes(level) bytes.
        System.arraycopy(data, offset, out, 0, size);
    }


    @Override
    public final byte[] getRaw()
    {
        return data;
    }
    
    
    @Override
    public final TextureID.RgbMode getRgbMode(int threshold)
    {
        if(rgbMode == null)
        {
            // Cached in the same way as the alpha mode: the first threshold requested decides.
            rgbMode = TextureByte.getRgbChannelMode(this, threshold);
        }
        
        return rgbMode;
    }


    @Override
    public final int getSizeInBytes(int level)
    {
        int w = width;
        int h = height;
        
        for(int i=0; i<level; ++i)
        {
            w = MathFunc.max(w/2,1);
            h = MathFunc.max(h/2,1);
        }
        
        
        return w*h*channels*(precisionBits/8);
    }


    @Override
    public final int getWidth()
    {
        return width;
    }
    

    @Override
    public final boolean hasAlpha()
    {
        return alpha;
    }
    
    
    /**
     * Writes all float data to texture. Data format must match current texture float precision.
     * @param values float values (depending on float precision, use {@link TextureFloat#getFloatPrecisionInBits() } to determine).
     */
    public void set(float[] values)
    {
        // The value count is tied to the byte size: with 32-bit precision, 176 bytes need 44
        // values.
        if(data.length != values.length*precisionBits/8)
        {
            throw new IllegalArgumentException();
        }
        
        if(precisionBits == 16)
        {
            // 16F, little endian
            for(int i=0; i<values.length; ++i)
            {
                int f16 = floatToHalfBits(values[i]);
                data[2*i  ] = (byte)f16;
                data[2*i+1] = (byte)(f16>>8);
            }
            return;
        }
        
        ByteBuffer buffer = MemoryAllocator.newByteBuffer(data.length);
        
        // floats to bytes
        buffer.asFloatBuffer().put(values);
        
        ((Buffer) buffer).rewind();
        
        // set texture data
        buffer.get(data);
    }


    /**
     * Converts a float to half float bits, as set and setChannel store them.
     */
    private static int floatToHalfBits(float value)
    {
        int fbits = Float.floatToIntBits(value);
        // Keeps the top 10 of the 23 mantissa bits, dropping the rest without rounding.
        int e = ((fbits & 0x007FFFFF) >>> 13) & 0x03FF;
        int sign = (fbits >>> 31) & 0x01;
        // Rebiases from 127 to 15. For 1.0f (0x3F800000): exp 127-127+15 = 15, mantissa 0, so
        // f16 = 0x3C00, which halfToFloat reads back as 1.0.
        int exp = ((fbits & 0x7F800000) >>> 23) - 127 + 15;
        // Exponents below the half range become 0, which halfToFloat reads as 0; larger ones
        // are held at 31.
        exp = MathFunc.clamp(exp, 0, 0x001F) & 0x001F;
        return sign << 15 | exp << 10 | e;
    }


    /**
     * Sets channel value of texel.
     * @param tex
     * @param level
     * @param chan
     * @param x
     * @param y
     * @param value 
     */
    public final void setChannel(int tex, int level, int chan, int x, int y, float value)
    {
        int offset = getTexelOffset(tex, level, chan, x, y);

        if(precisionBits == 32)
        {
            // 32F
            int i = Float.floatToIntBits(value);
            // Little endian: lowest byte first, matching the decode in getChannelF and
            // divideByTwoUnsafe.
            data[offset  ] = (byte)i;
            data[offset+1] = (byte)(i>>8);
            data[offset+2] = (byte)(i>>16);
            data[offset+3] = (byte)(i>>24);
        }
        else
        {
            // 16F
            int f16 = floatToHalfBits(value);
            
            data[offset] = (byte)f16;
            data[offset+1] = (byte)(f16>>8);            
        }
    }
    

    @Override
    public void setChannel(int tex, int level, int chan, int x, int y, int z, byte byteVal)
    {
        setChannel(tex, level, chan, x, y, byteToNormalizedFloat(byteVal));
    }
    
    
    @Override
    public final void setChannelMode(TextureID.RgbMode currentRgbMode, TextureID.AlphaMode currentAlphaMode)
    {
        this.rgbMode = currentRgbMode;
        this.alphaMode = currentAlphaMode;
    }


    @Override
    public void setColor(int tex, int level, int x, int y, int z, int color)
    {
        int chan = alpha?channels-1:channels;
        
        // rgb
        for(int i=0;i<chan;++i)
        {
            // Inverse of getColor: channel i takes byte i of color, and alpha takes the top byte.
            setChannel(tex, level, i, x, y, byteToNormalizedFloat((byte)(color >> (i<<3))));
        }

        // alpha
        if(alpha == true)
        {
            setChannel(tex, level, channels-1, x, y, byteToNormalizedFloat((byte)(color >> 24)));
        }
    }

}
