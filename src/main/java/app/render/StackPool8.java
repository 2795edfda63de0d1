/*
 * Gives each thread its own ObjectStack of 8 slots, growing by 4.
 */
package app.render;

public final class StackPool8 extends ThreadLocal {
	
	@Override
	protected final Object initialValue() {
		return new ObjectStack(8, 4);
	}
	
}
