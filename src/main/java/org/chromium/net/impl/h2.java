/*
 * Returns a new platform DnsOptions.Builder each time a is called.
 */
package org.chromium.net.impl;

import android.net.http.DnsOptions;

public abstract class h2 {
    public static DnsOptions.Builder a() {
        return new DnsOptions.Builder();
    }
}
