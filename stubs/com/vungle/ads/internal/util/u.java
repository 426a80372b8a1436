// Stand-in for the Vungle SDK's obfuscated util.u: its debug logger, called by
// ClickConfigResolver (first commit). Logs when util.v_2.a is on.
package com.vungle.ads.internal.util;

import android.util.Log;

public final class u {
    private u() {}

    public static void a(String tag, String message) {
        if (v_2.a) {
            Log.d(tag, message);
        }
    }
}
