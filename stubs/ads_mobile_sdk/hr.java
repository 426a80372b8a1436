// Stand-in for the Next-Gen Google Mobile Ads SDK's obfuscated ads_mobile_sdk.hr (not served by this machine's
// registry): b() runs a wrapped load block for the given loader and returns its result.
package ads_mobile_sdk;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadResult;

public final class hr {
    private hr() {}

    public static <T> AdLoadResult<T> b(Object context, gr block) {
        return block.a.a();
    }
}
