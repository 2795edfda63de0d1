package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;

/**
 * Where a widget goes in its parent's layout: its cell and span in the grid, how it shares the
 * spare room (weights), whether it fills its cell, and where it sits in it (anchor).
 */
public final class Constraint {
	public Anchor anchor = Anchor.Center;
	public boolean fillWidth;
	public boolean fillHeight;
	public int gridX;
	public int gridY;
	public int gridWidth = 1;
	public int gridHeight = 1;
	public float weightX;
	public float weightY;

	public final Constraint setFill(boolean fillWidth, boolean fillHeight) {
		this.fillWidth = fillWidth;
		this.fillHeight = fillHeight;
		return this;
	}

	public final Constraint setGrid(int gridX, int gridY) {
		this.gridX = gridX;
		this.gridY = gridY;
		return this;
	}

	public final Constraint setWeight(float weightX, float weightY) {
		this.weightX = weightX;
		this.weightY = weightY;
		return this;
	}
}
