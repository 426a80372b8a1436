// Stand-in for the Next-Gen Google Mobile Ads SDK's obfuscated ads_mobile_sdk.y42 (not served by this machine's
// registry): the native ad wrapped for showing.
package ads_mobile_sdk;

import com.google.android.libraries.ads.mobile.sdk.internal.nativead.InternalNativeAd;

public final class y42 {
    final InternalNativeAd a;

    public y42(InternalNativeAd ad) {
        this.a = ad;
    }
}
