/*
 * Drives the level calibration screen with simulated touches and accelerometer readings and checks
 * what ends up in SettingsStore. Other tests start LevelSensor with a listener of their own to
 * check side detection, lock modes, target-side capture and how stored offsets rescale readings.
 * Angles follow AppTest's helpers: upright degrees become the reported tilt, and flat takes roll,
 * then pitch. Screen captures are read back only after a further reading, because the tap itself
 * stores nothing.
 */
package org.ixrara.bubblelevel;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.ixrara.bubblelevel.Orientation.BOTTOM;
import static org.ixrara.bubblelevel.Orientation.LANDING;
import static org.ixrara.bubblelevel.Orientation.LEFT;
import static org.ixrara.bubblelevel.Orientation.RIGHT;
import static org.ixrara.bubblelevel.Orientation.TOP;
import static org.robolectric.Shadows.shadowOf;

/** The level calibration screen and the LevelSensor rules it rests on. */
public class CalibrationScreenTest extends AppTest {

    /** What the sensor last reported to a listener of the test's own. */
    static class Readings implements OrientationListener {
        /**
         * side comes from each update, while changed holds the last side passed to
         * onOrientationChanged.
         */
        Orientation side, changed;
        float pitch, roll, tilt;

        @Override public void onOrientationUpdate(Orientation o, float x, float y, float z) {
            // The three values are kept under the names the assertions use: pitch, roll and tilt.
            side = o; pitch = x; roll = y; tilt = z;
        }
        @Override public void onOrientationChanged(Orientation o) { changed = o; }
        @Override public void onLockModeChanged(LockMode mode) {}
        @Override public void onAvailabilityChanged(boolean available) {}
        @Override public void onRefresh() {}
    }

    private final Readings readings = new Readings();

    private LevelSensor startSensor() {
        // LevelSensor is given a started activity; the instance it returns is one of the
        // singletons AppTest clears after each test.
        LevelSensor sensor = LevelSensor.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        sensor.start(readings);
        return sensor;
    }

    /** A touch at (x, y) of the view, sent through its window as the device would. */
    private static void touch(View view, int action, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // The view's position in the window is added to x and y, so the root view routes the event
        // back to this view.
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
        view.getRootView().dispatchTouchEvent(event);
        // obtain hands out a pooled event, so it is recycled once dispatch is done.
        event.recycle();
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // Down and up with no idle between them, so the looper clock does not move and the press
        // counts as a quick tap.
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    private static void tapCentre(View view) {
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    private View calibrationView() {
        // A fully set-up activity, so the view has been laid out and getWidth and getHeight are
        // not zero.
        return Robolectric.buildActivity(ActivityCalibrationLevel.class).setup().get()
                .findViewById(R.id.calibration_level_view);
    }

    @Test
    public void tapOnTheCentreButtonSavesTheHeldSideOrTheFlatZero() {
        View level = calibrationView();

        upright(-88);           // left side down, 2° short of -90
        tapCentre(level);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        upright(-88);           // the offset comes from the next reading
        // -88 is 2° from LEFT's nominal -90, so LEFT is stored as 2.
        assertEquals(2, settings().getSideOffset(LEFT), 0.01);

        flat(2, 3);
        tapCentre(level);
        flat(2, 3);
        // The flat zero stores pitch 3 and roll 2 as read; TOP's side offset stays at 0.
        assertEquals(3, settings().getPitch(), 0.01);
        assertEquals(2, settings().getRoll(), 0.01);
        assertEquals(0, settings().getSideOffset(TOP), 0);
    }

    @Test
    public void onlyAQuickTapInsideTheButtonCalibrates() {
        View level = calibrationView();
        // The test takes the round button's radius as 100 dp, converted to pixels here.
        float radius = DisplayUtils.dpToPx(app, 100);
        upright(-88);

        // 5 px below the button's lower edge, outside it.
        tap(level, level.getWidth() / 2f, level.getHeight() / 2f + radius + 5);   // beside the button
        touch(level, MotionEvent.ACTION_DOWN, level.getWidth() / 2f, level.getHeight() / 2f);
        idle(600);                                                                 // a press, not a tap
        touch(level, MotionEvent.ACTION_UP, level.getWidth() / 2f, level.getHeight() / 2f);
        upright(-88);
        // Neither the tap outside the button nor the long press stored an offset.
        assertEquals(0, settings().getSideOffset(LEFT), 0);

        tap(level, level.getWidth() / 2f, level.getHeight() / 2f + radius - 5);   // inside its edge
        upright(-88);
        // The tap 5 px inside the edge stores LEFT's offset of 2 after the next reading.
        assertEquals(2, settings().getSideOffset(LEFT), 0.01);
    }

    @Test
    public void menuDefaultClearsEveryOffsetHelpOpensHelpAndExitCloses() {
        // Non-zero values first, so the Default entry has something to clear.
        for (Orientation side : new Orientation[] {TOP, RIGHT, BOTTOM, LEFT}) settings().setSideOffset(side, 2);
        settings().setPitch(3);
        settings().setRoll(-1);
        ActivityCalibrationLevel activity = Robolectric.buildActivity(ActivityCalibrationLevel.class).setup().get();

        // The menu button shows the menu layout, whose rows are then clicked.
        activity.findViewById(R.id.cl_menu).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cl_menu_layout).getVisibility());
        activity.findViewById(R.id.cl_layout_default).performClick();
        for (Orientation side : new Orientation[] {TOP, RIGHT, BOTTOM, LEFT}) {
            assertEquals(side.name(), 0, settings().getSideOffset(side), 0);
        }
        assertEquals(0, settings().getPitch(), 0);
        assertEquals(0, settings().getRoll(), 0);

        activity.findViewById(R.id.cl_layout_help).performClick();
        assertEquals(ActivityCalibrationLevelHelp.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.cl_layout_exit).performClick();
        // Exit finishes the calibration screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autoModeTellsTheSideByTiltAndFlatByPitchAndRoll() {
        startSensor();
        // Upright sides split at ±45° and ±135°: 44 stays TOP, 46 turns RIGHT, 134 is RIGHT and
        // 136 BOTTOM, and -136 is BOTTOM as well, across the ±180 wrap.
        upright(3);    assertEquals(TOP, readings.side);
        upright(44);   assertEquals(TOP, readings.side);
        upright(46);   assertEquals(RIGHT, readings.side);
        upright(134);  assertEquals(RIGHT, readings.side);
        upright(136);  assertEquals(BOTTOM, readings.side);
        upright(-136); assertEquals(BOTTOM, readings.side);
        upright(-134); assertEquals(LEFT, readings.side);
        upright(-46);  assertEquals(LEFT, readings.side);
        upright(-44);  assertEquals(TOP, readings.side);

        // A device lying flat reads LANDING; tilts of 20° each way still count as flat, and so
        // does lying face down at a roll of 170.
        flat(0, 0);    assertEquals(LANDING, readings.side);
        flat(20, -20); assertEquals(LANDING, readings.side);
        flat(170, 0);  assertEquals(LANDING, readings.side);   // face down
        flat(0, -40);  assertEquals(TOP, readings.side);       // too steep to be flat
        // A roll of 40° is too steep to count as flat and reads as RIGHT, like an upright turn to
        // the right.
        flat(40, 0);   assertEquals(RIGHT, readings.side);
    }

    @Test
    public void planeModeIsAlwaysFlatAndVerticalModeNever() {
        LevelSensor sensor = startSensor();
        // PLANE reports LANDING whatever the tilt, even upright at 91°.
        sensor.setOrientationMode(LockMode.PLANE);
        upright(3);  assertEquals(LANDING, readings.side);
        upright(91); assertEquals(LANDING, readings.side);

        // VERTICAL reports TOP even when the device lies flat.
        sensor.setOrientationMode(LockMode.VERTICAL);
        flat(0, 0);  assertEquals(TOP, readings.side);
        flat(0, -10); assertEquals(TOP, readings.side);
    }

    @Test
    public void aTargetSideStoresHowFarItIsFromItsNominalAngle() {
        LevelSensor sensor = startSensor();
        // One reading after setTargetSide stores that side's distance from its nominal angle: 91 -
        // 90 = 1 for RIGHT.
        sensor.setTargetSide(RIGHT);
        upright(91);
        assertEquals(1, settings().getSideOffset(RIGHT), 0.01);
        // The captured side is also passed to onOrientationChanged.
        assertEquals(RIGHT, readings.changed);
        assertEquals(1, readings.tilt, 0.01);               // that reading reports the offset

        sensor.setTargetSide(BOTTOM);
        // BOTTOM's nominal angle is 180 on one side and -180 on the other: 178 - 180 = -2, and
        // -178 - (-180) = 2.
        upright(178);
        assertEquals(-2, settings().getSideOffset(BOTTOM), 0.01);
        // Set again before this second capture.
        sensor.setTargetSide(BOTTOM);
        upright(-178);
        assertEquals(2, settings().getSideOffset(BOTTOM), 0.01);

        sensor.setTargetSide(TOP);
        // TOP's nominal angle is 0, so -1.5 is stored unchanged.
        upright(-1.5);
        assertEquals(-1.5, settings().getSideOffset(TOP), 0.01);
        assertEquals(0, settings().getSideOffset(LEFT), 0);   // the other sides are left alone
    }

    @Test
    public void readingsAtCalibratedOffsetsReadAsTheNominalAngles() {
        // Each stored offset marks where that side reads exactly, so TOP at 3° should read 0 and
        // RIGHT at 91° should read 90.
        settings().setSideOffset(TOP, 3);
        settings().setSideOffset(RIGHT, 1);
        settings().setSideOffset(LEFT, 2);
        settings().setSideOffset(BOTTOM, -2);
        settings().setPitch(3);
        settings().setRoll(2);
        // Started only after the offsets are stored.
        startSensor();

        upright(3);    assertEquals(0, readings.tilt, 0.01);
        upright(91);   assertEquals(90, readings.tilt, 0.01);
        upright(-88);  assertEquals(-90, readings.tilt, 0.01);
        // Compared by absolute value because 180 and -180 stand for the same reading.
        upright(178);  assertEquals(180, Math.abs(readings.tilt), 0.01);
        // 47 lies midway between TOP at 3 and RIGHT at 91, since 3 + 44 = 47 and 47 + 44 = 91.
        upright(47);   assertEquals(45, readings.tilt, 0.01);    // halfway stays halfway
        // Stored pitch 3 and roll 2 are taken away, so flat(2, 3) reads 0 for both.
        flat(2, 3);
        assertEquals(0, readings.pitch, 0.01);
        assertEquals(0, readings.roll, 0.01);
    }

    @Test
    public void aRescaledTiltPastTheBottomWrapsIntoRange() {
        settings().setSideOffset(BOTTOM, 2);   // the bottom reads -178
        startSensor();
        // -179 is 1° past BOTTOM's calibrated -178; shifted by 2 it would be -181, which wraps to
        // 179.
        upright(-179);
        assertEquals(179, readings.tilt, 0.05);
    }

    @Test
    public void theLeftSidesArrowIsCentredOnItsCircle() throws Exception {
        // leftIndicator, centerY and arrowRect are private fields read through drawn; the arrow's
        // rectangle must share the circle's vertical centre within 1 px.
        Object left = drawn(calibrationView(), "leftIndicator");
        assertEquals((float) drawn(left, "centerY"), ((Rect) drawn(left, "arrowRect")).exactCenterY(), 1);
    }
}
