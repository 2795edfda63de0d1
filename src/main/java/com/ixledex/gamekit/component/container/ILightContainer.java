package com.ixledex.gamekit.component.container;

import com.ixledex.light.ILight;

/**
 * A component that brings several lights into the scene.
 */
public interface ILightContainer {

	Iterable<? extends ILight> getLights();
}
