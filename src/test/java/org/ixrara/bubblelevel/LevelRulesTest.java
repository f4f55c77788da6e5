/*
 * Checks the rules behind the level screen on views and classes built directly, without driving an
 * activity. It covers when an eased angle turns the level to another side, how angles are printed,
 * how colours step toward a target, how icon buttons size their bitmaps, when the rate dialog
 * comes up, and how close a reading must be to match an orientation. Each test builds its own
 * objects from the app and settings that AppTest provides. Any settings change is made before
 * building the view that should see it.
 */
package org.ixrara.bubblelevel;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;

import org.ixrara.bubblelevel.BubbleLevel.InvertButton;
import org.ixrara.bubblelevel.BubbleLevel.InvertModeButton;
import org.ixrara.bubblelevel.BubbleLevel.InvertStateButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the level screen rests on. */
public class LevelRulesTest extends AppTest {

    /** Feeds one eased angle to a view turned to the given side; returns whether the side changed. */
    private static boolean update(LevelView view, Orientation side, float angle) {
        // The side is set first because updateAngle judges the angle against whatever side the
        // view is on; the result is read back through getCurrentOrientation and angle.
        view.setCurrentOrientation(side);
        return view.updateAngle(angle);
    }

    @Test
    public void updateAngleTurnsOnlyPast90FromTheSide() {
        LevelView view = new LevelView(app);

        // On TOP exactly 90 keeps the side and stores 90 as is; just past it, 90.5 turns to RIGHT
        // and -90.5 to LEFT.
        assertFalse(update(view, Orientation.TOP, 90));
        assertEquals(Orientation.TOP, view.getCurrentOrientation());
        assertEquals(90, view.angle, 0);
        assertTrue(update(view, Orientation.TOP, 90.5f));
        assertEquals(Orientation.RIGHT, view.getCurrentOrientation());
        assertTrue(update(view, Orientation.TOP, -90.5f));
        assertEquals(Orientation.LEFT, view.getCurrentOrientation());

        // On RIGHT the stored angle is offset by 90, so 100 becomes 10; anything below 0, such as
        // -1, turns back to TOP, and -179 goes on to BOTTOM.
        assertFalse(update(view, Orientation.RIGHT, 100));
        assertEquals(10, view.angle, 0);
        assertFalse(update(view, Orientation.RIGHT, 0));
        assertTrue(update(view, Orientation.RIGHT, -1));
        assertEquals(Orientation.TOP, view.getCurrentOrientation());
        assertTrue(update(view, Orientation.RIGHT, -179));
        assertEquals(Orientation.BOTTOM, view.getCurrentOrientation());

        // LEFT mirrors RIGHT: -100 is stored as -10, and 1 or 179 turn to TOP or BOTTOM.
        assertFalse(update(view, Orientation.LEFT, -100));
        assertEquals(-10, view.angle, 0);
        assertFalse(update(view, Orientation.LEFT, 0));
        assertTrue(update(view, Orientation.LEFT, 1));
        assertEquals(Orientation.TOP, view.getCurrentOrientation());
        assertTrue(update(view, Orientation.LEFT, 179));
        assertEquals(Orientation.BOTTOM, view.getCurrentOrientation());

        // On BOTTOM the angle is measured from 180 with its sign flipped, so 170 gives -10 and
        // -170 gives 10; 90 still holds, while 89 and -89 turn to RIGHT and LEFT.
        assertFalse(update(view, Orientation.BOTTOM, 170));
        assertEquals(-10, view.angle, 0);
        assertFalse(update(view, Orientation.BOTTOM, -170));
        assertEquals(10, view.angle, 0);
        assertFalse(update(view, Orientation.BOTTOM, 90));
        assertTrue(update(view, Orientation.BOTTOM, 89));
        assertEquals(Orientation.RIGHT, view.getCurrentOrientation());
        assertTrue(update(view, Orientation.BOTTOM, -89));
        assertEquals(Orientation.LEFT, view.getCurrentOrientation());
    }

    @Test
    public void formatAngleShowsTenthsOrTruncatedDegrees() {
        // With tenths on, 12.94 prints to one decimal as 12.9, and a small negative angle keeps
        // its sign.
        assertEquals("12.9°", new LevelView(app).formatAngle(12.94f));
        assertEquals("-0.7°", new LevelView(app).formatAngle(-0.7f));

        settings().setLevelAccurateTenth(false);
        LevelView whole = new LevelView(app);
        // With tenths off, a view built afterwards truncates toward zero: 12.9 gives 12, -3.5
        // gives -3, and -0.7 gives 0 with no minus sign.
        assertEquals("12°", whole.formatAngle(12.9f));
        assertEquals("0°", whole.formatAngle(-0.7f));
        assertEquals("-3°", whole.formatAngle(-3.5f));
    }

    @Test
    public void coloursStepByTheFractionAtLeastOneAndStopWhenEqual() {
        LevelView view = new LevelView(app);
        // A quarter of the way from red 100 to 200 gives 125; blue, going from 50 toward 49, would
        // move only 0.25 but still moves one full step to 49.
        assertEquals(Color.argb(255, 125, 7, 49),
                (int) view.blendColor(0.25f, Color.argb(255, 100, 7, 50), Color.argb(255, 200, 7, 49)));
        // A tenth of the gap of 27 truncates from 2.7 to 2, signed toward the first argument; a
        // step too small to count is raised to 1, and equal values give 0, which is where stepping
        // stops.
        assertEquals(-2, view.stepToward(0, 27, 0.1f));
        assertEquals(1, view.stepToward(1, 0, 0.001f));
        assertEquals(0, view.stepToward(5, 5, 0.5f));
        // Even a zero fraction moves one unit, so black toward red reaches red 1 rather than
        // staying black.
        assertEquals(Color.rgb(1, 0, 0), (int) view.blendColor(0, Color.BLACK, Color.RED));
    }

    /**
     * Native graphics mode is needed so decoded bitmaps have real pixel sizes.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void iconButtonsBuiltInCodeHaveNoIconAndAnyIconIsScaledTo48dp() throws Exception {
        // Buttons built from code alone, with no attribute set, leave every icon bitmap null.
        assertNull(drawn(new InvertButton(app), "bitmap"));
        assertNull(drawn(new InvertModeButton(app), "autoBitmap"));
        assertNull(drawn(new InvertStateButton(app), "angleBitmap"));

        // The resources are wrapped so that any raw resource opens one small platform drawable,
        // giving a known 15 by 11 source whatever icon the attributes name.
        Resources real = app.getResources();
        Resources wide = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id, TypedValue value) {   // every icon: 15 x 11 px
                return super.openRawResource(android.R.drawable.arrow_down_float, value);
            }
        };
        Context wideIcons = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return wide;
            }
        };
        AttributeSet icons = Robolectric.buildAttributeSet().addAttribute(R.attr.exIcon1, "@drawable/ic_level_pro")
                .addAttribute(R.attr.exIcon2, "@drawable/ic_level_pro").addAttribute(R.attr.exIcon3, "@drawable/ic_level_pro").build();
        // Each button's icon must come out square at 48 dp, although the source is wider than it
        // is tall.
        int size = (int) DisplayUtils.dpToPx(app, 48);
        for (Object[] icon : new Object[][] {{new InvertButton(wideIcons, icons), "bitmap"},
                {new InvertModeButton(wideIcons, icons), "planeBitmap"}, {new InvertStateButton(wideIcons, icons), "lockBitmap"}}) {
            Bitmap bitmap = (Bitmap) drawn(icon[0], (String) icon[1]);
            assertEquals(size, bitmap.getWidth());
            assertEquals(size, bitmap.getHeight());
        }
    }

    @Test
    public void rateDialogCountsDownThenShowsOnce() {
        ActivityBubbleLevel activity = Robolectric.buildActivity(ActivityBubbleLevel.class).setup().get();
        // The counter starts at 3: the first two calls only decrement it and show nothing, the
        // third shows the dialog and leaves 0, and at 0 no later call shows it again.
        settings().setRate(3);
        assertFalse(RateDialog.showRateDialogIfNeeded(activity));
        assertEquals(2, settings().getRate());
        assertFalse(RateDialog.showRateDialogIfNeeded(activity));
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        assertTrue(RateDialog.showRateDialogIfNeeded(activity));
        assertEquals(0, settings().getRate());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        assertFalse(RateDialog.showRateDialogIfNeeded(activity));
        assertEquals(0, settings().getRate());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void orientationMatchesWithinTolerance() {
        // Vertical sides compare only the third argument, within about 0.2 degrees of their own
        // angle: TOP takes 0.2 but not -0.21, BOTTOM takes -179.9 but not 179.7, and LEFT sits at
        // -90.
        assertTrue(Orientation.TOP.matches(0, 0, 0.2f));
        assertFalse(Orientation.TOP.matches(0, 0, -0.21f));
        assertTrue(Orientation.BOTTOM.matches(0, 0, -179.9f));
        assertFalse(Orientation.BOTTOM.matches(0, 0, 179.7f));
        assertTrue(Orientation.RIGHT.matches(0, 0, 89.8f));
        assertTrue(Orientation.LEFT.matches(0, 0, -90.2f));
        assertFalse(Orientation.LEFT.matches(0, 0, -89.7f));

        // LANDING compares the first two arguments: the first may be near 0 or near either 180,
        // the second must be near 0, and an offset of 1 or 0.3 is too far.
        assertTrue(Orientation.LANDING.matches(0.2f, -0.2f, 0));
        assertTrue(Orientation.LANDING.matches(-179.9f, 0, 0));
        assertTrue(Orientation.LANDING.matches(179.8f, 0.1f, 0));
        assertFalse(Orientation.LANDING.matches(1, 0, 0));
        assertFalse(Orientation.LANDING.matches(0, 0.3f, 0));
    }
}
