// Stand-in for Firebase Crashlytics (Google Maven only, not served here): records nothing, each
// report is only written to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static FirebaseCrashlytics instancia;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instancia == null) instancia = new FirebaseCrashlytics();
        return instancia;
    }

    public void recordException(Throwable t) {
        Log.w("FirebaseCrashlytics", "exception recorded", t);
    }

    public void setCustomKey(String clave, int valor) {
        Log.d("FirebaseCrashlytics", "key " + clave + " = " + valor);
    }
}
