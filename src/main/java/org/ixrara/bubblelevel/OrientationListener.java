/*
 * Callbacks a sensor source uses to report orientation, raw angles, lock mode, availability and
 * refresh.
 */
package org.ixrara.bubblelevel;

public interface OrientationListener {
	void onOrientationChanged(Orientation newOrientation);
	void onOrientationUpdate(Orientation orientation, float angleX, float angleY, float angleZ);
	void onLockModeChanged(LockMode lockMode);
	void onAvailabilityChanged(boolean sensorAvailable);
	void onRefresh();
}
