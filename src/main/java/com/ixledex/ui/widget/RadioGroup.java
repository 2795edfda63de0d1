/*
 * Keeps a set of radio buttons with at most one of them selected, and tells listeners when the
 * selection changes. The add and remove methods also set or clear each button's back-reference to
 * the group. setSelected is the main path for changing the selection: it rewrites every member's
 * selected flag and calls fireChange only when the chosen button differs from the previous one.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.util.Array;

/**
 * A group of radio buttons of which at most one is selected.
 */
public class RadioGroup {

	private RadioButton selected;
	
	private final Array<RadioButton> buttons = new Array<RadioButton>();

	private final Array<ChangeListener> listeners = new Array<ChangeListener>();
	
	public RadioGroup() {
	}
	
	public final boolean add(RadioButton button) {
		if( button == null ) {
			return false;
		}
		
		// Adding a button that is already a member succeeds and changes nothing.
		if( buttons.contains(button) ) {
			return true;
		}
		
		if( buttons.add(button) ) {
			// If two buttons arrive already selected, the first becomes the selection and the
			// second has its flag cleared.
			if( button.isSelected() ) {
				if( selected == null ) {
					setSelected(button);
					
				} else {
					button.setSelected(false);
				}
			}
			
			button.setGroup(this);
			
			return true;
		}
		
		return false;
	}
	
	public boolean addChangeListener(ChangeListener listener) {
		return listeners.add(listener);
	}
	
	public final void clear() {
		buttons.clear();
		selected = null;
	}
	
	protected void fireChange() {
		ChangeEvent event = new ChangeEvent(selected);
		onStateChanged(event);
		
		for( int i = 0; i < listeners.size(); i++ ) {
			ChangeListener listener = listeners.get(i);
			// A listener that throws is logged, and the remaining listeners are still called.
			try {
				listener.stateChanged(event);
			} catch(Throwable e) {
				Log.printStack(e);
			}
		}
	}
	
	public final RadioButton getSelected() {
		return selected;
	}
	
	protected void onStateChanged(ChangeEvent event) {
	}
	
	public final boolean remove(RadioButton button) {
		if( button == null ) {
			return false;
		}
		
		if( buttons.remove(button) ) {
			// The selection passes to the first remaining button whose flag is set. If there is
			// none, it stays null and no change event is fired.
			if( selected == button ) {
				selected = null;
				for( int i = 0; i < buttons.size(); i++ ) {
					RadioButton b = buttons.get(i);
					if( b.isSelected() ) {
						setSelected(b);
						break;
					}
				}
			}
			
			button.setGroup(null);
			
			return true;
		}
		
		return false;
	}
	
	public boolean removeChangeListener(ChangeListener listener) {
		return listeners.remove(listener);
	}

	public final void setSelected(RadioButton radio) {
		// A null argument clears the selection. A button outside the group throws an exception.
		if( radio != null && !buttons.contains(radio) ) {
			throw new IllegalArgumentException();			
		}
		
		boolean stateChanged = selected != radio;
		
		selected = radio;
		
		for( int i = 0; i < buttons.size(); i++ ) {
			RadioButton b = buttons.get(i);
			b.setSelected( b == selected );
		}
		
		if( stateChanged ) {
			fireChange();
		}
	}
	
}// end of RadioGroup.java
