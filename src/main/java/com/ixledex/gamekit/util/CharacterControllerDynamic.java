/*
 * Builds a physics character from two rigid bodies: a sphere at the feet that rolls and a capsule
 * above it whose rotation is locked, joined by a point-to-point constraint with collision between
 * the pair disabled. On each physics step updateAction sweeps the sphere shape a short way down
 * from the capsule to find ground, counts down the jump cooldown, applies any pending turn to both
 * bodies and damps sideways spin. move, jump and the ground queries read the ground hit stored by
 * the last updateAction, so they reflect the previous step. add puts the bodies, the constraint
 * and the action into the world, and remove takes them out in reverse order.
 */
package com.ixledex.gamekit.util;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.IAction;
import com.ixledex.physics.IController;
import com.ixledex.physics.ITestResultCallback;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;
import com.ixledex.physics.TestResult;
import com.ixledex.physics.constraints.Point2PointConstraint;

import java.util.Arrays;

public final class CharacterControllerDynamic implements IAction, IController
{
	/**
	 * cos(75°) is about 0.259. A sweep hit counts as ground only when the direction from the sweep
	 * origin to the hit point lies within 75° of down.
	 */
	private final static float slopeLimitCos = MathFunc.cos(MathFunc.toRadians(75.0f));

    /**
     * Keeps the nearest hit reported by a convex sweep, ignoring the controller's own two bodies
     * and objects without contact response; addResult returns the smallest fraction seen so far.
     */
    final class ClosestHitCallback implements ITestResultCallback
    {
    	private CharacterControllerDynamic owner;

        float hitFraction;
        CollisionObject hitObject;
        final Vec3 hitPoint;
        private Vec3 hitNormal;

        ClosestHitCallback()
        {
        	owner = CharacterControllerDynamic.this;

        	hitFraction = 1;
        	hitObject = null;
        	hitPoint = new Vec3();
			hitNormal = new Vec3();
        }


		@Override
		public float addResult(TestResult result)
		{
			CollisionObject hitObject = result.getHitCollisionObject();

		    if (hitObject != owner.rollingBody && hitObject != owner.characterBody && hitObject.hasContactResponse())
			{
				// A strictly smaller fraction replaces the stored hit, so for equal fractions the
				// first one reported is kept.
				if (result.getHitFraction() < this.hitFraction)
				{
					this.hitFraction = result.getHitFraction();
					this.hitObject = hitObject;
					this.hitPoint.set(result.getHitPoint());
					this.hitNormal.set(result.getHitNormal());
				}
			}
			return this.hitFraction;
		}
    };

    /**
     * A single callback is reused for every sweep. updateAction resets hitFraction and hitPoint
     * before each sweep, and reads hitObject only after a fraction below 1 shows that the current
     * sweep set it.
     */
    private final ClosestHitCallback sweepCallback;


    // ------------------------------------------------------------------------------------
    // util
    // ------------------------------------------------------------------------------------
    private float rayTestError;

    /**
     * The capsule is centred at halfHeight above its body origin, and teleport uses halfHeight
     * minus radius as the spacing between the two bodies.
     */
    private float halfHeight;
    private float radius;

    /**
     * Decides which body getTransform reports and how teleport places the bodies. When no ground
     * body is found, it also decides whether move spins the sphere directly instead of pushing it.
     */
    private boolean characterRolling;

    /**
     * The sphere's shape is offset up by radius, so the bottom of the sphere sits at the body
     * origin.
     */
    private RigidBody rollingBody;

    private RigidBody characterBody;

    private Point2PointConstraint linkConstraint;

    /**
     * These arrays have one slot each, and every loop over them runs only for index 0. Slot 0
     * holds fraction 1 and null when the last step found no valid ground.
     */
    private final float[] hitFractions;

    private final CollisionObject[] hitObjects;

    /**
     * The sweep endpoints are kept as positions. updateAction copies them into local transforms of
     * the same names before sweeping.
     */
    private final Vec3[] sweepFrom;

    private final Vec3[] sweepTo;

	private final Vec3 up;
    private float turnAngle;

    /**
     * prevTurnAngle is the angle already applied to the sphere, so each turn rotates the sphere
     * only by the difference and keeps its existing roll.
     */
    private float prevTurnAngle;
    /**
     * turnDirty is set by setTurnAngle only when the angle changes, and updateAction clears it
     * after applying the turn.
     */
    private boolean turnDirty;

    /**
     * Set by move to the spin axis it used, or to zero when airborne. The damping step keeps spin
     * about this axis.
     */
    private final Vec3 moveDirection;

    /**
     * Counts down by deltaTime each step until it reaches 0. jump sets it to jumpDelay, and
     * canJump requires it to be 0 or less.
     */
    private float jumpCooldown;

    /**
     * Share of spin across moveDirection that survives each step: 0.2 keeps 20%.
     */
    private float angularDamping;
    private float jumpDelay;
    private float jumpImpulse;


    // ------------------------------------------------------------------------------------
    // private
    // ------------------------------------------------------------------------------------
    private final RigidBody groundBody()
    {
        // Ground counts only when the last sweep hit something with contact response whose class
        // is exactly RigidBody. Any other object, including a subclass, makes every isOn* query
        // false.
        CollisionObject hitObject = this.hitObjects[0];
        if (hitFractions[0] >= 1 || hitObject == null)
        {
            return null;
        }
        else if (hitObject.hasContactResponse() && hitObject.getClass() == RigidBody.class)
        {
            return (RigidBody)hitObject;
        }
        return null;
    }


    private final void activateRollingBody()
    {
        // The sphere is activated only when it is not already in activeTag state.
        if (rollingBody.getActivationState() != CollisionObject.ActivationState.activeTag)
        {
            rollingBody.activate();
        }
    }


    /**
     * Example: height 2, radius 0.5, mass 1 gives halfHeight 1, a sphere mass of max(0.5, 0.5) =
     * 0.5, a capsule of fixed mass 0.5 and a capsule cylinder length of 2 - 1 = 1. That length is
     * clamped at 0 when height is below 2·radius.
     */
    public CharacterControllerDynamic(final PhysicWorld world, float height, float radius, float mass)
    {
        sweepCallback = new ClosestHitCallback();

        hitFractions = new float[1];
        hitObjects = new CollisionObject[1];

        rayTestError = 0.025f;

        // init fields
        this.halfHeight = 0.5f * height;
        this.radius = radius;

        characterRolling = false;

        // rolling body
        mass = MathFunc.max(mass - 0.5f, 0.5f);

        CollisionShape sphereShape = world.createSphereCollisionShape(radius);
        sphereShape.setTransform(new Transform().setPosition(new Vec3(0, radius, 0)));
        rollingBody = world.createRigidBody(sphereShape, new Transform(), mass, true);
        rollingBody.setFriction(3.0f);
        rollingBody.setRollingFriction(1.0f);

        // character body
        CollisionShape capsuleShape = world.createCapsuleCollisionShape(radius, MathFunc.max(height - 2.0f * radius, 0.0f));
        capsuleShape.setTransform(new Transform().setPosition(new Vec3(0, halfHeight, 0)));
        Transform characterTransform = new Transform();
        characterTransform.setPosition(new Vec3(0, halfHeight, 0));
        characterBody = world.createRigidBody(capsuleShape, characterTransform, 0.5f, false);
        // A zero angular factor keeps contacts from rotating the capsule, so its heading changes
        // only through the transform that updateAction writes.
        characterBody.setAngularFactor(Vec3.ZERO);
        characterBody.setFriction(0);
        characterBody.setRollingFriction(0);

        // link constraint
        linkConstraint = new Point2PointConstraint(rollingBody, characterBody, Vec3.ZERO, new Vec3(0, -(halfHeight - this.radius), 0));
        // The two bodies overlap at the joint, so collision between them is switched off to keep
        // them from pushing each other apart.
        linkConstraint.setCollisionBetweenLinkedBodys(false);

        for (int i = 0; i <= 0; i++)
        {
            hitFractions[i] = 1f;
            hitObjects[i] = null;
        }

        sweepFrom = new Vec3[1];
        for (int i = 0; i <= 0; i++)
        {
            sweepFrom[i] = new Vec3();
        }

        sweepTo = new Vec3[1];
        for (int i = 0; i <= 0; i++)
        {
            sweepTo[i] = new Vec3();
        }

        up = new Vec3(0, 1, 0);
        turnAngle = 0;
        moveDirection = new Vec3();
        angularDamping = 0.2f;
        jumpImpulse = 4;
        jumpDelay = 0.35f;
    }


	// ------------------------------------------------------------------------------------
	// public getters
	// ------------------------------------------------------------------------------------
    public final boolean canJump()
    {
        return isOnGround() && jumpCooldown <= 0;
    }


    public final RigidBody getCharacterBody()
    {
        return characterBody;
    }


    /**
     * A new array is built on each call, and it is empty if either body is null.
     */
    public final CollisionObject[] getCollisionObjects()
    {
        if (characterBody != null && rollingBody != null)
        {
            return new CollisionObject[] { characterBody, rollingBody };
        }
        return new CollisionObject[0];
    }


    public final float getJumpDelay()
    {
        return jumpDelay;
    }


    public final float getJumpImpulse()
    {
        return jumpImpulse;
    }


    public final float getRayTestError()
    {
        return rayTestError;
    }


    public final RigidBody getRollingBody()
    {
        return rollingBody;
    }


    public final Transform getTransform(Transform out)
    {
        if (characterRolling)
        {
            rollingBody.getWorldTransform(out);
        }
        else
        {
            characterBody.getTransform(out);
        }
        return out;
    }


    public final float getTurnAngle()
    {
        return turnAngle;
    }


    public final boolean isCharacterRolling()
    {
        return characterRolling;
    }


    public final boolean isOnDynamic()
    {
        RigidBody ground = groundBody();
        // A ground body counts as dynamic when its mass is nonzero.
        return ground != null && ground.getMass() != 0;
    }


    public final boolean isOnGround()
    {
        return groundBody() != null;
    }


    public final boolean isOnKinematic()
    {
        RigidBody ground = groundBody();
        return ground != null && ground.isKinematicObject();
    }


    public final boolean isOnStatic()
    {
        RigidBody ground = groundBody();
        return ground != null && ground.isStaticObject();
    }


    // ------------------------------------------------------------------------------------
    // IAction
    // ------------------------------------------------------------------------------------
	@Override
    public final void updateAction(final PhysicWorld world, final float deltaTime)
    {
        // The temporaries come from the pool and each is freed before the method returns, so any
        // early return added here must free them too.
        Transform worldTransform = MemoryAllocator.allocTransform();
        Mat4x4 rotMat = MemoryAllocator.allocMat();
        Vec3 origin = MemoryAllocator.allocVec3();
        Vec3 down = MemoryAllocator.allocVec3();
        Vec3 hitNormal = MemoryAllocator.allocVec3();
        Transform sweepFrom = MemoryAllocator.allocTransform();
        Transform sweepTo = MemoryAllocator.allocTransform();

        sweepFrom.setIdentity();
        sweepTo.setIdentity();

        // get boot position
        characterBody.getTransform(worldTransform);
        worldTransform.getMatrix(rotMat);
        worldTransform.getPosition(origin);
        // down is the negative of the capsule's local Y axis, so the probe follows the capsule's
        // orientation.
        rotMat.getAxisY(down);
        down.multiply(-1);
        // Moves the origin by -radius along down, which is radius along the capsule's up. The
        // sweep then runs rayTestError further down, so with the default 0.025 it probes 0.025
        // units.
        origin.addScale(origin, down, -radius);
        this.sweepFrom[0].set(origin);
        this.sweepTo[0].addScale(origin, down, rayTestError);

        for (int i = 0; i <= 0; i++)
        {
            sweepCallback.hitFraction = 1.0f;
            sweepCallback.hitPoint.setZero();

            sweepFrom.setPosition(this.sweepFrom[i]);
            sweepTo.setPosition(this.sweepTo[i]);

            world.convexSweepTest(rollingBody.getCollisionShape(), sweepFrom, sweepTo, sweepCallback);

            // The slot is cleared before the hit is checked, so a miss this step drops the ground
            // found on earlier steps.
            hitFractions[i] = 1.0f;
            hitObjects[i] = null;

            if (sweepCallback.hitFraction < 1.0f)
            {
                // discard hit points with normal pointing the wrong way
                hitNormal.subtract(sweepCallback.hitPoint, origin);
                hitNormal.normalize();
                if (down.dot(hitNormal) >= slopeLimitCos)
                {
                    hitFractions[i] = sweepCallback.hitFraction;
                    hitObjects[i] = sweepCallback.hitObject;
                }
            }
        }

        MemoryAllocator.free(worldTransform);
        MemoryAllocator.free(rotMat);
        MemoryAllocator.free(origin);
        MemoryAllocator.free(down);
        MemoryAllocator.free(hitNormal);
        MemoryAllocator.free(sweepFrom);
        MemoryAllocator.free(sweepTo);

        // Allocator objects are freed before the second batch is taken. Every alloc here needs a
        // matching free. The deltaTime argument is the elapsed time for the jump
        // cooldown, which is clamped at 0.
        worldTransform = MemoryAllocator.allocTransform();
        Quat rotQuat = MemoryAllocator.allocQuat();
        Quat rotQuatTmp = MemoryAllocator.allocQuat();
        Vec3 angularVelocity = MemoryAllocator.allocVec3();
        Vec3 angularVelocityNorm = MemoryAllocator.allocVec3();
        Vec3 adjustVelocity = MemoryAllocator.allocVec3();

        // jump cooldown
        jumpCooldown = MathFunc.max(jumpCooldown - deltaTime, 0);

        // turn
        if (turnDirty)
        {
            turnDirty = false;

            // The capsule's rotation is set outright to turnAngle about up. The sphere is turned
            // only by the delta since the last applied angle: prev 0.5 and turn 0.8 turn the
            // sphere by a further 0.3.
            characterBody.getWorldTransform(worldTransform);
            worldTransform.setRotation(rotQuat.setAxisAngle(up, turnAngle));
            characterBody.setWorldTransform(worldTransform);

            float deltaAngle = turnAngle - prevTurnAngle;
            prevTurnAngle = turnAngle;

            rollingBody.getWorldTransform(worldTransform);
            rotQuat.setAxisAngle(up, deltaAngle);
            rotQuat.multiply(rotQuat, worldTransform.getRotation(rotQuatTmp));
            worldTransform.setRotation(rotQuat);
            rollingBody.setWorldTransform(worldTransform);
        }

        // damping
        rollingBody.getAngularVelocity(angularVelocity);
        // Splits the spin into its part along moveDirection and the rest, then keeps all of the
        // first and angularDamping of the rest. With moveDirection (1,0,0) and spin (2,0,1) the
        // parts are (2,0,0) and (0,0,1), giving (2,0,0.2). When moveDirection is zero the whole
        // spin is scaled by 0.2.
        angularVelocityNorm.multiply(moveDirection, angularVelocity.dot(moveDirection));
        adjustVelocity.subtract(angularVelocity, angularVelocityNorm);
        angularVelocity.addScale(angularVelocityNorm, adjustVelocity, angularDamping);
        rollingBody.setAngularVelocity(angularVelocity);

        MemoryAllocator.free(worldTransform);
        MemoryAllocator.free(rotQuat);
        MemoryAllocator.free(rotQuatTmp);
        MemoryAllocator.free(angularVelocity);
        MemoryAllocator.free(angularVelocityNorm);
        MemoryAllocator.free(adjustVelocity);
    }


    // ------------------------------------------------------------------------------------
    // IController
    // ------------------------------------------------------------------------------------
	@Override
    public final void add(final PhysicWorld world)
    {
        // The action is added last, after the bodies and the constraint it works on.
        world.addCollisionObject(rollingBody);
        world.addCollisionObject(characterBody);
        world.addConstraint(linkConstraint);
        world.addAction(this);
    }


    /**
     * The impulse along the capsule's Y axis is jumpImpulse times the sphere's mass, so the
     * sphere's speed changes by jumpImpulse whatever its mass. With 4 and 0.5 the impulse is 2 and
     * the speed change is 4.
     */
    public final void jump()
    {
        if (canJump())
        {
            jumpCooldown = jumpDelay;

            Transform transform = MemoryAllocator.allocTransform();
            Mat4x4 rotMat = MemoryAllocator.allocMat();
            Vec3 up = MemoryAllocator.allocVec3();

            characterBody.getWorldTransform(transform);
            transform.getMatrix(rotMat);
            rotMat.getAxisY(up);

            RigidBody body = rollingBody;

            float impulse = jumpImpulse * body.getMass();

            body.applyCentralImpulse(new Vec3().multiply(up, impulse));

            MemoryAllocator.free(transform);
            MemoryAllocator.free(rotMat);
            MemoryAllocator.free(up);

            // With a zero impulse the sphere is not woken.
            if (impulse != 0)
            {
                activateRollingBody();
            }
        }
    }


    /**
     * Spins the sphere when the ground body is itself spinning, or when rolling mode is on and no
     * ground body is found. Otherwise, when on ground, it pushes the sphere's linear velocity
     * toward desiredSpeed. In the air it only clears moveDirection.
     */
    public final void move(final Vec3 direction, final float desiredSpeed)
    {
        Vec3 flatDirection = MemoryAllocator.allocVec3();
        Vec3 angularVelocity = MemoryAllocator.allocVec3();
        Vec3 groundVel = MemoryAllocator.allocVec3();
        Vec3 rotVec = MemoryAllocator.allocVec3();

        RigidBody body = groundBody();
        boolean activate = characterRolling;
        if (body != null)
        {
            body.getAngularVelocity(angularVelocity);
            // On a ground body this replaces the rolling flag: spin mode is chosen only if the
            // ground spins faster than 0.1 rad/s, since the squared magnitude must exceed 0.01.
            activate = angularVelocity.magnitudeSqr() > 0.01f;
        }

        // (z, 0, -x) is the horizontal axis at right angles to direction. For direction (1,0,0) it
        // is (0,0,-1), and spinning about that axis rolls the sphere toward +x.
        rotVec.set(direction.z, 0, -direction.x);

        if (activate)
        {
            // Angular speed is desiredSpeed over radius, e.g. 2 / 0.5 = 4, which matches a rolling
            // speed of desiredSpeed for a unit-length direction.
            float speed = desiredSpeed / radius;

            angularVelocity.multiply(rotVec, speed);
            rollingBody.setAngularVelocity(angularVelocity);

            moveDirection.set(rotVec);

            if (angularVelocity.magnitudeSqr() != 0)
                activateRollingBody();

        }
        else if (isOnGround())
        {
            // Only the horizontal part of direction is used. Velocity is measured relative to
            // kinematic ground, and the impulse is (desired - current speed along direction) ×
            // mass. Desired 3, current 1 and mass 0.5 give an impulse of 1, lifting the speed
            // along a unit direction to 3.
            flatDirection.set(direction.x, 0, direction.z);
            rollingBody.getLinearVelocity(angularVelocity);
            if (body != null && body.isKinematicObject())
            {
                body.getLinearVelocity(groundVel);
                angularVelocity.subtract(groundVel);
            }
            flatDirection.multiply((desiredSpeed - angularVelocity.dot(flatDirection)) * rollingBody.getMass());
            rollingBody.applyCentralImpulse(flatDirection);

            moveDirection.set(rotVec);

            if (flatDirection.magnitudeSqr() != 0)
                activateRollingBody();
        }
        else
        {
            moveDirection.set(0, 0, 0);
        }

        MemoryAllocator.free(flatDirection);
        MemoryAllocator.free(angularVelocity);
        MemoryAllocator.free(groundVel);
        MemoryAllocator.free(rotVec);
    }


    @Override
    public final boolean remove(final PhysicWorld world)
    {
        // Clearing the stored ground hit drops the reference to another body, so the ground
        // queries report no ground after removal.
        Arrays.fill(hitObjects, null);

        world.removeAction(this);
        world.removeConstraint(linkConstraint);
        world.removeCollisionObject(rollingBody);
        // Only the result of removing the capsule is returned.
        return world.removeCollisionObject(characterBody);
    }


    // ------------------------------------------------------------------------------------
    // public setters
    // ------------------------------------------------------------------------------------
    public final void setCharacterRolling(boolean characterRolling)
    {
        this.characterRolling = characterRolling;
    }


    public final void setJumpDelay(float jumpDelay)
    {
        this.jumpDelay = jumpDelay;
    }


    public final void setJumpImpulse(float jumpImpulse)
    {
        this.jumpImpulse = jumpImpulse;
    }


    public final void setRayTestError(float rayTestError)
    {
        this.rayTestError = rayTestError;
    }


    public final void setTurnAngle(float turnAngle)
    {
        // Setting the same angle again leaves turnDirty unchanged, so no turn is reapplied.
        if (this.turnAngle != turnAngle)
        {
            this.turnAngle = turnAngle;
            this.turnDirty = true;
        }
    }


    public final void teleport(final Transform transform)
    {
        Transform transformCopy = MemoryAllocator.allocTransform();
        Mat4x4 rotMat = MemoryAllocator.allocMat();
        Vec3 forward = MemoryAllocator.allocVec3();

        transform.getMatrix(rotMat);
        rotMat.getAxisZ(forward);
        // The transform's Z axis is projected onto the horizontal plane. If it points straight up
        // or down, the projection has zero length and the heading stays as it was.
        forward.addScale(forward, up, -forward.dot(up));
        if (forward.magnitudeSqr() > 0)
        {
            // The heading is applied through setTurnAngle, so it takes effect at the next
            // updateAction.
            setTurnAngle(Vec3.AXIS_Z.angleOriented(forward, up));
        }

        transformCopy.set(transform);
        transformCopy.setRotation(null);
        transformCopy.setInverseAxis(false);
        transformCopy.setScale(null);

        if (characterRolling)
        {
            rollingBody.setWorldTransform(transformCopy);

            // In rolling mode the capsule is placed halfHeight - radius above the sphere along up:
            // halfHeight 1 and radius 0.5 put it 0.5 above.
            if (halfHeight != radius)
            {
                Vec3 position = MemoryAllocator.allocVec3();
                transformCopy.getPosition(position);
                position.addScale(position, up, halfHeight - radius);
                transformCopy.setPosition(position);
                MemoryAllocator.free(position);
            }
            characterBody.setWorldTransform(transformCopy);
        }
        else
        {
            rollingBody.setTransform(transformCopy);
            characterBody.setTransform(transformCopy);
        }

        rollingBody.stop();
        characterBody.stop();

        MemoryAllocator.free(transformCopy);
        MemoryAllocator.free(rotMat);
        MemoryAllocator.free(forward);
    }
}
