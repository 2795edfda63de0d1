/*
 * Limits rendering of scene objects to a stored set of clip planes. For each visible, not yet
 * culled object, it tests an axis-aligned box around the object against every stored plane and
 * hands the planes the box crosses to the object's render options. It culls the object as soon as
 * its box lies wholly outside any plane. The reset methods clear the planes again, and nothing
 * here clears the culled flag.
 */
package com.ixledex.scene.clipping;

import com.ixledex.math.Plane;
import com.ixledex.model.ModelInstance;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.util.Array;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.IntersectTest;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

public class ClippingManager
{
	private final Array<Plane> clipPlanes = new Array<Plane>();

	public final void clip(final ModelInstance modelInstance)
	{
		clip(modelInstance, modelInstance.renderOptions);
	}
	
	public final void clip(final Array<ModelInstance> modelInstances)
	{
		for (int i=0; i<modelInstances.size(); i++)
			clip(modelInstances.get(i));
	}
	
	/**
	 * Invisible or already culled objects return before renderOptions is touched, so any planes
	 * set on them earlier stay in place. With no stored planes, planes stays null and clipping is
	 * switched off for the object.
	 */
	public final void clip(final ICullable cullable, final RenderOptions renderOptions) 
	{
		if (!cullable.isVisible() || cullable.isCulled())
			return;
		
		Array<Plane> planes = null;

		if (!clipPlanes.isEmpty())
		{
			final IVolume boundingVolume = Volumes.asBox(cullable.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.DEFAULT)));
			for (int i=0; i<clipPlanes.size(); i++)
			{
				final Plane plane = clipPlanes.get(i);
				// A plane whose box test is neither Intersect nor Outside adds nothing, so an
				// object lying inside every plane also ends up with null.
				final IntersectTest test = boundingVolume.intersectTest(plane);

				if (test == IntersectTest.Intersect)
				{
					if (planes == null)
						planes = new Array<Plane>(clipPlanes.size()-i);
					planes.add(plane);
				}
				else if (test == IntersectTest.Outside)
				{
					// fully outside: culled, no clip planes are set
					cullable.setCulled(true);
					planes = null;
					break;
				}
			}
		}

		renderOptions.setClipPlanes(planes);
	}
	
	public final void clip(final ModelInstance ... modelInstances)
	{
		for (ModelInstance modelInstance : modelInstances)
			clip(modelInstance);
	}

	public final void reset(final ModelInstance modelInstance)
	{
		modelInstance.renderOptions.setClipPlanes(null);
	}

	public final void reset(final Array<ModelInstance> modelInstances)
	{
		for (int i=0; i<modelInstances.size(); i++)
			reset(modelInstances.get(i));
	}

	public final void reset(final ModelInstance ... modelInstances)
	{
		for (ModelInstance modelInstance : modelInstances)
			reset(modelInstance);
	}

	/**
	 * Sets the clipping plane used for clipping the scene objects. If not set (null) no clipping is done.
	 * @param planes the {@link Plane}s to use for clipping. Set to null to disable clipping.
	 */
	public void setClippingPlanes(final Array<Plane> planes) 
	{
		// A null argument empties the stored planes, after which clip hands null to every object
		// it reaches.
		if (planes == null)
			clipPlanes.clear();
		else
			clipPlanes.set(planes);
	}	
}
