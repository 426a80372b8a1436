// Stand-in for Cronet's obfuscated org.chromium.net.impl.zzey: the upload data provider handed
// to zzcv by org/chromium/net/impl/d1.java. Holds the bytes to upload.
package org.chromium.net.impl;

final class zzey {
    final byte[] a;

    zzey(byte[] data) {
        this.a = data;
    }
}
