package com.ixledex.gamekit.annotation;

import com.ixledex.gamekit.component.IComponent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The components a script needs: the game object adds those it lacks when it is initialised.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequireComponent {

	Class<? extends IComponent>[] value();
}
