/*
 * Holds the settings of one light source (colors, position or direction, spot cone and
 * attenuation) and turns them into per-view data for rendering and culling. The light type is not
 * stored but derived: the w component of the position and the spot cutoff pick directional, spot
 * or positional. updateToView fills the view copies and modelview copies of position and spot
 * direction, optionally following a camera. getProperty and getVolume read those copies, so their
 * results reflect the last updateToView call. read and write share a binary layout whose field
 * order must stay in step.
 */
package com.ixledex.light;

import com.ixledex.camera.ICamera;
import com.ixledex.camera.View;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.Color3;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.model.Model;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;

/**
 * Component for a light source.
 * 
 */
public final class Light implements ILight {
	private final Color3 ambient = new Color3(0, 0, 0);
	private Vec3 attenuation = new Vec3(1, 0, 0);
	private final Color3 diffuse = new Color3(1, 1, 1);
	private boolean enabled = true;

	/**
	 * Set from outside through setCulled; it switches off isLightActive but leaves isVisible
	 * untouched.
	 */
	private boolean culled = false;
	/**
	 * A default w of 0 makes a new light directional until a position with w of 1 is set.
	 */
	private final Vec4 positionOrDirection = new Vec4(0, 0, 1, 0);
	private final Vec3 spotDirection = new Vec3(0, 0, -1);
	/**
	 * 180 marks "no cone"; with w equal to 1, any other value turns the light into a spot.
	 */
	private float spotCutoff = 180.0f;
	private float spotExponent = 0.0f;
	private final Color3 specular = new Color3(1, 1, 1);

	/** Transformed data */
	private final Vec4 viewPositionOrDirection = positionOrDirection.clone();
	/** Position or direction in modelview space */
	private final Vec4 positionOrDirectionMv = positionOrDirection.clone();
	/** Transformed data */
	private final Vec3 viewSpotDirection = spotDirection.clone();
	/** Spot direction in modelview space */
	private final Vec3 spotDirectionMv = spotDirection.clone();
	
	// Camera this light follows; null for world space.
	private transient ICamera relTo;
	
	/**
	 * The radius of influence uses only the linear term, e.g. linear 0.5 gives 10 / 0.5 = 20; with
	 * the default attenuation (1, 0, 0) float division yields positive infinity.
	 */
	private float computeRadius() {
		return 10.0f / getLinearAttenuation();
	}
	
	/**
	 * The version 0 layout stores colors as four floats; only the first three are kept.
	 */
	private static void readColor(final ByteInputStream stream, final Color3 out) throws IOException {
		final float r = stream.readFloat();
		final float g = stream.readFloat();
		final float b = stream.readFloat();
		stream.readFloat();

		out.set(r, g, b);
	}

	/**
	 * Version 0 skips an int and stores colors and spot direction as four floats each. Any other
	 * version uses three floats per color and spot direction. Both carry the enabled flag.
	 */
	public static final Light read(final ByteInputStream stream) throws IOException {
		// The first byte selects the layout; write always emits 1.
		final int version = stream.readByte();
		final Light light = new Light();

		switch (version) {
			case 0: {
				// This int of the version 0 layout carries no setting but must be consumed so the
				// following fields line up.
				stream.readInt();

				light.enabled = Model.readBoolean(stream);
				readColor(stream, light.ambient);
				readColor(stream, light.diffuse);
				readColor(stream, light.specular);
				light.positionOrDirection.set(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat());
				light.spotCutoff = stream.readFloat();
				final Vec3 spotDirection = light.spotDirection;
				final float x = stream.readFloat();
				final float y = stream.readFloat();
				final float z = stream.readFloat();
				// The version 0 spot direction also has a fourth float, which is dropped.
				stream.readFloat();
				spotDirection.set(x, y, z);
				light.spotExponent = stream.readFloat();
				light.attenuation.set(stream.readFloat(), stream.readFloat(), stream.readFloat());
			}
			break;

			// Handles every version other than 0, including the version 1 that write produces:
			// three floats per color and per spot direction.
			default: {
				light.enabled = Model.readBoolean(stream);
				light.ambient.set(stream.readFloat(), stream.readFloat(), stream.readFloat());
				light.diffuse.set(stream.readFloat(), stream.readFloat(), stream.readFloat());
				light.specular.set(stream.readFloat(), stream.readFloat(), stream.readFloat());
				light.positionOrDirection.set(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat());
				light.spotCutoff = stream.readFloat();
				light.spotDirection.set(stream.readFloat(), stream.readFloat(), stream.readFloat());
				light.spotExponent = stream.readFloat();
				light.attenuation.set(stream.readFloat(), stream.readFloat(), stream.readFloat());
			}
			break;
		}

		return light;
	}

	/**
	 * Getters hand out the internal objects, so a caller who changes the returned value changes
	 * this light directly.
	 */
	public final Color3 getAmbient() {
		return ambient;
	}

	/**
	 * Get the light's attenuation configuration. The first component is the constant attenuation,
	 * the second component is the linear attenuation and the third component represents the
	 * quadratic attenuation.
	 * 
	 * @return The light's attenuation configuration.
	 */
	public final Vec3 getAttenuation() {
		return attenuation;
	}

	/**
	 * Alias for getDiffuse()
	 */
	public final Color3 getColor() {
		return getDiffuse();
	}

	/**
	 * Return the constant attenuation of this light source.
	 * 
	 * @return The constant attenuation.
	 */
	public final float getConstantAttenuation() {
		return attenuation.x;
	}

	public final Color3 getDiffuse() {
		return diffuse;
	}

	@Override
	public final LightType getLightType() {
		// Default (0,0,1,0) gives Directional; w of 1 with cutoff 180 gives Positional; w of 1
		// with cutoff 45 gives Spot. Any w other than exactly 1 counts as directional.
		return (positionOrDirection.w != 1.0f) ? LightType.Directional : ((spotCutoff != 180.0f) ? LightType.Spot
				: LightType.Positional);
	}

	/**
	 * Return the linear attenuation of this light source.
	 * 
	 * @return The linear attenuation.
	 */
	public final float getLinearAttenuation() {
		return attenuation.y;
	}

	/**
	 * Return the position or direction of this light source.
	 * 
	 * @return The position or direction
	 */
	public final Vec4 getPositionOrDirection() {
		return positionOrDirection;
	}

	@Override
	public final boolean getProperty(final ILightPropertyReceiver receiver, final LightProperty property) {
		// Each case packs its value into four floats, padding unused slots with 0, and returns the
		// receiver's answer; properties without a case return false.
		switch (property) {
			case ambient:
				return receiver.setLightProperty(property, ambient.r, ambient.g, ambient.b, 0.0f);

			case color:
			case diffuse:
				return receiver.setLightProperty(property, diffuse.r, diffuse.g, diffuse.b, 0.0f);

			case spotCutoff:
				return receiver.setLightProperty(property, spotCutoff, 0.0f, 0.0f, 0.0f);

			case spotExponent: {
				return receiver.setLightProperty(property, spotExponent, 0.0f, 0.0f, 0.0f);
			}

			// Reports the view copy from the last updateToView, not the raw spotDirection setting.
			case spotDirection: {
				return receiver.setLightProperty(property, viewSpotDirection.x, viewSpotDirection.y, viewSpotDirection.z, 0.0f);
			}

			case spotDirectionMv: {
				return receiver.setLightProperty(property, spotDirectionMv.x, spotDirectionMv.y, spotDirectionMv.z, 0.0f);
			}

			// As with the spot direction, this is the view copy, which may include the camera
			// transform from relTo.
			case positionOrDirection: {
				return receiver.setLightProperty(property, viewPositionOrDirection.x, viewPositionOrDirection.y, viewPositionOrDirection.z,
						viewPositionOrDirection.w);
			}

			case positionOrDirectionMv: {
				return receiver.setLightProperty(property, positionOrDirectionMv.x, positionOrDirectionMv.y,
						positionOrDirectionMv.z, positionOrDirectionMv.w);
			}

			case linearAttenuation: {
				// A linear value is reported only for purely linear falloff; otherwise the switch
				// exits and the method returns false.
				if (getConstantAttenuation() != 0.0f || getQuadracticAttenuation() != 0.0f) {
					break;
				}

				// 1 / computeRadius() equals linear / 10, e.g. linear 0.5 gives radius 20 and
				// reports 0.05.
				return receiver.setLightProperty(property, 1.0f / computeRadius(), 0.0f, 0.0f, 0.0f);
			}

			case exponentialAttenuation: {
				return receiver.setLightProperty(property, attenuation.x, attenuation.y, attenuation.z, 0.0f);
			}

			case specular:
				return receiver.setLightProperty(property, specular.r, specular.g, specular.b, 0.0f);
		}

		return false;
	}

	/**
	 * Return the quadratic attenuation of this light source.
	 * 
	 * @return The quadratic attenuation.
	 */
	public final float getQuadracticAttenuation() {
		return attenuation.z;
	}

	/**
	 * The point of reference for this light. If not null this object will follow it's position.
	 * 
	 * @return That object that serves as point of reference for this light object.
	 */
	public final ICamera getRelTo() {
		return relTo;
	}

	public final Color3 getSpecular() {
		return specular;
	}

	public final float getSpotCutoff() {
		return spotCutoff;
	}

	/**
	 * Get the direction of the spotlight.
	 * 
	 * @return The direction of the spotlight.
	 */
	public final Vec3 getSpotDirection() {
		return spotDirection;
	}

	public final float getSpotExponent() {
		return spotExponent;
	}

	@Override
	public final IVolume getVolume(final int typeOptions) {
		final LightType lightType = getLightType();
		// When typeOptions names no type, directional lights default to a box and all others to a
		// sphere.
		final int newTypeOptions = VolumeOptions.withDefaultType(typeOptions,
				(lightType == LightType.Directional) ? VolumeType.BOX : VolumeType.SPHERE);

		final boolean boxTest = VolumeOptions.isOfType(newTypeOptions, VolumeType.BOX);
		final boolean sphereTest = VolumeOptions.isOfType(newTypeOptions, VolumeType.SPHERE);

		// The center is the x, y, z of the view position, so it depends on updateToView having
		// run.
		final Vec3 lightCenter = new Vec3().set(viewPositionOrDirection);
		IVolume volume = null;

		// The box is checked first, so it wins if both types match; if neither matches, null is
		// returned.
		if (boxTest) {
			if (lightType == LightType.Directional) {
				// A directional light has no position and affects everything, so it gets the
				// largest box.
				volume = Box.max();
			} else {
				// The cube's side equals the sphere's diameter, e.g. linear 0.5 gives radius 20
				// and a box 40 wide around the center.
				final float boxSize = 2.0f * computeRadius();

				volume = Box.empty().setCenterAndSize(lightCenter, new Vec3(boxSize, boxSize, boxSize));
			}
		} else {
			if (sphereTest) {
				volume = (lightType == LightType.Directional) ? Sphere.max() : new Sphere(lightCenter, computeRadius());
			}
		}

		return volume;
	}

	@Override
	public final boolean isCulled() {
		return culled;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	@Override
	public final boolean isLightActive() {
		// Unlike isVisible, this also requires the light not to be culled.
		return enabled && !culled;
	}

	@Override
	public final boolean isVisible() {
		return enabled;
	}

	/**
	 * Copies the settings only; the culled flag and the view and modelview data keep their old
	 * values until the next updateToView, and relTo is shared by reference.
	 */
	public final void set(final Light light) {
		this.enabled = light.enabled;
		this.relTo = light.relTo;

		this.ambient.set(light.ambient);
		this.diffuse.set(light.diffuse);
		this.specular.set(light.specular);

		this.positionOrDirection.set(light.positionOrDirection);

		this.spotCutoff = light.spotCutoff;
		this.spotDirection.set(light.spotDirection);
		this.spotExponent = light.spotExponent;

		this.attenuation.set(light.attenuation);
	}

	public final void setAmbient(final Color3 ambient) {
		this.ambient.set(ambient);
	}

	/**
	 * Set the constant attenuation.
	 * 
	 * @param attenuation
	 *            The new constant attenuation.
	 */
	public final void setConstantAttenuation(final float attenuation) {
		this.attenuation.x = attenuation;
	}

	@Override
	public final void setCulled(final boolean culled) {
		this.culled = culled;
	}

	public final void setDiffuse(final Color3 diffuse) {
		this.diffuse.set(diffuse);
	}

	public final void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Set the linear attenuation.
	 * 
	 * @param attenuation
	 *            The new linear attenuation.
	 */
	public final void setLinearAttenuation(final float attenuation) {
		this.attenuation.y = attenuation;
	}

	public final void setPositionOrDirection(final Vec4 positionOrDirection) {
		this.positionOrDirection.set(positionOrDirection);
	}

	/**
	 * Set the quadratic attenuation.
	 * 
	 * @param attenuationFactor
	 *            The new quadratic attenuation.
	 */
	public final void setQuadracticAttenuation(final float attenuationFactor) {
		this.attenuation.z = attenuationFactor;
	}

	public final void setRelTo(final ICamera relTo) {
		this.relTo = relTo;
	}

	public final void setSpecular(final Color3 specular) {
		this.specular.set(specular);
	}

	public final void setSpotCutoff(final float spotCutoff) {
		// Values from 0 to 90, or exactly 180, are kept; anything else becomes 180, e.g. 120
		// becomes 180 and 45 stays 45.
		this.spotCutoff = ((spotCutoff < 0.0f || spotCutoff > 90.0f) && spotCutoff != 180.0f) ? 180.0f : spotCutoff;
	}

	public final void setSpotDirection(final Vec3 spotDirection) {
		this.spotDirection.set(spotDirection);
	}

	public final void setSpotExponent(final float spotExponent) {
		// The accepted range is 0 to 128 inclusive; a value outside it throws and leaves the old
		// exponent in place.
		if (spotExponent < 0.0f || spotExponent > 128.0f) {
			throw new IllegalArgumentException();
		}

		this.spotExponent = spotExponent;
	}

	@Override
	public final void updateToView(final View view) {
		// Each call starts again from the raw settings, so transforms from earlier calls do not
		// pile up.
		viewPositionOrDirection.set(positionOrDirection);
		viewSpotDirection.set(spotDirection);

		if (relTo != null) {
			// The matrix is taken from a pool and handed back by the free call below.
			final Mat4x4 mat44 = MemoryAllocator.allocMat();

			relTo.getLookAt(mat44);

			// Inverting the camera's look-at matrix maps camera-relative coordinates into world
			// space, so a light given relative to relTo moves with that camera.
			mat44.inverse(mat44);

			mat44.multiply(viewPositionOrDirection, viewPositionOrDirection);
			mat44.multiply(viewSpotDirection, viewSpotDirection);

			MemoryAllocator.free(mat44);
		}

		// transform direction from world to modelview space
		final Mat4x4 modelview = view.modelview.getMatrix();
		// The position and spot direction, now in world space, go through the modelview matrix
		// into the Mv fields that getProperty reports for its Mv cases.
		modelview.multiply(positionOrDirectionMv, viewPositionOrDirection);
		modelview.transform(spotDirectionMv, viewSpotDirection);
	}

	public final void write(final ByteOutputStream stream) throws IOException {
		// Always writes version 1, with three floats per color, in the exact order that read's
		// default branch expects.
		final int version = 1;

		stream.writeByte((byte) version);

		Model.writeBoolean(stream, this.enabled);

		stream.writeFloat(this.ambient.r);
		stream.writeFloat(this.ambient.g);
		stream.writeFloat(this.ambient.b);

		stream.writeFloat(this.diffuse.r);
		stream.writeFloat(this.diffuse.g);
		stream.writeFloat(this.diffuse.b);

		stream.writeFloat(this.specular.r);
		stream.writeFloat(this.specular.g);
		stream.writeFloat(this.specular.b);

		stream.writeFloat(this.positionOrDirection.x);
		stream.writeFloat(this.positionOrDirection.y);
		stream.writeFloat(this.positionOrDirection.z);
		stream.writeFloat(this.positionOrDirection.w);

		stream.writeFloat(this.spotCutoff);

		stream.writeFloat(this.spotDirection.x);
		stream.writeFloat(this.spotDirection.y);
		stream.writeFloat(this.spotDirection.z);

		stream.writeFloat(this.spotExponent);

		stream.writeFloat(this.attenuation.x);
		stream.writeFloat(this.attenuation.y);
		stream.writeFloat(this.attenuation.z);
	}
}
