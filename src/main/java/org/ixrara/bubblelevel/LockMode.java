/*
 * Sensor lock modes with fixed int values 0 to 2; fromValue returns null for any other int, such
 * as 3.
 */
package org.ixrara.bubblelevel;

public enum LockMode {
    AUTO(0),
    VERTICAL(1),
    PLANE(2);

    private int value;

    LockMode(int value) {
        this.value = value;
    }

    public static LockMode fromValue(int value) {
        for (LockMode lockMode : LockMode.values()) {
            if (lockMode.getValue() == value) {
                return lockMode;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
