/*
 * Shows the about layout through ActivityLevelHelp's setup, then fills the about text view with
 * the app name followed by the installed version name.
 */
package org.ixrara.bubblelevel;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class ActivityAbout extends ActivityLevelHelp {

    public ActivityAbout() {
        layoutId = R.layout.activity_about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The version stays empty if the package lookup fails, so the text then shows only the
        // name and a trailing space.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignore) {}
        ((TextView) findViewById(R.id.about_text)).setText(getString(R.string.app_name) + " " + version);
    }
}
