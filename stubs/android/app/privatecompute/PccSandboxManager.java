// Stand-in for android.app.privatecompute.PccSandboxManager (API 37, absent from the SDK 35
// android-all the build uses); only what org/chromium/net/impl/i0.java calls. SDK 35 has no
// private compute services, so Context.getSystemService never hands out this class there.
package android.app.privatecompute;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class PccSandboxManager {
    private final Set<Integer> servicesUids;

    public PccSandboxManager(Set<Integer> servicesUids) {
        this.servicesUids = Collections.unmodifiableSet(new HashSet<>(servicesUids));
    }

    public boolean isPrivateComputeServicesUid(int uid) {
        return servicesUids.contains(uid);
    }
}
