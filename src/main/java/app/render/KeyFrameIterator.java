package app.render;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/** An iterator over the keys of a {@code KeyFrame}. */
public final class KeyFrameIterator implements java.util.Iterator {
	private KeyFrame frame;
	private int index;
	private int lastReturned;

	/** Constructs a new iterator over the keys of the given {@code KeyFrame}. */
	public KeyFrameIterator (KeyFrame frame) {
		this.frame = frame;
		index = 0;
		lastReturned = -1;
	}

	/** Returns {@code true} if the current index has not reached the key count of the frame.
	 * 
	 * @return {@code true} if there are more keys to return.
	 * @see #next */
	@Override
	public final boolean hasNext () {
		return index != frame.size;
	}

	/** Returns the next key of the frame.
	 * 
	 * @return the next key of the frame.
	 * @throws NoSuchElementException if the current index is outside the frame's key range.
	 */
	@Override
	public final Object next () {
		if (index < 0 || index > frame.size) throw new NoSuchElementException();
		KeyData e = frame.keys_get(index);
		lastReturned = index++;
		return e;
	}

	/** Removes the key last returned by {@code next} from the frame.
	 * 
	 * @throws IllegalStateException when next has not been called for this Iterator, or {@code remove} has been called since
	 *            {@code next} has last been called.
	 * @see java.util.Iterator */
	@Override
	public final void remove () {
		if (lastReturned == -1) throw new IllegalStateException();
		if (lastReturned < 0 || lastReturned > frame.size) throw new ConcurrentModificationException();
		// Remove entry using the index
		frame.keys_remove(lastReturned);
		if (lastReturned < index) index--;
		lastReturned = -1;
	}
}
