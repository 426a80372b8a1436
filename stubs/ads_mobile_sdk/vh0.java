// Stand-in for the Next-Gen Google Mobile Ads SDK's obfuscated ads_mobile_sdk.vh0 (not served by this machine's
// registry): the component graph; H3 supplies the loader factory (i53), D3 the dispatcher (dp1).
package ads_mobile_sdk;

import java.util.function.Supplier;

public final class vh0 {
    private final i53 loaders = new i53();
    private final dp1 dispatcher = new dp1();
    public final Supplier<Object> H3 = () -> loaders;
    public final Supplier<Object> D3 = () -> dispatcher;

    vh0() {}
}
