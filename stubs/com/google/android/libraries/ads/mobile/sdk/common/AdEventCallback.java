// Stand-in for the Next-Gen Google Mobile Ads SDK's common.AdEventCallback (not served by this
// machine's registry): the supertype of SqueezebackAdEventCallback.kt.
package com.google.android.libraries.ads.mobile.sdk.common;

public interface AdEventCallback {}
