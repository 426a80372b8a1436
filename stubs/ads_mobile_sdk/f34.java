// Stand-in for the Next-Gen Google Mobile Ads SDK's obfuscated ads_mobile_sdk.f34 (not served by this machine's
// registry): a() starts a block of work on the given executor.
package ads_mobile_sdk;

import java.util.concurrent.Executor;

public final class f34 {
    private f34() {}

    public static void a(Object executor, Object context, Object block, int startMode) {
        ((Executor) executor).execute((Runnable) block);
    }
}
