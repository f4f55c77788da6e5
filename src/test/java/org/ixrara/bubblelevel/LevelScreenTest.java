/*
 * Drives the level activity end to end the way a user does: sensor readings fed through upright
 * and flat, taps on the level and its buttons, the back key, and the app's own start-up. Each test
 * opens a fresh activity with open and advances the clock with idle so eased values settle before
 * it reads what the view would draw. Expected values come from the shared settings. reopen pauses
 * and resumes the screen so a changed setting is read back in. Started screens and intents are
 * taken from the activity's queue, one per call to started.
 */
package org.ixrara.bubblelevel;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.ixrara.bubblelevel.BubbleLevel.InvertStateButton.ButtonState;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The level screen, driven as a user drives it: sensor readings, taps and back. */
public class LevelScreenTest extends AppTest {
    /**
     * Set by open; every helper below needs open to have run first.
     */
    private ActivityController<ActivityBubbleLevel> controller;
    private ActivityBubbleLevel activity;
    private BubbleLevelView level;

    private void open() {
        controller = Robolectric.buildActivity(ActivityBubbleLevel.class).setup();
        activity = controller.get();
        level = activity.findViewById(R.id.id_bubble_level);
    }

    /** Pauses and resumes the screen, as on return from settings. */
    private void reopen() {
        controller.pause().resume();
    }

    private void tap(int id) {
        tap(activity.findViewById(id));
    }

    /** A press released at once: a tap for the level and the buttons (under 500 ms). */
    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private Object state() throws Exception {
        // The state of the show_state button, which taps on the level move through.
        return drawn(activity.findViewById(R.id.show_state), "state");
    }

    private Intent started() {
        // Each call takes the next started intent off the queue, so it gives null once all have
        // been read.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void startAppliesStoredLanguageAndShowsLevel() throws Exception {
        // The language is written straight into the preferences file before a fresh store and
        // onCreate, so start-up alone must apply it to the default locale and to the
        // configuration.
        app.getSharedPreferences("level_settings", Context.MODE_PRIVATE).edit().putString("lang", "de").commit();
        resetSingletons(); // a fresh SettingsStore, as at a new start
        app.onCreate();
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());

        // The launcher activity is found from the package's launch intent rather than named, so
        // this also checks that launching opens the level.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        for (int id : new int[] {R.id.id_bubble_level, R.id.show_state, R.id.change_mode, R.id.id_settings,
                R.id.id_button_calibration, R.id.pro_version}) {
            assertTrue(launcher.findViewById(id).isShown());
        }
        // With no EEA location requested, start-up ends with personalized consent.
        assertEquals(ConsentStatus.PERSONALIZED, settings().getConsentStatus());
    }

    @Test
    public void uprightShowsInclineColourAndTurnsToSideHeldDown() throws Exception {
        open();
        // Held upright at 0, the foreground uses the centre colour; at 3.46 degrees it switches to
        // the plain vertical colour and the text rounds to 3.5.
        upright(0);
        idle(5000);
        assertEquals(settings().getLevelColorVerticalCenter(), ((Paint) drawn(level, "foregroundPaint")).getColor());

        upright(3.46);
        idle(5000);
        assertEquals("3.5°", drawn(level, "inclineText"));
        assertEquals(settings().getLevelColorVertical(), ((Paint) drawn(level, "foregroundPaint")).getColor());

        // After tenths are switched off, reopen makes the view read the setting, and 3.46 now
        // truncates to 3.
        settings().setLevelAccurateTenth(false);
        reopen();
        idle(100);
        assertEquals("3°", drawn(level, "inclineText"));

        // Past 90 to the left, -100.5 turns the screen to LEFT, drawn at 270 degrees, and the
        // incline is shown from that side: -100.5 plus 90 is -10.5, truncated to -10.
        upright(-100.5);
        idle(5000);
        assertEquals(Orientation.LEFT, level.getCurrentOrientation());
        assertEquals(270f, level.orientationAngle, 0);
        assertEquals("-10°", drawn(level, "inclineText"));

        // A small reading brings it back to TOP at 0 degrees.
        upright(3);
        idle(5000);
        assertEquals(Orientation.TOP, level.getCurrentOrientation());
        assertEquals(0f, level.orientationAngle, 0);

        // The mirror case: 100.5 turns to RIGHT at 90 degrees and shows 10.
        upright(100.5);
        idle(5000);
        assertEquals(Orientation.RIGHT, level.getCurrentOrientation());
        assertEquals(90f, level.orientationAngle, 0);
        assertEquals("10°", drawn(level, "inclineText"));
    }

    @Test
    public void flatShowsPitchRollBubbleAndLevelColours() throws Exception {
        // A stored pitch and roll of 1 act as the zero point, so a reading of 1, 1 centres the
        // bubble and uses the centre background colour.
        settings().setPitch(1);
        settings().setRoll(1);
        open();
        flat(1, 1);
        idle(5000);
        assertEquals(level.centerX, (float) drawn(level, "bubbleX"), 0.5f);
        assertEquals(level.centerY, (float) drawn(level, "bubbleY"), 0.5f);
        assertEquals(settings().getLevelColorLandingCenter(), drawn(level, "currentBackgroundColor"));

        // With that offset, 5, 7 shows 6 on the X text and 4 on the Y text; the bubble moves from
        // the centre by the sine of the other axis's angle, X by sin 4 degrees and Y by sin 6,
        // each scaled by the centre coordinate.
        flat(5, 7);
        idle(5000);
        assertEquals("6.0°", drawn(level, "planeXText"));
        assertEquals("4.0°", drawn(level, "planeYText"));
        double sin4 = Math.sin(Math.toRadians(4)), sin6 = Math.sin(Math.toRadians(6));
        assertEquals(level.centerX * (1 + sin4), (float) drawn(level, "bubbleX"), 0.5f);
        assertEquals(level.centerY * (1 + sin6), (float) drawn(level, "bubbleY"), 0.5f);
        assertEquals(settings().getLevelColorLanding(), drawn(level, "currentBackgroundColor"));
    }

    @Test
    public void tapsCycleInclineAngleLock() throws Exception {
        open();
        // Upright, the first tap on the level starts measuring from the current 10 degrees, so a
        // reading of 15 shows 5.
        upright(10);
        idle(5000);
        assertEquals(ButtonState.NOTHING, state());

        tap(level);
        idle(100);
        assertEquals(ButtonState.ANGLE, state());
        assertEquals("0.0°", drawn(level, "angleText"));
        upright(15);
        idle(5000);
        assertEquals("5.0°", drawn(level, "angleText"));

        // The second tap locks: the angle and incline texts keep 5 and 10 while the reading moves
        // to 30, and a toast announces the lock.
        tap(level);
        assertEquals(ButtonState.LOCK, state());
        assertEquals(app.getString(R.string.lock), ShadowToast.getTextOfLatestToast());
        upright(30);
        idle(5000);
        assertEquals("5.0°", drawn(level, "angleText"));
        assertEquals("10.0°", drawn(level, "inclineText"));

        // The third tap unlocks and returns to NOTHING, and after easing the incline catches up to
        // 30.
        tap(level);
        assertEquals(ButtonState.NOTHING, state());
        assertEquals(app.getString(R.string.unlock), ShadowToast.getTextOfLatestToast());
        idle(5000);
        assertEquals("30.0°", drawn(level, "inclineText"));
    }

    @Test
    public void tapsLockAndUnlockFlatLevel() throws Exception {
        open();
        flat(2, 3);
        idle(5000);
        // Lying flat, the first tap goes straight to LOCK with no angle stage; the X text keeps 3,
        // taken from the second reading value, until the unlocking tap lets it follow to 9.
        tap(level);
        assertEquals(ButtonState.LOCK, state());
        assertEquals(app.getString(R.string.lock), ShadowToast.getTextOfLatestToast());
        flat(8, 9);
        idle(5000);
        assertEquals("3.0°", drawn(level, "planeXText"));

        tap(level);
        assertEquals(ButtonState.NOTHING, state());
        assertEquals(app.getString(R.string.unlock), ShadowToast.getTextOfLatestToast());
        idle(5000);
        assertEquals("9.0°", drawn(level, "planeXText"));
    }

    @Test
    public void modeButtonCyclesStoresAndRulesTheView() throws Exception {
        open();
        View mode = activity.findViewById(R.id.change_mode);
        upright(3);
        idle(100);
        // The mode starts where an upright reading draws VERTICAL; taps cycle VERTICAL, PLANE,
        // AUTO, and under PLANE even an upright reading is drawn as a plane, while AUTO follows
        // the reading again.
        assertEquals("VERTICAL", drawn(level, "viewMode").toString());

        tapMode(mode, LockMode.VERTICAL);
        tapMode(mode, LockMode.PLANE);
        upright(3);
        idle(100);
        assertEquals("PLANE", drawn(level, "viewMode").toString());

        tapMode(mode, LockMode.AUTO);
        upright(3);
        idle(100);
        assertEquals("VERTICAL", drawn(level, "viewMode").toString());
    }

    private void tapMode(View mode, LockMode expected) throws Exception {
        // Each step must agree in both places, the stored setting and the mode the button
        // displays.
        tap(mode);
        idle(300);
        assertEquals(expected, settings().getOrientationMode());
        assertEquals(expected, drawn(mode, "displayedMode"));
    }

    @Test
    public void rulerTicksFollowUnitAndCalibration() {
        // A calibration factor of 1.5 stretches every tick spacing by 1.5.
        settings().setLevelShowRuler(true);
        settings().setRulerCalibration(1.5f);
        open();
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();

        // One millimetre in pixels is xdpi over 25.4 times the factor; tickLines holds four floats
        // per tick, so index 5 is the second tick's y and must equal that spacing.
        float mm = metrics.xdpi / 25.4f * 1.5f;
        assertEquals(mm, level.tickLines[4 + 1], 0.01f);
        // Labels come every 10 mm, the tick count is the screen height over the spacing truncated,
        // and every tenth tick is major and every fifth medium, judged by the end x at offset 2.
        assertEquals(10 * mm, level.labelYs[1] - level.labelYs[0], 0.01f);
        assertEquals((int) (level.screenHeight / mm), level.tickLines.length / 4);
        assertEquals("1", level.scaleLabels[1]);
        assertEquals(level.majorTickLength, level.tickLines[10 * 4 + 2], 1);
        assertEquals(level.mediumTickLength, level.tickLines[5 * 4 + 2], 1);

        // In inches the spacing is an eighth of an inch, labels come every 8 ticks, and the fourth
        // tick, the half inch, is medium.
        settings().setCommonMeasure(Unit.INCH);
        reopen();
        float eighth = metrics.xdpi / 8 * 1.5f;
        assertEquals(eighth, level.tickLines[4 + 1], 0.01f);
        assertEquals(8 * eighth, level.labelYs[1] - level.labelYs[0], 0.01f);
        assertEquals(level.mediumTickLength, level.tickLines[4 * 4 + 2], 1);
    }

    @Test
    public void calibrationShowsAdFirstAtMostEvery30s() {
        open();
        idle(1); // onCreate counts the last ad as 30 s ago; more than that is needed
        // The first tap shows the ad and starts nothing; calibration starts only once the ad has
        // been dismissed.
        tap(R.id.id_button_calibration);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertNull(started());
        ad.dismiss();
        idle(1);
        assertEquals(ActivityCalibrationLevel.class.getName(), started().getComponent().getClassName());

        // One second later no ad is due, so the tap starts calibration directly and the dialog
        // count stays at 1.
        idle(1000);
        tap(R.id.id_button_calibration);
        assertEquals(ActivityCalibrationLevel.class.getName(), started().getComponent().getClassName());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // After 30 more seconds an ad is due again and holds back the start.
        idle(30000);
        tap(R.id.id_button_calibration);
        assertNull(started());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void calibrationWithoutConsentOpensAtOnce() {
        // Requesting an EEA location leaves consent unknown, and with no consent the calibration
        // opens with no ad dialog.
        ConsentInformation.getInstance(app).setRequestLocationInEea(true);
        open();
        idle(1000);
        assertEquals(ConsentStatus.UNKNOWN, settings().getConsentStatus());
        int dialogs = ShadowDialog.getShownDialogs().size();
        tap(R.id.id_button_calibration);
        assertEquals(ActivityCalibrationLevel.class.getName(), started().getComponent().getClassName());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void proButtonTriesStoreThenBrowserThenToasts() {
        // checkActivities makes starting an intent with no matching activity fail, which leads to
        // the toast when neither a store nor a browser is installed.
        shadowOf(app).checkActivities(true);
        open();
        tap(R.id.pro_version);
        assertEquals("Could not open Android market, please install the market app.", ShadowToast.getTextOfLatestToast());

        // With only a browser the web address is used; once a handler for the market scheme
        // exists, it is preferred.
        handle("browser", "https");
        tap(R.id.pro_version);
        assertEquals("https://play.google.com/store/apps/details?id=org.ixrara.bubblelevelpro",
                started().getDataString());

        handle("store", "market");
        tap(R.id.pro_version);
        assertEquals("market://details?id=org.ixrara.bubblelevelpro", started().getDataString());
    }

    /** Installs an app whose activity views URIs of the scheme. */
    private void handle(String name, String scheme) {
        // A made-up package and activity; only its intent filter for the scheme matters.
        ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".View");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void backAsksForRatingOnceAndRateOpensStore() {
        open();
        // The first back shows the rate dialog instead of finishing; its rate button opens the
        // store page and closes the dialog.
        activity.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertFalse(activity.isFinishing());
        rate.findViewById(R.id.rate).performClick();
        assertEquals("market://details?id=org.ixrara.bubblelevel", started().getDataString());
        assertFalse(rate.isShowing());

        // The second back asks no more and finishes.
        activity.onBackPressed();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notNowClosesTheLevel() {
        open();
        activity.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        // The not-now button closes the dialog, starts nothing and finishes the level.
        rate.findViewById(R.id.hate).performClick();
        assertFalse(rate.isShowing());
        assertNull(started());
        assertTrue(activity.isFinishing());
    }
}
