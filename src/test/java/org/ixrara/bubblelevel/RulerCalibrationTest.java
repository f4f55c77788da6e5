/*
 * Drags the ruler calibration view and checks the factor the screen stores once it is paused. 100
 * px of drag changes the factor by 0.07, it stays between 0.3 and 3, and the default menu item
 * resets it to 1.
 */
package org.ixrara.bubblelevel;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The ruler calibration screen's drag, its bounds, and its default. */
public class RulerCalibrationTest extends AppTest {

    /**
     * Built but not set up, so each test can store a starting factor before calling setup.
     */
    private final ActivityController<ActivityCalibrationRuler> screen =
            Robolectric.buildActivity(ActivityCalibrationRuler.class);

    private void drag(float fromY, float toY) {
        View ruler = screen.get().findViewById(R.id.ruler_calibration);
        long down = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] ys = {fromY, toY, toY};
        for (int i = 0; i < 3; i++) {
            // Down, move and up come 10 ms apart at a fixed x, so only the vertical distance
            // counts.
            MotionEvent event = MotionEvent.obtain(down, down + 10 * i, actions[i], 100, ys[i], 0);
            ruler.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The factor the screen keeps once it is left. */
    private float keptFactor() {
        screen.pause().resume();
        return settings().getRulerCalibration();
    }

    @Test
    public void draggingSetsTheFactorKeptOnLeavingAndDefaultResetsIt() {
        screen.setup();
        drag(200, 300);                                 // 100 px down
        // 100 px down adds 0.07; 50 px back up takes off 0.035.
        assertEquals(1.07, keptFactor(), 0.001);
        drag(300, 250);                                 // 50 px back up
        assertEquals(1.035, keptFactor(), 0.001);

        shadowOf(screen.get()).clickMenuItem(R.id.ruler_default);
        assertEquals(1, settings().getRulerCalibration(), 0);
        assertEquals(1, keptFactor(), 0);
    }

    @Test
    public void theFactorStaysWithin03And3() {
        settings().setRulerCalibration(2.9f);
        screen.setup();
        // From 2.9, 300 px down would reach 3.11 but stops at 3; the next 300 px up counts from 3,
        // giving 2.79, and a huge upward drag stops at 0.3.
        drag(100, 400);
        assertEquals(3, keptFactor(), 0.0001);
        drag(400, 100);                                 // back down from the bound, not from beyond it
        assertEquals(3 - 0.21, keptFactor(), 0.001);

        drag(400, -5000);
        assertEquals(0.3, keptFactor(), 0.0001);
    }
}
