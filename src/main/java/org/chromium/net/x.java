/*
 * Wraps a NetworkCapabilities that may be null and answers queries about transports, capabilities
 * and downstream bandwidth.
 */
package org.chromium.net;

import android.net.NetworkCapabilities;

// Without wrapped capabilities, every capability and transport check reports true.
final class x {
    private final NetworkCapabilities a;

    x(NetworkCapabilities capabilities) {
        this.a = capabilities;
    }

    public final boolean c(int transport) {
        NetworkCapabilities nc = this.a;
        return nc == null || nc.hasTransport(transport);
    }

    public final boolean b(int capability) {
        NetworkCapabilities nc = this.a;
        return nc == null || nc.hasCapability(capability);
    }

    public final int a() {
        NetworkCapabilities nc = this.a;
        // Bandwidth has no fallback value, unlike the boolean checks, so a wrapper around null
        // throws UnsupportedOperationException rather than inventing a number.
        if (nc != null) {
            return nc.getLinkDownstreamBandwidthKbps();
        }
        throw new UnsupportedOperationException("getLinkDownstreamBandwidthKbps is unavailable without wrapped NetworkCapabilities");
    }
}
