package com.ixledex.gamekit;

import com.ixledex.gamekit.annotation.RequireComponent;
import com.ixledex.gamekit.component.AnimationComponent;
import com.ixledex.gamekit.component.CameraComponent;
import com.ixledex.gamekit.component.ICollisionComponent;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.gamekit.component.IConstraintComponent;
import com.ixledex.gamekit.component.RenderableComponent;
import com.ixledex.gamekit.component.RigidBodyComponent;
import com.ixledex.gamekit.component.ScriptComponent;
import com.ixledex.gamekit.component.UiComponent;
import com.ixledex.io.input.IInput;
import com.ixledex.util.Array;
import com.ixledex.util.ITree;

import java.util.HashSet;

public final class GameObject extends Node<GameObject> implements ITree<GameObject> {

	// ---- Components ----

	/** nullable (maximum 1 renderer per game object). */
	public RenderableComponent renderable;

	/** nullable (maximum 1 animation component per game object). */
	public AnimationComponent animation;

	/** nullable (maximum 1 collision component per game object). */
	public ICollisionComponent collision;

	/** nullable (maximum 1 rigid body component per game object). */
	public RigidBodyComponent rigidBody;

	/**
	 * Never null. It starts empty and is replaced, not resized in place, on every add or remove.
	 */
	public IConstraintComponent[] constraints = new IConstraintComponent[0];

	public ScriptComponent[] scripts = new ScriptComponent[0];

	/** nullable (maximum 1 camera component per game object). */
	public CameraComponent camera;

	/** nullable (maximum 1 UI component per game object). */
	public UiComponent ui;

	/** Custom components that fit none of the slots above. */
	public IComponent[] otherComponents = new IComponent[0];

	// ---- Internal properties ----

	private GameScreen screen;

	/**
	 * started is set by start and cleared by destroyNow. eventsEnabled gates onActiveChanged and
	 * onTransformChanged.
	 */
	private boolean started, eventsEnabled;

	// ---- Internal methods ----

	private final void initScript(ScriptComponent script) {
		// Scripts added after init still have no game object. They are initialized here on their
		// first enabled processInputs, update, updateEnd or updateStep call.
		if (script.getGameObject() == null) {
			script.init(this);
		}
	}

	/**
	 * True only for a non-null component that reports a game object.
	 */
	private static final boolean isAttached(IComponent object) {
		return object != null && object.getGameObject() != null;
	}

	public final boolean addComponent(IComponent component) {
		boolean result = false;
		if (component != null) {
			// The check order decides where a component lands. Renderable and collision match
			// subtypes. Animation, rigid body, camera and UI match the exact class only, so a
			// subclass of those falls through to constraints, scripts or otherComponents. A class
			// that matches several checks takes the first one.
			Class<?extends IComponent> componentType=component.getClass();
			if (RenderableComponent.class.isAssignableFrom(componentType)) {
				if (this.renderable == null) {
					this.renderable = (RenderableComponent) component;
					result = true;
				}// else Only one renderer per game object.

			} else if (componentType == AnimationComponent.class) {
				if (this.animation == null) {
					this.animation = (AnimationComponent) component;
					result = true;
				}// else Only one animation component per game object.

			} else if (ICollisionComponent.class.isAssignableFrom(componentType)) {
				if (this.collision == null) {
					this.collision = (ICollisionComponent) component;
					result = true;
				}// else Only one collision component per game object.

			} else if (componentType == RigidBodyComponent.class) {
				if (this.rigidBody == null) {
					this.rigidBody = (RigidBodyComponent) component;
					result = true;
				}// else Only one rigid body component per game object.

			} else if (componentType == CameraComponent.class) {
				if (this.camera == null) {
					this.camera = (CameraComponent) component;
					result = true;
				}// else Only one camera component per game object.

			} else if (componentType == UiComponent.class) {
				if (this.ui == null) {
					this.ui = (UiComponent) component;
					result = true;
				}// else Only one UI component per game object.

			} else if (IConstraintComponent.class.isAssignableFrom(componentType)) {
				// A fresh array one longer replaces the old one, e.g. 2 constraints become a new
				// array of length 3. A for-each loop already running over the old array, such as a
				// script adding a component during update, does not see the addition.
				final int max = this.constraints.length;

				final IConstraintComponent[] newComponents = new IConstraintComponent[max + 1];

				System.arraycopy(this.constraints, 0, newComponents, 0, max);
				newComponents[max] = (IConstraintComponent) component;

				this.constraints = newComponents;
				result = true;
			} else if (ScriptComponent.class.isAssignableFrom(componentType)) {
				final int max = this.scripts.length;

				final ScriptComponent[] newComponents = new ScriptComponent[max + 1];

				System.arraycopy(this.scripts, 0, newComponents, 0, max);
				newComponents[max] = (ScriptComponent) component;

				this.scripts = newComponents;
				result = true;
			} else { // Custom components:
				final int max = this.otherComponents.length;

				final IComponent[] newComponents = new IComponent[max + 1];

				System.arraycopy(this.otherComponents, 0, newComponents, 0, max);
				newComponents[max] = component;

				this.otherComponents = newComponents;
				result = true;
			}
		}
		// False only for null or when the single slot is already taken. The list categories always
		// accept, including the same instance twice.
		return result;
	}

	/** Asks the game screen to remove this game object. */
	public final void destroy() {
		if (this.screen != null) {
			this.screen.remove(this);
		}
	}

	/**
	 * Immediately removes the game object from its parent, deactivates it and destroys all its components.
	 */
	@Deprecated
	public final void destroyNow() {
		// The order matters. While this object is being detached and deactivated, events are off,
		// so onActiveChanged ignores any call made then. Events are then turned on for exactly one
		// deactivation pass and off again, so onDestroy runs without activation callbacks.
		// Clearing screen and started afterwards makes isReady false and turns a repeated call
		// into a no-op.
		if (this.screen != null) {

			// Disable events before remove it from its parent:
			this.eventsEnabled = false;

			final GameObject parent = this.getParent();
			if (parent != null) {
				parent.removeChild(this);
			}

			this.setNodeActive(false);
			// Fire the deactivation events once:
			this.eventsEnabled = true;
			this.onActiveChanged();
			// Disable events for destroy:
			this.eventsEnabled = false;

			this.onDestroy();

			this.screen = null;
			this.started = false;
		}
	}

	public final <T extends IComponent> T getComponent(Class<T> componentType) {
		IComponent result = null;

		// First check the single slot components:
		if (this.renderable != null && componentType.isAssignableFrom(this.renderable.getClass())) {
			// Because renderable and collision match by assignability, a broad query such as
			// IComponent.class returns the renderable first when one is set. For the exact-class
			// slots, the slot value is returned even when null, without searching the lists.
			result = this.renderable; // RenderableComponent
		} else if (componentType == AnimationComponent.class) {
			result = this.animation; // AnimationComponent
		} else if (this.collision != null && componentType.isAssignableFrom(this.collision.getClass())) {
			result = this.collision; // ICollisionComponent
		} else if (componentType == RigidBodyComponent.class) {
			result = this.rigidBody; // RigidBodyComponent
		} else if (componentType == CameraComponent.class) {
			result = this.camera; // CameraComponent
		} else if (componentType == UiComponent.class) {
			result = this.ui; // UiComponent
		} else { // Check specific interfaces and custom components:

			// The first match wins, searching constraints, then scripts, then custom components.
			for (final IComponent constraint : this.constraints) {
				if (componentType.isAssignableFrom(constraint.getClass())) {
					return (T) constraint;
				}
			}

			for (final ScriptComponent script : this.scripts) {
				if (componentType.isAssignableFrom(script.getClass())) {
					return (T) script;
				}
			}

			// Finally we search in custom components:
			for (final IComponent component : this.otherComponents) {
				if (componentType.isAssignableFrom(component.getClass())) {
					return (T) component;
				}
			}

		}
		return (T) result;
	}

	/**
	 * Builds a new Array on each call, in a fixed order: single slots, then constraints, scripts
	 * and custom components.
	 */
	public final Array<IComponent> getComponents() {
		final Array<IComponent> result = new Array<IComponent>();
		if (this.renderable != null) {
			result.add(this.renderable);
		}
		if (this.animation != null) {
			result.add(this.animation);
		}
		if (this.collision != null) {
			result.add(this.collision);
		}
		if (this.rigidBody != null) {
			result.add(this.rigidBody);
		}
		if (this.camera != null) {
			result.add(this.camera);
		}
		if (this.ui != null) {
			result.add(this.ui);
		}
		for (final IConstraintComponent constraint : this.constraints) {
			result.add(constraint);
		}
		for (final ScriptComponent script : this.scripts) {
			result.add(script);
		}
		for (final IComponent component : this.otherComponents) {
			result.add(component);
		}
		return result;
	}

	public final <T extends IComponent> void getComponents(Class<T> componentType,
			Array<? super T> componentsOutputList) {
		if (this.renderable != null && componentType.isAssignableFrom(this.renderable.getClass())) {
			componentsOutputList.add((T) this.renderable); // RenderableComponent
		} else if (componentType == AnimationComponent.class) {
			if (this.animation != null) { componentsOutputList.add((T) this.animation); } // AnimationComponent
		} else if (this.collision != null && componentType.isAssignableFrom(this.collision.getClass())) {
			componentsOutputList.add((T) this.collision); // ICollisionComponent
		} else if (componentType == RigidBodyComponent.class) {
			if (this.rigidBody != null) { componentsOutputList.add((T) this.rigidBody); } // RigidBodyComponent
		} else if (componentType == CameraComponent.class) {
			if (this.camera != null) { componentsOutputList.add((T) this.camera); } // CameraComponent
		} else if (componentType == UiComponent.class) {
			if (this.ui != null) { componentsOutputList.add((T) this.ui); } // UiComponent
		} else { // Check specific interfaces and custom components:

			for (final IConstraintComponent constraint : this.constraints) {
				if (componentType.isAssignableFrom(constraint.getClass())) {
					componentsOutputList.add((T) constraint);
				}
			}

			for (final ScriptComponent script : this.scripts) {
				if (componentType.isAssignableFrom(script.getClass())) {
					componentsOutputList.add((T) script);
				}
			}

			// Finally we search in custom components:
			for (final IComponent component : this.otherComponents) {
				if (componentType.isAssignableFrom(component.getClass())) {
					componentsOutputList.add((T) component);
				}
			}

		}
	}

	/**
	 * Adds every component assignable to the given type to the output list.
	 * @param componentFilterType the type (class or interface) to filter on
	 * @param componentsOutputList the result list of components
	 */
	public final <T> void getComponentsFromInterface(Class<T> componentFilterType, Array<? super T> componentsOutputList) {
		// Allocates the full component list on every call.
		for (final IComponent component : this.getComponents()) {
			if (componentFilterType.isAssignableFrom(component.getClass())) {
				componentsOutputList.add((T) component);
			}
		}
	}

	public final GameScreen getGameScreen() {
		return this.screen;
	}

	/** Lifecycle */
	protected final void init(GameScreen screen) {
		// Runs only once. A later call with the screen already set does nothing, even if it passes
		// another screen.
		if (this.screen == null) {
			this.screen = screen;

			// Scripts: Add necessary components:
			final HashSet<Class<?>> scriptClasses = new HashSet<Class<?>>();
			for (final ScriptComponent script : this.scripts) {
				scriptClasses.add(script.getClass());
			}
			if (!scriptClasses.isEmpty()) {
				final HashSet<Class> requiredComponentTypes = new HashSet<Class>();
				for (final Class scriptClass : scriptClasses) {
					final RequireComponent comp = (RequireComponent) scriptClass.getAnnotation(RequireComponent.class);
					if (comp != null) {
						for (final Class dependencyComponentType : comp.value()) {
							requiredComponentTypes.add(dependencyComponentType);
						}
					}
				}
				if (!requiredComponentTypes.isEmpty()) {
					for (final Class type : requiredComponentTypes) {
						if (this.getComponent(type) == null) {
							try {
								IComponent newComponent = (IComponent) type.newInstance();
								this.addComponent(newComponent);
							} catch (final Exception e) {
								throw new GameObjectException(e, this);
							}
						}
					}
				}
			}

			// Init components:
			if (this.renderable != null) {
				this.renderable.init(this);
			}
			if (this.animation != null) {
				this.animation.init(this);
			}
			if (this.collision != null) {
				this.collision.init(this);
			}
			for (final IConstraintComponent constraint : this.constraints) {
				constraint.init(this);
			}
			if (this.camera != null) {
				this.camera.init(this);
			}
			if (this.ui != null) {
				this.ui.init(this);
			}
			for (final IComponent component : this.otherComponents) {
				component.init(this);
			}
			// Scripts last, after all other components:
			for (final ScriptComponent script : this.scripts) {
				script.init(this);
			}
		}
	}

	/** @return true if the game object has been initialized and started (see {@link #start()}). */
	public final boolean isReady() {
		return this.screen != null && this.started;
	}

	/** Logs the error through the game screen. */
	public final void log(Throwable error) {
		this.screen.log(this, error);
	}

	@Override
	protected final void onActiveChanged() {
		// eventsEnabled stays false until start has started every component, and again during
		// destroyNow. Activation callbacks therefore never reach components before they are
		// started.
		if (this.eventsEnabled) {
			if (this.isActive()) {
				// Activate the collider:
				if (this.collision != null) {
					this.collision.onActivate();
				}

				for (IConstraintComponent comp : this.constraints) {
					comp.onActivate();
				}

				for (IComponent comp : this.otherComponents) {
					comp.onActivate();
				}

				// Activate all scripts:
				for (ScriptComponent script : this.scripts) {
					script.onActivate();
				}
			} else {
				// Deactivate all scripts:
				for (ScriptComponent script : this.scripts) {
					script.onDeactivate();
				}

				for (IComponent comp : this.otherComponents) {
					comp.onDeactivate();
				}

				for (IConstraintComponent comp : this.constraints) {
					comp.onDeactivate();
				}

				// Deactivate the collider last:
				if (this.collision != null) {
					this.collision.onDeactivate();
				}
			}
		} // else events disabled
	}

	/** Lifecycle */
	protected final void onDestroy() {

		// Call scripted onDestroy:
		for (ScriptComponent script : this.scripts) {
			script.onDestroy();
		}

		for (IComponent comp : this.otherComponents) {
			comp.onDestroy();
		}

		for (IConstraintComponent comp : this.constraints) {
			comp.onDestroy();
		}

		if (this.collision != null) {
			this.collision.onDestroy();
		}
		if (this.animation != null) {
			this.animation.onDestroy();
		}
		if (this.renderable != null) {
			this.renderable.onDestroy();
		}
		if (this.ui != null) {
			this.ui.onDestroy();
		}
		if (this.camera != null) {
			this.camera.onDestroy();
		}
	}

	/** Pushes the changed transform to the attached collision component once the object is ready. */
	@Override
	protected final void onTransformChanged() {
		// Transform changes made before start, or while events are off, are not pushed to the
		// collision component.
		if (this.isReady()) {
			final ICollisionComponent physic = this.collision;
			if (this.eventsEnabled && isAttached(physic)) {
				physic.updateRenderToPhysic();// Update physic engine linked.
			}
		}
	}

	/**
	 * Sends a message to the component of the given type: calls its public method of that name,
	 * without arguments. Errors are logged through this object.
	 */
	public final void sendMessage(Class<? extends IComponent> type, String methodName) {
		new MessageReceiver(this, type, methodName).onMessageSend();
	}

	/** Lifecycle */
	public final void processInputs(IInput input) {
		for (final ScriptComponent script : this.scripts) {
			if (script.isEnabled()) {
				this.initScript(script);

				script.processInputs(input);
			} // else skip
		}
	}

	/** Removes the component from this game object; returns true if it was found. */
	public final boolean removeComponent(IComponent component) {
		boolean result = false;
		if (component != null) {
			if (this.renderable == component) {
				this.renderable = null;
				result = true;
			} else if (this.animation == component) {
				this.animation = null;
				result = true;
			} else if (this.collision == component) {
				this.collision = null;
				result = true;
			} else if (this.rigidBody == component) {
				this.rigidBody = null;
				result = true;
			} else if (this.camera == component) {
				this.camera = null;
				result = true;
			} else if (this.ui == component) {
				this.ui = null;
				result = true;
			} else {
				// Matching is by identity, and only the first occurrence is removed. The array is
				// rebuilt one shorter, so arrays held by running loops are left untouched.
				final int max = this.constraints.length;
				for (int i = 0; i < max; i++) {
					if (this.constraints[i] == component) {
						final IConstraintComponent[] newComponents = new IConstraintComponent[max - 1];
						System.arraycopy(this.constraints, 0, newComponents, 0, i);
						System.arraycopy(this.constraints, i + 1, newComponents, i, max - i - 1);
						this.constraints = newComponents;
						result = true;
						return result;
					}
				}

				// only if not found, search in script:
				final int maxScripts = this.scripts.length;
				for (int i = 0; i < maxScripts; i++) {
					if (this.scripts[i] == component) {
						final ScriptComponent[] newComponents = new ScriptComponent[maxScripts - 1];
						System.arraycopy(this.scripts, 0, newComponents, 0, i);
						System.arraycopy(this.scripts, i + 1, newComponents, i, maxScripts - i - 1);
						this.scripts = newComponents;
						result = true;
						return result;
					}
				}

				// finally search in custom components:
				final int maxCustom = this.otherComponents.length;
				for (int i = 0; i < maxCustom; i++) {
					if (this.otherComponents[i] == component) {
						final IComponent[] newComponents = new IComponent[maxCustom - 1];
						System.arraycopy(this.otherComponents, 0, newComponents, 0, i);
						System.arraycopy(this.otherComponents, i + 1, newComponents, i, maxCustom - i - 1);
						this.otherComponents = newComponents;
						result = true;
						return result;
					}
				} // else not part of this game object.
			}
		}
		return result;
	}

	/** Lifecycle */
	protected final void start() {
		// Calling start before init is a state error. started makes repeat calls no-ops. The start
		// order mirrors init, with scripts last.
		if (this.screen == null) {
			throw new GameObjectException(new IllegalStateException(), this);
		}
		if (!this.started) {
			this.started = true;

			if (this.renderable != null) {
				this.renderable.start();
			}
			if (this.animation != null) {
				this.animation.start();
			}
			if (this.collision != null) {
				this.collision.start();
			}
			for (final IConstraintComponent constraint : this.constraints) {
				constraint.start();
			}
			if (this.camera != null) {
				this.camera.start();
			}
			if (this.ui != null) {
				this.ui.start();
			}
			for (final IComponent otherComponent : this.otherComponents) {
				otherComponent.start();
			}
			for (ScriptComponent script : this.scripts) {
				script.start();
			}

			this.isActive();

			// Event support:
			this.eventsEnabled = true;
			// Events are enabled only after every component has started. This call then fires the
			// initial activate or deactivate pass for the current state.
			this.onActiveChanged();
		}
	}

	/** Lifecycle */
	public final void update(long msElapsed) {
		for (ScriptComponent script : this.scripts) {
			if (script.isEnabled()) {
				this.initScript(script);

				script.update(msElapsed);
			}
		}

		// Scripts update before the renderable, so the renderable sees this frame's script
		// changes.
		RenderableComponent render = this.renderable;
		if (isAttached(render)) {
			render.update(msElapsed);
		}
	}

	/** Lifecycle */
	public final void updateEnd(long msElapsed) {
		for (ScriptComponent script : this.scripts) {
			if (script.isEnabled()) {
				this.initScript(script);

				script.updateEnd(msElapsed);
			}
		}
	}

	/** Trigger and collisions */
	protected final void updatePhysicSensor() {
		ICollisionComponent collider = this.collision;
		if (isAttached(collider)) {
			collider.updatePhysicSensor();
		}
	}

	/** Updates the transform in the physics engine. */
	protected final void updatePhysicTransform() {
		ICollisionComponent collider = this.collision;
		if (isAttached(collider)) {
			collider.updatePhysicTransform();
		}
	}

	/** Lifecycle */
	public final void updateStep(long msElapsed) {
		// The collider steps before the scripts, so scripts run after this step's collider update.
		ICollisionComponent collider = this.collision;
		if (isAttached(collider)) {
			collider.updateStep(msElapsed);
		}

		for (final ScriptComponent script : this.scripts) {
			if (script.isEnabled()) {
				this.initScript(script);

				script.updateStep(msElapsed);
			}
		}
	}
}
