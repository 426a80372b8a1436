/*
 * Asks the platform PccSandboxManager service, looked up through the result of zze.zza(), whether
 * a UID is a private compute services UID. When the service is unavailable, the answer is false.
 */
package org.chromium.net.impl;

import android.app.privatecompute.PccSandboxManager;

import org.chromium.base.zze;

final class i0 {
    private static final PccSandboxManager b() {
        return zze.zza().getSystemService(PccSandboxManager.class);
    }

    public static final boolean a(int uid) {
        PccSandboxManager mgr = b();
        return mgr != null && mgr.isPrivateComputeServicesUid(uid);
    }
}
