// Stand-in for Cronet's obfuscated org.chromium.net.impl.s2 (the Java fallback URL request):
// the static members that org/chromium/net/impl/d1.java and b1_2.java call, over a small state.
package org.chromium.net.impl;

final class s2 {
    private int status;
    private String url;
    private String pendingRedirectUrl;
    private Throwable error;
    private boolean uploadDone;
    private boolean started;

    s2(String url) {
        this.url = url;
    }

    /** Runs an upload step; a failure of the step fails the request. */
    static void O(s2 request, zzed step) {
        run(request, step);
    }

    /** Runs a user-callback step; a failure of the step fails the request. */
    static void D(s2 request, zzed step) {
        run(request, step);
    }

    private static void run(s2 request, zzed step) {
        try {
            step.zza();
        } catch (Exception e) {
            d(request, e);
        }
    }

    /** The upload body has been written completely. */
    static void f(s2 request) {
        request.uploadDone = true;
    }

    /** Records the request's current status (a UrlRequest.Status value). */
    static void Q(s2 request, int status) {
        request.status = status;
    }

    /** Fails the request; the first error is kept. */
    static void d(s2 request, Throwable error) {
        if (request.error == null) {
            request.error = error;
        }
    }

    /** The redirect target waiting to be followed, or null. */
    static String v(s2 request) {
        return request.pendingRedirectUrl;
    }

    /** Points the request at a new URL; null keeps the current one. */
    static void R(s2 request, String url) {
        if (url != null) {
            request.url = url;
        }
    }

    /** Sets (or with null clears) the redirect target waiting to be followed. */
    static void a(s2 request, String url) {
        request.pendingRedirectUrl = url;
    }

    /** Starts the request again on its current URL. */
    static void g(s2 request) {
        request.started = true;
        request.uploadDone = false;
    }
}
