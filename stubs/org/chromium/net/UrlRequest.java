// Stand-in for Cronet's org.chromium.net.UrlRequest: only the nested StatusListener that
// org/chromium/net/impl/g4.java forwards to.
package org.chromium.net;

public abstract class UrlRequest {
    public abstract static class StatusListener {
        public abstract void onStatus(int status);
    }
}
