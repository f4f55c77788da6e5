/*
 * matches tests sensor angles against a 0.2 degree tolerance. TOP needs z near 0 and BOTTOM needs
 * |z| near 180. LEFT and RIGHT share |z| near 90, so matches cannot tell them apart. LANDING needs
 * y near 0 and x near 0 or ±180.
 */
package org.ixrara.bubblelevel;

public enum Orientation {
    LANDING (1, 360),
    TOP (1, 0),
	RIGHT (1, 90),
	BOTTOM (-1, 180),
	LEFT (-1, -90);

	Orientation (int direction, int angle) {

    }

    public boolean matches(float x, float y, float z) {
        switch (this) {
            case LANDING: {
                return (y <= 0.2f && y >= -0.2f && (Math.abs(x) <= 0.2f || Math.abs(x) >= 179.8f));
            }
            case TOP: {
                return (z <= 0.2f && z >= -0.2f);
            }
            case BOTTOM: {
                return (Math.abs(z) <= 180.2f && Math.abs(z) >= 179.8f);
            }
            case LEFT:
            case RIGHT: {
                return (Math.abs(z) <= 90.2f && Math.abs(z) >= 89.8f);
            }
        }
        return false;
    }
}
