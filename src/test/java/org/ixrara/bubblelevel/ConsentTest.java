/*
 * Runs ConsentManager and the level and settings screens against the consent library's
 * ConsentInformation singleton, whose EEA flag a test sets when it needs it. Each test then checks
 * the status stored in SettingsStore, how many times the listener completed and which dialog
 * appeared. idle lets work posted by the consent calls and their callbacks run before each check.
 */
package org.ixrara.bubblelevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The ad consent check, its form, and the settings' GDPR row. */
public class ConsentTest extends AppTest {

    /**
     * Counts listener completions of managers built by consentManager or wired the same way.
     */
    private int completions;

    private ConsentManager consentManager() {
        ConsentManager manager = new ConsentManager(Robolectric.buildActivity(Activity.class).setup().get());
        manager.setListener(() -> completions++);
        return manager;
    }

    private static AlertDialog form() {
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // Fails the test unless the latest alert dialog is still showing.
        assertTrue(form.isShowing());
        return form;
    }

    @Test
    public void aStoredStatusCompletesAtOnceWithoutAsking() {
        settings().setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        // Even inside the EEA a stored status brings no form.
        ConsentInformation.getInstance(app).setRequestLocationInEea(true);
        consentManager().checkConsentStatus();
        assertEquals(1, completions);
        // Idling must bring neither a second completion nor a form.
        idle(1000);
        assertEquals(1, completions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(ConsentStatus.NON_PERSONALIZED, settings().getConsentStatus());
    }

    @Test
    public void outsideTheEeaTheLevelStoresPersonalizedAndSettingsHasNoGdprRow() {
        Robolectric.buildActivity(ActivityBubbleLevel.class).setup();
        // Runs the work the level screen posted while starting, which stores PERSONALIZED outside
        // the EEA.
        idle(0);
        assertEquals(ConsentStatus.PERSONALIZED, settings().getConsentStatus());
        assertFalse(settings().isEea());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ActivitySettings screen = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.gdpr).getVisibility());
    }

    @Test
    public void insideTheEeaTheFormsChoiceIsStoredAndTheGdprRowAsksAgain() {
        ConsentInformation.getInstance(app).setRequestLocationInEea(true);
        Robolectric.buildActivity(ActivityBubbleLevel.class).setup();
        idle(0);
        assertTrue(settings().isEea());
        // The negative button chooses non-personalized ads.
        form().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(ConsentStatus.NON_PERSONALIZED, settings().getConsentStatus());

        ActivitySettings screen = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        View gdpr = screen.findViewById(R.id.gdpr);
        assertEquals(View.VISIBLE, gdpr.getVisibility());
        // Clicking the row shows its progress bar, which hides again once the form is answered.
        gdpr.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progressbar_gdpr).getVisibility());
        idle(0);
        // The positive button chooses personalized ads.
        form().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(ConsentStatus.PERSONALIZED, settings().getConsentStatus());
        assertEquals(View.GONE, screen.findViewById(R.id.progressbar_gdpr).getVisibility());
    }

    @Test
    public void closingTheFormWithoutAChoiceStoresUnknownAndCompletesNothing() {
        // PERSONALIZED is stored first, to show that closing the form overwrites it.
        settings().setConsentStatus(ConsentStatus.PERSONALIZED);
        ConsentInformation.getInstance(app).setRequestLocationInEea(true);
        consentManager().requestConsent();
        idle(0);
        // Cancelling closes the form without a choice: UNKNOWN is stored and the listener is not
        // called.
        form().cancel();
        idle(0);
        assertEquals(ConsentStatus.UNKNOWN, settings().getConsentStatus());
        assertEquals(0, completions);
    }

    /** An activity whose publisher id is empty, so the consent service cannot answer. */
    public static class NoPublisherActivity extends Activity {
        @Override
        public Resources getResources() {
            Resources real = super.getResources();
            // A Resources object built on the real assets, metrics and configuration, so layouts
            // and other lookups still work.
            return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                @Override
                public String getString(int id) {
                    // Only publisher_id is replaced; every other string comes from the real
                    // resources.
                    return id == R.string.publisher_id ? "" : real.getString(id);
                }
            };
        }
    }

    @Test
    public void aFailedUpdateStillCompletesTheCheckAndTheRequest() {
        ConsentManager manager = new ConsentManager(Robolectric.buildActivity(NoPublisherActivity.class).setup().get());
        manager.setListener(() -> completions++);
        manager.checkConsentStatus();
        manager.requestConsent();
        idle(0);
        // One completion from the check and one from the request, with no form shown.
        assertEquals(2, completions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
