package com.ixledex.texture;

import com.ixledex.io.Finder;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.asset.OnLoad;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.model.asset.TextureLibrary;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.util.SoftHashMap;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import thirdparty.NormalMapGenerator;

/**
 * Utility class in charge of loading textures.
 * 
 * Note: Name is either "xxx.yyy" (normal) or "xxx.yyy#[CUBE|DOT3]#"
 */
public class TextureList implements Iterable<TextureID>
{
	public static final String CUBEMAP_EXT="#CUBE#";

	public static final String DOT3_EXT="#DOT3#";

	/** X+, X-, Y+, Y-, Z+, Z- */
	public static final String CUBEMAP_SUFFIXE[]=new String[] {"_posx", "_negx", "_posy", "_negy", "_posz", "_negz"};

	private TextureLibrary textureLibrary;

	private TextureParam defaultTextureParam;

	private final SoftHashMap<String, Texture> textureCache=new SoftHashMap<String, Texture>(new ConcurrentHashMap());

	private final ConcurrentHashMap<String, PendingRead> pendingReads=new ConcurrentHashMap<String, PendingRead>();

	private final ConcurrentHashMap<String, TextureID> loadedIds=new ConcurrentHashMap<String, TextureID>();

	private final OnLoad<Texture> onLoad=new OnLoad<Texture>();

	private final Set<String> failedNames=Collections.synchronizedSet(new HashSet<String>());

	/** Loader receiving read textures and converting them in texture ids */
	private final TextureLoader textureLoader;

	// Context capabilities
	private volatile boolean supportsS3tc, supportsRgtc, supportsAti2, supportsEtc1, supportsFloat, supportsLuminanceAlpha;

	public TextureList(TextureLoader textureLoader)
	{
		this.textureLoader=textureLoader;
		// Assume everything is supported until the context is queried
		supportsS3tc=true;
		supportsRgtc=true;
		supportsAti2=true;
		supportsEtc1=true;
		supportsFloat=true;
		supportsLuminanceAlpha=true;
	}

	// ============================================================
	// Private statics
	// ============================================================

	private static ITexture loadTextureFile(Finder finder, String name)
	{
		Stream stream=finder.find(name);
		return stream==null ? null : TextureIO.get().readTexture(stream);
	}

	// ============================================================
	// Private
	// ============================================================

	/** Make id from pending read and load it if necessary */
	@SuppressWarnings("boxing")
	private final TextureID loadTextureId(IGL igl, String name)
	{
		// The texture may be in loadedIds, pendingReads, both or neither; which applies decides
		// between first load, reload into the same id, and a plain cache resync.
		Log.printf("Texture loading: %s [%s]\n", name, Thread.currentThread().getName());
		TextureID id=this.loadedIds.get(name);
		if(id!=null&&id.id==0)
		{
			// An id of 0 is not a loaded texture
			id=null;
		}
		boolean consumed=false;
		PendingRead pendingRead=this.pendingReads.get(name);
		if(pendingRead!=null)
		{
			// Any pending read found here is removed at the end of this call, whether loading
			// succeeds or fails, so one read is uploaded at most once.
			consumed=true;
			if(id==null)
			{
				id=this.textureLoader.loadTexture(igl, pendingRead.textures, pendingRead.param, pendingRead.rgbMode, pendingRead.alphaMode);
				final boolean isTexture=this.textureLoader.isTexture(igl, id);
				if(isTexture)
				{
					// Names the id after the texture so unloadTextureId can later find its
					// loadedIds entry by id.getName().
					id.set(name, id.getWidth(), id.getHeight());
				}
				else
				{
					id=null;
				}

				if(id!=null)
				{
					this.loadedIds.put(name, id);
					Log.printf("Texture loaded: %s (%d) [%s]\n", id.getName(), id.id, Thread.currentThread().getName());
				}
				else
				{
					// Not loaded
					this.failedNames.add(name);
					Log.printf("Texture not loaded: %s [%s]\n", name, Thread.currentThread().getName());
				}
			}
			else
			{
				// Reload id
				final boolean reloaded=(this.textureLoader.reloadTexture(igl, id, pendingRead.textures, pendingRead.param))
					&&this.textureLoader.isTexture(igl, id);
				if(reloaded)
				{
					id.set(name, id.getWidth(), id.getHeight());
				}
				// Stored even when the reload failed, so the old id stays tracked and can still be
				// unloaded.
				this.loadedIds.put(name, id);
				if(reloaded)
				{
					Log.printf("Texture reloaded: %s (%d) [%s]\n", id.getName(), id.id, Thread.currentThread().getName());
				}
			}
		}
		final Texture texture=this.textureCache.get(name);
		if(texture!=null)
		{
			// Listeners are notified on every consumed read, including reloads that keep the same
			// id, or when the cached texture points at another id.
			if(consumed||texture.get()!=id)
			{
				texture.set(id);
				this.notifyLoaded(texture);
			}
		}
		if(consumed)
		{
			// Removed only after the cached texture was updated, so hasPendingLoading() stays true
			// until listeners have been notified.
			this.pendingReads.remove(name, pendingRead);
		}
		return id;
	}

	private final void queryCapabilities(IGL igl)
	{
		this.supportsS3tc=igl.isSupported(GLApiExt.textureCompressedS3tc);
		this.supportsRgtc=igl.isSupported(GLApiExt.textureCompressedRgtc)||igl.isSupported(GLApiExt.textureCompressedLatc);
		this.supportsEtc1=igl.isSupported(GLApiExt.textureCompressedEtc1);

		// ATI2 compressed textures are only used with shader support
		this.supportsAti2=igl.isSupported(GLApiExt.shader)
			&&(this.supportsRgtc||igl.isSupported(GLApiExt.textureCompressed3dc));

		this.supportsFloat=igl.isSupported(GLApiExt.textureFloat);

		this.supportsLuminanceAlpha=igl.isSupported(GLApiExt.textureLuminanceAlpha);
	}

	private final void unloadTextureId(IGL igl, TextureID id)
	{
		final String name=id.getName();
		this.loadedIds.remove(name);
		this.textureLoader.unloadTexture(igl, id);
		Log.printf("Unload texture: %s (%d) [%s]\n", name, id.id, Thread.currentThread().getName());
	}

	private final void unloadEach(IGL igl, boolean onlyUnreferenced, boolean destroy)
	{
		for(final Texture t:this.textureCache.values())
		{
			if(!onlyUnreferenced||t.getRefCount()<=0)
			{
				this.unload(igl, t, destroy);
			}
		}
		if(!onlyUnreferenced)
		{
			// After the per-texture pass, this drains ids that no cached Texture points at. It
			// always takes the first value because unloadTextureId removes it from the map.
			while(!this.loadedIds.isEmpty())
			{
				final TextureID id=this.loadedIds.values().iterator().next();
				this.unloadTextureId(igl, id);
			}
		}
	}

	/** Sync the texture with its loaded id, notifying if it just became loaded */
	private final void syncTexture(Texture texture)
	{
		TextureID id=this.loadedIds.get(texture.name);
		// Notifies only on the change from unloaded to loaded, not when the id is cleared or
		// replaced.
		boolean notify=texture.get()==null&&id!=null;
		texture.set(id);
		if(notify)
		{
			this.notifyLoaded(texture);
		}
	}

	/** Test if given format can be used */
	private final boolean isFormatSupported(ITexture t)
	{
		boolean lSupported=false;
		switch(TextureUtils.getFormat(t))
		{
			case NoCompression:
				// Uncompressed textures with one or two channels need luminance-alpha support;
				// three or more channels are always accepted.
				if(this.supportsLuminanceAlpha||t.getNumChannels()>2)
				{
					lSupported=true;
				}
				break;
			case R16F:
			case RG16F:
			case RGBA16F:
			case R32F:
			case RG32F:
			case RGBA32F:
				lSupported=this.supportsFloat;
				break;
			case DXT1:
			case DXT3:
			case DXT5:
				lSupported=this.supportsS3tc;
				break;
			case ATI1:
				lSupported=this.supportsRgtc;
				break;
			case ATI2:
				lSupported=this.supportsAti2;
				break;
			case ETC1:
				lSupported=this.supportsEtc1;
				break;
			case Unknown:
			default:
				break;
		}
		return lSupported;
	}

	private final void notifyLoaded(Texture texture)
	{
		this.onLoad.fireProgressLoad(texture);
	}

	// ============================================================
	// Statics
	// ============================================================

	public static String[] mapNameToFileName(String name)
	{
		// Is DOT3 ?
		if(name.endsWith(DOT3_EXT))
		{
			return new String[] {name.substring(0, name.length()-DOT3_EXT.length())};
		}
		// Is cubemap ?
		if(name.endsWith(CUBEMAP_EXT))
		{
			// Example: "sky.png#CUBE#" gives "sky_posx.png", "sky_negx.png", "sky_posy.png",
			// "sky_negy.png", "sky_posz.png" and "sky_negz.png". DOT3 is tested first, so
			// "rock.png#DOT3#" gives only "rock.png".
			final String s=name.substring(0, name.length()-CUBEMAP_EXT.length());
			final String ext="."+new Stream(s).getExtension();
			final String prefix=s.substring(0, s.length()-ext.length());
			return new String[] {prefix+CUBEMAP_SUFFIXE[0]+ext, prefix+CUBEMAP_SUFFIXE[1]+ext, prefix+CUBEMAP_SUFFIXE[2]+ext,
						prefix+CUBEMAP_SUFFIXE[3]+ext, prefix+CUBEMAP_SUFFIXE[4]+ext, prefix+CUBEMAP_SUFFIXE[5]+ext};
		}
		return new String[] {name};
	}

	// ============================================================
	// Package
	// ============================================================

	/** For internal use only */
	static final class PendingRead
	{
		final ITexture []textures;
		final TextureParam param;
		final TextureID.RgbMode rgbMode;
		final TextureID.AlphaMode alphaMode;

		PendingRead(ITexture []textures, TextureParam param, TextureID.RgbMode rgbMode, TextureID.AlphaMode alphaMode)
		{
			this.textures=textures;
			this.param=param;
			this.rgbMode=rgbMode;
			this.alphaMode=alphaMode;
		}
	}

	// ============================================================
	// Public
	// ============================================================

	public final void addOnLoadListener(OnLoadListener<Texture> onLoadListener)
	{
		this.onLoad.addOnLoadListener(onLoadListener);
	}

	/** Unload deeply all textures (maybe unused and referenced) */
	public final void destroyAll(IGL igl)
	{
		this.unloadEach(igl, false, true);
	}

	/** Unload deeply unreferenced textures */
	public final void destroyUnreferenced(IGL igl)
	{
		this.unloadEach(igl, true, true);
	}

	/** Return a texture given its name, without keeping a reference on it */
	public final Texture get(String name)
	{
		// use() followed by release() leaves the reference count as it was, but the texture stays
		// cached and synced.
		final Texture t=this.use(name);
		t.release();
		return t;
	}

	public final TextureParam getDefaultTextureParam()
	{
		return this.defaultTextureParam;
	}

	public final int getNumLoadedTextures()
	{
		return this.loadedIds.size();
	}

	public final TextureLibrary getTextureLibrary()
	{
		return this.textureLibrary;
	}

	public final TextureLoader getTextureLoader()
	{
		return this.textureLoader;
	}

	/** Get pending texture software resources or null if not pending */
	@Deprecated
	public final ITexture []getTextureSw(Texture t)
	{
		final PendingRead read=this.pendingReads.get(t.name);
		return read!=null ? read.textures : null;
	}

	/** Is there texture reads waiting for loading? */
	public final boolean hasPendingLoading()
	{
		return !this.pendingReads.isEmpty();
	}

	/** Is the given texture pending for loading? */
	public final boolean isPendingLoading(Texture texture)
	{
		// Synced first so the texture's id reflects any load done since it was obtained.
		this.syncTexture(texture);
		return this.pendingReads.containsKey(texture.name);
	}

	@Override
	public final Iterator<TextureID> iterator()
	{
		return loadedIds.values().iterator();
	}

	/** Return number of loaded textures. */
	public final int load(IGL igl)
	{
		// Query context capabilities used during loading
		this.queryCapabilities(igl);

		int lLoaded=0;

		// Process pending reads
		boolean lModified;
		// Enumeration restarts after every successful load. Each success has removed its pending
		// read, so the loop ends once a full pass loads nothing. Names already marked as failed
		// are skipped and stay pending.
		do
		{
			lModified=false;
	
			final Enumeration<String> lKeys=this.pendingReads.keys();
			for(;lKeys.hasMoreElements();)
			{
				// Get name and pending read
				final String name=lKeys.nextElement();
				if(!this.failedNames.contains(name))
				{
					final TextureID lId=this.loadTextureId(igl, name);
					if(lId!=null)
					{
						lLoaded++;
						lModified=true;
						break;
					}
				}
			}
		}
		while(lModified);

		return lLoaded;
	}

	/** Load the specified texture or do nothing if from cache */
	public final void load(IGL igl, Texture t)
	{
		final TextureID id=this.loadTextureId(igl, t.name);
		if(t.get()!=id)
		{
			t.set(id);
			this.notifyLoaded(t);
		}
	}

	public final void onContextLost()
	{
		// Ids are dropped without calling unloadTexture; cached textures stay but point at no id
		// until loaded again.
		this.loadedIds.clear();
		for(final Texture t:this.textureCache.values())
		{
			t.set(null);
		}
	}

	public final void read(Texture texture, ITexture textures[], TextureParam param)
	{
		// Test is there is a wrong ITexture format, in this case
		// all format will be converted
		boolean convert=false;
		for(final ITexture t:textures)
		{
			if(t!=null)
			{
				if(!this.isFormatSupported(t))
				{
					convert=true;
					break;
				}
			}
		}
		// Convert if necessary
		if(convert)
		{
			// Once a single texture is unsupported, a new array is built. Supported entries are
			// reused as they are, and unsupported uncompressed ones are expanded to 3 or 4 byte
			// channels depending on alpha.
			final ITexture p[]=new ITexture[textures.length];
			for(int i=0;i<textures.length;i++)
			{
				final ITexture t=textures[i];
				if(t!=null)
				{
					ITexture c=null;
					if(this.isFormatSupported(t))
					{
						c=t;
					}
					else if(TextureUtils.getFormat(t)==Dds.DdsFormat.NoCompression)
					{
						final boolean lAlpha=t.hasAlpha();
						c=new TextureByte(lAlpha ? 4 : 3, t.getWidth(), t.getHeight(), t.getDepth(), lAlpha,
							t.getNumTextures(), t.getNumLevels());
						TextureUtils.copy(c, t);
					}
					else
					{
						// Other formats
						c=TextureUtils.copy(t);
					}
					p[i]=c;
				}
			}
			textures=p;
		}

		// Read texture param and texture id required params (alpha, rgb)
		final String name=texture.name;
		// Param lookup order: argument, texture library, default param, then a new TextureParam.
		if(param==null)
		{
			if(this.textureLibrary!=null)
			{
				param=this.textureLibrary.get(name);
			}
			if(param==null)
			{
				param=this.defaultTextureParam;
				if(param==null)
				{
					param=new TextureParam();
				}
			}
		}

		// Modes come from the first texture only, so textures[0] must not be null.
		final TextureID.RgbMode rgbMode=textures[0].getRgbMode(param.getAlphaTestThreshold());
		final TextureID.AlphaMode alphaMode=textures[0].getAlphaMode(param.getAlphaTestThreshold());

		final Dds.DdsFormat format=Dds.DdsFormat.get(param.getCompression());
		final boolean fnSupport;
		switch(format)
		{
			case DXT1:
			case DXT3:
			case DXT5:
				fnSupport=this.supportsS3tc;
				break;
			case ATI1:
				fnSupport=this.supportsRgtc;
				break;
			case ATI2:
				fnSupport=this.supportsAti2;
				break;
			case ETC1:
				fnSupport=this.supportsEtc1;
				break;
			default:
				fnSupport=false;
				break;
		}
		// Compression is applied only when the context supports the target format. Textures that
		// are already compressed are kept, and a null result from Dds.compress keeps the original.
		if(fnSupport)
		{
			final Dds.DdsSwizzling swizzling=Dds.DdsSwizzling.get(param.getCompressionSwizzling());
			final ITexture []cx=new ITexture[textures.length];
			for(int i=0;i<cx.length;i++)
			{
				final ITexture t=textures[i];
				ITextureCompressed c=null;
				if(!(t instanceof ITextureCompressed))
				{
					c=Dds.compress(t, format, swizzling, false);
				}
				cx[i]=c!=null ? c : t;
			}
			textures=cx;
		}

		// Create list
		final PendingRead read=new PendingRead(textures, param, rgbMode, alphaMode);

		final String lName1=texture.name;
		Log.printf("Texture reading: %s [%s]\n", lName1, Thread.currentThread().getName());

		// Save new param name if not saved
		if(this.textureLibrary!=null)
		{
			if(!this.textureLibrary.contains(lName1))
			{
				// Stores a clone, so later changes to param do not alter the library entry.
				this.textureLibrary.add(lName1, param.clone());
			}
		}

		// Overwrite any pending read
		this.failedNames.remove(lName1);
		this.pendingReads.put(lName1, read);

		// Report
		Log.printf("Texture read: %s [%s]\n", lName1, Thread.currentThread().getName());
	}

	/** Load textures given a finder */
	public final boolean read(Finder finder, Texture texture, TextureParam param)
	{
		return read(finder, texture, param, false);
	}

	/** Load textures given a finder, re-reading even if already read or failed when forced */
	public final boolean read(Finder finder, Texture texture, TextureParam param, boolean force)
	{
		// Check parameters
		final String name=texture.name;
		if(finder==null||name==null)
		{
			throw new IllegalArgumentException();
		}

		// Already read, loaded or failed
		if(!force)
		{
			if(this.pendingReads.containsKey(name)||this.loadedIds.containsKey(name))
			{
				return true;
			}
			if(this.failedNames.contains(name))
			{
				return false;
			}
		}

		// Read textures software resources:
		final boolean lDot3=name.endsWith(DOT3_EXT);
		final String fileName;
		if(lDot3)
		{
			fileName=name.substring(0, name.length()-DOT3_EXT.length());
		}
		else
		{
			fileName=name;
		}

		boolean lLoadedSw=false;
		ITexture []textures=null;
		// Cube map loading
		if(name.endsWith(CUBEMAP_EXT))
		{
			// Read sides
			final String s=fileName.substring(0, fileName.length()-CUBEMAP_EXT.length());
			final String lExt=new Stream(s).getExtension();
			// Strips the extension and its dot, for example "sky.png" becomes "sky".
			final String lLittlePath=s.substring(0, s.length()-lExt.length()-1);
			textures=new ITexture[6];
			// Posx first
			textures[0]=loadTextureFile(finder, lLittlePath+CUBEMAP_SUFFIXE[0]+"."+lExt);
			// Load others if first is ok
			if(textures[0]!=null)
			{
				textures[1]=loadTextureFile(finder, lLittlePath+CUBEMAP_SUFFIXE[1]+"."+lExt);
				if(textures[1]!=null)
				{
					textures[2]=loadTextureFile(finder, lLittlePath+CUBEMAP_SUFFIXE[2]+"."+lExt);
					if(textures[2]!=null)
					{
						textures[3]=loadTextureFile(finder, lLittlePath+CUBEMAP_SUFFIXE[3]+"."+lExt);
						if(textures[3]!=null)
						{
							textures[4]=loadTextureFile(finder, lLittlePath+CUBEMAP_SUFFIXE[4]+"."+lExt);
							if(textures[4]!=null)
							{
								textures[5]=loadTextureFile(finder, lLittlePath+CUBEMAP_SUFFIXE[5]+"."+lExt);
								if(textures[5]!=null)
								{
									lLoadedSw=true;
								}
							}
						}
					}
				}
			}
		}
		else
		{
			textures=new ITexture[1];
			textures[0]=loadTextureFile(finder, fileName);
			if(textures[0]!=null)
			{
				lLoadedSw=true;
				if(lDot3)
				{
					// DOT3 stuff here
					textures[0]=NormalMapGenerator.convertToDot3(textures[0], 0, false);
				}
			}
		}

		if(lLoadedSw)
		{
			// Read texture software resources
			this.read(texture, textures, param);
		}
		else
		{
			// Add a failed resources
			this.failedNames.add(name);
			Log.printf("Texture not read: %s [%s]\n", name, Thread.currentThread().getName());
		}

		return lLoadedSw;
	}

	/** Load texture given name, finder and param, do as if loading a file. */
	@Deprecated
	public final void readAndLoad(IGL igl, Finder finder, Texture texture, TextureParam param)
	{
		// Query context capabilities used during loading
		this.queryCapabilities(igl);
		// Read
		this.read(finder, texture, param);
		// Load id
		this.load(igl, texture);
	}

	public final void removeOnLoadListener(OnLoadListener<Texture> onLoadListener)
	{
		this.onLoad.removeOnLoadListener(onLoadListener);
	}

	public final void resetFailures()
	{
		this.failedNames.clear();
	}

	public final TextureList setDefaultTextureParam(TextureParam textureParam)
	{
		this.defaultTextureParam=textureParam;
		return this;
	}

	public final TextureList setTextureLibrary(TextureLibrary textureLibrary)
	{
		this.textureLibrary=textureLibrary;
		return this;
	}

	/** Iterator on Texture, not on TextureID */
	public final Iterable<Texture> textureIterable()
	{
		return this.textureCache.values();
	}

	/** Unload the texture from OpenGl, keeping its cache entry and pending software textures */
	public final void unload(IGL igl, Texture texture)
	{
		unload(igl, texture, false);
	}

	/** Unload the texture from OpenGl and if forced, remove cache */
	public final void unload(IGL igl, Texture texture, boolean destroy)
	{
		final String name=texture.name;
		if(destroy)
		{
			// Test texture reference, for debug only
			final int refCount=texture.getRefCount();
			// A destroyed texture with references left is only logged; removal goes ahead anyway.
			if(refCount!=0)
			{
				Log.printf("%s destroy with refCount: %d\n", texture.name, refCount);
			}
			// Unreference deeply
			this.textureCache.remove(name);
			this.pendingReads.remove(name);
		}
		// Unload from OpenGl
		final TextureID id=texture.get();
		texture.set(null);
		if(id!=null)
		{
			this.unloadTextureId(igl, id);
		}
	}

	/** Unload from OpenGl textures which were loaded */
	public final void unloadAll(IGL igl)
	{
		this.unloadEach(igl, false, false);
	}

	/** Unload external usage */
	public final TextureID unloadExternal(Texture texture)
	{
		final TextureID id=texture.get();
		// Removes the mapping only while it still points to this id; the OpenGL texture is not
		// freed and the returned id is the caller's to manage.
		this.loadedIds.remove(texture.name, id);
		texture.set(null);
		return id;
	}

	/** Unload from OpenGl textures which were loaded and unused */
	public final void unloadUnreferenced(IGL igl)
	{
		this.unloadEach(igl, true, false);
	}

	/** Use a texture which is cached, create and cache one otherwise */
	public final Texture use(String name)
	{
		Texture texture=this.textureCache.get(name);
		boolean lDoIt=true;
		if(texture==null)
		{
			// Checked again under the lock so two threads cannot cache two Texture objects for one
			// name.
			synchronized(this.textureCache)
			{
				texture=this.textureCache.get(name);
				if(texture==null)
				{
					texture=new Texture(name);
					// The new texture is reserved inside the lock before it is published, so lDoIt
					// avoids counting it twice.
					lDoIt=false;
					// Reserve
					texture.use();
					this.textureCache.put(name, texture);
				}
			}
		}
		if(lDoIt)
		{
			// Reserve
			texture.use();
		}
		// Sync with the loaded texture id
		this.syncTexture(texture);
		return texture;
	}
}
