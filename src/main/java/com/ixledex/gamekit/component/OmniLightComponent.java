/*
 * Exposes a point or spot light attached to a game object to the lighting system. updateToView
 * reads the object's world transform and caches the light's world position and forward direction.
 * It maps both into view space with the camera modelview, then projects a sphere of the light's
 * radius to a screen rectangle, recording whether it fell off screen. getProperty hands these
 * cached values, plus color, spot settings and radius-derived attenuation, to a receiver one
 * property at a time, so its answers reflect the last updateToView call. getVolume builds a box or
 * sphere of the same radius for visibility tests, and isLightActive combines object activity, the
 * off-screen result and the culled flag.
 */
package com.ixledex.gamekit.component;

import com.ixledex.camera.View;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.Range;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.light.ILightPropertyReceiver;
import com.ixledex.light.LightProperty;
import com.ixledex.light.LightType;
import com.ixledex.math.Color3;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Rectangle;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.deferred.DeferredLight;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

public final class OmniLightComponent extends ILightComponent {
	@SerializableField(desc = "The light color", value = "Color")
	public final Color3 color = new Color3(1, 1, 1);

	/**
	 * The spot angle, range is (0;90). Use 180 for omni-directional
	 */
	@Range(max = 180, min = 0)
	@SerializableField(desc = "Value in range [0;90] degrees, 180 for omni-directional (default)", value = "Spot cut off")
	public float spotCutoff = 180;

	/**
	 * The attenuation exponent, range is [0;128]
	 */
	@Range(max = 128, min = 0)
	@SerializableField(desc = "Value in range [0;128], default 0", value = "Spot exponent")
	public float spotExponent = 0;

	/**
	 * The max lighting distance, in unit.
	 */
	@SerializableField(desc = "Max lighting distance, in unit", value = "Light radius")
	public float radius = 1;

	/**
	 * Set by updateToView from the screen projection result; stays false until the first call.
	 */
	private boolean offScreen;
	private boolean culled = false;
	private final Transform transform = new Transform();
	/**
	 * World-space position and forward, and below them their view-space copies, are all refilled
	 * by updateToView and read by getProperty; screenRect holds the projected light bounds used by
	 * the screenProj property.
	 */
	private final Vec3 lightPosition = new Vec3();
	private final Vec3 viewPosition = new Vec3();
	private final Vec3 lookAtForward = new Vec3();
	private final Vec3 viewDirection = new Vec3();
	private final Rectangle screenRect = new Rectangle();
	/**
	 * Scratch matrix that getVolume fills with the object's world matrix.
	 */
	private final Mat4x4 worldMatrix = new Mat4x4();

	@Override public final LightType getLightType() {
		// Any value other than exactly 180 makes the light a spot, so 179.9 already counts as
		// Spot.
		return spotCutoff != 180 ? LightType.Spot : LightType.Positional;
	}

	/**
	 * Returns the receiver's answer for handled properties and false for any other LightProperty;
	 * the fourth component is 1 for positions and 0 for directions and colors, as in homogeneous
	 * coordinates.
	 */
	@Override public final boolean getProperty(ILightPropertyReceiver rec, LightProperty lp) {
		boolean val;
		switch (lp) {
		case ambient:
		case color:
		case diffuse:
		case specular:
			val = rec.setLightProperty(lp, this.color.r, this.color.g, this.color.b, 0);
			break;
		case positionOrDirection:
			val = rec.setLightProperty(lp, this.lightPosition.x, this.lightPosition.y, this.lightPosition.z, 1);
			break;
		case spotDirection:
			val = rec.setLightProperty(lp, this.lookAtForward.x, this.lookAtForward.y, this.lookAtForward.z, 0);
			break;
		case spotDirectionMv:
			val = rec.setLightProperty(lp, this.viewDirection.x, this.viewDirection.y, this.viewDirection.z, 0);
			break;
		case positionOrDirectionMv:
			val = rec.setLightProperty(lp, this.viewPosition.x, this.viewPosition.y, this.viewPosition.z, 1);
			break;
		case spotCutoff:
			val = rec.setLightProperty(lp, this.spotCutoff, 0, 0, 0);
			break;
		case spotExponent:
			val = rec.setLightProperty(lp, this.spotExponent, 0, 0, 0);
			break;
		case exponentialAttenuation:
			// Constant, linear and quadratic terms derived from the radius; with radius 2 the
			// receiver gets (1, 1, 0.25, 0).
			val = rec.setLightProperty(lp, 1, 2.0f / this.radius, 1.0f / (this.radius * this.radius), 0);
			break;
		case linearAttenuation:
			val = rec.setLightProperty(lp, 1.0f / this.radius, 0, 0, 0);
			break;
		case shininess:
			val = rec.setLightProperty(lp, 0, 0, 0, 0);
			break;
		case screenProj:
			val = rec.setLightProperty(LightProperty.screenProj, this.screenRect.x, this.screenRect.y,
					this.screenRect.width, this.screenRect.height);
			break;
		default:
			val = false;
			break;
		}
		return val;
	}

	@Override public final IVolume getVolume(int withType) {
		IVolume volume = null;
		// A zero radius yields no volume at all, so callers receive null.
		if (this.radius != 0) {
			// With no type requested the sphere is the default; a box is a cube of side 2*radius
			// centred on the origin, so radius 3 gives a 6x6x6 box.
			withType = VolumeOptions.withDefaultType(withType, VolumeType.SPHERE);
			boolean isBox = VolumeOptions.isOfType(withType, VolumeType.BOX);
			boolean isSphere = VolumeOptions.isOfType(withType, VolumeType.SPHERE);
			if (isBox) {
				float d = 2 * this.radius;
				volume = Box.empty().setCenterAndSize(Vec3.ZERO, new Vec3(d, d, d));
			} else if (isSphere) {
				volume = new Sphere(Vec3.ZERO, this.radius);
			}
			// Without the oriented flag, the local-space volume is wrapped with the object's
			// current world matrix.
			if (!VolumeOptions.hasOrientedFlag(withType)) {
				volume = OrientedVolume.of(volume, this.getGameObject().getWorldMatrix(this.worldMatrix));
			}
		}
		return volume;
	}

	@Override public final boolean isCulled() {
		return this.culled;
	}

	@Override public final boolean isLightActive() {
		boolean active = true;
		GameObject go = this.getGameObject();
		if (go != null) {
			active = go.isActive();
		}
		// A light with no game object counts as active unless it is off screen or culled.
		active = active && !this.offScreen && !this.culled;
		return active;
	}

	@Override public final boolean isVisible() {
		return true;
	}

	@Override public final void setCulled(boolean culled) {
		this.culled = culled;
	}

	@Override public final String toString() {
		return this.getGameObject().toString();
	}

	@Override public final void updateToView(View view) {
		GameObject go = this.getGameObject();
		go.getWorldTransform(this.transform);
		this.transform.setScale(null);
		this.transform.getPosition(this.lightPosition);
		this.transform.getLookAtForward(this.lookAtForward);

		Mat4x4 modelview = view.modelview.getMatrix();

		// Position and forward go into view space for the Mv properties; the view position then
		// drives the screen-space projection.
		modelview.multiply(this.viewPosition, this.lightPosition);
		modelview.transform(this.viewDirection, this.lookAtForward);

		this.offScreen = DeferredLight.projectSphereToScreenSpace(this.screenRect, view, this.viewPosition, this.radius);
	}
}
