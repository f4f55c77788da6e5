/*
 * Checks the language screen's radio list and its help menu through SettingsStore and the app's
 * resources, then the lookups that turn stored codes and numbers back into Language, LockMode,
 * Points, Unit and Rotation values. Choosing a language changes the process default locale, which
 * AppTest puts back after each test.
 */
package org.ixrara.bubblelevel;

import android.content.Intent;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The language screen, Language's codes and the settings' value mappings. */
public class LanguageTest extends AppTest {

    private static ActivityLanguage languageScreen() {
        return Robolectric.buildActivity(ActivityLanguage.class).setup().get();
    }

    private static int checked(ActivityLanguage screen) {
        // The id of the checked radio button in the language group.
        return ((RadioGroup) screen.findViewById(R.id.group_language)).getCheckedRadioButtonId();
    }

    @Test
    public void choosingALanguageStoresAppliesToastsClosesAndIsCheckedOnReturn() {
        ActivityLanguage screen = languageScreen();
        // With nothing stored, the default entry is checked.
        assertEquals(R.id.radioButton_default, checked(screen));

        screen.findViewById(R.id.radioButton_de).performClick();
        assertEquals("de", settings().getLanguage());
        // The choice changes both the default locale and the application's resource configuration.
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // Choosing closes the screen.
        assertTrue(screen.isFinishing());

        ActivityLanguage again = languageScreen();
        assertEquals(R.id.radioButton_de, checked(again));
        // Opening the screen again only shows the stored choice; it does not close.
        assertFalse(again.isFinishing());

        // The help item opens the translation help page as a view intent with the app's own
        // address string.
        shadowOf(again).clickMenuItem(R.id.help_translate);
        Intent page = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(app.getString(R.string.translation_help_url), page.getDataString());
    }

    @Test
    public void everyOneOfThe17EntriesIsStoredUnderItsOwnCodeAndCheckedOnReturn() {
        RadioGroup group = languageScreen().findViewById(R.id.group_language);
        Set<String> codes = new HashSet<>();
        // Every click closes its screen, so a new screen is built for each entry and another one
        // to read the checked id.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {   // "default" last, once another is saved
            int id = group.getChildAt(i).getId();
            languageScreen().findViewById(id).performClick();
            codes.add(settings().getLanguage());
            // The entry's resource name labels a failing assertion.
            assertEquals(app.getResources().getResourceEntryName(id), id, checked(languageScreen()));
        }
        assertEquals(17, group.getChildCount());
        // 17 distinct codes means no two entries are stored under the same code.
        assertEquals(17, codes.size());
    }

    @Test
    public void languageCodesMatchIgnoringCaseAndAnythingElseIsDefault() {
        // Case is ignored but the separator is not: zh_cn matches ZH_CN, while zh-CN falls back to
        // DEFAULT.
        assertEquals(Language.DE, Language.fromCode("DE"));
        assertEquals(Language.ZH_CN, Language.fromCode("zh_cn"));
        assertEquals(Language.DEFAULT, Language.fromCode("zh-CN"));
        assertEquals(Language.DEFAULT, Language.fromCode("xx"));
        // null also falls back to DEFAULT instead of throwing.
        assertEquals(Language.DEFAULT, Language.fromCode(null));
        // Every Language comes back from its own code.
        for (Language language : Language.values()) {
            assertEquals(language, Language.fromCode(language.getCode()));
        }
    }

    @Test
    public void storedValuesMapBackAndUnknownOnesGiveNull() {
        // Each enum maps its own stored value back to itself.
        for (LockMode mode : LockMode.values()) assertEquals(mode, LockMode.fromValue(mode.getValue()));
        for (Points points : Points.values()) assertEquals(points, Points.fromValue(points.getValue()));
        for (Unit unit : Unit.values()) assertEquals(unit, Unit.fromValue(unit.getValue()));
        for (Rotation rotation : Rotation.values()) assertEquals(rotation, Rotation.fromDegrees(rotation.getDegrees()));
        assertEquals(LockMode.PLANE, LockMode.fromValue(2));
        assertEquals(Unit.INCH, Unit.fromValue(1));
        assertEquals(Rotation.LEFT, Rotation.fromDegrees(270));
        // Values outside each enum's set give null rather than a default; 360 is not treated as 0
        // and -90 not as 270.
        assertNull(LockMode.fromValue(3));
        assertNull(Points.fromValue(4));
        assertNull(Unit.fromValue(-1));
        assertNull(Rotation.fromDegrees(-90));
        assertNull(Rotation.fromDegrees(360));
        // With nothing stored, the rotation origin reads RIGHT.
        assertEquals(Rotation.RIGHT, settings().getRotateOrigin());
    }
}
