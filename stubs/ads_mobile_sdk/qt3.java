// Stand-in for the Next-Gen Google Mobile Ads SDK's obfuscated ads_mobile_sdk.qt3 (not served by this machine's
// registry): the owner of the adEventCallback property of SqueezebackAdImpl.kt.
package ads_mobile_sdk;

public final class qt3 {
    final Object a;

    public qt3(Object owner) {
        this.a = owner;
    }
}
