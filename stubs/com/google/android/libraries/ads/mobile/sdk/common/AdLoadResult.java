// Stand-in for the Next-Gen Google Mobile Ads SDK's common.AdLoadResult (not served by this
// machine's registry): the outcome of SqueezebackAd.load: the ad, or the reason there is none.
package com.google.android.libraries.ads.mobile.sdk.common;

public final class AdLoadResult<T> {
    public final T ad;
    public final String error;

    public AdLoadResult(T ad, String error) {
        this.ad = ad;
        this.error = error;
    }
}
