/*
 * Streams an upload body into an HttpURLConnection as the zzcv subclass that supplies the
 * connection-specific writes. The streaming mode is chosen from the content length, and then zzk
 * connects once and wraps the connection's output stream in a channel. zzb writes each buffer to
 * that channel in full and then flushes. Closing goes through f, which closes the channel at most
 * once, and zzj then notifies the owning s2. Task wrapping and error reporting are handed to
 * static s2 helpers that receive the same owner.
 */
package org.chromium.net.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

final class d1 extends zzcv {
    /**
     * Flipped once the channel has been closed, so f closes it at most once even when it is called
     * repeatedly or from several threads.
     */
    private final AtomicBoolean j = new AtomicBoolean(false);
    private final HttpURLConnection i;
    /**
     * Stays null until zzk connects, and f does nothing while it is null. zzb relies on zzk having
     * already run.
     */
    private WritableByteChannel k;
    final s2 m;
    /**
     * The raw stream behind k, kept so that zzb can flush it after each buffer is written.
     */
    private OutputStream l;

    d1(s2 owner, Executor executor, Executor userExecutor, HttpURLConnection connection, zzey uploadProvider) {
        super(executor, userExecutor, uploadProvider);
        // A null owner is rejected with NullPointerException before any field is assigned.
        if (owner != null) {
            this.m = owner;
            this.i = connection;
            return;
        }
        throw new NullPointerException();
    }

    final void f() throws IOException {
        WritableByteChannel writableByteChannel = this.k;
        // compareAndSet lets only the first caller close the channel. The channel is skipped when
        // zzk never opened it.
        if (writableByteChannel != null && this.j.compareAndSet(false, true)) {
            writableByteChannel.close();
        }
    }

    @Override // org.chromium.net.impl.zzcv
    protected final int zzb(ByteBuffer buffer) throws IOException {
        int totalWritten = 0;
        // One channel write may take only part of the buffer, so the loop runs until nothing
        // remains. For example, a 10000-byte buffer written as 8192 and then 1808 bytes returns
        // 10000.
        while (buffer.hasRemaining()) {
            totalWritten += this.k.write(buffer);
        }
        this.l.flush();
        return totalWritten;
    }

    @Override // org.chromium.net.impl.zzcv
    protected final Runnable zzc(zzed writerTask) {
        s2 owner = this.m;
        return () -> {
            s2.O(owner, writerTask);
        };
    }

    @Override // org.chromium.net.impl.zzcv
    protected final Runnable zzd(zzed writerTask) {
        s2 owner = this.m;
        return () -> {
            s2.D(owner, writerTask);
        };
    }

    @Override // org.chromium.net.impl.zzcv
    protected final void zzj() throws IOException {
        // The channel is closed before s2.f is called with the owner, so an IOException from the
        // close propagates and s2.f never runs.
        f();
        s2.f(this.m);
    }

    @Override // org.chromium.net.impl.zzcv
    protected final void zzk() throws IOException {
        // Returns early once the channel exists, so repeated calls neither reconnect nor reopen
        // the stream.
        if (this.k != null) {
            return;
        }
        // s2.Q is called with 10 before the connect and with 12 after it.
        s2.Q(this.m, 10);
        // This must be set before connect, because HttpURLConnection rejects output changes once
        // the connection is open.
        this.i.setDoOutput(true);
        this.i.connect();
        s2.Q(this.m, 12);
        this.l = this.i.getOutputStream();
        this.k = Channels.newChannel(this.l);
    }

    // Uploads of unknown length fall back to chunked streaming.
    @Override // org.chromium.net.impl.zzcv
    protected final void zzl(long contentLength) {
        // Zero and negative lengths both take the chunked branch with 8192-byte chunks, while for
        // example 5000 sets a fixed length of 5000. This must run before zzk connects, because
        // HttpURLConnection refuses streaming-mode changes after connecting.
        if (contentLength > 0) {
            this.i.setFixedLengthStreamingMode(contentLength);
        } else {
            this.i.setChunkedStreamingMode(8192);
        }
    }

    @Override // org.chromium.net.impl.zzcv
    protected final void zzm(Throwable throwable) {
        s2.d(this.m, throwable);
    }
}
