package com.ixledex.visibility;

/**
 * Where a volume lies with respect to another volume, a plane or a frustum.
 */
public enum IntersectTest {
	Inside,
	Outside,
	Intersect
}
