/*
 * Length units as ints; fromValue returns null for any value other than 0 or 1.
 */
package org.ixrara.bubblelevel;

public enum Unit {
	CM(0),
	INCH(1);

	private int value;

	Unit(int value) {
		this.value = value;
	}

	public static Unit fromValue(int value) {
		for (Unit unit : Unit.values()) {
			if (unit.getValue() == value) {
				return unit;
			}
		}
		return null;
	}

	public int getValue() {
		return value;
	}
}
