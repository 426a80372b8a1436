// Stand-in for Cronet's obfuscated org.chromium.net.impl.zzk: the Cronet form of a platform
// QuicException, made by org/chromium/net/impl/h0.java.
package org.chromium.net.impl;

import android.net.http.QuicException;

import org.chromium.net.CronetException;

final class zzk extends CronetException {
    zzk(QuicException cause) {
        super(cause.getMessage(), cause);
    }
}
