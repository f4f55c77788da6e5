/*
 * Four point counts stored as ints 0 to 3, one less than the count; fromValue returns null for any
 * other int.
 */
package org.ixrara.bubblelevel;

public enum Points {
    ONEPOINT(0),
    TWOPOINT(1),
    THREEPOINT(2),
    FOURPOINT(3);

private int value;

Points(int value) {
        this.value = value;
        }

public static Points fromValue(int value) {
        for (Points points : Points.values()) {
        if (points.getValue() == value) {
        return points;
        }
        }
        return null;
        }

public int getValue() {
        return value;
        }
}
