// Stand-in for the Next-Gen Google Mobile Ads SDK's common.AdLoadCallback (not served by this
// machine's registry): where SqueezebackAd.load(request, callback) delivers its outcome.
package com.google.android.libraries.ads.mobile.sdk.common;

public interface AdLoadCallback<T> {
    default void onAdLoaded(T ad) {}

    default void onAdFailedToLoad(String error) {}
}
