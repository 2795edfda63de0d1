package com.ixledex.light;

import com.ixledex.camera.View;
import com.ixledex.visibility.ICullable;

/**
 * A light source.
 */
public interface ILight extends ICullable {

	LightType getLightType();

	/**
	 * Hands one property to the receiver.
	 *
	 * @return the receiver's answer, or false when the light has no such property.
	 */
	boolean getProperty(ILightPropertyReceiver receiver, LightProperty property);

	/**
	 * @return true when the light is on and not culled.
	 */
	boolean isLightActive();

	/**
	 * Computes the eye-space values (Mv properties) for the view; must run before they are read.
	 */
	void updateToView(View view);
}
