/*
 * Runs a task's zza and translates platform android.net.http exceptions into their
 * org.chromium.net counterparts. On success, a returns the task's result. A platform
 * inline-execution exception is replaced by the Chromium type, and any other platform
 * HttpException is converted by b. Everything else is rethrown unchanged through sneakyThrow, so
 * checked exceptions escape without being declared.
 */
package org.chromium.net.impl;

import android.net.http.CallbackException;
import android.net.http.HttpException;
import android.net.http.InlineExecutionProhibitedException;
import android.net.http.NetworkException;
import android.net.http.QuicException;

import org.chromium.net.CronetException;

abstract class h0 {
    public static Object a(x task, Class exceptionType) {
        try {
            return task.zza();
        } catch (Exception e) {
            if (e instanceof InlineExecutionProhibitedException) {
                // The Chromium exception takes the platform one as its cause, so the original
                // stack trace stays reachable.
                org.chromium.net.InlineExecutionProhibitedException wrapped = new org.chromium.net.InlineExecutionProhibitedException();
                wrapped.initCause(e);
                throw wrapped;
            }
            if (e instanceof HttpException) {
                // b builds the Chromium counterpart, and that is thrown instead of the original.
                throw sneakyThrow(b(e));
            }
            if (!exceptionType.isInstance(e)) {
                throw sneakyThrow(e);
            }
            throw sneakyThrow(e);
        }
    }

    public static CronetException b(Exception e) {
        if (!(e instanceof HttpException)) {
            throw new IllegalArgumentException("Not an Android Cronet exception", e);
        }
        // The most specific type is tested first. QuicException is a NetworkException subtype, so
        // testing it after NetworkException would turn a QuicException into zzj instead of zzk.
        // Input that is not an HttpException is rejected with IllegalArgumentException.
        if (e instanceof QuicException) {
            return new zzk((QuicException) e);
        }
        if (e instanceof NetworkException) {
            return new zzj((NetworkException) e, false);
        }
        if (e instanceof CallbackException) {
            return new zzc((CallbackException) e);
        }
        return new zzi((HttpException) e);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is. The
        // RuntimeException return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
