// Stand-in for the Next-Gen Google Mobile Ads SDK's obfuscated ads_mobile_sdk.rt3 (not served by this machine's
// registry): what runs once the squeezeback ad is destroyed: it lets go of the native ad.
package ads_mobile_sdk;

import com.google.android.libraries.ads.mobile.sdk.internal.nativead.InternalNativeAd;

public final class rt3 implements Runnable {
    private InternalNativeAd ad;

    public rt3(InternalNativeAd ad) {
        this.ad = ad;
    }

    @Override
    public void run() {
        ad = null;
    }
}
