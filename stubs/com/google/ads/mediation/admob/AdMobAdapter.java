// Stand-in for the AdMob mediation adapter class: only its class literal is used, as the key of
// network extras in AdRequest.Builder.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
