// Stand-in for Cronet's org.chromium.net.UploadDataSink: the four callbacks
// org/chromium/net/impl/e4.java overrides.
package org.chromium.net;

public abstract class UploadDataSink {
    public abstract void onReadSucceeded(boolean finalChunk);

    public abstract void onReadError(Exception exception);

    public abstract void onRewindSucceeded();

    public abstract void onRewindError(Exception exception);
}
