// Stand-in for the Next-Gen Google Mobile Ads SDK's obfuscated ads_mobile_sdk.hu3 (not served by this machine's
// registry): the show work: shows the ad in the activity through the manager.
package ads_mobile_sdk;

import android.app.Activity;

public final class hu3 implements Runnable {
    private final pu3 manager;
    private final Activity activity;

    public hu3(pu3 manager, io0 listener, Activity activity, Object options, y42 ad,
            Object continuation) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public void run() {
        manager.a(activity);
    }
}
