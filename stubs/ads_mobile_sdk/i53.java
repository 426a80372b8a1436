// Stand-in for the Next-Gen Google Mobile Ads SDK's obfuscated ads_mobile_sdk.i53 (not served by this machine's
// registry): makes the loader (h53) for a squeezeback request.
package ads_mobile_sdk;

import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;

public final class i53 {
    i53() {}

    public h53 a(AdRequest request) {
        return new h53(request);
    }
}
