package com.ixledex.gamekit;

import com.ixledex.gamekit.component.IComponent;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Objects;

/**
 * A registered message receiver.
 */
public final class MessageReceiver {
	
	/**
	 * The method cache for the message sending
	 */
	private static final HashMap<MethodKey, Method> methodCache = new HashMap<MethodKey, Method>();
	
	/**
	 * The target.
	 */
	private final IComponent component;
	
	/**
	 * The method.
	 */
	private final String methodName;

	/**
	 * Constructor.
	 * @param target the target object
	 * @param type the component type
	 * @param name the method name
	 */
	public MessageReceiver( final GameObject target, final Class<? extends IComponent> type, final String name ) {
		this(target.getComponent(type), name);
	}
	
	/**
	 * Constructor.
	 * @param component the component
	 * @param methodName the method name
	 */
	public MessageReceiver( final IComponent component, final String methodName ) {
		this.component = component;
		this.methodName = methodName;
	}

	/**
	 * Returns the callback for the given component and action.
	 * @param component the component
	 * @param action the action
	 * @return the callback
	 */
	private static final Method findMethod( final IComponent component, final String action ) {
		final Class<?> type = component.getClass();
		Method callback = methodCache.get(new MethodKey(type, action));

		// A failed lookup is not cached, so a missing method is looked up and logged on every
		// send.
		if( callback == null ) {

			try {
				// Only public methods without parameters are found, including inherited ones.
				callback = type.getMethod(action);

				methodCache.put(new MethodKey(type, action), callback);
			}catch (final Throwable e) {
				component.getGameObject().log(e);
			}

		}
		
		return callback;
	}
	
	/**
	 * Send message to receiver.
	 */
	protected final void onMessageSend( ) {
		final Method callback = findMethod(this.component, this.methodName);
		
		if( callback != null ) {

			try {
				// This is invoked without arguments. Any exception from the call is logged through
				// the game object and not rethrown.
				callback.invoke(this.component);

			}catch (final Throwable e) {
				component.getGameObject().log(e);
			}

		}
	}

	final static class MethodKey {
		
		private final Class<?> type;
		private final String methodName;

		public MethodKey( final Class<?> type, final String methodName ) {
			super();
			this.type = type;
			this.methodName = methodName;
		}
		
		@Override
		public final boolean equals( final Object o ) {
			if( this == o ) {
	            return true;

			}else if( o == null || getClass() != o.getClass() ) {
			    return false;
			}

			final MethodKey that = (MethodKey)o;
			// Classes are compared by identity.
			return that.type == this.type && Objects.equals(that.methodName, this.methodName);
		}
		
		@Override
		public final int hashCode( ) {
			// Long arithmetic avoids int overflow before folding. Example: type hash 10 and name
			// hash 5 give 1 + 10 + 31 = 42, then 42 + 31 × 42 + 5 = 1349, which folds to 1349.
			long result = 1l + (this.type.hashCode() + 31l);
			result = result + (31l * result + Objects.hashCode(this.methodName));
			return (int)(result ^ (result >> 32));
		}
	}
}
