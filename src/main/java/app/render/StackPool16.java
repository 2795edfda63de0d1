/*
 * Gives each thread its own ObjectStack of 16 slots, growing by 8.
 */
package app.render;

public final class StackPool16 extends ThreadLocal {
	
	@Override
	protected final Object initialValue() {
		return new ObjectStack(16, 8);
	}
	
}
