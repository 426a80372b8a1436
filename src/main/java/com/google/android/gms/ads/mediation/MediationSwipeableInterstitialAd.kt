/*
 * Declares a mediated swipeable interstitial ad that exposes one View.
 */
package com.google.android.gms.ads.mediation

import android.view.View

interface MediationSwipeableInterstitialAd {
    val view: View
}
