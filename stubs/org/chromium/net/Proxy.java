// Stand-in for Cronet's org.chromium.net.Proxy: only the nested HttpConnectCallback.Request type
// that org/chromium/net/impl/g_2.java extends.
package org.chromium.net;

public final class Proxy {
    private Proxy() {}

    public abstract static class HttpConnectCallback {
        public abstract static class Request {
            protected Request() {}
        }
    }
}
