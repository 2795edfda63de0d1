/*
 * Holds the framebuffer and context settings requested for an OpenGL display as plain mutable
 * fields, with defaults set in the constructor. The defaults are 8-8-8 color bits, a 24-bit depth
 * buffer, no alpha, stencil or accumulation bits, no multisampling, forced vsync on, hardware
 * acceleration and an opaque surface. Setters overwrite single fields in whatever order they are
 * called, so a later setter wins over an earlier preset such as setDefaultOpenGLEs.
 */
package com.ixledex.opengl;

public final class DisplayCapabilities {
	private boolean hardwareAcceleration;

	private int numRedBits;
	private int numBlueBits;
	private int numGreenBits;
	private int numDepthBits;

	private int numAlphaBits;
	private int numAccumRedBits;
	private int numStencilBits;
	private int numAccumBlueBits;
	private int numAccumGreenBits;
	private int numAccumAlphaBits;

	/**
	 * Starts false and can only be turned on through useNvCsaa; no member resets it.
	 */
	private boolean nvCsaa;
	private boolean opaque;
	private int numSamples;
	/**
	 * Not assigned in the constructor, so it starts at the Java default of false.
	 */
	private boolean createLoaderContext;

	/**
	 * Starts at 0 and is stored exactly as given to setGLApiVersion, with no range check.
	 */
	private int glApiVersion;
	private boolean glEsApi;

	private boolean vSync;
	private boolean forceVSync;

	/**
	 * glEsApi stays false here, so an ES context is only requested after setGLEsApi(true),
	 * independent of the bit-depth preset.
	 */
	public DisplayCapabilities() {
		glEsApi = false;
		glApiVersion = 0;

		forceVSync = true;
		vSync = true;

		numDepthBits = 24;
		numRedBits = 8;
		numGreenBits = 8;
		numBlueBits = 8;

		numAlphaBits = 0;
		numStencilBits = 0;
		numAccumRedBits = 0;
		numAccumGreenBits = 0;
		numAccumBlueBits = 0;
		numAccumAlphaBits = 0;

		numSamples = 0;

		hardwareAcceleration = true;
		opaque = true;
	}

	public final int getGLApiVersion() {
		return glApiVersion;
	}

	public final boolean getHardwareAcceleration() {
		return hardwareAcceleration;
	}

	public final int getNumAccumAlphaBits() {
		return numAccumAlphaBits;
	}

	public final int getNumAccumBlueBits() {
		return numAccumBlueBits;
	}

	public final int getNumAccumGreenBits() {
		return numAccumGreenBits;
	}

	public final int getNumAccumRedBits() {
		return numAccumRedBits;
	}

	public final int getNumAlphaBits() {
		return numAlphaBits;
	}

	public final int getNumBlueBits() {
		return numBlueBits;
	}

	public final int getNumDepthBits() {
		return numDepthBits;
	}

	public final int getNumGreenBits() {
		return numGreenBits;
	}

	public final int getNumRedBits() {
		return numRedBits;
	}

	public final int getNumSamples() {
		return numSamples;
	}

	public final int getNumStencilBits() {
		return numStencilBits;
	}

	public final boolean isCreateLoaderContext() {
		return createLoaderContext;
	}

	public final boolean isForceVSync() {
		return forceVSync;
	}

	public final boolean isGLEsApi() {
		return glEsApi;
	}

	public final boolean isOpaque() {
		return opaque;
	}

	public final boolean isUseNvCsaa() {
		return nvCsaa;
	}

	public final boolean isVSync() {
		return vSync;
	}

	public final void setCreateLoaderContext(boolean createLoaderContext) {
		this.createLoaderContext = createLoaderContext;
	}

	/**
	 * Switches only the color bits to 5-6-5 (16 bits per pixel) and depth to 16, leaving alpha,
	 * stencil, samples and glEsApi untouched; bit-count setters called before this are
	 * overwritten, those called after it win.
	 */
	public final void setDefaultOpenGLEs() {
		numRedBits = 5;
		numGreenBits = 6;
		numBlueBits = 5;
		numDepthBits = 16;
	}

	public final void setGLApiVersion(int glApiVersion) {
		this.glApiVersion = glApiVersion;
	}

	public final void setGLEsApi(boolean glEsApi) {
		this.glEsApi = glEsApi;
	}

	public final void setHardwareAcceleration(boolean hardwareAcceleration) {
		this.hardwareAcceleration = hardwareAcceleration;
	}

	public final void setNumAccumAlphaBits(int numAccumAlphaBits) {
		this.numAccumAlphaBits = numAccumAlphaBits;
	}

	public final void setNumAccumBlueBits(int numAccumBlueBits) {
		this.numAccumBlueBits = numAccumBlueBits;
	}

	public final void setNumAccumGreenBits(int numAccumGreenBits) {
		this.numAccumGreenBits = numAccumGreenBits;
	}

	public final void setNumAccumRedBits(int numAccumRedBits) {
		this.numAccumRedBits = numAccumRedBits;
	}

	public final void setNumAlphaBits(int numAlphaBits) {
		this.numAlphaBits = numAlphaBits;
	}

	public final void setNumBlueBits(int numBlueBits) {
		this.numBlueBits = numBlueBits;
	}

	public final void setNumDepthBits(int numDepthBits) {
		this.numDepthBits = numDepthBits;
	}

	public final void setNumGreenBits( int numGreenBits) {
		this.numGreenBits = numGreenBits;
	}

	public final void setNumRedBits(int numRedBits) {
		this.numRedBits = numRedBits;
	}

	public final void setNumSamples(int numSamples) {
		this.numSamples = numSamples;
	}

	public final void setNumStencilBits(int numStencilBits) {
		this.numStencilBits = numStencilBits;
	}

	public final void setOpaque(boolean opaque) {
		this.opaque = opaque;
	}

	/**
	 * vSync changes only when forceVSync is true; with forceVSync false the earlier vSync value is
	 * kept, so setVSyncMode(false, false) leaves vSync at true from the constructor.
	 */
	public final void setVSyncMode(boolean forceVSync, boolean vSync) {
		this.forceVSync = forceVSync;

		if (this.forceVSync) {
			this.vSync = vSync;
		}
	}

	/**
	 * One-way switch: after this call isUseNvCsaa returns true for the life of the object.
	 */
	public final void useNvCsaa() {
		nvCsaa = true;
	}
}
