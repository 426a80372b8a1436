// Stand-in for Cronet's obfuscated org.chromium.net.impl.x: the task type that
// org/chromium/net/impl/h0.java runs.
package org.chromium.net.impl;

interface x {
    Object zza() throws Exception;
}
