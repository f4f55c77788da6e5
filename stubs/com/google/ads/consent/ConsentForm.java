// Stand-in for the Consent SDK's ConsentForm: no consent server; load() loads later on the main
// looper and show() shows a plain dialog with the offered choices.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public final class ConsentForm {
    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final boolean personalizedOption;
    private final boolean nonPersonalizedOption;
    private boolean loaded = false;

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener;
        personalizedOption = builder.personalizedOption;
        nonPersonalizedOption = builder.nonPersonalizedOption;
    }

    public static final class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedOption = false;
        private boolean nonPersonalizedOption = false;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }

    /**
     * Loads the form; the listener hears onConsentFormLoaded later on the main looper, or
     * onConsentFormError when the form has no privacy URL.
     */
    public void load() {
        // No request is made, and only a null privacy URL fails; the SDK's form loads its page
        // over the network into a web view and can fail there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (privacyUrl == null) {
                    if (listener != null) {
                        listener.onConsentFormError("No privacy policy URL");
                    }
                    return;
                }
                loaded = true;
                if (listener != null) {
                    listener.onConsentFormLoaded();
                }
            }
        });
    }

    /**
     * Shows the form as a dialog with one button per offered choice. A choice is recorded in
     * ConsentInformation; closing without one reports UNKNOWN.
     * Before a successful load it reports onConsentFormError instead.
     */
    public void show() {
        if (!loaded) {
            if (listener != null) {
                listener.onConsentFormError("Consent form is not loaded");
            }
            return;
        }
        final ConsentStatus[] chosen = {ConsentStatus.UNKNOWN};
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                .setMessage("Consent form (stand-in, no consent server). Privacy policy: "
                        + privacyUrl);
        if (personalizedOption) {
            dialogBuilder.setPositiveButton("Personalized ads", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    chosen[0] = ConsentStatus.PERSONALIZED;
                }
            });
        }
        if (nonPersonalizedOption) {
            dialogBuilder.setNegativeButton("Non-personalized ads", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    chosen[0] = ConsentStatus.NON_PERSONALIZED;
                }
            });
        }
        AlertDialog dialog = dialogBuilder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (chosen[0] != ConsentStatus.UNKNOWN) {
                    ConsentInformation.getInstance(context).setConsentStatus(chosen[0]);
                }
                if (listener != null) {
                    // The second argument is always false here; the SDK's form reports true when
                    // the user picks its ad-free option.
                    listener.onConsentFormClosed(chosen[0], false);
                }
            }
        });
        dialog.show();
        if (listener != null) {
            listener.onConsentFormOpened();
        }
    }
}
