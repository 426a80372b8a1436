// Stand-in for the Next-Gen Google Mobile Ads SDK's obfuscated ads_mobile_sdk.pt3 (not served by this machine's
// registry): the helper object in SqueezebackAdImpl.kt's companion.
package ads_mobile_sdk;

public final class pt3 {
    public pt3() {}
}
