// Stand-in for the Google Mobile Ads SDK's AdListener: no ad server; empty callbacks the app
// overrides.
package com.google.android.gms.ads;

/**
 * Only two callbacks; the SDK's AdListener also offers onAdFailedToLoad, onAdOpened and others.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
