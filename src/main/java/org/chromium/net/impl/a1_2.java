/*
 * Adapts a platform android.net.http HeaderBlock to the org.chromium.net
 * UrlResponseInfo.HeaderBlock type. Both the list view and the map view are forwarded straight to
 * the wrapped block, and the wrapper keeps no other state.
 */
package org.chromium.net.impl;

import android.net.http.HeaderBlock;

import java.util.List;
import java.util.Map;

import org.chromium.net.UrlResponseInfo;

final class a1_2 extends UrlResponseInfo.HeaderBlock {
    private final HeaderBlock a;

    a1_2(HeaderBlock delegate) {
        this.a = delegate;
    }

    @Override // org.chromium.net.UrlResponseInfo.HeaderBlock
    public final List getAsList() {
        return this.a.getAsList();
    }

    @Override // org.chromium.net.UrlResponseInfo.HeaderBlock
    public final Map getAsMap() {
        return this.a.getAsMap();
    }
}
