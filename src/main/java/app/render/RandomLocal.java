/*
 * Gives each thread its own Random, created on its first get.
 */
package app.render;

import java.util.Random;

public final class RandomLocal extends ThreadLocal {
	@Override
	protected final Object initialValue() {
		return new Random();
	}
}
