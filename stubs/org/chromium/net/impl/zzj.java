// Stand-in for Cronet's obfuscated org.chromium.net.impl.zzj: the Cronet form of a platform
// NetworkException, made by org/chromium/net/impl/h0.java.
package org.chromium.net.impl;

import android.net.http.NetworkException;

import org.chromium.net.CronetException;

final class zzj extends CronetException {
    /** Whether the request may be retried at once (true also when the platform says so). */
    final boolean a;

    zzj(NetworkException cause, boolean immediatelyRetryable) {
        super(cause.getMessage(), cause);
        this.a = immediatelyRetryable || cause.isImmediatelyRetryable();
    }
}
