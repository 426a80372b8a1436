// Stand-in for the Next-Gen Google Mobile Ads SDK's obfuscated ads_mobile_sdk.xt3 (not served by this machine's
// registry): the destroy work: hides the ad, then runs the "destroyed" step.
package ads_mobile_sdk;

public final class xt3 implements Runnable {
    private final pu3 manager;
    private final rt3 onDestroyed;

    public xt3(pu3 manager, rt3 onDestroyed, Object continuation) {
        this.manager = manager;
        this.onDestroyed = onDestroyed;
    }

    @Override
    public void run() {
        manager.b();
        onDestroyed.run();
    }
}
