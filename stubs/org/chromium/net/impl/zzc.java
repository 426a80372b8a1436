// Stand-in for Cronet's obfuscated org.chromium.net.impl.zzc: the Cronet form of a platform
// CallbackException, made by org/chromium/net/impl/h0.java.
package org.chromium.net.impl;

import android.net.http.CallbackException;

import org.chromium.net.CronetException;

final class zzc extends CronetException {
    zzc(CallbackException cause) {
        super(cause.getMessage(), cause);
    }
}
