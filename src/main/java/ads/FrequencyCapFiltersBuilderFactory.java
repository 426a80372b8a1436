/*
 * Returns a new FrequencyCapFilters builder each time, so callers never share builder state.
 */
package ads;

import android.adservices.common.FrequencyCapFilters;

public abstract class FrequencyCapFiltersBuilderFactory {
    public static FrequencyCapFilters.Builder createBuilder() {
        return new FrequencyCapFilters.Builder();
    }
}
