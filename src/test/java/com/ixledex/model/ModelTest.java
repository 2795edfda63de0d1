package com.ixledex.model;

import com.ixledex.model.asset.AssetManager;

import org.junit.Test;

public class ModelTest
{
	@Test
	public void updateMovesSkinnedVerticesAndKeyFramedMeshes()
	{
		SkinnedArm.assertArm(SkinnedArm.build(AssetManager.create()));
	}
}
