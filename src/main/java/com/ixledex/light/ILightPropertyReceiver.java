package com.ixledex.light;

/**
 * Takes the values of a light, one property at a time.
 */
public interface ILightPropertyReceiver {

	/**
	 * @return false when the property is not taken.
	 */
	boolean setLightProperty(LightProperty property, float x, float y, float z, float w);
}
