package com.ixledex.visibility;

/**
 * A bounded object that can be hidden and that culling marks as inside or outside the view.
 */
public interface ICullable extends IBoundable {

	boolean isCulled();

	boolean isVisible();

	void setCulled(boolean culled);
}
