// Stand-in for Cronet's obfuscated org.chromium.net.impl.zzcv, the upload sink base class that
// org/chromium/net/impl/d1.java extends: its constructor and the seven steps d1 implements.
package org.chromium.net.impl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

abstract class zzcv {
    final Executor a;
    final Executor b;
    final zzey c;

    zzcv(Executor executor, Executor userExecutor, zzey uploadProvider) {
        this.a = executor;
        this.b = userExecutor;
        this.c = uploadProvider;
    }

    /** Writes the buffer out; returns the number of bytes written. */
    protected abstract int zzb(ByteBuffer buffer) throws IOException;

    /** A Runnable that runs the given step for the owner request. */
    protected abstract Runnable zzc(zzed step);

    /** A Runnable that runs the given step for the owner request, as a user callback. */
    protected abstract Runnable zzd(zzed step);

    /** Called once the whole body has been written. */
    protected abstract void zzj() throws IOException;

    /** Opens the connection for writing. */
    protected abstract void zzk() throws IOException;

    /** Tells the connection the body length (0 or less when unknown). */
    protected abstract void zzl(long contentLength);

    /** Reports a failure of the upload. */
    protected abstract void zzm(Throwable throwable);
}
