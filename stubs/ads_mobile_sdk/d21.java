// Stand-in for the Next-Gen Google Mobile Ads SDK's obfuscated ads_mobile_sdk.d21 (not served by this machine's
// registry): a() gives the SDK's component graph (vh0) that SqueezebackAd.kt reads.
package ads_mobile_sdk;

public final class d21 {
    private static final vh0 GRAPH = new vh0();

    private d21() {}

    public static Object a() {
        return GRAPH;
    }
}
