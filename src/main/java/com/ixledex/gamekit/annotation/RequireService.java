package com.ixledex.gamekit.annotation;

import com.ixledex.gamekit.IService;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The services a script may ask for through getService.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequireService {

	Class<? extends IService>[] value();
}
