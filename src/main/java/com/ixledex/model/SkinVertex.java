/*
 * Stores parallel arrays of matrix ids and weights for one vertex and cleans them up. weld merges
 * duplicate ids, drops weights below 0.025, sorts the rest by descending weight, caps them at
 * SkinVertices.NUM_SLOTS and quantizes. quantize snaps the weights to 1/255 steps that add up to
 * 255, and SkinData.reduce calls it after zeroing slots.
 */
package com.ixledex.model;

import com.ixledex.math.MathFunc;

/**
 * Matrix ids and weights influencing one skinned vertex.
 */
public final class SkinVertex {
	/**
	 * Matrix IDs.
	 */
	public int[] ids;

	/**
	 * Weights.
	 */
	public float[] weights;

	public SkinVertex(final int size) {
		allocate(size);
	}

	private void allocate(final int size) {
		ids = new int[size];
		weights = new float[size];
	}

	private final boolean isSignificant(final int index) {
	    return MathFunc.abs(weights[index]) >= 0.025f;
	}

	private final void normalize() {
		float sum = 0;
		for (int i = 0; i < weights.length; i++) {
			sum += weights[i];
		}
		// A zero sum is left alone to avoid dividing by zero.
		if (sum != 0.0f && sum != 1.0f) {
			for (int i = 0; i < weights.length; i++) {
				weights[i] /= sum;
			}
		}
	}

	/**
	 * Counting stops at the first zero weight, so weights after a gap are not counted.
	 */
	public final int countLeadingWeights() {
		int n = 0;
		for (int i = 0; i < weights.length; i++) {
			if (weights[i] == 0) {
				break;
			} else {
				n++;
			}
		}
		return n;
	}

	/**
	 * Rounds the weights down to steps of 1/255 and redistributes the
	 * remainder so that they sum up to one.
	 */
	final void quantize() {
		float s1 = 0.0f;
		float s2 = 0.0f;
		for (int i = 0; i < weights.length; i++) {
			weights[i] = ((int)(weights[i] * 255.0f)) / 255.0f;
			s1 += weights[i];
		}
		if (s1 != 0.0f && s1 != 1.0f) {
			for (int i = 0; i < weights.length; i++) {
				// Rescales by the truncated sum; truncating again can leave a shortfall, e.g.
				// {0.5, 0.5} gives 127 steps each, 254 in all.
				final int step = (int)((weights[i] / s1) * 255.0f);
				weights[i] = step / 255.0f;
				s2 += (float) step;
			}
			// The shortfall is filled one step at a time in slot order, which can give a zero slot
			// a step if it is reached first.
			while (s2 < 255.0f) {
				for (int i = 0; i < weights.length; i++) {
					weights[i] = (((int)(weights[i] * 255.0f)) + 1) / 255.0f;
					s2 += 1.0f;
					if (s2 == 255.0f) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Summarize.
	 */
	public final void weld() {
		// Duplicate merging only covers the leading nonzero slots counted here.
		int n = countLeadingWeights();

		// Merge duplicate ids into the first occurrence
		for (int i = 0; i < n; i++) {
			final int id = ids[i];
			for (int j = i + 1; j < n; j++) {
				if (id == ids[j]) {
					weights[i] += weights[j];
					weights[j] = 0;
					ids[j] = 0;
				}
			}
		}

		normalize();

		// Collect only important weights (ignore really small values)
		int upperBound = 0;
		for (int i = 0; i < weights.length; i++) {
			if (isSignificant(i)) {
				upperBound++;
			}
		}

		if (upperBound == 0) {
			allocate(0);
		} else {
			final SkinVertex indMat = new SkinVertex(upperBound);
			for (int i = 0, ind = 0; i < weights.length; i++) {
				if (isSignificant(i)) {
					indMat.ids[ind] = ids[i];
					indMat.weights[ind] = weights[i];
					ind++;
				}
			}

			indMat.normalize();

			// Sort based on importance
			SkinVertex sorted = new SkinVertex(upperBound);
			boolean[] inserted = new boolean[upperBound];

			// This is a selection sort by descending weight; the strict comparison keeps the
			// earlier slot first on ties.
			for (int i = 0; i < upperBound; i++) {
				int maxInd = -1;
				for (int j = 0; j < upperBound; j++) {
					if (inserted[j]) {
						continue;
					}
					if (maxInd == -1 || indMat.weights[maxInd] < indMat.weights[j]) {
						maxInd = j;
					}
				}
				sorted.ids[i] = indMat.ids[maxInd];
				sorted.weights[i] = indMat.weights[maxInd];
				inserted[maxInd] = true;
			}

			// Keep at most four influences
			final SkinVertex reduced;
			if (upperBound > SkinVertices.NUM_SLOTS) {
				reduced = new SkinVertex(SkinVertices.NUM_SLOTS);
				for (int i = 0; i < SkinVertices.NUM_SLOTS; i++) {
					reduced.ids[i] = sorted.ids[i];
					reduced.weights[i] = sorted.weights[i];
				}
				reduced.normalize();
			} else {
				reduced = sorted;
			}

			reduced.quantize();

			ids = reduced.ids;
			weights = reduced.weights;
		}
	}
}
