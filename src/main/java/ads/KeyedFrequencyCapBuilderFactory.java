/*
 * Builds a KeyedFrequencyCap builder, passing the counter key, max count and interval unchanged to
 * its constructor.
 */
package ads;

import android.adservices.common.KeyedFrequencyCap;

import java.time.Duration;

public abstract class KeyedFrequencyCapBuilderFactory {
    public static KeyedFrequencyCap.Builder createBuilder(int adCounterKey, int maxCount, Duration
            interval) {
        return new KeyedFrequencyCap.Builder(adCounterKey, maxCount, interval);
    }
}
