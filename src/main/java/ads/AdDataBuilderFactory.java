/*
 * Hands out a new AdData builder on each call, sharing no state.
 */
package ads;

import android.adservices.common.AdData;

public abstract class AdDataBuilderFactory {
    public static AdData.Builder createBuilder() {
        return new AdData.Builder();
    }
}
