/*
 * Packs sixteen reader switches into bits between 0 and 16 of one int. Each boolean getter and
 * setter pair addresses one fixed bit through the private getFlag and setFlag helpers. The
 * protected constructor turns on three defaults, and setOptions and getOptions expose the raw
 * mask. Equality and hashing depend on that mask alone.
 */
package com.ixledex.model.reader;

public final class Options {

	/**
	 * Bit n holds the switch whose accessors pass n; a bit with no accessor can only be set
	 * through setOptions.
	 */
	private int flags;

	/**
	 * The defaults set bits 3, 8 and 9, so a new instance holds 8 + 256 + 512 = 776.
	 */
	protected Options () {
		this.setReader3dsSwapPosition (true);
		this.setReaderMd3SwapPosition (true);
		this.setReaderDaeNormals (true);
	}

	/**
	 * Setting ORs in the shifted bit and clearing ANDs with its complement, so other bits stay
	 * untouched. For 776, setFlag(2, true) gives 780 and setFlag(3, false) gives 768. Java masks
	 * the shift count to five bits, so flagId 32 would address bit 0.
	 */
	private final void setFlag (int flagId, boolean value) {
		if (value) this.flags |= (1 << flagId);
		else this.flags &= ~(1 << flagId);
	}

	private final boolean getFlag (int flagId) {
		return (this.flags & (1 << flagId)) != 0;
	}

	/**
	 * Two instances are equal exactly when their masks match, which keeps equals in step with
	 * hashCode returning the mask itself.
	 */
	@Override
	public final boolean equals (final Object o) {
		if (this == o) return true;
		if (o == null || getClass () != o.getClass ()) return false;

		final Options options = (Options) o;

		if (flags != options.flags) return false;

		return true;
	}

	public final int getOptions () {
		return this.flags;
	}

	@Override
	public final int hashCode () {
		return flags;
	}

	public final boolean isCullBackFace () {
		return this.getFlag (11);
	}

	public final boolean isForceAlphaTest () {
		return this.getFlag (1);
	}

	public final boolean isIgnoreBlackMaterialFix () {
		return this.getFlag (15);
	}

	public final boolean isReader3dsSwapPosition () {
		return this.getFlag (8);
	}

	public final boolean isReaderDaeFixBadsidedNormals () {
		return this.getFlag (4);
	}

	public final boolean isReaderDaeNormals () {
		return this.getFlag (3);
	}

	public final boolean isReaderFbxExtractTexture () {
		return this.getFlag (5);
	}

	public final boolean isReaderFbxFixSkeleton () {
		return this.getFlag (14);
	}

	public final boolean isReaderFbxHighAccuracyDoubleConversion () {
		return this.getFlag (16);
	}

	public final boolean isReaderFbxNormals () {
		return this.getFlag (13);
	}

	public final boolean isReaderMd3SwapPosition () {
		return this.getFlag (9);
	}

	public final boolean isReaderObjMergeSubmeshes () {
		return this.getFlag (6);
	}

	public final boolean isReaderObjMultipleSmoothGroups () {
		return this.getFlag (7);
	}

	public final boolean isReaderObjNormals () {
		return this.getFlag (12);
	}

	public final boolean isTwoSided () {
		return this.getFlag (2);
	}

	public final boolean isUseDiffuseAlpha () {
		return this.getFlag (0);
	}

	/**
	 * Copies the whole mask, replacing the constructor defaults along with every other bit.
	 */
	protected final void set (final Options options) {
		this.flags = options.flags;
	}

	public final void setCullBackFace (final boolean value) {
		this.setFlag (11, value);
	}

	public final void setForceAlphaTest (final boolean value) {
		this.setFlag (1, value);
	}

	public final void setIgnoreBlackMaterialFix (final boolean value) {
		this.setFlag (15, value);
	}

	/**
	 * Replaces every bit at once, including the three constructor defaults, so passing 0 turns
	 * those off too.
	 */
	public final void setOptions (final int options) {
		this.flags = options;
	}

	public final void setReader3dsSwapPosition (final boolean value) {
		this.setFlag (8, value);
	}

	public final void setReaderDaeFixBadsidedNormals (final boolean value) {
		this.setFlag (4, value);
	}

	public final void setReaderDaeNormals (final boolean value) {
		this.setFlag (3, value);
	}

	public final void setReaderFbxExtractTexture (final boolean value) {
		this.setFlag (5, value);
	}

	public final void setReaderFbxFixSkeleton (final boolean value) {
		this.setFlag (14, value);
	}

	public final void setReaderFbxHighAccuracyDoubleConversion (final boolean value) {
		this.setFlag (16, value);
	}

	public final void setReaderFbxNormals (final boolean value) {
		this.setFlag (13, value);
	}

	public final void setReaderMd3SwapPosition (final boolean value) {
		this.setFlag (9, value);
	}

	public final void setReaderObjMergeSubmeshes (final boolean value) {
		this.setFlag (6, value);
	}

	public final void setReaderObjMultipleSmoothGroups (final boolean value) {
		this.setFlag (7, value);
	}

	public final void setReaderObjNormals (final boolean value) {
		this.setFlag (12, value);
	}

	public final void setTwoSided (final boolean value) {
		this.setFlag (2, value);
	}

	public final void setUseDiffuseAlpha (final boolean value) {
		this.setFlag (0, value);
	}

}
