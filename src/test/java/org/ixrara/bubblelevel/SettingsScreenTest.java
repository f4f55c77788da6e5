/*
 * Opens the settings activity and checks each control against the stored settings and against a
 * level screen built afterwards. Rows locked behind ads show a lock until an ad for that row is
 * watched. The tests step the main looper or idle so ad loading, showing and closing happen in
 * order. Links are checked by the intents they start. A new activity is built for each check, so
 * what one screen stored is read back by the next.
 */
package org.ixrara.bubblelevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen: its switches, its ad-unlocked rows and its links. */
public class SettingsScreenTest extends AppTest {

    private static ActivitySettings settingsScreen() {
        return Robolectric.buildActivity(ActivitySettings.class).setup().get();
    }

    private static int icon(Activity activity, int id) {
        // The drawable resource the icon was created from, which tells the on and off icons apart.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** The clickable row holding the label with exactly this text. */
    private static View row(Activity activity, int textId) {
        String text = activity.getString(textId);
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any text containing the string, ignoring case, so the exact
        // comparison below picks the one label; its parent is the clickable row.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) return (View) view.getParent();
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean keepsScreenOn(Activity level) {
        return (level.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static String levelText(float angle) {
        // A new level activity reads the current settings, so the result shows both how an angle
        // is printed and whether the screen is kept on.
        ActivityBubbleLevel level = Robolectric.buildActivity(ActivityBubbleLevel.class).setup().get();
        return ((BubbleLevelView) level.findViewById(R.id.id_bubble_level)).formatAngle(angle)
                + (keepsScreenOn(level) ? " on" : " off");
    }

    @Test
    public void switchesStoreTheirValueShowItAndRuleTheLevel() {
        // No ads are owed on the measure row, so its switch is shown and can be clicked below.
        settings().setAdsMeasure(0);
        assertEquals("12.3° off", levelText(12.34f));   // tenths on, economic on
        ActivitySettings screen = settingsScreen();
        assertEquals(R.drawable.ic_settings_level_accuracy_on, icon(screen, R.id.iv_accuracy));
        assertEquals(R.drawable.ic_settings_level_sound_off, icon(screen, R.id.iv_audio));
        assertEquals("cm", ((TextView) screen.findViewById(R.id.text_measure)).getText().toString());

        // Each switch toggles once: tenths off, sound on, ruler on, economic off, and centimetres
        // to inches.
        screen.findViewById(R.id.switch_accuracy).performClick();
        screen.findViewById(R.id.switch_sound).performClick();
        screen.findViewById(R.id.switch_level_show_ruler).performClick();
        screen.findViewById(R.id.switch_economic).performClick();
        screen.findViewById(R.id.switch_measurement).performClick();

        assertFalse(settings().isLevelAccurateTenth());
        assertEquals(R.drawable.ic_settings_level_accuracy_off, icon(screen, R.id.iv_accuracy));
        assertTrue(settings().isSound());
        assertEquals(R.drawable.ic_settings_level_sound_on, icon(screen, R.id.iv_audio));
        assertTrue(settings().isLevelShowRuler());
        assertFalse(settings().isCommonEco());
        assertEquals(Unit.INCH, settings().getCommonMeasure());
        assertEquals("inch", ((TextView) screen.findViewById(R.id.text_measure)).getText().toString());

        // The new level now prints whole degrees and keeps the screen on.
        assertEquals("12° on", levelText(12.34f));
    }

    @Test
    public void aWatchedAdUnlocksOnlyItsRowAndAPendingOneShowsProgressUntilShown() {
        settings().setConsentStatus(ConsentStatus.PERSONALIZED);
        ActivitySettings screen = settingsScreen();   // the first ad has loaded meanwhile
        // With ads owed on both rows, each row shows its lock and hides the real control.
        assertEquals(View.VISIBLE, shown(screen, R.id.calibration_ruler_lock));
        assertEquals(View.GONE, shown(screen, R.id.calibration_ruler));
        assertEquals(View.VISIBLE, shown(screen, R.id.measure_lock));
        assertEquals(View.GONE, shown(screen, R.id.measure));

        // Watching and closing the ad unlocks only the ruler calibration row.
        screen.findViewById(R.id.calibration_ruler_lock).performClick();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ad.dismiss();
        // The looper runs until the ad has closed, not on to the next ad's loading.
        for (int task = 0; task < 100 && settings().getAdsCalibrationRuler() > 0; task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(0, settings().getAdsCalibrationRuler());
        assertEquals(View.GONE, shown(screen, R.id.calibration_ruler_lock));
        assertEquals(View.VISIBLE, shown(screen, R.id.calibration_ruler));
        assertEquals(View.VISIBLE, shown(screen, R.id.measure_lock));
        assertEquals(View.GONE, shown(screen, R.id.measure));

        // The next ad has not loaded yet, so the tap shows progress and no new dialog until idle
        // lets the ad load and appear.
        screen.findViewById(R.id.measure_lock).performClick();
        assertEquals(View.VISIBLE, shown(screen, R.id.progressbar_measure));
        assertSame(ad, ShadowDialog.getLatestDialog());
        idle(0);
        Dialog next = ShadowDialog.getLatestDialog();
        assertNotSame(ad, next);
        assertTrue(next.isShowing());
        next.dismiss();
        // Closing it clears the measure count and swaps the lock for the control.
        idle(0);
        assertEquals(0, settings().getAdsMeasure());
        assertEquals(View.GONE, shown(screen, R.id.measure_lock));
        assertEquals(View.VISIBLE, shown(screen, R.id.measure));
    }

    @Test
    public void progressShowsOnlyForThePendingRowAndOtherTapsWait() {
        int[][] rows = {   // tapped first, tapped while it waits, its progress bar, the other's
                {R.id.calibration_ruler_lock, R.id.measure_lock, R.id.progressbar_calibration, R.id.progressbar_measure},
                {R.id.measure_lock, R.id.calibration_ruler_lock, R.id.progressbar_measure, R.id.progressbar_calibration}};
        for (int[] row : rows) {
            ActivitySettings screen = settingsScreen();   // no consent yet: no ad comes
            screen.findViewById(row[0]).performClick();
            // A second tap on the other row while the first waits does not take over: only the
            // first row's progress shows, and both counts stay at 1.
            screen.findViewById(row[1]).performClick();
            idle(1000);
            assertEquals(View.VISIBLE, shown(screen, row[2]));
            assertEquals(View.GONE, shown(screen, row[3]));
        }
        assertEquals(1, settings().getAdsCalibrationRuler());
        assertEquals(1, settings().getAdsMeasure());
    }

    @Test
    public void aTapWaitingForConsentGetsItsAdOnceTheGdprFormIsAnswered() {
        settings().setEea(true);
        ActivitySettings screen = settingsScreen();   // no consent yet: no ad comes
        // Without consent the tap waits and no ad appears.
        screen.findViewById(R.id.measure_lock).performClick();
        idle(1000);
        assertNull(ShadowDialog.getLatestDialog());

        // Answering the GDPR form positively gives consent, and the waiting tap's ad then shows;
        // closing it unlocks the measure row.
        ConsentInformation.getInstance(app).setRequestLocationInEea(true);
        screen.findViewById(R.id.gdpr).performClick();
        idle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ad.dismiss();
        idle(0);
        assertEquals(0, settings().getAdsMeasure());
        assertEquals(View.VISIBLE, shown(screen, R.id.measure));
    }

    @Test
    public void linksStartTheScreenOrIntentTheyName() {
        ActivitySettings screen = settingsScreen();
        ShadowActivity shadow = shadowOf(screen);
        // Each label's row must start the activity paired with it.
        Object[][] screens = {
                {R.string.calibrate_level, ActivityCalibrationLevel.class},
                {R.string.help, ActivityLevelHelp.class},
                {R.string.about, ActivityAbout.class},
                {R.string.translate, ActivityLanguage.class}};
        for (Object[] link : screens) {
            row(screen, (Integer) link[0]).performClick();
            assertEquals(((Class<?>) link[1]).getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }

        // Rate opens the store page with a view intent; share wraps a send intent carrying the web
        // store link in a chooser.
        row(screen, R.string.rate_us).performClick();
        Intent store = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=org.ixrara.bubblelevel", store.getDataString());

        row(screen, R.string.share).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=org.ixrara.bubblelevel",
                send.getStringExtra(Intent.EXTRA_TEXT));
        // The clicks above started no further intent.
        assertNull(shadow.getNextStartedActivity());
    }
}
