// Stand-in for the Next-Gen Google Mobile Ads SDK's obfuscated ads_mobile_sdk.nt3 (not served by this machine's
// registry): the load block of the suspending SqueezebackAd.load(request).
package ads_mobile_sdk;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadResult;

public final class nt3 {
    private final h53 loader;

    public nt3(h53 loader) {
        this.loader = loader;
    }

    <T> AdLoadResult<T> a() {
        return loader.b();
    }
}
