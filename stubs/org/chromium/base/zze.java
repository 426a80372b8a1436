// Stand-in for Cronet's obfuscated org.chromium.base.zze (application context holder) that
// org/chromium/net/impl/i0.java calls.
package org.chromium.base;

import android.content.Context;

public final class zze {
    private zze() {}

    /** The application context of this process, or null before the application exists. */
    public static Context zza() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
