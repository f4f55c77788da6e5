/*
 * Forces the app locale to the language stored in settings, or to the system language when the
 * stored value is "default". onCreate resolves the language and applies it to the default Locale
 * and the base context's resources. onConfigurationChanged reapplies it so a system configuration
 * change does not replace it.
 */
package org.ixrara.bubblelevel;

import android.app.Application;
import android.content.res.Configuration;

import java.util.Locale;

public class MainApplication extends Application {

    private String language;
    private Locale locale;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Relies on language having been set in onCreate, which runs before the application
        // receives any configuration change.
        locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // If we have selected custom language we should use that
        language = SettingsStore.getInstance(getApplicationContext()).getLanguage();
        if(language.equals("default")){
            language = getResources().getConfiguration().locale.getLanguage();
        }

        // Apply the chosen language as the app locale
        locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,null);
    }

}
