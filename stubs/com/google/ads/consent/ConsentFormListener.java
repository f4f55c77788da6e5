// Stand-in for the Consent SDK's ConsentFormListener: no consent server; empty callbacks the app
// overrides.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    /**
     * The form has loaded.
     */
    public void a() {
    }

    /**
     * The form has opened.
     */
    public void b() {
    }

    public void onConsentFormError(String reason) {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }
}
