package com.ixledex.gamekit.util;

import java.awt.event.KeyEvent;

import com.ixledex.camera.ICameraController;
import com.ixledex.io.input.IInput;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.scene.SceneView;

import app.render.DefaultBoundable;

/**
 * A free camera controller driven by keyboard and pointer input.
 */
public class FreeCamera implements ICameraController
{
	//
	// Private Static Final Members
	//

	/**
	 * The rotation step in radians for pointer controlled rotation.
	 */
	private static final float	rotationStep = MathFunc.toRadians (0.25f);

	//
	// Private Members
	//

	private final Vec3		angles = new Vec3 ();
	private final Vec3		translationMask = new Vec3 (1, 1, 1);
	private final Vec3		rotationMask = new Vec3 (1, 1, 1);
	private final IMovable	movable;

	private Vec3		pendingTranslation;
	private Vec3		pendingRotation;
	private float		speed;
	private float		speedDamping;
	private boolean		upPressed, downPressed;
	private boolean		leftPressed, rightPressed;
	private boolean		pageUpPressed, pageDownPressed;
	private boolean		usePointerControl, pointerControlled;

	//
	// Public Constructors
	//

	public FreeCamera ()
	{
		this (new Viewer (new DefaultBoundable ()));
	}

	public FreeCamera (IMovable movable)
	{
		this.speed = 4.0f;
		this.speedDamping = 60.0f;
		this.movable = movable;
		this.pendingTranslation = null;

		// Seed the angles from the movable so the first rotate continues from its current
		// orientation.
		syncAnglesFromMovable ();
	}

	public FreeCamera (ITransformable transformable)
	{
		this (new Viewer (new DefaultBoundable (), transformable));
	}

	//
	// Private Methods
	//

	/**
	 * Initialize the rotation angles from the movable's rotation.
	 */
	private final void syncAnglesFromMovable ()
	{
		final Transform transform;
		final Quat quat;
		final float yaw;

		// Cleared first so a queued rotation is not added on top of the new orientation.
		pendingRotation = null;

		transform = MemoryAllocator.allocTransform ();
		quat = MemoryAllocator.allocQuat ();

		movable.getTransform (transform);
		transform.getRotation (quat);

		// Initial angles, pitch and yaw.
		quat.getAnglesYX (angles);

		// Yaw projected about the Y axis.
		yaw = quat.getAngleProjected (Vec3.AXIS_Y);
		angles.y = yaw;

		MemoryAllocator.free (quat);
		MemoryAllocator.free (transform);

		applyAngles ();
	}

	/**
	 * Set one of the components of a mask vector.
	 *
	 * @param mask The mask vector to modify.
	 * @param axis The index of the corresponding axis, 0 for x, 1 for y and 2
	 *             for z.
	 * @param i_value The new mask value.
	 */
	private static final void setMaskComponent (Vec3 mask, int axis, boolean i_value)
	{
		float value;

		value = i_value ? 1 : 0;
		switch (axis)
		{
			case 0:
				mask.x = value; break;

			case 1:
				mask.y = value; break;

			case 2:
				mask.z = value; break;

			// An axis outside 0..2 leaves the mask unchanged.
			default: break;
		}
	}

	/**
	 * Move by the given amount, relative to the current position and
	 * orientation.
	 *
	 * @param direction The direction and relative distance to move, with
	 *                  components for the right, up and forward directions;
	 * @param allowFlightMovement Whether to allow for movement with 3 degrees
	 *                            of freedom, or to limit the movement to 2
	 *                            degrees of freedom.
	 */
	private final void moveInDirection (Vec3 direction, boolean allowFlightMovement)
	{
		float x, y, z;
		Vec3 change;

		change = MemoryAllocator.allocVec3 ();
		x = direction.x;
		y = direction.y;
		z = direction.z;

		// A zero direction skips reading the rotation, but the position is still rewritten through
		// setPosition.
		if (((x == 0) & (y == 0)) && (z == 0))
		{
			// No movement.
			change.setZero ();
		}
		else
		{
			Transform transform;
			Quat quat;
			Vec3 qx, qy, qz;

			transform = MemoryAllocator.allocTransform ();
			quat = MemoryAllocator.allocQuat ();
			qx = MemoryAllocator.allocVec3 ();
			qy = MemoryAllocator.allocVec3 ();
			qz = MemoryAllocator.allocVec3 ();

			movable.getTransform (transform);
			transform.getRotation (quat);

			if (allowFlightMovement)
			{
				// Uses all the 3 degrees of movement freedom.
				quat.getAxisX (qx);
				quat.getAxisY (qy);
				quat.getAxisZ (qz);

				change.x = (x * qx.x) + (y * qy.x) + (z * qz.x);
				change.y = (x * qx.y) + (y * qy.y) + (z * qz.y);
				change.z = (x * qx.z) + (y * qy.z) + (z * qz.z);
			}
			else
			{
				// Only uses two degrees of movement freedom, i.e. disregards
				// any pitch movement; the up component is applied directly.
				quat.getAxisX (qx);
				qx.y = 0;
				qx.normalize ();

				quat.getAxisZ (qz);
				qz.y = 0;
				qz.normalize ();

				change.x = (x * qx.x) + (z * qz.x);
				change.y = y;
				change.z = (x * qx.z) + (z * qz.z);
			}

			MemoryAllocator.free (transform);
			MemoryAllocator.free (quat);
			MemoryAllocator.free (qx);
			MemoryAllocator.free (qy);
			MemoryAllocator.free (qz);
		}

		{
			Transform transform;
			Vec3 position;

			transform = MemoryAllocator.allocTransform ();
			position = MemoryAllocator.allocVec3 ();

			movable.getTransform (transform);
			transform.getPosition (position);
			// The mask is applied per world axis to the final change, not to the local direction.
			position.addScale (position, change, translationMask);

			// setPosition also clears pendingTranslation.
			setPosition (position);

			MemoryAllocator.free (position);
			MemoryAllocator.free (transform);
		}

		MemoryAllocator.free (change);
	}

	/**
	 * Apply the rotation as specified by the internal angles.
	 */
	private final void applyAngles ()
	{
		final Transform transform;
		final Quat quat;

		// Pitch is held within ±π/2 and roll is always forced to zero, so the camera never rolls
		// or flips over the top.
		angles.x = MathFunc.clampAngle (angles.x, -1.5707964f, 1.5707964f);
		angles.z = 0;

		transform = MemoryAllocator.allocTransform ();
		quat = MemoryAllocator.allocQuat ();

		movable.getTransform (transform);
		quat.setAnglesZYX (angles.x, angles.y, angles.z);
		transform.setRotation (quat);
		movable.setTransform (transform);

		MemoryAllocator.free (quat);
		MemoryAllocator.free (transform);
	}

	//
	// Public Methods
	//

	/**
	 * For pointer control only, discards any pointer control that this
	 * instance may have on the input device, thus returning control to be
	 * controlled by the user.
	 *
	 * @param input The input device to discard pointer control from.
	 */
	public final void discardPointerControl (IInput input)
	{
		if (pointerControlled)
		{
			pointerControlled = false;

			// Release any lock on the input device's pointing.
			input.lockPointer (null);
		}
	}

	@Override
	public final Mat4x4 getLookAt (Mat4x4 lookAt)
	{
		return movable.getLookAt (lookAt);
	}


	public final IMovable getMovable ()
	{
		return movable;
	}

	/**
	 *
	 * @return The speed, in world units per second.
	 */
	public final float getSpeed ()
	{
		return speed;
	}

	/**
	 *
	 * @return The speed damping, in world units per second per second.
	 */
	public float getSpeedDamping ()
	{
		return speedDamping;
	}

	/**
	 * Check whether the instance is controlling the pointing using the
	 * pointer. Only returns true if this controller is marked to use the
	 * pointer control and is currently controlling the pointer.
	 */
	public final boolean isPointerControlled ()
	{
		return pointerControlled;
	}

	@Override
	public void processInput (SceneView sceneView, IInput input)
	{
		final Point pointerChange;
		final Vec3 change;
		final boolean leftButton, rightButton;
		int dx, dy;

		upPressed = input.isKeyPressed (KeyEvent.VK_UP) != 0;
		downPressed = input.isKeyPressed (KeyEvent.VK_DOWN) != 0;
		leftPressed = input.isKeyPressed (KeyEvent.VK_LEFT) != 0;
		rightPressed = input.isKeyPressed (KeyEvent.VK_RIGHT) != 0;
		pageUpPressed = input.isKeyPressed (KeyEvent.VK_PAGE_UP) != 0;
		pageDownPressed = input.isKeyPressed (KeyEvent.VK_PAGE_DOWN) != 0;

		leftButton = input.isButtonPressed (0) != 0;
		rightButton = input.isButtonPressed (2) != 0;

		// The drag is read from the left button when it is held, otherwise from the right,
		// including when both are held.
		pointerChange = input.getPointerDrag (leftButton ? 0 : 2);
		dx = pointerChange.x;
		dy = pointerChange.y;

		if (((dx != 0) || (dy != 0)) && (leftButton || rightButton))
		{
			// The pointer is locked only once per drag, at the current pointer position.
			if (usePointerControl && !pointerControlled)
			{
				pointerControlled = true;

				// Initiate pointer control, i.e. try to lock the pointer
				// position (which may or may not be supported).
				input.lockPointer (input.getPointer ().clone ());
			}

			change = MemoryAllocator.allocVec3 ();

			if (leftButton && rightButton)
			{
				// Move up, down, left, and right.
				change.set (0.02f * dx, 0.02f * dy, 0);
				moveInDirection (change, false);
			}
			else if (leftButton && !rightButton)
			{
				// Rotate and move forward / backward.
				change.set (0, -rotationStep * dx, 0);
				change.multiply (rotationMask);
				rotate (change);

				change.set (0, 0, -0.02f * dy);
				moveInDirection (change, false);
			}
			else if (!leftButton && rightButton)
			{
				// Rotate up and down, or left and right.
				change.set (rotationStep * dy, -rotationStep * dx, 0);
				rotate (change);
			}

			MemoryAllocator.free (change);
		}
		else if (!leftButton && !rightButton)
		{
			// Allow the user to move the pointer again.
			discardPointerControl (input);
		}
	}

	@Override
	public void rotate (Vec3 rotation)
	{
		final float x, y, z;
		final float rx, ry, rz;

		if (pendingRotation == null)
		{
			pendingRotation = new Vec3 ();
		}

		x = pendingRotation.x;
		y = pendingRotation.y;
		z = pendingRotation.z;

		// The mask is applied before comparing, so a blocked axis always requests zero and never
		// changes its pending value.
		rx = rotation.x * rotationMask.x;
		ry = rotation.y * rotationMask.y;
		rz = rotation.z * rotationMask.z;

		// Each axis keeps the strongest request in the current direction instead of summing them.
		// A new value replaces the pending one if the signs differ, if the pending value is zero,
		// or if it goes further the same way. For example, pending 0.1 then 0.05 stays 0.1; then
		// 0.3 gives 0.3; then -0.02 gives -0.02.
		if (((x * rx <= 0) && (rx != 0)) ||
		    (((x >= 0) && (x < rx)) || ((x < 0) && (x > rx))))
		{
			pendingRotation.x = rx;
		}

		if (((y * ry <= 0) && (ry != 0)) ||
		    (((y >= 0) && (y < ry)) || ((y < 0) && (y > ry))))
		{
			pendingRotation.y = ry;
		}

		if (((z * rz <= 0) && (rz != 0)) ||
		    (((z >= 0) && (z < rz)) || ((z < 0) && (z > rz))))
		{
			pendingRotation.z = rz;
		}
	}

	@Override
	public final void setLookAt (Mat4x4 lookAt)
	{
		movable.setLookAt (lookAt);

		// The pending translation was relative to the old position, so it is discarded.
		pendingTranslation = null;

		syncAnglesFromMovable ();
	}

	public final void setPosition (Vec3 position)
	{
		final Transform transform;

		transform = MemoryAllocator.allocTransform ();

		movable.getTransform (transform);

		transform.setPosition (position);

		movable.setTransform (transform);

		MemoryAllocator.free (transform);

		pendingTranslation = null;
	}

	public final void setRotation (Quat rotation)
	{
		final Transform transform;

		transform = MemoryAllocator.allocTransform ();

		movable.getTransform (transform);

		transform.setRotation (rotation);

		movable.setTransform (transform);

		MemoryAllocator.free (transform);

		syncAnglesFromMovable ();
	}

	/**
	 * Set the current rotation.
	 *
	 * @param angles A vector with the rotation angles as components x, y and
	 *               z.
	 */
	public final void setRotation (Vec3 angles)
	{
		// Drop any queued rotation so it cannot act on top of the explicit angles. Roll is
		// discarded and pitch clamped in applyAngles.
		pendingRotation = null;
		this.angles.set (angles);

		applyAngles ();
	}

	/**
	 * Set the rotation mask of this instance. The rotations about each of the
	 * axes will only be applied if the corresponding component of the mask
	 * vector is equal to 1.
	 *
	 * @see #rotate(com.ixledex.math.Vec3)
	 *
	 * @param axis The axis for which the mask will be modified, 0 for x, 1 for
	 *             y or 2 for z.
	 * @param i_allow Whether to allow rotation about the axis or not.
	 */
	public final void setRotationMask (int axis, boolean i_allow)
	{
		setMaskComponent (rotationMask, axis, i_allow);
	}

	/**
	 * Set the speed of the movement.
	 *
	 * @param speed The speed in world units per second.
	 */
	public final void setSpeed (float speed)
	{
		this.speed = speed;
	}

	/**
	 * Set the speed's damping to apply when stopping.
	 *
	 * @param damping The damping amount, expressed in world units per second
	 *                per second.
	 */
	public final void setSpeedDamping (float damping)
	{
		speedDamping = damping;
	}

	/**
	 * Set the translation mask of this instance. The translations in each of
	 * the directions will only be applied if the corresponding component of
	 * the mask vector is equal to 1.
	 *
	 * @see #translate(com.ixledex.math.Vec3)
	 *
	 * @param axis The axis for which the mask will be modified, 0 for x, 1 for
	 *             y or 2 for z.
	 * @param i_allow Whether to allow movement in the direction or not.
	 */
	public final void setTranslationMask (int axis, boolean i_allow)
	{
		setMaskComponent (translationMask, axis, i_allow);
	}

	/**
	 * If calling
	 * {@link #processInput(com.ixledex.scene.SceneView, com.ixledex.io.input.IInput)},
	 * whether the instance is allowed to control the pointer position of the
	 * given input device.
	 *
	 * @param use Whether to use the pointer control.
	 */
	public void setUsePointerControl (boolean use)
	{
		usePointerControl = use;
	}

	@Override
	public void translate (Vec3 translation)
	{
		final float x, y, z;

		if (pendingTranslation == null)
		{
			pendingTranslation = new Vec3 ();
		}

		// The comparison uses the masked pending value, but the stored value is the unmasked
		// request. The mask takes effect when the movement is applied.
		x = pendingTranslation.x * translationMask.x;
		y = pendingTranslation.y * translationMask.y;
		z = pendingTranslation.z * translationMask.z;

		// Same rule as rotate: a reversal or a larger push in the same direction replaces the
		// pending component, and a weaker one is ignored.
		if (((x * translation.x <= 0) && (translation.x != 0)) ||
		    (((x >= 0) && (x < translation.x)) || ((x < 0) && (x > translation.x))))
		{
			pendingTranslation.x = translation.x;
		}

		if (((y * translation.y <= 0) && (translation.y != 0)) ||
		    (((y >= 0) && (y < translation.y)) || ((y < 0) && (y > translation.y))))
		{
			pendingTranslation.y = translation.y;
		}

		if (((z * translation.z <= 0) && (translation.z != 0)) ||
		    (((z >= 0) && (z < translation.z)) || ((z < 0) && (z > translation.z))))
		{
			pendingTranslation.z = translation.z;
		}
	}

	@Override
	public void update (long timeStepMs)
	{
		/*
		 * Update the speed; i.e. change the movable's velocity and update
		 * (e.g. move) the movable's position, either from the pressed keys or
		 * from pending discrete translations.
		 */
		float seconds = timeStepMs / 1000f;

		// Only move for a positive time step.
		if (seconds > 0)
		{
			Vec3 speeds = MemoryAllocator.allocVec3 ();
			final Vec3 deltaPosition;
			final Vec3 wantedSpeeds;
			final float targetSpeed;
			final float speedChange;
			final boolean horizontallyStopped, depthwiseStopped, verticallyStopped;

			// Any movement will span a distance of DISTANCE = time x speed.
			deltaPosition = MemoryAllocator.allocVec3 ();
			wantedSpeeds = MemoryAllocator.allocVec3 ();
			targetSpeed = speed;

			wantedSpeeds.setZero ();
			if (leftPressed && !rightPressed)
			{
				wantedSpeeds.x = 1;
				// Left maps to +x and right to -x in the movable's local frame.
				horizontallyStopped = false;
			}
			else if (!leftPressed && rightPressed)
			{
				wantedSpeeds.x = -1;
				horizontallyStopped = false;
			}
			else
			{
				horizontallyStopped = true;
			}

			if (pageUpPressed && !pageDownPressed)
			{
				wantedSpeeds.y = 1;
				verticallyStopped = false;
			}
			else if (!pageUpPressed && pageDownPressed)
			{
				wantedSpeeds.y = -1;
				verticallyStopped = false;
			}
			else
			{
				verticallyStopped = true;
			}

			if (upPressed && !downPressed)
			{
				wantedSpeeds.z = 1;
				depthwiseStopped = false;
			}
			else if (!upPressed && downPressed)
			{
				wantedSpeeds.z = -1;
				depthwiseStopped = false;
			}
			else
			{
				depthwiseStopped = true;
			}

			// Scale to the target speed.
			if (wantedSpeeds.magnitudeSqr () != 0)
			{
				// Pressing two directions rescales the combined vector to the target speed instead
				// of adding it up. With speed 4, up plus left gives about 2.83 on each axis.
				wantedSpeeds.magnitude (targetSpeed);
			}

			// Start from the movable's current speed, overridden by any
			// wanted speed.
			movable.getSpeed (speeds);

			if (wantedSpeeds.x != 0)
			{
				speeds.x = wantedSpeeds.x;
			}

			if (wantedSpeeds.y != 0)
			{
				speeds.y = wantedSpeeds.y;
			}

			if (wantedSpeeds.z != 0)
			{
				speeds.z = wantedSpeeds.z;
			}

			// Damp the speed along the stopped axes.
			speedChange = speedDamping * seconds;

			if (horizontallyStopped)
			{
				float speedX;

				speedX = speeds.x;
				// Reduces the speed toward zero without passing it. With damping 60 and a 16 ms
				// step, 0.96 is removed per update, so a speed of 4 stops after 5 updates.
				speeds.x = MathFunc.sign (speedX) * MathFunc.max (MathFunc.abs (speedX) - speedChange, 0);
			}

			if (verticallyStopped)
			{
				float speedY;

				speedY = speeds.y;
				speeds.y = MathFunc.sign (speedY) * MathFunc.max (MathFunc.abs (speedY) - speedChange, 0);
			}

			if (depthwiseStopped)
			{
				float speedZ;

				speedZ = speeds.z;
				speeds.z = MathFunc.sign (speedZ) * MathFunc.max (MathFunc.abs (speedZ) - speedChange, 0);
			}

			deltaPosition.multiply (speeds, seconds);

			// Uses up input from this controller, followed by any pending
			// movement.
			if (!deltaPosition.isZeroVector ())
			{
				// Keyboard movement takes precedence. Because it goes through setPosition, it also
				// discards any pending translation.
				moveInDirection (deltaPosition, true);

				movable.setSpeed (speeds);
			}
			else if (pendingTranslation != null)
			{
				deltaPosition.set (pendingTranslation);

				// The cap is speed world units per update, whatever the time step. A pending
				// translation of 10 with speed 4 is consumed as 4, 4, 2.
				if (deltaPosition.magnitude () > speed)
				{
					deltaPosition.magnitude (speed);
				}

				if (!deltaPosition.isZeroVector ())
				{
					// Subtract before moving, because moveInDirection goes through setPosition,
					// which clears pendingTranslation.
					pendingTranslation.subtract (deltaPosition);

					if (pendingTranslation.isZeroVector ())
					{
						// The pending translation has been used up.
						pendingTranslation = null;
					}

					final Vec3 remaining = pendingTranslation;

					moveInDirection (deltaPosition, true);

					pendingTranslation = remaining;

					movable.setSpeed (speeds);
				}
				else
				{
					// A zero pending vector is dropped so later updates skip this branch.
					pendingTranslation = null;
				}
			}

			MemoryAllocator.free (speeds);
			MemoryAllocator.free (deltaPosition);
			MemoryAllocator.free (wantedSpeeds);
		}

		// Add / apply any pending rotation.
		if (pendingRotation != null)
		{
			// Limit the rotation applied per update to ROTATION_SPEED per
			// second. If the pending rotation is less, apply it directly. The
			// rotation mask is handled in the rotate method.
			final float ROTATION_SPEED = 360.0f;
			final Vec3 deltaRotation;
			final float maxRotationAngle;

			// The per-update cap scales with the step: 16 ms gives 360 * 0.016 = 5.76.
			maxRotationAngle = ROTATION_SPEED * seconds;

			if (pendingRotation.magnitude () > maxRotationAngle)
			{
				deltaRotation = pendingRotation.clone ();
				deltaRotation.magnitude (maxRotationAngle);
				pendingRotation.subtract (deltaRotation);
			}
			else
			{
				// The vector is handed over whole and the field is cleared, so the next rotate
				// call starts from a fresh vector.
				deltaRotation = pendingRotation;
				pendingRotation = null;
			}

			angles.add (deltaRotation);

			applyAngles ();
		}
	}
}
