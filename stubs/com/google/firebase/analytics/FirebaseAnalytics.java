// Stand-in for Firebase Analytics (Google Maven only, not served here): records nothing, each event
// is only written to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instancia;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instancia == null) instancia = new FirebaseAnalytics();
        return instancia;
    }

    public void logEvent(String nombre, Bundle parametros) {
        Log.d("FirebaseAnalytics", "event " + nombre + " " + parametros);
    }
}
