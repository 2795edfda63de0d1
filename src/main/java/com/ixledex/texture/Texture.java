package com.ixledex.texture;

import com.ixledex.io.log.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This Class is multitude of values of a Texture object.
 * 
 *
 */
public final class Texture 
	implements  Comparable<Texture>{
	
	
	
	
	/**
	 * Volatile so that a TextureID set on one thread is seen by get() and isLoaded() on other
	 * threads.
	 */
	private volatile TextureID textureID;
	

	public final String name;

	/** @see #use()  */
	private final AtomicInteger refCount;
	
	
	
	

	/**
	 * Constructor
	 * @param info
	 */
	public Texture(TextureID info) {

		this( info.getName() );
		
		// refCount starts at 0, and the name is fixed for the object's lifetime.
		this.set( info );
	}
	
	

	/**
	 * Constructor
	 * @param name The texture name
	 */
	protected Texture( String name ) {

		this.name = name;
		this.refCount = new AtomicInteger();
	}





	/**
	 * Compares two {@link #name}, 
	 * lexicographically.
	 * 
	 */
	@Override
	public final int compareTo(Texture texture) {
		
		// Ordering, equals and hashCode all use only the name. Two Textures with the same name but
		// different TextureIDs count as equal.
		return this.name.compareTo( texture.name );
	}
	
	
	/**
	 * {@link #name}
	 */
	@Override
	public final boolean equals(Object obj) {
		
		boolean result = (this == obj);
        if(!result && (obj != null) && (this.getClass() == obj.getClass())) {
        	final Texture other = (Texture) obj;
        	result = (this.name.equals(other.name));
        }
        return result;
	}
	
	
	/**
	 * Get the {@link #textureID} object
	 * @return
	 */
	public final TextureID get() {
		
		return this.textureID;
	}
	
	/**
	 * Get {@link #refCount}
	 * @return
	 */
	public final int getRefCount() {
		
		return this.refCount.get();
	}
	
	
	
	/**
	 * {@link #name}
	 */
	@Override
	public final int hashCode() {
		
		return this.name.hashCode();
	}
	
	
	/**
	 * Whether the Texture is loaded, or not.
	 * @return
	 */
	public final boolean isLoaded() {
		
		return this.textureID != null;
	}
	
	/**
	 * Call this method when you don't need the Texture anymore. 
	 * 
	 * @return new referenceCount
	 */
	public final int release() {
		
		// Not clamped. Extra releases drive the count below zero, where it stays, and this is only
		// logged.
		int refCount = this.refCount.decrementAndGet();

		if( refCount < 0 ) {
		
			Log.println( this.name + " with negative refCount: " + refCount );
		}
		
		return refCount;
	}
	
	
	/**
	 * Define the {@link #textureID}, and thereby load the Texture.
	 * @param textureID
	 */
	public final void set( TextureID textureID ) {
		
		// Passing null makes isLoaded() false again.
		this.textureID = textureID;
	}


	/**
	 * {@link #name}
	 */
	@Override
	public final String toString() {
		
		return this.name;
	}
	

	/**
	 * Call this method when you use the Texture. 
	 * 
	 * @return new referenceCount
	 */
	public final int use() {
		
		return this.refCount.incrementAndGet();
	}


}
