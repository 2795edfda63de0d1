package com.ixledex.math;

import java.util.Arrays;

/**
 * A wrapper for an array of vectors encoded in normalized bytes. The purpose of this class is for
 * passing vector data (often color data) to methods that expect {@code byte} arrays.
 * <p>
 * Every instance of this class has an integer field named {@code numComponents}
 * storing the number of components per vector. This is also the length of every byte array part of
 * this array. Components range from [0, 255] and are normalized to [0, 1.0]. The field
 * {@code length} contains the number of vectors.
 */
public class VecByteArray {

	/**
	 * Vector i occupies bytes i * numComponents up to (i + 1) * numComponents - 1 of data. With 4
	 * components, vector 2 is bytes 8 to 11.
	 */
	final public int numComponents, length;

	private final byte[] data;

	/**
	 * New vector array initialized with empty vectors (zeros).
	 */
	public VecByteArray(int numComponents, int length) {
		this.numComponents = numComponents;
		this.length = length;
		this.data = new byte[this.numComponents * this.length];
	}

	/**
	 * New vector array initialized with contents from another {@code byte} array.
	 */
	public VecByteArray(int numComponents, byte[] array) {
		this.numComponents = numComponents;
		// Integer division drops any trailing partial vector: 10 bytes with 3 components give
		// length 3, and byte 9 is reached only through raw(). A numComponents of zero throws
		// ArithmeticException.
		this.length = array.length / this.numComponents;
		// The array is kept, not copied, so writes through this instance and through the caller's
		// array see each other.
		this.data = array;
	}

	@Override
	public final VecByteArray clone() {
		final VecByteArray clone = new VecByteArray(this.numComponents, new byte[this.data.length]);
		System.arraycopy(this.data, 0, clone.data, 0, this.data.length);
		return clone;
	}

	/**
	 * Returns a new instance containing only the vectors not filtered by the boolean array
	 * {@code filter} where each element must have the same index. Indices with {@code false} are
	 * filtered.
	 *
	 * @param filter boolean array. Length must equal {@link #length}.
	 * @param newLength length of the filtered array.
	 */
	public final VecByteArray filter(boolean[] filter, int newLength) {
		int j = 0;
		// Kept vectors are packed from index 0 in order. newLength must be at least the number of
		// true entries or set throws, and slots past that count stay zero.
		final VecByteArray newArray = new VecByteArray(this.numComponents, newLength);
		final byte[] d = new byte[this.numComponents];
		for (int i = 0; i < this.length; i++) {
			if (filter[i]) {
				this.get(i, d);
				newArray.set(j++, d);
			}
		}
		return newArray;
	}

	/**
	 * Get the vector at index {@code i} into {@code out} as a byte array of length
	 * {@link #numComponents}
	 */
	public byte[] get(int i, byte[] out) {
		final int k = i * this.numComponents;
		System.arraycopy(this.data, k, out, 0, this.numComponents);
		return out;
	}

	/**
	 * Linear interpolation of colors of the form (1 - factor) * a + factor * b of the two vector
	 * arrays {@code a} and {@code b}. Whereas a and b are arrays of byte, intermediate values are
	 * represented with floating-point color components; linear interpolation result is converted
	 * back to byte. The id of each element, color or field, has to match for both arrays.
	 *
	 * @param a input byte array.
	 * @param b input byte array.
	 * @param factor interpolation factor ∈ [0, 1.0].
	 * @return Returns this array.
	 */
	public VecByteArray interpolate(VecByteArray a, VecByteArray b, float factor) {
		// With the same array on both sides every factor yields the input, so the data is copied
		// without conversion.
		if (a == b) {
			if (this != a) {
				this.setElements(a.data);
			}
		} else {
			final byte[] colorA = new byte[this.numComponents];
			final byte[] colorB = new byte[this.numComponents];
			// The loop runs over a.length, so b and this must hold at least that many vectors.
			// Each vector is read from a and b before it is written, so this may also be a or b.
			for (int id = 0; id < a.length; id++) {
				a.get(id, colorA);
				b.get(id, colorB);
				for (int k = 0; k < this.numComponents; k++) {
					final float af = Color4.byteToFloat(colorA[k]);
					final float bf = Color4.byteToFloat(colorB[k]);
					// Blends in float space: with af 0.2, bf 0.6 and factor 0.25 the result is
					// 0.3. colorA is overwritten in place, as each component is read before it is
					// written.
					colorA[k] = Color4.floatToByte(af + (bf - af) * factor);
				}
				this.set(id, colorA);
			}
		}
		return this;
	}

	/**
	 * The actual data storage.
	 */
	public final byte[] raw() {
		return this.data;
	}

	/**
	 * Set the vector at index {@code i}.
	 */
	public void set(int i, byte[] vector) {
		final int k = i * this.numComponents;
		System.arraycopy(vector, 0, this.data, k, this.numComponents);
	}

	/**
	 * Set the vector at index {@code to} to the vector at index {@code from} of the vector array
	 * {@code vec} by copying its contents. Both arrays need to have the same number of components.
	 * Since the contents are copied, this has no impact on the array {@code vec} after this method
	 * returns.
	 */
	public void set(VecByteArray vec, int from, int to) {
		if (vec.numComponents != this.numComponents) {
			throw new IllegalArgumentException();
		}
		System.arraycopy(vec.data, from * this.numComponents, this.data, to * this.numComponents, this.numComponents);
	}

	/**
	 * Set {@code vec.length - from} vectors in this array starting at position {@code to} to the
	 * vectors starting at position {@code from} of the array {@code vec}. Both arrays need to have the same
	 * number of components. Since the contents are copied, this has no impact on {@code vec} after
	 * this method returns.
	 */
	public void setElements(VecByteArray vec, int from, int to) {
		if (vec.numComponents != this.numComponents) {
			throw new IllegalArgumentException();
		}
		// The count is vec.length - from vectors, so to + vec.length - from must not exceed this
		// length.
		System.arraycopy(vec.data, from * this.numComponents, this.data, to * this.numComponents, (vec.length - from) * this.numComponents);
	}

	/**
	 * Set all vector elements to the values of {@code iterable}. The length of
	 * {@code iterable} must equal this vector buffer's length.
	 */
	public void setElements(Iterable<byte[]> iterable) {
		int i = 0;
		// Writes as many vectors as the iterable yields. Fewer leave the rest unchanged, and more
		// throw after the earlier ones are written.
		for (final byte[] v : iterable) {
			final int k = i * this.numComponents;
			System.arraycopy(v, 0, this.data, k, this.numComponents);
			i++;
		}
	}

	/**
	 * Set the elements of this array to the values of the flat array {@code a}. The length of
	 * {@code a} must be at least {@code length * numComponents}.
	 */
	public void setElements(byte[] a) {
		System.arraycopy(a, 0, this.data, 0, this.length * this.numComponents);
	}

	/**
	 * Fill every bit of bytes with zeros in this array.
	 */
	public void setZero() {
		Arrays.fill(this.data, (byte) 0);
	}

	/**
	 * Fill the vector at {@code index} with zeros.
	 */
	public void setZero(int index) {
		final int start = index * this.numComponents;
		Arrays.fill(this.data, start, start + this.numComponents, (byte) 0);
	}
};
