// Stand-in for the Next-Gen Google Mobile Ads SDK's obfuscated ads_mobile_sdk.h53 (not served by this machine's
// registry): the loader of one request. s supplies its squeezeback manager (pu3). This stand-in
// has no ad to serve, ever: every load ends in "no fill".
package ads_mobile_sdk;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadResult;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;

import java.util.function.Supplier;

public final class h53 {
    final AdRequest a;
    private final pu3 manager = new pu3();
    public final Supplier<Object> s = () -> manager;

    h53(AdRequest request) {
        this.a = request;
    }

    /** Loads the ad: none is available. */
    <T> AdLoadResult<T> b() {
        return new AdLoadResult<>(null, "No fill for ad unit " + a.adUnitId);
    }
}
