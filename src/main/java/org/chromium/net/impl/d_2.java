/*
 * From API level 37 on, decides once per process whether the current UID is a private compute UID.
 * It combines the platform Process check with the sandbox-manager check in i0 and wraps the work
 * in a trace section.
 */
package org.chromium.net.impl;

import android.os.Build;
import android.os.Process;
import android.os.Trace;

import org.chromium.net.internal.zzd;

abstract class d_2 {
    private static Boolean a = null;
    private static volatile i0 b = new i0();

    // Caches once whether this process runs under a private compute UID.
    public static void a() {
        // Below API 37 the cached value stays null. After the first run, later calls return
        // immediately.
        if (Build.VERSION.SDK_INT < 37 || a != null) {
            return;
        }
        zzd.zza("CronetPccAuditLogger#initialize");
        try {
            int uid = Process.myUid();
            // The Process check is tried first, and i0.a, which queries the sandbox service, runs
            // only when that check returns false.
            a = Boolean.valueOf(Process.isPrivateComputeCoreUid(uid) || i0.a(uid));
        } finally {
            Trace.endSection();
        }
    }
}
