// Stand-in for the Next-Gen Google Mobile Ads SDK's obfuscated ads_mobile_sdk.pu3 (not served by this machine's
// registry): the squeezeback manager; field b is the executor its work runs on, b() hides the ad.
package ads_mobile_sdk;

import android.app.Activity;

import java.util.concurrent.Executor;

public final class pu3 {
    public final Executor b = Runnable::run;
    private Activity shownIn;

    pu3() {}

    /** Hides the ad. */
    public void b() {
        shownIn = null;
    }

    void a(Activity activity) {
        shownIn = activity;
    }
}
