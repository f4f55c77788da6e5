/*
 * Counts down a stored rating counter on each showRateDialogIfNeeded call and shows a rating
 * dialog once it reaches 1. The rate button opens the app's store page through openMarketPage,
 * which tries the market: scheme, then the web store page, then shows a toast.
 */
package org.ixrara.bubblelevel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class RateDialog {

  public static void openMarketPage (Activity activity) {
    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
    marketIntent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
    if (!startMarketIntent(activity, marketIntent)) {
      marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
      if (!startMarketIntent(activity, marketIntent))
        Toast.makeText(activity.getApplicationContext(), "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Returns false only when no activity can handle the intent; other exceptions propagate.
   */
  private static boolean startMarketIntent (Activity activity, Intent marketIntent) {
    try {
      activity.startActivity(marketIntent);
      return true;
    } catch (ActivityNotFoundException ignore) {}
    return false;
  }

  public static boolean showRateDialogIfNeeded(final Activity activity) {
    SettingsStore settings = SettingsStore.getInstance(activity);

    boolean result = false;
    int rate = settings.getRate();

    // With the default of 1, the first call shows the dialog and stores 0, and values of 0 or
    // below never show it again. A stored 3 goes to 2, then 1, and the third call shows it.
    if (rate > 1) {
      settings.setRate(rate - 1);
    } else if (rate == 1) {
      settings.setRate(rate - 1);

      final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      LayoutInflater inflater = activity.getLayoutInflater();
      final View view = inflater.inflate(R.layout.rate_dialog, null);
      builder.setView(view);

      TextView mainText = view.findViewById(R.id.main_text);
      mainText.setText(Html.fromHtml(activity.getString(R.string.rate_main_text)));

      final AlertDialog dialog = builder.create();

      dialog.show();

      view.findViewById(R.id.rate).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          RateDialog.openMarketPage(activity);
          dialog.dismiss();
        }
      });

      view.findViewById(R.id.hate).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
          // Declining closes the dialog and also finishes the calling activity.
          activity.finish();
        }
      });

      // True only on the call that showed the dialog.
      result = true;
    }
    return result;
  }

}
