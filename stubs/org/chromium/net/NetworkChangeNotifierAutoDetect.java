// Stand-in for Cronet's org.chromium.net.NetworkChangeNotifierAutoDetect: the flag and the
// method that org/chromium/net/z.java (its broadcast Runnable) reads, writes and calls.
package org.chromium.net;

public class NetworkChangeNotifierAutoDetect {
    /** Set when the next connectivity broadcast is only the sticky one sent on registration. */
    boolean mIgnoreNextBroadcast;
    private final Runnable observer;

    public NetworkChangeNotifierAutoDetect(Runnable observer) {
        this.observer = observer;
    }

    /** Tells the observer that the connection type may have changed. */
    void connectionTypeChanged() {
        observer.run();
    }
}
