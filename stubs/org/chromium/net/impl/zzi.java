// Stand-in for Cronet's obfuscated org.chromium.net.impl.zzi: the Cronet form of a platform
// HttpException, made by org/chromium/net/impl/h0.java.
package org.chromium.net.impl;

import android.net.http.HttpException;

import org.chromium.net.CronetException;

final class zzi extends CronetException {
    zzi(HttpException cause) {
        super(cause.getMessage(), cause);
    }
}
