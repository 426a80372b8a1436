// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdSize (not served by
// this machine's registry); the type MediationSwipeableInterstitialAdConfiguration.kt holds.
package com.google.android.gms.ads;

public final class AdSize {
    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
