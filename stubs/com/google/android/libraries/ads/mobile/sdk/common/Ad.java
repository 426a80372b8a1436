// Stand-in for the Next-Gen Google Mobile Ads SDK's common.Ad (not served by this machine's
// registry): the destroy() that SqueezebackAdImpl.kt overrides.
package com.google.android.libraries.ads.mobile.sdk.common;

public interface Ad {
    void destroy();
}
