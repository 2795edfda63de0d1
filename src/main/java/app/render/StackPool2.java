/*
 * Gives each thread its own ObjectStack of 2 slots, growing by 4.
 */
package app.render;

public final class StackPool2 extends ThreadLocal {
	
	@Override
	protected final Object initialValue() {
		return new ObjectStack(2, 4);
	}
	
}
