// Stand-in for the Next-Gen Google Mobile Ads SDK's obfuscated ads_mobile_sdk.ot3 (not served by this machine's
// registry): the load task of SqueezebackAd.load(request, callback): loads, then tells the
// callback.
package ads_mobile_sdk;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadResult;

public final class ot3 implements Runnable {
    private final h53 loader;
    private final AdLoadCallback<Object> callback;

    @SuppressWarnings("unchecked")
    public ot3(h53 loader, AdLoadCallback<?> callback, Object continuation) {
        this.loader = loader;
        this.callback = (AdLoadCallback<Object>) callback;
    }

    @Override
    public void run() {
        AdLoadResult<Object> result = loader.b();
        if (result.ad != null) {
            callback.onAdLoaded(result.ad);
        } else {
            callback.onAdFailedToLoad(result.error);
        }
    }
}
