package com.ixledex.light;

import com.ixledex.visibility.IVolume;

/**
 * The form in which a renderer takes lights: it pulls the properties it needs from each light.
 */
public interface ILightModel extends ILightPropertyReceiver {

	/**
	 * @return how strongly the light lights the volume, to rank lights.
	 */
	float getLightIntensityAt(ILight light, IVolume<?> volume);

	int getMaxNumLights();

	/**
	 * Pulls the light's properties into this model.
	 *
	 * @param modelView true for the eye-space (Mv) position and direction.
	 * @return true when the light gave every property.
	 */
	boolean setLightProperties(ILight light, boolean modelView);
}
