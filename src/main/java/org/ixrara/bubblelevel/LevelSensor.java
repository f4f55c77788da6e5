/*
 * Turns accelerometer readings into pitch, roll and tilt angles in degrees, corrects them with
 * calibration offsets kept in SettingsStore, and reports them with the detected side to an
 * OrientationListener. getInstance shares one object; start loads the offsets, registers for
 * sensor events and keeps the listener, and stop unregisters. Each onSensorChanged builds a
 * rotation matrix, remaps it to the display rotation captured at construction, derives the angles
 * and picks the current side. It then records a side offset or a pitch/roll reference if
 * setTargetSide or requestReset flagged one, and otherwise applies the stored offsets.
 */
package org.ixrara.bubblelevel;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;

import java.util.Arrays;
import java.util.List;

public final class LevelSensor implements SensorEventListener {
    private Context appContext;
    private OrientationListener listener;
    private SettingsStore settings;

    private SensorManager sensorManager;
    private Sensor accelerometer;

    /**
     * Read once in the constructor and never updated here, so remapping keeps using the rotation
     * seen when the shared instance was created.
     */
    private int displayRotation;

    /**
     * Null means not checked yet; isSensorAvailable fills it in on its first call.
     */
    private Boolean hasSensor;
    private boolean active = false;

    private float pitchOffset = 0.0f;
    private float rollOffset = 0.0f;

    /**
     * Raw tilt recorded when each side was calibrated; they set the segment bounds used to rescale
     * tilt in onSensorChanged.
     */
    private float bottomOffset = 0.0f;
    private float topOffset = 0.0f;
    private float leftOffset = 0.0f;
    private float rightOffset = 0.0f;

    private Orientation currentSide;
    /**
     * When true and a side has already been chosen, onSensorChanged keeps currentSide instead of
     * recomputing it.
     */
    private boolean useFixedSide;

    /**
     * Set by setTargetSide and requestReset and cleared by the next sensor event, which handles at
     * most one of them, side calibration first.
     */
    private boolean sideSetPending = false;
    private boolean resetPending = false;
    private Orientation targetSide = Orientation.TOP;

    private float minChange = 360;
    private float stableCount = 0;

    private final float[] gravity = new float[] {1,1,1};

    private float pitch;
    private float roll;
    private float tilt;

    private float prevPitch;
    private float prevRoll;
    private float prevTilt;

    /**
     * Element 8 divided by the length of elements 8 and 9, so it stays in [-1, 1] and asin is
     * defined.
     */
    private float normalizedZ;

    /**
     * Allocated once and overwritten on every event.
     */
    private final float[] inclinationMatrix = new float[16];
    private final float[] rotationMatrix = new float[16];
    private final float[] remappedMatrix = new float[16];
    private final float[] orientationAngles = new float[3];

    LockMode orientationMode = LockMode.AUTO;

    private static LevelSensor instance;

    private LevelSensor(Context appContext) {
        // The passed context is also cast to Activity on the next line, so the first getInstance
        // caller must pass an Activity.
        this.appContext = appContext.getApplicationContext();
        Display display = ((Activity)appContext).getWindowManager().getDefaultDisplay();
        this.displayRotation = display.getRotation();
    }

    /**
     * Only the first call's context is used; later contexts are ignored.
     */
    public static LevelSensor getInstance(Context context) {
        if (instance == null) {
            instance = new LevelSensor(context);
        }
        return instance;
    }

    private List<Integer> getSensorTypes() {
        return Arrays.asList(
                Sensor.TYPE_ACCELEROMETER
        );
    }

    public LockMode getOrientationMode() {
        return orientationMode;
    }

    /**
     * Only flags the request; the offset is taken from the tilt of the next sensor event.
     */
    public final void setTargetSide(Orientation value) {
        sideSetPending = true;
        targetSide = value;
    }

    public void setOrientationMode(LockMode value) {
        orientationMode = value;
        if (listener != null) listener.onLockModeChanged(orientationMode);
    }

    /**
     * The result of each registerListener call is ANDed into active, and the listener is kept only
     * when active ends up true. If no accelerometer is listed, nothing is registered and active
     * stays true.
     */
    public void start(OrientationListener listener) {
        settings = SettingsStore.getInstance(this.appContext);
        pitchOffset = settings.getPitch();
        rollOffset = settings.getRoll();

        bottomOffset = settings.getSideOffset(Orientation.BOTTOM);
        topOffset = settings.getSideOffset(Orientation.TOP);
        leftOffset = settings.getSideOffset(Orientation.LEFT);
        rightOffset = settings.getSideOffset(Orientation.RIGHT);

        sensorManager = (SensorManager) this.appContext.getSystemService(Context.SENSOR_SERVICE);
        active = true;
        for (int type: getSensorTypes()) {
            List<Sensor> sensors = sensorManager.getSensorList(type);
            if (sensors.size() > 0) {
                accelerometer = sensors.get(0);
                active = sensorManager.registerListener(
                        this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL) && active;
            }
        }

        if (active) {
            this.listener = listener;
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Returns true only when every type from getSensorTypes has at least one sensor.
     */
    public boolean isSensorAvailable() {
        // The result is computed once and cached.
        if (hasSensor == null && appContext != null) {
            this.sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
            hasSensor = true;
            for (int type: getSensorTypes()) {
                List<Sensor> sensors = sensorManager.getSensorList(type);
                hasSensor = sensors.size() > 0 && hasSensor;
            }
        }
        return hasSensor;
    }

    /**
     * Clears offsets both in memory and in storage; settings is set by start, so start must run
     * first.
     */
    public final void resetOffsets() {
        pitchOffset = 0.0f;
        rollOffset = 0.0f;
        bottomOffset = 0.0f;
        topOffset = 0.0f;
        leftOffset = 0.0f;
        rightOffset = 0.0f;

        settings.setPitch(pitchOffset);
        settings.setRoll(rollOffset);
        settings.setSideOffset(Orientation.BOTTOM, bottomOffset);
        settings.setSideOffset(Orientation.TOP, topOffset);
        settings.setSideOffset(Orientation.LEFT, leftOffset);
        settings.setSideOffset(Orientation.RIGHT, rightOffset);
        if (listener != null) listener.onAvailabilityChanged(true);
    }

    /**
     * The next sensor event stores its raw pitch and roll as the new zero reference.
     */
    public final void requestReset() {
        resetPending = true;
    }

    public void stop() {
        active = false;
        try {
            // Stop receiving sensor updates.
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
        } catch (Exception ignore) {}
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Saved before recomputing so the change check below can compare old and new values.
        prevPitch = pitch;
        prevRoll = roll;
        prevTilt = tilt;

      SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, event.values, gravity);

        // Remaps axes to the screen rotation read at construction.
        switch (displayRotation) {
            case Surface.ROTATION_90:
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y,
                        SensorManager.AXIS_MINUS_X, remappedMatrix);
                break;
            case Surface.ROTATION_180:
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X,
                        SensorManager.AXIS_MINUS_Y, remappedMatrix);
                break;
            case Surface.ROTATION_270:
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y,
                        SensorManager.AXIS_X, remappedMatrix);
                break;
            default:
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X,
                        SensorManager.AXIS_Y, remappedMatrix);
                break;
        }

        SensorManager.getOrientation(remappedMatrix, orientationAngles);

        // Example: elements 8 and 9 of 0.6 and 0.8 give length 1, normalizedZ 0.6 and tilt
        // asin(0.6), about 36.87 degrees. Both zero give tilt 0.
        normalizedZ = (float) Math.sqrt(remappedMatrix[8] * remappedMatrix[8] + remappedMatrix[9] * remappedMatrix[9]);
        normalizedZ = normalizedZ == 0 ? 0 : remappedMatrix[8] / normalizedZ;
        pitch = (float) Math.toDegrees(orientationAngles[1]);
        roll = -(float) Math.toDegrees(orientationAngles[2]);
        tilt = (float) Math.toDegrees(Math.asin(normalizedZ));

        if (prevRoll != roll || prevPitch != pitch || prevTilt != tilt) {
            // Track the smallest observed change between readings
            if (prevPitch != pitch) minChange = Math.min(minChange, Math.abs(pitch - prevPitch));
            if (prevRoll != roll) minChange = Math.min(minChange, Math.abs(roll - prevRoll));
            if (prevTilt != tilt) minChange = Math.min(minChange, Math.abs(tilt - prevTilt));
            // The count stops at 20.
            if (stableCount < 20) {
                ++stableCount;
            }
        }

        // With pitch above 0, tilt is folded into the outer half of the range, e.g. 30 becomes 150
        // and -30 becomes -150, so tilt covers -180 to 180.
        if (pitch > 0) tilt = tilt > 0 ? 180 - tilt : -180 - tilt;

        // PLANE always yields LANDING. VERTICAL, or a device that is not near flat, picks a side
        // by tilt quadrant: 60 gives RIGHT, -100 gives LEFT, 150 gives BOTTOM. Near flat means
        // pitch within ±35 and roll within ±35 or beyond ±145.
        if (!useFixedSide || currentSide == null) {
            if (orientationMode == LockMode.PLANE) {
                currentSide = Orientation.LANDING;
            } else if (orientationMode == LockMode.VERTICAL || !(pitch < 35 && pitch > -35 && (roll > 145 || roll < - 145 || (roll < 35 && roll > -35)))) {
                if (tilt >= -45 && tilt <= 45) currentSide = Orientation.TOP;
                else if (tilt > -135 && tilt <= -45) currentSide = Orientation.LEFT;
                else if (tilt > 45 && tilt <= 135) currentSide = Orientation.RIGHT;
                else currentSide = Orientation.BOTTOM;
            } else currentSide = Orientation.LANDING;
        }

        if (sideSetPending) {
            sideSetPending = false;

            // Stores the tilt shifted so the chosen side reads 0. LEFT adds 90 (-88 stores 2),
            // RIGHT subtracts 90, BOTTOM unfolds then negates (178 becomes 2, then -2). This event
            // reports that shifted tilt with raw pitch and roll.
            switch (targetSide) {
                case TOP:
                    topOffset = tilt;
                    break;

                case LEFT:
                    tilt = tilt + 90;
                    leftOffset = tilt;
                    break;

                case RIGHT:
                    tilt = tilt - 90;
                    rightOffset = tilt;
                    break;

                case BOTTOM:
                    tilt = tilt > 0 ? 180 - tilt : -180 - tilt;
                    tilt = tilt * -1;
                    bottomOffset = tilt;
                    break;

                default:
                    break;
            }

            settings.setSideOffset(targetSide, tilt);

            if (this.listener != null) {
                this.listener.onOrientationChanged(targetSide);
            }
        } else if (resetPending) {
            resetPending = false;

            // This event reports the raw values just stored as the reference.
            rollOffset = roll;
            pitchOffset = pitch;

            settings.setPitch(pitchOffset);
            settings.setRoll(rollOffset);

            if (this.listener != null) {
                this.listener.onRefresh();
            }
        } else {
            // Adjust reference angles
            pitch = pitch - pitchOffset;
            roll = roll - rollOffset;

            // Rescale tilt between the calibrated side offsets
            if (tilt >= topOffset && tilt < rightOffset + 90) {
                tilt = tilt + ((topOffset - rightOffset) * (tilt - topOffset) / (90 - (topOffset - rightOffset)) - topOffset);
            } else if (tilt >= rightOffset + 90) {
                tilt = tilt + ((rightOffset - bottomOffset) * (tilt - 90 - rightOffset) / (90 - (rightOffset - bottomOffset)) - rightOffset);
            } else if (tilt < topOffset && tilt >= leftOffset - 90) {
                tilt = tilt + ((topOffset - leftOffset) * (tilt - topOffset) / (-90 - (topOffset - leftOffset)) - topOffset);
            } else if (tilt < leftOffset - 90) {
                tilt = tilt + ((leftOffset - bottomOffset) * (90 + tilt - leftOffset) / (-90 - (leftOffset - bottomOffset)) - leftOffset);
            }

            // Wraps values past the end back around, for example 190 becomes -170 and -190 becomes
            // 170.
            if (tilt > 180) {
                tilt = (tilt - 180) + -180;
            } else if (tilt < -180) {
                tilt = (tilt + 180) + 180;
            }
        }

        listener.onOrientationUpdate(currentSide, pitch, roll, tilt);
    }
}
