/*
 * Screen rotations as degrees. fromDegrees needs an exact match, so 45 or -90 returns null.
 */
package org.ixrara.bubblelevel;

public enum Rotation {
	TOP(0),
	RIGHT(90),
	BOTTOM(180),
	LEFT(270);

	private int value;

	Rotation (int value) {
		this.value = value;
	}

	public static Rotation fromDegrees(int degrees) {
		for (Rotation rotation : Rotation.values()) {
			if (rotation.getDegrees() == degrees) {
				return rotation;
			}
		}
		return null;
	}

	public int getDegrees() {
		return value;
	}
}
