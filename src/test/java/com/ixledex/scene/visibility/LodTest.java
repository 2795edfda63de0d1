package com.ixledex.scene.visibility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixledex.camera.View;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.ILod;
import com.ixledex.visibility.IVolume;

import org.junit.Test;

public class LodTest
{
	/** A unit box at a depth in front of the camera, with three levels 10 apart. */
	private static final class Tree implements ILod
	{
		final String name;
		final Box box;
		int level = -1;

		Tree(String name, float z)
		{
			this.name = name;
			box = new Box(new Vec3(-1, -1, z - 1), new Vec3(1, 1, z + 1));
		}

		@Override public IVolume<?> getVolume(int volumeOptions) { return box; }
		@Override public float getLodDistance() { return 10; }
		@Override public int getLodLevel() { return level; }
		@Override public int getNumLodLevels() { return 3; }
		@Override public void setLodLevel(int lodLevel) { level = lodLevel; }
		@Override public String toString() { return name + " " + level; }
	}

	@Test
	public void treesAreSortedByDistanceAndGetTheLevelOfIt()
	{
		// camera at the origin looking down -z
		final View view = new View();
		view.viewport.set(0, 0, 800, 600);
		final Visibility visibility = new Visibility();
		visibility.getFrustum().update(view);

		// far sides at 4, 16, 26 and 80 from the camera: levels 0, 1, 2, and 2 at most
		final Tree[] trees = { new Tree("far", -25), new Tree("near", -3), new Tree("beyond", -79), new Tree("middle", -15) };
		visibility.sortAndLodLevel(trees, true);
		assertArrayEquals(new String[] { "near 0", "middle 1", "far 2", "beyond 2" },
			new String[] { trees[0].toString(), trees[1].toString(), trees[2].toString(), trees[3].toString() });

		// one object at a time
		final Tree moved = new Tree("moved", -45);
		assertEquals(2, visibility.lodLevel(moved));
		moved.box.setCenterAndSize(new Vec3(0, 0, -12), new Vec3(2, 2, 2));
		assertEquals(1, visibility.lodLevel(moved));
	}
}
