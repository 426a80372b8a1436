// Stand-in for Cronet's obfuscated org.chromium.net.impl.zzed: a step of the upload that may
// throw, passed by org/chromium/net/impl/d1.java to its owner request s2.
package org.chromium.net.impl;

interface zzed {
    void zza() throws Exception;
}
