package com.ixledex.opengl.helper;

/**
 * The pointer action a picking request comes from.
 */
public enum PickingEvent {
	Move,
	Drag,
	Area,
	LeftPress,
	RightPress,
	LeftClick,
	RightClick,
	DoubleLeftClick,
	DoubleRightClick
}
