/*
 * Gives each thread its own ObjectStack of 16 slots, growing by 4.
 */
package app.render;

public final class StackPool16Grow4Alt extends ThreadLocal {
	
	@Override
	protected final Object initialValue() {
		return new ObjectStack(16, 4);
	}
	
}
