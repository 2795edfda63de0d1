/*
 * Builds an ISceneTarget from two dynamic proxies so UI code reads a fixed size: getComponent
 * returns the component proxy, whose getSize returns the given width and height.
 */
package com.ixledex.ui;

import com.ixledex.math.Size;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.ISceneTarget;

import java.lang.reflect.Proxy;

/** The surface a UI reads its height from in the tests: only getComponent().getSize() answers. */
final class TestTarget {

	private TestTarget() {
	}

	static ISceneTarget of(final int width, final int height) {
		final ClassLoader loader = TestTarget.class.getClassLoader();
		// Every other method on either proxy returns null, so one with a primitive return type
		// would throw on unboxing.
		final IComponent component = (IComponent) Proxy.newProxyInstance(loader, new Class<?>[] { IComponent.class },
			(proxy, method, args) -> method.getName().equals("getSize") ? new Size(width, height) : null);
		return (ISceneTarget) Proxy.newProxyInstance(loader, new Class<?>[] { ISceneTarget.class },
			(proxy, method, args) -> method.getName().equals("getComponent") ? component : null);
	}
}
