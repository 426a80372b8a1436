// Stand-in for the Next-Gen Google Mobile Ads SDK's obfuscated ads_mobile_sdk.dp1 (not served by this machine's
// registry): the dispatcher; a() runs a load task on the SDK's background thread.
package ads_mobile_sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class dp1 {
    private final ExecutorService background = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ads-sdk");
        t.setDaemon(true);
        return t;
    });

    dp1() {}

    public void a(Object task) {
        background.execute((Runnable) task);
    }
}
