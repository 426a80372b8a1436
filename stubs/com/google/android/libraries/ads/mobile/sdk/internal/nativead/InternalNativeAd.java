// Stand-in for the Next-Gen Google Mobile Ads SDK's internal.nativead.InternalNativeAd (not served
// by this machine's registry): j(), the event listener SqueezebackAdImpl.kt reads.
package com.google.android.libraries.ads.mobile.sdk.internal.nativead;

import ads_mobile_sdk.io0;

public interface InternalNativeAd {
    io0 j();
}
