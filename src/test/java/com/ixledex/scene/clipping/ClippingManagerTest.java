/*
 * Checks how ClippingManager treats objects against a set of clipping planes. An object wholly on
 * the kept side of every plane gets no clip planes. One that straddles a plane gets that plane in
 * its RenderOptions, and one wholly on the removed side is marked culled instead. Crate supplies a
 * fixed box as its volume and stores the culled flag the manager sets.
 */
package com.ixledex.scene.clipping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.IVolume;

import org.junit.Test;

public class ClippingManagerTest
{
	/** A unit box around x, 0, 0. */
	private static final class Crate implements ICullable
	{
		final Box box;
		boolean culled;

		Crate(float x)
		{
			box = new Box(new Vec3(x - 1, -1, -1), new Vec3(x + 1, 1, 1));
		}

		@Override public IVolume<?> getVolume(int volumeOptions) { return box; }
		@Override public boolean isCulled() { return culled; }
		@Override public boolean isVisible() { return true; }
		@Override public void setCulled(boolean culled) { this.culled = culled; }
	}

	@Test
	public void objectsCrossingAPlaneGetItAndObjectsBeyondOneAreCulled()
	{
		// keeps x >= 0 and y <= 5
		final Plane wall = new Plane().setFromNormal(Vec3.AXIS_X, new Vec3(0, 0, 0));
		final Plane ceiling = new Plane().setFromNormal(new Vec3(0, -1, 0), new Vec3(0, 5, 0));
		final Array<Plane> planes = new Array<Plane>();
		planes.add(wall);
		planes.add(ceiling);
		final ClippingManager clipping = new ClippingManager();
		clipping.setClippingPlanes(planes);

		// The crates span x 4..6, -1..1 and -6..-4, so only the middle one crosses x = 0; all span
		// y -1..1, so the ceiling at y = 5 never cuts any of them.
		final Crate inside = new Crate(5), crossing = new Crate(0), beyond = new Crate(-5);
		final RenderOptions insideOptions = new RenderOptions(), crossingOptions = new RenderOptions(), beyondOptions = new RenderOptions();
		clipping.clip(inside, insideOptions);
		clipping.clip(crossing, crossingOptions);
		clipping.clip(beyond, beyondOptions);

		assertNull(insideOptions.getClipPlanes());
		assertFalse(inside.isCulled());
		assertEquals(1, crossingOptions.getClipPlanes().size());
		// The crossed plane is passed on as the same instance, and the ceiling, which every crate
		// clears, is left out.
		assertSame(wall, crossingOptions.getClipPlanes().get(0));
		assertFalse(crossing.isCulled());
		// A culled object is given no planes at all.
		assertNull(beyondOptions.getClipPlanes());
		assertTrue(beyond.isCulled());

		// without planes nothing is clipped
		clipping.setClippingPlanes(null);
		// The options that held the wall plane are reused here, so clip must reset them to null
		// rather than leave the earlier list in place.
		clipping.clip(crossing, crossingOptions);
		assertNull(crossingOptions.getClipPlanes());
	}
}
