/*
 * Static helpers that take a Context or Activity and keep no state. Sizes are converted through
 * the context's display metrics, and activities are started with chosen animations, a browser page
 * or a share chooser.
 */
package org.ixrara.bubblelevel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Unit conversions and the screen changes shared by the views and activities.
 */
public class DisplayUtils {

    public static float dpToPx(Context context, float dp) {
        // With a density factor of 2, 100 dp gives 200 px; sp also follows the user's font size
        // setting.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width and height in pixels, read from the same display metrics as the conversions above.
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static void startActivityWithTransition(Activity activity, Class<?> activityClass, int enterAnim, int exitAnim) {
        activity.startActivity(new Intent(activity, activityClass));
        // overridePendingTransition must follow startActivity to apply to that start.
        activity.overridePendingTransition(enterAnim, exitAnim);
    }

    public static void openTranslationHelp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.translation_help_url)));
        try {
            // When no app can open the page, the exception is swallowed and nothing happens.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignore) {}
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        // The chooser lets the user pick the target app; the shared text is a store address built
        // from the package name.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_title)));
    }
}
