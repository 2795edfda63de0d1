/*
 * Uploads ITexture images into OpenGL textures, either as a new texture name or into an existing
 * TextureID on reload. uploadTexture picks a cube map, 3D or 2D target from the face count and
 * depth, binds the texture, applies wrap and filter settings through applyParams and passes each
 * face or image to uploadImage. uploadImage then chooses a path: upload compressed data, compress
 * or uncompress it first, build mipmaps in software, or upload the stored levels directly.
 * Hardware mipmap generation and a filter fallback run after the upload. The TextureParam target
 * is rewritten during uploads, and the debugMipmap flag changes filtering, compression and the
 * pixel data uploaded.
 */
package com.ixledex.texture;

import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.format.TextureByte;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class TextureLoader {

	/**
	 * When true, forces linear filtering with mipmaps, uncompresses compressed input, skips
	 * driver-side compression and hardware mipmap generation, and fills software-built levels with
	 * solid white, green, then red so the selected level can be seen.
	 */
	private boolean debugMipmap = false;

	/**
	 * Returns the TextureID on success, or null when cube maps or 3D textures are needed but
	 * unsupported, when the bound name is not recognised as a texture, or when a non-cube upload
	 * fails. Only a name generated here is deleted on failure; a caller's TextureID is kept.
	 */
	private final TextureID uploadTexture(IGL gl, ITexture[] textures, TextureParam params, TextureID.RgbMode rgbMode,
			TextureID.AlphaMode alphaMode, TextureID textureID) {
		final int numTextures = textures.length;
		if (numTextures != 1 && numTextures != 6)
			throw new IllegalArgumentException("Number of texture must be 1 or 6, found: " + textures.length);

		TextureID loadedTextureID = null;
		ITexture texture0 = textures[0];

		// A cube map comes either as six separate textures or as one texture that holds six
		// sub-textures.
		boolean isCubemap = (numTextures == 6) || (texture0.getNumTextures() == 6);
		if (!isCubemap || gl.isSupported(GLApiExt.textureCubeMap)) {
			final boolean is3d = texture0.getDepth() > 1;
			if (!is3d || gl.isSupported(GLApiExt.texture3D)) {
				int target;
				if (isCubemap) {
					target = 34067; // GL_TEXTURE_CUBE_MAP
				} else if (is3d) {
					target = 32879; // GL_TEXTURE_3D
				} else {
					target = 3553; // GL_TEXTURE_2D
				}
				// The caller's TextureParam is modified here, and applyParams reads its target
				// just below.
				params.setTarget(target);

				final boolean createdTextureID = textureID == null;
				if (textureID != null) {
					// On reload the existing GL name is kept and only width and height are
					// refreshed.
					textureID.set(textureID.getName(), texture0.getWidth(), texture0.getHeight());
				} else {
					int ID = gl.glGenTexture();
					textureID = new TextureID(null, ID, target, texture0.getWidth(), texture0.getHeight(), texture0.getDepth(), rgbMode, alphaMode);
				}
				gl.glBindTexture(target, textureID.id);

				applyParams(gl, params);
				// A freshly generated name only counts as a texture once it has been bound, so
				// this check must follow the bind.
				if (isTexture(gl, textureID) == false) {
					textureID = null;
				} else {
					// One-element array so uploadImage can report back whether it uploaded
					// compressed data, which decides the mipmap handling below.
					boolean isCompressed[] = new boolean[1];
					boolean isSuccessful = true;

					// Cube map faces: +X, -X, +Y, -Y, +Z, -Z
					if (isCubemap) {
						if (numTextures == 6) {
							uploadWithTarget(gl, textures[0], 0, params, textureID, 34069, isCompressed);
							uploadWithTarget(gl, textures[1], 0, params, textureID, 34070, isCompressed);
							uploadWithTarget(gl, textures[2], 0, params, textureID, 34071, isCompressed);
							uploadWithTarget(gl, textures[3], 0, params, textureID, 34072, isCompressed);
							uploadWithTarget(gl, textures[4], 0, params, textureID, 34073, isCompressed);
							uploadWithTarget(gl, textures[5], 0, params, textureID, 34074, isCompressed);
						} else {
							// The face index selects the sub-texture; uploadImage clamps it to the
							// last sub-texture, so a texture holding fewer than six faces repeats
							// its last one.
							uploadWithTarget(gl, texture0, 0, params, textureID, 34069, isCompressed);
							uploadWithTarget(gl, texture0, 1, params, textureID, 34070, isCompressed);
							uploadWithTarget(gl, texture0, 2, params, textureID, 34071, isCompressed);
							uploadWithTarget(gl, texture0, 3, params, textureID, 34072, isCompressed);
							uploadWithTarget(gl, texture0, 4, params, textureID, 34073, isCompressed);
							uploadWithTarget(gl, texture0, 5, params, textureID, 34074, isCompressed);
						}
						// Each face upload left the target set to its own face, so it is restored
						// for the glTexParameter call below.
						params.setTarget(34067); // GL_TEXTURE_CUBE_MAP
					} else {
						isSuccessful = uploadImage(gl, texture0, 0, params, textureID, isCompressed);
					}
					final boolean hasHwMipmaps = isCompressed[0] ? gl
							.isSupported(GLApiExt.textureCompressedHwMipmap)
							: gl.isSupported(GLApiExt.textureHwMipmap);
					// True when the source already carries every mipmap level down to the smallest
					// size.
					final boolean isFullMipmap = TextureUtils.getMaximumMipmapLevels(texture0) == texture0
							.getNumLevels();
					// Compressed data without a full chain was uploaded as level 0 only, and the
					// hardware cannot fill in the rest, so a mipmap min filter would sample levels
					// that do not exist.
					final boolean hasCustomMinFilter = isCompressed[0] && isFullMipmap == false
							&& hasHwMipmaps == false;
					// Example: a 256x256 image with one level, mipmaps requested and hardware
					// generation supported, gets its remaining levels from glGenerateMipmap. In
					// debug mode the levels were already built in software.
					final boolean needsMipmaps = debugMipmap == false && params.isMipmap() && isFullMipmap == false
							&& hasHwMipmaps;
					if (needsMipmaps) {
						// Let the hardware generate the missing mipmap levels
						gl.glBindTexture(target, textureID.id);
						if (gl.isSupported(GLApiExt.fixedPipeline))
							gl.glEnable(target);
						gl.glGenerateMipmap(target);
					}
					if (hasCustomMinFilter)
					{
						int minFilter = params.getMinFilter();
						if (minFilter != 9728 && minFilter != 9729) {
							// Min. filter uses mipmaps but they are missing,
							// set min filter to linear
							gl.glTexParameter(params.getTarget(), 10241, 9729);
						}
					}
					gl.glBindTexture(target, 0);

					// A name that came from the caller stays allocated, so a failed reload leaves
					// the old texture alive.
					if (isSuccessful == false) {
						if (createdTextureID)
							this.unloadTexture(gl, textureID);
						textureID = null;
					}
				}
				loadedTextureID = textureID;
			}
		}

		return loadedTextureID;
	}

	/**
	 * Acts on whatever texture is currently bound to the target stored in params.
	 */
	private final void applyParams(IGL gl, TextureParam params) {
		final int target = params.getTarget();
		final boolean isCubemap = target == 34067; // GL_TEXTURE_CUBE_MAP
		// 33071: GL_CLAMP_TO_EDGE, 33069: GL_CLAMP_TO_BORDER, 10496: GL_REPEAT
		int wrapS = isCubemap ? 33071 : params.getWrapS();
		int wrapT = isCubemap ? 33071 : params.getWrapT();
		int wrapR = isCubemap ? 33071 : params.getWrapR();

		// Fallbacks run in order, so a later block can undo an earlier one. Example: with neither
		// clamp-to-edge nor textureClamp supported, 33071 becomes 10496 here and turns back into
		// 33071 in the third block.
		if (gl.isSupported(GLApiExt.textureClampToEdge) == false) {
			if (wrapS == 33071)
				wrapS = 10496;
			if (wrapT == 33071)
				wrapT = 10496;
			if (wrapR == 33071)
				wrapR = 10496;
		}
		if (gl.isSupported(GLApiExt.textureClampToBorder) == false) {
			if (wrapS == 33069)
				wrapS = 10496;
			if (wrapT == 33069)
				wrapT = 10496;
			if (wrapR == 33069)
				wrapR = 10496;
		}
		if (gl.isSupported(GLApiExt.textureClamp) == false) {
			if (wrapS == 10496)
				wrapS = 33071;
			if (wrapT == 10496)
				wrapT = 33071;
			if (wrapR == 10496)
				wrapR = 33071;
		}

		int magFilter = params.getMagFilter();
		int minFilter = params.getMinFilter();
		// Forces filters that blend across mipmap levels so the colored debug levels show.
		if (debugMipmap) {
			magFilter = 9729; // GL_LINEAR
			minFilter = 9987; // GL_LINEAR_MIPMAP_LINEAR
		}

		// Alignment 1 means rows are not padded, so tightly packed pixel rows of any byte width,
		// such as 3-channel images with odd widths, upload as stored.
		gl.glPixelStore(3317, 1); // GL_UNPACK_ALIGNMENT
		gl.glPixelStore(3333, 1); // GL_PACK_ALIGNMENT

		gl.glTexParameter(target, 10242, wrapS);
		gl.glTexParameter(target, 10243, wrapT);
		// The R wrap mode is only set for 3D textures.
		if (target == 32879) // GL_TEXTURE_3D
			gl.glTexParameter(target, 32882, wrapR);
		gl.glTexParameter(target, 10240, magFilter);
		gl.glTexParameter(target, 10241, minFilter);
		// Example: a requested degree of 16 on hardware reporting 8 is set to 8; a degree of 0
		// becomes 1.
		if (gl.isSupported(GLApiExt.textureAnisotropic))
			gl.glTexParameter(target, 34046,
					MathFunc.clamp(params.getAnisotropicDegree(), 1.0f, getMaxAnisotropy(gl)));
		if (gl.isSupported(GLApiExt.textureParamLodBias))
			gl.glTexParameter(target, 34049, params.getLodBias());
	}

	/**
	 * The target is set first because uploadImage reads params.getTarget() for its GL upload
	 * calls.
	 */
	private final boolean uploadWithTarget(IGL gl, ITexture texture, int textureId, TextureParam params,
			TextureID textureID, int target, boolean[] isCompressed) {
		params.setTarget(target);
		return uploadImage(gl, texture, textureId, params, textureID, isCompressed);
	}

	/**
	 * Returns false only for a null texture. Any other input is uploaded and true is returned,
	 * after the format, size and level count are recorded on textureID.
	 */
	private boolean uploadImage(IGL gl, ITexture texture, int textureId, TextureParam params, TextureID textureID,
			boolean[] isCompressed) {

		if (texture == null)
			return false;

		if (texture != null) {
			// Compressed input whose format the context cannot sample, or any compressed input in
			// debug mode, is uncompressed and replaces texture before the checks below.
			if (texture instanceof ITextureCompressed) {
				ITextureCompressed textureComp = (ITextureCompressed) texture;
				final boolean s3tcSupported = gl.isSupported(GLApiExt.textureCompressedS3tc);
				final boolean rgtcSupported = gl.isSupported(GLApiExt.textureCompressedRgtc)
						|| gl.isSupported(GLApiExt.textureCompressedLatc);
				final boolean textureCompressed3dc = gl.isSupported(GLApiExt.shader) && (rgtcSupported
						|| gl.isSupported(GLApiExt.textureCompressed3dc));
				final boolean textureCompressedEtc1 = gl.isSupported(GLApiExt.textureCompressedEtc1);
				boolean ok = false;
				switch (TextureUtils.getFormat(textureComp)) {
				case DXT1:
				case DXT3:
				case DXT5:
					ok = s3tcSupported;
					break;
				case ATI1:
					ok = rgtcSupported;
					break;
				case ATI2:
					ok = textureCompressed3dc;
					break;
				case ETC1:
					ok = textureCompressedEtc1;
					break;
				case NoCompression:
					ok = true;
					break;
				case R16F:
				case RG16F:
				case RGBA16F:
				case R32F:
				case RG32F:
				case RGBA32F:
					ok = gl.isSupported(GLApiExt.textureFloat);
					break;
				}
				if (ok == false || debugMipmap) {
					Log.printf("Uncompressing texture: %s\n", texture.getClass().getSimpleName());
					texture = TextureUtils.uncompress(textureComp, textureId, 0);
				}
			} else if (gl.isSupported(GLApiExt.textureCompressed) && debugMipmap == false) {
				final Dds.DdsFormat format = Dds.DdsFormat.get(params.getCompression());
				if (format != Dds.DdsFormat.NoCompression) {
					final boolean s3tcSupported = gl.isSupported(GLApiExt.textureCompressedS3tc);
					final boolean rgtcSupported = gl.isSupported(GLApiExt.textureCompressedRgtc)
							|| gl.isSupported(GLApiExt.textureCompressedLatc);
					final boolean textureCompressed3dc = gl.isSupported(GLApiExt.shader) && (rgtcSupported
							|| gl.isSupported(GLApiExt.textureCompressed3dc));
					final boolean textureCompressedEtc1 = gl.isSupported(GLApiExt.textureCompressedEtc1);
					boolean ok = false;
					switch (format) {
					case DXT1:
					case DXT3:
					case DXT5:
						ok = s3tcSupported;
						break;
					case ATI1:
						ok = rgtcSupported;
						break;
					case ATI2:
						ok = textureCompressed3dc;
						break;
					case ETC1:
						ok = textureCompressedEtc1;
						break;
					}
					if (ok) {
						Log.println("Compressing texture.");
						final ITexture uncompressed = texture;
						texture = Dds.compress(texture, format, Dds.DdsSwizzling.get(params.getCompressionSwizzling()),
								false);
						if (texture == null) {
							Log.println("Fail to compress texture.");
							texture = uncompressed;
						}
					}
				}
			}
		}

		// Example: with one sub-texture and a requested index of 3 this gives 0, so every cube
		// face reads the same image.
		textureId = MathFunc.min(textureId, texture.getNumTextures() - 1);

		// Compressed path: uploads every stored level when the chain is complete, otherwise level
		// 0 only. The buffer is sized for level 0, and its limit is set to each level's own size.
		if (texture instanceof ITextureCompressed) {
			isCompressed[0] = true;

			ITextureCompressed textureComp = (ITextureCompressed)texture;
			final int glFormat = textureComp.getInternalFormat(gl, params.getNumChannelBits());
			// Every BufferPool.push in this class is paired with a pop once the pooled buffer is
			// no longer needed.
			BufferPool.push();
			final ByteBuffer raw = BufferPool.useByteBuffer(textureComp.getSizeInBytes(0));
			final boolean isFullMipmap = TextureUtils.getMaximumMipmapLevels(textureComp) == textureComp
					.getNumLevels();
			final int numLevels = isFullMipmap ? textureComp.getNumLevels() : 1;
			int width = textureComp.getWidth();
			int height = textureComp.getHeight();
			int depth = textureComp.getDepth();
			int sizeInBytes = 0;
			for (int i = 0; i < numLevels; ++i) {
				final int size = textureComp.getSizeInBytes(i);
				((Buffer)raw).limit(size);

				textureComp.getRaw(textureId, i, raw);
				gl.glCompressedTexImage2D(params.getTarget(), i, glFormat, width, height, 0, size, raw);

				width = MathFunc.max(width / 2, 1);
				height = MathFunc.max(height / 2, 1);
				depth = MathFunc.max(depth / 2, 1);
				sizeInBytes += size;
			}

			BufferPool.pop();

			textureID.setFormatAndSize(glFormat, sizeInBytes);
			
			return true;
		}

		// Without luminance/alpha formats, 1 or 2 channel images are widened into a byte texture
		// with RGBA when alpha is present and RGB otherwise.
		if (gl.isSupported(GLApiExt.textureLuminanceAlpha) == false && texture.getNumChannels() <= 2) {
			final boolean hasAlpha = texture.hasAlpha();
			final int numChannels = hasAlpha ? 4 : 3;
			final ITexture tmp = new TextureByte(numChannels, texture.getWidth(), texture.getHeight(),
					texture.getDepth(), hasAlpha, texture.getNumTextures(), texture.getNumLevels());
			TextureUtils.copy(tmp, texture);
			texture = tmp;
		}

		final boolean isFullMipmap = texture.getNumLevels() == TextureUtils.getMaximumMipmapLevels(texture);
		// Software mipmaps are built in debug mode, or when mipmaps are requested but cannot be
		// generated in hardware, and only when the source lacks a full chain.
		final boolean needsMipmap = debugMipmap
				|| (params.isMipmap() && gl.isSupported(GLApiExt.textureHwMipmap) == false);
		if (needsMipmap && isFullMipmap == false) {
			// Software mipmapping
			BufferPool.push();
			ITexture tmp = texture;

			// In debug mode only the top level is copied, because lower levels are filled with
			// colors below.
			if (debugMipmap) {
				texture = new TextureByte(tmp.getNumChannels(), tmp.getWidth(), tmp.getHeight(), tmp
						.getDepth(), tmp.hasAlpha(), tmp.getNumTextures(), 1);
				TextureUtils.copy(texture, tmp);
			}
			final ITexture baseTexture = texture;

			final int glFormat = texture.getFormat();
			final int target = params.getTarget();
			final int internalFormat = texture.getInternalFormat(gl, params.getNumChannelBits());
			final int type = texture.getDataType();
			int sizeInBytes = 0;
			int level = 0;

			int texWidth = texture.getWidth();
			int texHeight = texture.getHeight();
			int texDepth = texture.getDepth();
			// Sizes are rounded to powers of two so that repeated halving reaches 1x1x1. After a
			// resize the result is read as sub-texture 0.
			int width = MathFunc.nearestPowerOfTwo(texWidth);
			int height = MathFunc.nearestPowerOfTwo(texHeight);
			int depth = MathFunc.nearestPowerOfTwo(texDepth);
			if (width != texWidth || height != texHeight || depth != texDepth) {
				texture = TextureUtils.resize(texture, textureId, 0, width, height, depth);
				textureId = 0;
			}

			// Level 0 is the largest, so one buffer sized for it serves every level; the limit is
			// reset to the current level's size on each pass.
			final ByteBuffer raw = BufferPool.useByteBuffer(texture.getSizeInBytes(0));
			while (true) {
				((Buffer)raw).limit(texture.getSizeInBytes(0));
				if (debugMipmap) {
					// Fill each level with a solid color: white, green, then red
					final byte v[];
					switch (level) {
					case 0:
						v = new byte[] { (byte) 255, (byte) 255, (byte) 255, (byte) 255 };
						break;
					case 1:
						v = new byte[] { (byte) 0, (byte) 255, (byte) 0, (byte) 255 };
						break;
					default:
						v = new byte[] { (byte) 255, (byte) 0, (byte) 0, (byte) 255 };
						break;
					}
					final int nc = baseTexture.getNumChannels();
					// Writes width times height pixels of nc bytes each; v holds four bytes, so nc
					// can be at most 4.
					for (int y = 0; y < height; ++y) {
						for (int x = 0; x < width; ++x) {
							raw.put(v, 0, nc);
						}
					}
					((Buffer)raw).rewind();
				} else {
					texture.getRaw(textureId, 0, raw);
				}
				// The bytes uploaded at each level are summed into the size recorded on textureID.
				sizeInBytes += raw.remaining();
				if (target == 32879) // GL_TEXTURE_3D
					gl.glTexImage3D(target, level, internalFormat, width, height, depth, 0, glFormat, type, raw);
				else
					gl.glTexImage2D(target, level, internalFormat, width, height, 0, glFormat, type, raw);

				// Example: 8x2x1 uploads levels 8x2, 4x1, 2x1 and 1x1, then stops after four
				// levels.
				if (width == 1 && height == 1 && depth == 1)
					break;

				width = MathFunc.max(width / 2, 1);
				height = MathFunc.max(height / 2, 1);
				depth = MathFunc.max(depth / 2, 1);

				// Each level is resized from the previous level, not from the base image.
				texture = TextureUtils.resize(texture, textureId, 0, width, height, depth);
				++level;
				textureId = 0;
			}

			textureID.setFormatAndSize(internalFormat, sizeInBytes);
			
			BufferPool.pop();
		} else {
			// Software non mipmap or HW mipmap
			int texWidth = texture.getWidth();
			int texHeight = texture.getHeight();
			int texDepth = texture.getDepth();
			int width = texWidth;
			int height = texHeight;
			int depth = texDepth;
			if ((MathFunc.isPowerOfTwo(texWidth) == false || MathFunc.isPowerOfTwo(texHeight) == false || MathFunc
					.isPowerOfTwo(texDepth) == false) && gl.isSupported(GLApiExt.textureNpod) == false) {
				width = MathFunc.nearestPowerOfTwo(texWidth);
				height = MathFunc.nearestPowerOfTwo(texHeight);
				depth = MathFunc.nearestPowerOfTwo(texDepth);
			}

			int internalFormat = 0;

			final int target = params.getTarget();
			int sizeInBytes = 0;

			int mipmaps = 1;
			if (isFullMipmap)
				mipmaps = texture.getNumLevels();

			for (int i = 0; i < mipmaps; ++i) {
				ITexture tmp = texture;
				int tmpId = textureId;
				int tmpLevel = i;
				// The target and source sizes are halved together, so a mismatch found at level 0
				// holds at every level and each level is resized from the source level i.
				if (width != texWidth || height != texHeight || depth != texDepth) {
					tmp = TextureUtils.resize(texture, textureId, i, width, height, depth);
					tmpId = 0;
					tmpLevel = 0;
				}

				internalFormat = tmp.getInternalFormat(gl, params.getNumChannelBits());
				final int size = tmp.getSizeInBytes(tmpLevel);
				sizeInBytes += size;

				BufferPool.push();
				final ByteBuffer raw = BufferPool.useByteBuffer(size);
				tmp.getRaw(tmpId, tmpLevel, raw);
				if (target == 32879) // GL_TEXTURE_3D
					gl.glTexImage3D(target, i, internalFormat, width, height, depth, 0, tmp.getFormat(),
							tmp.getDataType(), raw);
				else
					gl.glTexImage2D(target, i, internalFormat, width, height, 0, tmp.getFormat(), tmp.getDataType(),
							raw);
				BufferPool.pop();

				width = MathFunc.max(width / 2, 1);
				height = MathFunc.max(height / 2, 1);
				depth = MathFunc.max(depth / 2, 1);

				texWidth = MathFunc.max(texWidth / 2, 1);
				texHeight = MathFunc.max(texHeight / 2, 1);
				texDepth = MathFunc.max(texDepth / 2, 1);
			}

			// The internal format recorded is the one from the last uploaded level.
			textureID.setFormatAndSize(internalFormat, sizeInBytes);
			
		}

		return true;
	}

	/**
	 * Returns at least 1, and exactly 1 when anisotropic filtering is unsupported. The queried
	 * limit is cached on the context under key 1, so the GL query runs once per context.
	 */
	public static float getMaxAnisotropy(IGL gl) {
		float maxAnisotropic = 1.0f;
		if (gl.isSupported(GLApiExt.textureAnisotropic)) {
			final GLc glContext = gl.getGLc();
			Float maxAnisotropicObj = (Float) glContext.getObjectByType(1);
			if (maxAnisotropicObj == null) {
				FloatBuffer maxAnisotropicBuf = BufferPool.useFloatBuffer(16);
				gl.glGetFloat(34047, maxAnisotropicBuf); // GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT
				maxAnisotropicObj = maxAnisotropicBuf.get(0);
				glContext.setObjectByType(1, maxAnisotropicObj);
			}
			maxAnisotropic = maxAnisotropicObj.floatValue();
			maxAnisotropic = MathFunc.max(1.0f, maxAnisotropic);
		}
		return maxAnisotropic;
	}

	/**
	 * Same caching scheme as getMaxAnisotropy, stored under key 2; the result is at least 1 and is
	 * 1 when multisampling is unsupported.
	 */
	public static int getMaxSamples(IGL gl) {
		int maxSamples = 1;
		if (gl.isSupported(GLApiExt.targetMultisample)) {
			final GLc glContext = gl.getGLc();
			Integer maxSamplesObj = (Integer) glContext.getObjectByType(2);
			if (maxSamplesObj == null) {
				maxSamplesObj = gl.glGetInteger(36183); // GL_MAX_SAMPLES_EXT
				glContext.setObjectByType(2, maxSamplesObj);
			}
			maxSamples = maxSamplesObj.intValue();
			maxSamples = MathFunc.max(1, maxSamples);
		}
		return maxSamples;
	}

	public final boolean isTexture(IGL gl, TextureID textureID) {
		// Null-safe: a null TextureID is reported as not a texture without calling GL.
		return textureID != null && gl.glIsTexture(textureID.id);
	}

	public final void loadMipmapLodBias(IGL gl, float lodBias) {
		// Sets the bias on the texture environment rather than on a texture object, unlike the
		// per-texture bias set in applyParams.
		if (gl.isSupported(GLApiExt.textureLodBias))
			gl.glTexEnv(34048, 34049, lodBias); // GL_TEXTURE_FILTER_CONTROL, GL_TEXTURE_LOD_BIAS
	}

	public final TextureID loadTexture(IGL gl, ITexture texture, TextureParam params) {
		return this.loadTexture(gl, new ITexture[] { texture }, params);
	}

	/**
	 * The RGB and alpha modes come from the first texture, judged against the alpha-test
	 * threshold.
	 */
	public final TextureID loadTexture(IGL gl, ITexture[] textures, TextureParam params) {
		return this.loadTexture(gl, textures, params,
				textures[0].getRgbMode(params.getAlphaTestThreshold()),
				textures[0].getAlphaMode(params.getAlphaTestThreshold()));
	}

	public final TextureID loadTexture(IGL gl, ITexture[] textures, TextureParam params, TextureID.RgbMode rgbMode,
			TextureID.AlphaMode alphaMode) {
		return uploadTexture(gl, textures, params, rgbMode, alphaMode, null);
	}

	/**
	 * Reapplies wrap and filter settings without uploading again; the target stored in params must
	 * match the texture's own target, because applyParams uses it for every call.
	 */
	public final void loadTextureParams(IGL gl, TextureID textureID, TextureParam params) {
		textureID.bind(gl);
		applyParams(gl, params);
		textureID.unbind(gl);
	}

	public final boolean reloadTexture(IGL gl, TextureID textureID, ITexture texture, TextureParam params) {
		return this.reloadTexture(gl, textureID, new ITexture[] { texture }, params);
	}

	public final boolean reloadTexture(IGL gl, TextureID textureID, ITexture[] textures, TextureParam params) {
		// Null modes are fine here because they are only passed to the TextureID constructor,
		// which runs only when no TextureID is supplied.
		return uploadTexture(gl, textures, params, null, null, textureID) == null ? false : true;
	}

	public final void setDebugMipmap(boolean debugMipmap) {
		this.debugMipmap = debugMipmap;
	}

	/**
	 * Deletes only a name the context still recognises; the TextureID object itself is left
	 * unchanged.
	 */
	public final void unloadTexture(IGL gl, TextureID textureID) {
		if (isTexture(gl, textureID))
			gl.glDeleteTexture(textureID.id);
	}
}
