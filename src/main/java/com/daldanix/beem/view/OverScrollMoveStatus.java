package com.daldanix.beem.view;

/**
 * Whether an OverScrollListView is being pulled past its end.
 */
public enum OverScrollMoveStatus {
	IDLE, OVERSCROLLING;
}
