package com.ixledex.texture;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.util.Array;

import app.render.PsdTextureIO;

import java.io.IOException;
import java.util.HashSet;

/**
 * Registry of texture reader/writer implementations
 */

public final class TextureIO 
	implements ITextureIO {
	
	
	
	
	/** 
	 * Singleton
	 * Texture IO Singleton 
	 */
	private static volatile TextureIO instance;
	
	
	
	/**
	 * Enables support for JPG images in 4 channel CMYK color space.
	 */
	public static boolean JPG_CMYK_SUPPORT = false;

	

	/**
	 * Registered texture-io classes 
	 * (implementations).
	 */
	private final HashSet<Class<? extends ITextureIO>> registeredClasses = new HashSet<>();






	
	/**
	 * Constructor: {@link #TextureIO()}
	 */
	private TextureIO() {
		
		/* Private: use get() instead */
	}
	
	
	
	
	
	/**
	 * Find a reader-implementation for the specified stream
	 * 
	 * @param in
	 */
	private final ITextureIO findReader( Stream in ) {

		// HashSet iteration order is unspecified. When several implementations accept a stream,
		// the one chosen does not follow registration order.
		ITextureIO textureIO = null;
		
		/* Find capable implementation */
		for ( Class<? extends ITextureIO> clazz : this.registeredClasses ) {
			
			textureIO = null;
			
			try {
				// A new instance is created for each probe. Classes that cannot be instantiated
				// are skipped silently.
				textureIO = clazz.newInstance();
			}
			catch ( Throwable th ) {
				// NOP
			}
			
			/* Found one? */
			if ( textureIO != null && textureIO.isReadSupported(in) ) {
				return textureIO;
				
			} // END OF IF STATEMENT
			
		} // END OF FOR LOOP
 		
		return null;
	}



	/**
	 * Initialize instance
	 */
	private static final synchronized void initialize() {

		// Checked again under the lock because get() tests instance without locking, and two
		// threads may both reach here.
		if (instance == null) {

			// Create object
			TextureIO textureIO = new TextureIO();

			// add implementations
			try {
				// Each registration has its own try, so a class that fails to load does not stop
				// the others.
				textureIO.register(Dds.class);
			}
			catch (Throwable th) {
				//
			}

			try {
				textureIO.register(PsdTextureIO.class);
			}
			catch (Throwable th) {
				//
			}

			try {
				textureIO.register(AwtIO.class);
			}
			catch (Throwable th) {
				//
			}

			// Add optional implementation
			String[] optional = new String[] { "com.ixledex.texture.Tga" };

			for ( String classname : optional ) {

				try {
					// Loaded by name, so the class may be absent. Any failure here is ignored.
					Class clazz = Class.forName(classname);

					if (clazz != null) {
						textureIO.register(clazz);
					}
				}
				catch (Throwable th) {
					// fail silently
				}
			}

			// Set instance
			instance = textureIO;
		}
	}




	/**
	 * Find a writer-implementation for the specified stream
	 * 
	 * @param out
	 */
	private final ITextureIO findWriter( Stream out ) {

		ITextureIO textureIO = null;

		// Find capable implementation
		for (Class<? extends ITextureIO> clazz : this.registeredClasses) {

			textureIO = null;
			
			try {
				textureIO = clazz.newInstance();
			}
			catch (Throwable th) {
				
				// NOP
			}
			
			// Found one?
			if ( textureIO != null && textureIO.isWriteSupported(out) ) {
				
				return textureIO;
			}
			
		} // END OF FOR LOOP
		
		return null;
	}




	/**
	 * Get {@link #instance}
	 * @return
	 */
	public static final TextureIO get() {

		// First initialization?
		if (instance == null) {
			
			// Create...
			initialize();
		}

		return instance;
	}


	/**
	 * Get list of supported extensions.
	 * 
	 * @param forWrite
	 *        passed on to each registered implementation
	 */
	@Override
	public final String[] getExtensions(boolean forWrite) {

		// Duplicates are not removed; two implementations may report the same extension.
		Array<String> list = new Array<>();
		
		// Find matching extensions
		for (Class<? extends ITextureIO> clazz : this.registeredClasses) {
			
			try {
				
				ITextureIO textureIO = clazz.newInstance();
				
				String[] extensions = textureIO.getExtensions(forWrite);
				
				for ( String ext : extensions ) {
					
					list.add(ext);
				}
				
			}
			catch (Throwable th) {
				// fail silently
			}
			
		} // END OF FOR LOOP
		
		// Create array
		String[] result = new String[list.size()];
		list.toArray(result);
		
		return result;
	}
	
	
	/**
	 * Is capable of reading the tex data...
	 */
	@Override
	public final boolean isReadSupported(Stream in) {

		// Find matching extensions
		for (Class<? extends ITextureIO> clazz : this.registeredClasses) {
			
			ITextureIO textureIO = null;
			
			try {
				textureIO = clazz.newInstance();
			}
			catch (Throwable th) {
				// NOP
			}
			
			/* Is capable of handling the request? */
			if ( textureIO != null && textureIO.isReadSupported(in) ) {
				
				return true;
			}
			
		} // End of for loop
		
		return false;
	}
	
	
	
	/**
	 * Test whether the writer is capable of writing the specified texture with the specified stream.
	 */
	@Override
	public final boolean isWriteSupported(Stream stream) {

		// Find matching extensions
		for (Class<? extends ITextureIO> clazz : this.registeredClasses) {
			
			ITextureIO textureIO = null;
			
			try {
				
				textureIO = clazz.newInstance();
				
			} catch ( Throwable th ) {
				// NOP
			}
			
			// Is capable of handling the request?
			if ( textureIO != null && textureIO.isWriteSupported(stream) ) {
				
				return true;
			}
			
		} // END OF FOR LOOP
		
		return false;
	}
	
	
	/**
	 * Read texture
	 */
	@Override
	public final ITexture readTexture( Stream in ) {

		// The finally closes in on every path, including a failed open, no reader found, or a read
		// that threw.
		try {
		
			ITexture texture = null;
		
			// Open stream
			try {
				
				// Open failures are ignored. The probes and the read below then see the stream as
				// it is.
				in.open();
			}
			catch (Throwable th) {
				// fail silently
			}
			
			// Prefers the underlying stream when one exists and has a path; otherwise the given
			// stream is used.
			Stream argStream = in.getRealStream();
			
			if (argStream == null || argStream.getPath() == null) {
				
				argStream = in;
			}
			
			// Find capable implementation
			ITextureIO textureIO = this.findReader(argStream);
			
			if (textureIO == null) {
				
				// If no reader accepts argStream, the outer stream is probed instead.
				textureIO = this.findReader(in);
				argStream = in;
			}

			if (textureIO != null) {
				
				try {
					
					texture = textureIO.readTexture(argStream);
				}
				catch (Throwable th) {
					
					// Read errors are logged, and the method then returns null.
					Log.printStack(th);
				}
			}
			
			return texture;

		} // END OF TRY STATEMENT
		finally {

			// Close stream
			in.close();
			
		}
	} // END OF METHOD
	
	
	/**
	 * Add implementation
	 */
	public final boolean register(Class<? extends ITextureIO> clazz) {

		// Returns false if the class is already registered.
		return this.registeredClasses.add(clazz);
	}


	
	/**
	 * Remove implementation
	 */
	public final boolean unregister(Class<? extends ITextureIO> clazz) {

		return this.registeredClasses.remove(clazz);
	}
	




	/** 
	 * Write Texture
	 */
	@Override
	public final void writeTexture( TextureWriterParam param, ITexture texture ) throws IOException {
		
		final Stream stream = param.stream;

		ITextureIO textureIO = this.findWriter(stream);
		
		if (textureIO != null) {
			
			textureIO.writeTexture(param, texture);
			
		} else {// not supported
			
			// No registered implementation accepts the stream.
			throw new IOException("Not supported: " + stream);
		}
	}
}
