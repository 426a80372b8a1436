/*
 * Adapts an org.chromium.net UrlRequest.StatusListener to the platform StatusListener interface,
 * passing each status code straight to the wrapped listener.
 */
package org.chromium.net.impl;

import org.chromium.net.UrlRequest;

final class g4 implements android.net.http.UrlRequest.StatusListener {
    private final UrlRequest.StatusListener a;

    public g4(UrlRequest.StatusListener delegate) {
        this.a = delegate;
    }

    public final void onStatus(int status) {
        this.a.onStatus(status);
    }
}
