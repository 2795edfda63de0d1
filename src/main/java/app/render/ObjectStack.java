/*
 * Array-backed stack whose array grows on push and never shrinks; pop nulls the vacated slot so
 * removed items are no longer referenced from it.
 */
package app.render;

import com.ixledex.math.MathFunc;

public final class ObjectStack<E> {
	private final int growStep;
	private Object[] items;
	private int count;
	
	public ObjectStack(int capacity, int growStep) {
		items = new Object[capacity];
		this.growStep = growStep;
		count = 0;
	}
	
	//returns null when the stack is empty
	@SuppressWarnings("unchecked")
	public final E pop() {
		Object[] items = this.items;
		int count = this.count;
		int idx = count - 1;
		Object result = null;
		if (idx >= 0) {
			result = items[idx];
			items[idx] = null;
			this.count--;
		}
		return (E)result;
	}
	
	public final void push(E item) {
		Object[] items = this.items;
		int count = this.count;
		int capacity = items.length;
		// Growth starts when the push would fill the last slot, e.g. capacity 16 with growStep 8
		// grows to 24 at count 15; max with count+1 lets an empty initial array grow to 1 even
		// with growStep 0.
		if (count+1 >= capacity) {
			//grows by growStep, or doubles when growStep is 0
			int nextCapacity = MathFunc.max(capacity + (growStep == 0 ? capacity: growStep), count + 1);
			Object[] newItems = new Object[nextCapacity];
			System.arraycopy(items, 0, newItems, 0, count);
			this.items = newItems; items = newItems;
		}
		items[count] = item;
		this.count++;
	}
	
}
