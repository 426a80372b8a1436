// Stand-in for the Next-Gen Google Mobile Ads SDK's obfuscated ads_mobile_sdk.cr (not served by this machine's
// registry): the base class of SqueezebackAdImpl.kt, holding its native ad.
package ads_mobile_sdk;

import com.google.android.libraries.ads.mobile.sdk.internal.nativead.InternalNativeAd;

public class cr {
    protected final InternalNativeAd a;

    public cr(InternalNativeAd ad) {
        this.a = ad;
    }
}
