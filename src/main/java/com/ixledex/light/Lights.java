package com.ixledex.light;

import com.ixledex.camera.View;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.Color3;
import com.ixledex.util.Array;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.IntersectTest;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Utility to maintain a list of light objects.
 * 
 */
public final class Lights<L extends ILight> implements Iterable<L> {
	/**
	 * Only r, g and b are kept; the array is returned directly by getAmbientGlobal(), so callers
	 * can change it in place.
	 */
	private final float[] ambientGlobal = new float[] { 0, 0, 0 };
	private final Array<L> lights;

	/**
	 * Default constructor.
	 */
	public Lights() {
		this.lights = new Array<L>();
	}

	public Lights(L[] lights) {
		this.lights = Array.of(lights);
	}

	/**
	 * Factory method to create a list of lights with given size.
	 * 
	 * @param numLights
	 *            The number of lights to allocate internal storage for.
	 */
	public static Lights<Light> create(final int numLights) {
		// A count of zero or less yields an empty list.
		final Lights<Light> lights = new Lights<Light>();
		for (int i = 0; i < numLights; ++i) {
			lights.addLight(new Light());
		}
		
		return lights;
	}

	/**
	 * Version 0 skips two ints after the version byte, stores ambient as four floats, dropping
	 * the fourth, and puts an extra int before each light.
	 */
	public static final Lights<Light> read(final ByteInputStream stream) throws IOException {
		final int version = stream.readByte();

		final Lights<Light> lights = new Lights<Light>();

		switch (version) {
			case 0: {
				stream.readInt();
				stream.readInt();
				final float[] ambientGlobal = new float[4];
				stream.readFloats(ambientGlobal, 0, 4);
				System.arraycopy(ambientGlobal, 0, lights.ambientGlobal, 0, 3);
			}
			break;

			default: {
				stream.readFloats(lights.ambientGlobal, 0, 3);
			}
			break;
		}

		final int numLights = stream.readInt();

		for (int i = 0; i < numLights; ++i) {
			if (version == 0) {
				stream.readInt();
			}

			final Light light = Light.read(stream);

			lights.addLight(light);
		}

		return lights;
	}

	/**
	 * Add a light to this list of lights.
	 * 
	 * @param light
	 *            The light that will be added to this list of lights.
	 */
	public final void addLight(final L light){
		lights.add(light);
	}

	/**
	 * Add a collection of lights to this collection of lights.
	 * 
	 * @param newLights
	 *            The collection of lights that will be added to this list of lights.
	 */
	public final void addLights(final Iterable<L> newLights){
		lights.addElements(newLights);
	}

	/**
	 * Get the collected ambient light.
	 * 
	 * @return A vector containing the collected ambient light.
	 */
	public final Color3 getAmbientGlobal(final Color3 out) {
		out.set(ambientGlobal[0], ambientGlobal[1], ambientGlobal[2]);

		return out;
	}

	public final float[] getAmbientGlobal() {
		return ambientGlobal;
	}

	/**
	 * Return light at given index.
	 * 
	 * @param lightIndex
	 *            Zero based index of light to return.
	 * @return This method will return the requested light.
	 */
	public final L getLight(final int lightIndex) {
		return lights.get(lightIndex);
	}

	/**
	 * Collect all lights whose volume intersects given volume.
	 * 
	 * @param outLights
	 *            Receives the lights of this collection whose volume is not outside given volume.
	 * @param volume
	 *            Volume the lights are tested against.
	 */
	public final void getLightsInVolume(final Lights<? super L> outLights, final IVolume<?> volume) {	
		for (int i = 0; i < lights.size(); ++i) {
			final ILight light = lights.get(i);
			// Lights are tested with axis-aligned volumes of their default type.
			final IVolume lightVolume = light.getVolume(VolumeOptions.axisAligned(VolumeType.DEFAULT));

			// Lights with no volume are skipped, and partial overlap counts as inside. The raw
			// cast lets a light of type L go into a list of a supertype.
			if (lightVolume != null && Volumes.intersectTest(volume, lightVolume) != IntersectTest.Outside) {
				((Lights) outLights).addLight(light);
			}
		}
	}

	/**
	 * Return the number of active lights ignoring all that are culled or invisible.
	 * 
	 * @return This method will return the number of active lights stored in this list of lights.
	 */
	public final int getNumActiveLights() {
		int ctActiveLights = 0;

		for (int i = 0; i < lights.size(); ++i) {
			if (lights.get(i).isLightActive()) {
				++ctActiveLights;
			}
		}

		return ctActiveLights;
	}

	/**
	 * Return the number of lights in this collection of lights.
	 * 
	 * @return The number of lights in this collection of lights.
	 */
	public final int getNumLights() {
		return lights.size();
	}

	public final boolean isEmpty() {
		return lights.isEmpty();
	}

	@Override
	public final Iterator<L> iterator() {
		return lights.iterator();
	}

	/**
	 * This method will remove lights from the end of this collection of lights until at most this
	 * many lights remain.
	 * 
	 * @param maxLights
	 *            The number of lights that will be present at most within this collection of lights
	 *            after this method returns.
	 */
	public final void limitTo(final int maxLights) {
		// A limit of zero or below empties the collection.
		while (getNumLights() > maxLights) {
			lights.removeLast();
		}
	}
	
	/**
	 * Remove all lights from this collection.
	 */
	public final void removeAll() {
		lights.clear();
	}
	
	/** 
	 * Removes an individual {@link ILight} from this collection by reference
	 */
	public final void removeLight(final L light) {
		lights.remove(light);
	}

	public final void set(final Lights<L> other) {
		// Ambient is copied by value; the light list is taken through Array.set.
		System.arraycopy(other.ambientGlobal, 0, this.ambientGlobal, 0, 3);

		this.lights.set(other.lights);
	}

	public final void setAmbientGlobal(final Color3 ambientGlobal) {
		this.ambientGlobal[0] = ambientGlobal.r;
		this.ambientGlobal[1] = ambientGlobal.g;
		this.ambientGlobal[2] = ambientGlobal.b;
	}

	/**
	 * Sorting reorders the list in place, which in turn changes which lights limitTo removes.
	 */
	public final void sort(final Comparator<? super L> weighter) {
		Collections.sort(lights, weighter);
	}

	/**
	 * Update list of lights to a given view.
	 * 
	 * @param view
	 *            The view to which will be updated to.
	 */
	public final void updateToView(final View view) {
		for (int i = 0; i < lights.size(); ++i) {
			lights.get(i).updateToView(view);
		}
	}
	
	/**
	 * Each element is cast to Light, so writing needs every stored light to be a Light.
	 */
	public final void write(final ByteOutputStream stream) throws IOException {
		final int version = 1;

		stream.writeByte((byte) version);

		stream.writeFloats(this.ambientGlobal, 0, 3);

		final int numLights = getNumLights();

		stream.writeInt(numLights);

		for (int i = 0; i < numLights; ++i) {
			((Light) lights.get(i)).write(stream);
		}
	}	
}
