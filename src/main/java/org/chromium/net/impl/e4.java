/*
 * Adapts a platform android.net.http UploadDataSink to the org.chromium.net UploadDataSink type.
 * Each read or rewind outcome, whether success or error, is forwarded unchanged to the wrapped
 * sink.
 */
package org.chromium.net.impl;

import org.chromium.net.UploadDataSink;

final class e4 extends UploadDataSink {
    private final android.net.http.UploadDataSink a;

    e4(android.net.http.UploadDataSink delegate) {
        this.a = delegate;
    }

    @Override // org.chromium.net.UploadDataSink
    public final void onReadSucceeded(boolean finalChunk) {
        // finalChunk is passed through as given, since the wrapper keeps no state of its own.
        this.a.onReadSucceeded(finalChunk);
    }

    @Override // org.chromium.net.UploadDataSink
    public final void onRewindError(Exception exception) {
        this.a.onRewindError(exception);
    }

    @Override // org.chromium.net.UploadDataSink
    public final void onReadError(Exception exception) {
        this.a.onReadError(exception);
    }

    @Override // org.chromium.net.UploadDataSink
    public final void onRewindSucceeded() {
        this.a.onRewindSucceeded();
    }
}
