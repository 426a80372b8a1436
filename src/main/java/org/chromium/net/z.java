package org.chromium.net;

final class z implements Runnable {
    final NetworkChangeNotifierAutoDetect b;

    /**
     * A null detector is rejected at construction, so run() never has to check for it.
     */
    z(NetworkChangeNotifierAutoDetect detector) {
        if (detector != null) {
            this.b = detector;
            return;
        }
        throw new NullPointerException();
    }

    // Swallows one broadcast when flagged, otherwise reports a connection type change.
    @Override
    public final void run() {
        // The flag is cleared before returning, so only the next broadcast is dropped and later
        // ones report again.
        if (this.b.mIgnoreNextBroadcast) {
            this.b.mIgnoreNextBroadcast = false;
            return;
        }
        this.b.connectionTypeChanged();
    }
}
