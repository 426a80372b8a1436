// Stand-in for the Next-Gen Google Mobile Ads SDK's obfuscated ads_mobile_sdk.gr (not served by this machine's
// registry): wraps a load block (nt3) for hr.b.
package ads_mobile_sdk;

public final class gr {
    final nt3 a;

    public gr(nt3 block, Object continuation) {
        this.a = block;
    }
}
