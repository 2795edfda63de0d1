/*
 * Lets a scene control its host: place and size it, set its title and display mode, reach its
 * scene target, and exit or destroy it.
 */
package com.ixledex.app;

import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.scene.DisplayMode;
import com.ixledex.scene.ISceneTarget;

/**
 * The window or activity a scene target lives in.
 */
public interface IApplication {

	void destroy();

	void exit();

	Point getAppLocation();

	Size getAppSize();

	ISceneTarget getSceneTarget();

	void setAppLocation(Point location);

	void setAppSize(Size size);

	void setDisplayMode(DisplayMode displayMode);

	void setTitle(String title);
}
