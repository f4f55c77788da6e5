// Stand-in for the Consent SDK's ConsentInformation: no consent server; it answers on the main
// looper with the status last chosen on a ConsentForm (UNKNOWN before).
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    private static ConsentInformation instance;

    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    private boolean inEea = false;

    private ConsentInformation() {
    }

    /**
     * The context is ignored and one status is held only in memory, so it is UNKNOWN again after a
     * restart; the SDK keeps consent in the app's shared preferences.
     */
    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /**
     * Answers later, on the main looper. Fails when no publisher id is given (null or empty
     * array, or a null or empty id).
     */
    public void requestConsentInfoUpdate(String[] publisherIds,
            final ConsentInfoUpdateListener listener) {
        boolean valid = publisherIds != null && publisherIds.length > 0;
        if (valid) {
            for (String id : publisherIds) {
                if (id == null || id.isEmpty()) {
                    valid = false;
                }
            }
        }
        final boolean ok = valid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (ok) {
                    listener.onConsentInfoUpdated(consentStatus);
                } else {
                    listener.onFailedToUpdateConsentInfo("No publisher id given");
                }
            }
        });
    }

    /**
     * Whether the request comes from the EEA: false unless a test set it.
     */
    public boolean isRequestLocationInEeaOrUnknown() {
        return inEea;
    }

    /**
     * For tests only; nothing in the app calls it.
     */
    public void setRequestLocationInEea(boolean inEea) {
        this.inEea = inEea;
    }

    /**
     * Records a choice made on a ConsentForm.
     */
    void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }
}
