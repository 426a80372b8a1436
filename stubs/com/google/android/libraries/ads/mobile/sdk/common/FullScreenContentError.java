// Stand-in for the Next-Gen Google Mobile Ads SDK's common.FullScreenContentError (not served by
// this machine's registry): the error SqueezebackAdEventCallback.kt receives.
package com.google.android.libraries.ads.mobile.sdk.common;

public final class FullScreenContentError {
    public final String message;

    public FullScreenContentError(String message) {
        this.message = message;
    }
}
