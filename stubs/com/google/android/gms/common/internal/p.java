// Stand-in for Play services' null-check helper (obfuscated name p) that
// com.google.firebase.components calls.
package com.google.android.gms.common.internal;

public final class p {
    private p() {
    }

    /**
     * Throws NullPointerException for null, returns the reference otherwise.
     */
    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
