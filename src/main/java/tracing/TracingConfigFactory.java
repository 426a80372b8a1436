/*
 * Returns a new default TracingConfig.Builder from one static method.
 */
package tracing;

import android.webkit.TracingConfig;

public abstract class TracingConfigFactory {

    public static TracingConfig.Builder newBuilder() {
        return new TracingConfig.Builder();
    }
}
