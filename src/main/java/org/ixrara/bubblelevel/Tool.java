/*
 * Tools identified by fixed ints from 0 to 2.
 */
package org.ixrara.bubblelevel;

public enum Tool {
	BUBBLE_LEVEL(0),
	CAMERA_LEVEL(1),
	RULER(2);

	private int value;

	private Tool(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
