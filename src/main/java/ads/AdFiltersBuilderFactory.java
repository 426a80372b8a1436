/*
 * Supplies a fresh AdFilters builder per call, so no state is shared.
 */
package ads;

import android.adservices.common.AdFilters;

public abstract class AdFiltersBuilderFactory {
    public static AdFilters.Builder createBuilder() {
        return new AdFilters.Builder();
    }
}
