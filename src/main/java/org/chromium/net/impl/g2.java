/*
 * Returns a fresh platform DnsOptions.StaleDnsOptions.Builder on each call to a.
 */
package org.chromium.net.impl;

import android.net.http.DnsOptions;

public abstract class g2 {
    public static DnsOptions.StaleDnsOptions.Builder a() {
        return new DnsOptions.StaleDnsOptions.Builder();
    }
}
